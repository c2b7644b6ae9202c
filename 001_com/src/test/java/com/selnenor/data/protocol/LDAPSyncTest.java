/*
 * Runs LDAPSync.synchronizeExternalUsers from an in-memory directory into the main database. It
 * then edits the directory and synchronizes again, checking that statuses, names and role mappings
 * follow. Before and after each test, the starting snapshot is restored and every row whose guid
 * matches a directory entry is deleted along with its mappings. Every test therefore starts from
 * the same tree and from no synchronized rows. Rows are found by the hex of each entry's
 * objectGUID, which is the key the sync stores.
 */
package com.selnenor.data.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selnenor.configuration.Database;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.stubs.directory.ActiveDirectoryStandIn;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

// Synchronizes the directory stand-in into selnenor_project_db; the rows it makes carry the stand-in's guids and are removed after each test
class LDAPSyncTest {

	static final String OU = "OU=DittoAI,DC=corp,DC=example";

	static InMemoryDirectoryServer directory;
	static InMemoryDirectoryServerSnapshot tree;
	/**
	 * Holds the hex guids of every entry that has an objectGUID, users and groups alike. The comma
	 * test adds its own entry's guid so that cleanup reaches that row too.
	 */
	static List<String> guids = new ArrayList<String>();
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		directory = ActiveDirectoryStandIn.start(ActiveDirectoryStandIn.DEFAULT_PORT);
		// The snapshot is taken before any test edits the tree, so restoring it undoes their adds,
		// deletes and modifications.
		tree = directory.createSnapshot();
		for (SearchResultEntry entry : directory.search(ActiveDirectoryStandIn.BASE_DN, SearchScope.SUB, "(objectGUID=*)").getSearchEntries()) {
			guids.add(Hex.encodeHexString(entry.getAttributeValueBytes("objectGUID")));
		}
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
	}

	@AfterAll
	static void stop() throws Exception {
		directory.shutDown(true);
		connection.close();
	}

	/**
	 * Running both before and after each test also clears rows that an aborted earlier run left
	 * behind.
	 */
	@BeforeEach
	@AfterEach
	void removeSynchronizedRows() {
		directory.restoreSnapshot(tree);
		for (String guid : guids) {
			User user = User.selectObjectByCondition("guid", guid, connection);
			if (user != null) {
				// Mappings go before the user row, so no mapping is left holding the id of a
				// removed user.
				UserRoleMapping.deleteObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), connection);
				User.deleteObjectsByCondition("id", user.getId(), connection);
			}
			// Roles are deleted by guid whether or not a user matched, because group guids belong
			// to no user row.
			Role.deleteObjectsByCondition("guid", guid, connection);
		}
	}

	@Test
	void usersAndRolesFollowTheDirectory() throws Exception {
		synchronize();

		// After the first sync every user is active (A). kadams gets DittoAI Users only through
		// DittoAI Analysts being a member of it.
		assertEquals(Map.of("jroe", "A", "kadams", "A", "mchen", "A"), statuses());
		assertEquals(Map.of("jroe", Set.of("DittoAI Users"), "kadams", Set.of("DittoAI Analysts", "DittoAI Users"), "mchen", Set.of("Administrators")), roles());

		// Jane Roe is deleted, Analysts leaves Users, Liz Park joins Analysts, Mia Chen leaves
		// Administrators and Ken Adams's surname changes.
		directory.delete("CN=Jane Roe," + OU);
		directory.modify("CN=DittoAI Users," + OU, new Modification(ModificationType.DELETE, "member", "CN=DittoAI Analysts," + OU));
		directory.modify("CN=DittoAI Analysts," + OU, new Modification(ModificationType.ADD, "member", "CN=Liz Park," + OU));
		directory.modify("CN=Administrators,CN=Builtin,DC=corp,DC=example", new Modification(ModificationType.DELETE, "member", "CN=Mia Chen," + OU));
		directory.modify("CN=Ken Adams," + OU, new Modification(ModificationType.REPLACE, "sn", "Adams-Lee"));
		synchronize();

		// jroe, gone from the directory, and mchen, left in no group, both become D instead of
		// being removed. lpark appears as A.
		assertEquals(Map.of("jroe", "D", "kadams", "A", "lpark", "A", "mchen", "D"), statuses());
		assertEquals("Adams-Lee", User.selectObjectByCondition("guid", "c7cd751bf4eaf4821d83a3b07613a1fc", connection).getLastName());
		// With Analysts no longer in Users, kadams keeps only Analysts, so the sync removes stale
		// mappings and does not just add new ones.
		assertEquals(Set.of("DittoAI Analysts"), roles().get("kadams"));
		assertEquals(Set.of("DittoAI Analysts"), roles().get("lpark"));
	}

	@Test
	void aWrongDirectoryPasswordChangesNothing() throws Exception {
		synchronize();
		// Changing the service account's password makes every later bind fail.
		directory.modify("CN=admin,CN=Users,DC=corp,DC=example", new Modification(ModificationType.REPLACE, "userPassword", "Changed2026"));

		assertThrows(AuthenticationException.class, LDAPProtocol::getAuthConnection);
		// The failed bind gives null, not an empty list, so the sync returns false and the
		// statuses stay as the first run left them; an empty list would instead mark everyone D.
		assertNull(LDAPProtocol.getUsers(Map.of("query", OU), null));
		assertFalse(synchronize());
		assertEquals(Map.of("jroe", "A", "kadams", "A", "mchen", "A"), statuses());
	}

	@Test
	void aNameWithACommaKeepsItsMembership() throws Exception {
		byte[] guid = Hex.decodeHex("0123456789abcdef0123456789abcdef");
		guids.add(Hex.encodeHexString(guid));
		// The escaped comma in CN=Lee\, Ann is part of the name. Membership recorded under that
		// escaped DN must still map alee to DittoAI Users.
		directory.add(new Entry("CN=Lee\\, Ann," + OU, new Attribute("objectClass", "top", "person", "organizationalPerson", "user"),
				new Attribute("objectCategory", "person"), new Attribute("cn", "Lee, Ann"), new Attribute("sAMAccountName", "alee"),
				new Attribute("objectGUID", guid)));
		directory.modify("CN=DittoAI Users," + OU, new Modification(ModificationType.ADD, "member", "CN=Lee\\, Ann," + OU));
		synchronize();

		assertEquals("A", statuses().get("alee"));
		assertEquals(Set.of("DittoAI Users"), roles().get("alee"));
	}

	// as UserServiceImpl.synchronizeUsers calls it, with USER_BASE and ROLE_BASE of ldap.properties
	private Boolean synchronize() {
		// The same OU serves as both the user base and the role base.
		return LDAPSync.synchronizeExternalUsers(new HashMap<String, String>(Map.of("query", OU)), new HashMap<String, String>(Map.of("query", OU)), connection);
	}

	/**
	 * Maps user name to status in name order, and checks along the way that each synchronized user
	 * has type E.
	 */
	private Map<String, String> statuses() {
		Map<String, String> results = new TreeMap<String, String>();
		for (String guid : guids) {
			User user = User.selectObjectByCondition("guid", guid, connection);
			if (user != null) {
				assertEquals("E", user.getType());
				results.put(user.getUserName(), user.getStatus());
			}
		}
		return results;
	}

	/**
	 * Collects role names per user from the external mappings only, keyed by user name.
	 */
	private Map<String, Set<String>> roles() {
		Map<String, Set<String>> results = new TreeMap<String, Set<String>>();
		for (String guid : guids) {
			User user = User.selectObjectByCondition("guid", guid, connection);
			if (user != null) {
				results.put(user.getUserName(), UserRoleMapping.getExternalRoles(user, connection).stream().map(Role::getName).collect(Collectors.toSet()));
			}
		}
		return results;
	}

}
