/*
 * Runs LDAPProtocol against an in-memory UnboundID directory on
 * ActiveDirectoryStandIn.DEFAULT_PORT. It checks the service-account bind, a user search, a nested
 * group lookup and a single-group read. The directory starts once for the class and shuts down
 * after it. The search calls get null as their second argument.
 */
package com.selnenor.data.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.stubs.directory.ActiveDirectoryStandIn;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.ldap.LdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

// Against the directory stand-in on the port of configuration/ldap.properties
class LDAPProtocolTest {

	static InMemoryDirectoryServer directory;

	@BeforeAll
	static void startDirectory() throws Exception {
		directory = ActiveDirectoryStandIn.start(ActiveDirectoryStandIn.DEFAULT_PORT);
	}

	@AfterAll
	static void stopDirectory() {
		directory.shutDown(true);
	}

	@Test
	void bindsAsTheServiceAccountOfLdapProperties() throws Exception {
		// getAuthConnection binds with the account from ldap.properties, so reading the OU entry
		// through the returned context shows the bind reached this directory.
		LdapContext context = LDAPProtocol.getAuthConnection();

		assertEquals("DittoAI", context.getAttributes("OU=DittoAI,DC=corp,DC=example").get("ou").get());
		context.close();
	}

	@Test
	void findsUsersByPartOfTheirPrincipalNameAsTheUserPageAsks() {
		// the filter UserServiceImpl.getLDAPUsers builds, with no connection of its own
		List<User> users = LDAPProtocol.getUsers(Map.of("searchFilter", "(&(objectCategory=person)(objectClass=user)(userPrincipalName=*adams@*))"), null);

		assertEquals(1, users.size());
		User user = users.get(0);
		// Joining the fields with | lets one comparison cover all seven attributes that getUsers
		// maps onto a User.
		assertEquals("kadams|Ken|Adams|ken.adams@corp.example|kadams@corp.example|Ken Adams|CN=Ken Adams,OU=DittoAI,DC=corp,DC=example",
				String.join("|", user.getUserName(), user.getFirstName(), user.getLastName(), user.getEmail(), user.getUserPrincipal(), user.getCommonName(), user.getDistinguishedName()));
		// The guid is the lowercase hex of the entry's binary objectGUID, the same form
		// LDAPSyncTest builds with Hex.encodeHexString.
		assertEquals("c7cd751bf4eaf4821d83a3b07613a1fc", user.getGuid());
	}

	@Test
	void findsTheGroupsOfAUserThroughNesting() {
		// Ken Adams belongs to DittoAI Analysts, and Analysts is itself a member of DittoAI Users,
		// so a lookup that follows nesting returns both groups.
		List<Role> groups = LDAPProtocol.getGroups(Map.of("searchFilter", "(member:1.2.840.113556.1.4.1941:=CN=Ken Adams,OU=DittoAI,DC=corp,DC=example)"), null);

		Set<String> names = groups.stream().map(Role::getName).collect(Collectors.toSet());
		assertEquals(Set.of("DittoAI Analysts", "DittoAI Users"), names);
	}

	@Test
	void readsTheBuiltinAdministratorsGroup() {
		// toDC turns corp.example into DC=corp,DC=example, as the expected distinguished name
		// shows.
		Role group = LDAPProtocol.getGroup(Map.of("query", "CN=Administrators,CN=Builtin," + LDAPProtocol.toDC("corp.example")), null);

		assertEquals("Administrators", group.getName());
		assertEquals("CN=Administrators,CN=Builtin,DC=corp,DC=example", group.getDistinguishedName());
		assertEquals("bf772958e6accfcfebf63613aa0c0565", group.getGuid());
	}

}
