/*
 * Runs the directory jobs as a logged-in administrator through MockMvc and checks what they leave
 * by reading the database directly. start brings up the in-memory directory, takes a snapshot of
 * its tree and records every objectGUID as hex, then inserts an internal user mapped to role id 1.
 * removeDirectoryRows runs before and after each test: it restores the snapshot and deletes every
 * user, role and mapping that carries one of those guids, so each test starts from the same
 * directory and from no directory rows. session, search, addForm and synchronize send the
 * requests, and statuses and roles read the results back, keyed by user name, through byUserName.
 */
package com.selnenor.dittorulebased.client.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.selnenor.configuration.Database;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.service.DittoPasswordEncoder;
import com.selnenor.stubs.directory.ActiveDirectoryStandIn;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Hex;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

// The directory jobs (add external users, synchronize) through the real security chain, against the directory stand-in on
// the port of configuration/ldap.properties and the main database; the rows carrying the stand-in's guids are removed after each test
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class DirectoryJobsTest {

	static final String OU = "OU=DittoAI,DC=corp,DC=example";
	/**
	 * Makes the user and role names unique to this run, so stop can find and delete exactly this
	 * run's rows in the shared database.
	 */
	static final String SUFFIX = Long.toString(System.nanoTime());
	static final String PASSWORD = "DirwPass2026";

	static InMemoryDirectoryServer directory;
	/**
	 * Taken once, before any test changes the directory; restoring it undoes the deletions and
	 * modifications a test made.
	 */
	static InMemoryDirectoryServerSnapshot tree;
	/**
	 * Hex guids of every directory entry, users and groups alike. They are the only key that
	 * cleanup, statuses, roles and synchronize use to tell this test's rows apart from the rest of
	 * the database.
	 */
	static List<String> guids = new ArrayList<String>();
	static Connection connection;
	static User administrator = new User();

	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void start() throws Exception {
		directory = ActiveDirectoryStandIn.start(ActiveDirectoryStandIn.DEFAULT_PORT);
		tree = directory.createSnapshot();
		// The filter (objectGUID=*) matches every entry under the base DN that has the attribute;
		// Hex.encodeHexString gives lowercase hex, the string later looked up in the guid column.
		for (SearchResultEntry entry : directory.search(ActiveDirectoryStandIn.BASE_DN, SearchScope.SUB, "(objectGUID=*)").getSearchEntries()) {
			guids.add(Hex.encodeHexString(entry.getAttributeValueBytes("objectGUID")));
		}
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());

		// an internal user of this test with the ADMINISTRATOR role
		administrator.setUserName("dirw" + SUFFIX);
		// Only the encoded form is stored, and session() posts the raw PASSWORD, so login goes
		// through the encoder's matching.
		administrator.setPassword(new DittoPasswordEncoder().encode(PASSWORD));
		administrator.setFirstName("Directory");
		administrator.setLastName("Admin");
		administrator.setStatus("A");
		administrator.setType("I");
		administrator.setCreatedUserId("1");
		administrator.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.insertObject(administrator, connection);
		// The mapping uses the id the administrator has after the insert, so the user must be
		// inserted first.
		UserRoleMapping mapping = new UserRoleMapping();
		mapping.setUserId(administrator.getId());
		mapping.setRoleId("1");
		UserRoleMapping.insertObject(mapping, connection);
	}

	@AfterAll
	static void stop() throws Exception {
		// Mappings are deleted before the user they point to, the same order removeDirectoryRows
		// keeps.
		UserRoleMapping.deleteObjectsByCondition(UserRoleMapping.USER_ID, administrator.getId(), connection);
		User.deleteObjectsByCondition("id", administrator.getId(), connection);
		// The role made in searchesAndAddsDirectoryUsersWithRoles carries no directory guid, so
		// removeDirectoryRows never sees it and it is removed here by its suffixed name; its
		// mappings already went with the directory users.
		MySQL.executeUpdate("DELETE FROM role WHERE name = 'dirw-role-" + SUFFIX + "'", connection);
		directory.shutDown(true);
		connection.close();
	}

	@BeforeEach
	@AfterEach
	void removeDirectoryRows() {
		// The restore comes first, so a directory entry that a test deleted or changed is back
		// before the next test searches or synchronizes.
		directory.restoreSnapshot(tree);
		for (String guid : guids) {
			// Each guid is tried both as a user and as a role because the list mixes users and
			// groups; mappings go before the row they reference.
			User user = User.selectObjectByCondition("guid", guid, connection);
			if (user != null) {
				UserRoleMapping.deleteObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), connection);
				User.deleteObjectsByCondition("id", user.getId(), connection);
			}
			Role role = Role.selectObjectByCondition("guid", guid, connection);
			if (role != null) {
				UserRoleMapping.deleteObjectsByCondition(UserRoleMapping.ROLE_ID, role.getId(), connection);
				Role.deleteObjectsByCondition("id", role.getId(), connection);
			}
		}
	}

	@Test
	void searchesAndAddsDirectoryUsersWithRoles() throws Exception {
		MockHttpSession session = session();
		// A fresh session has no search results, so the create page shows the empty message before
		// any search.
		mvc.perform(get("/user/external/create").session(session)).andExpect(content().string(Matchers.containsString("No directory users to add.")));
		// "corp.ex" is only part of the domain, yet the page must list all four principals.
		String page = search(session, "corp.ex");
		for (String principal : List.of("jroe@", "kadams@", "mchen@", "lpark@")) {
			assertTrue(page.contains(principal + "corp.example"));
		}
		// another person's page is not this search's
		mvc.perform(get("/user/external/create").session(session())).andExpect(content().string(Matchers.containsString("No directory users to add.")));

		// Only jroe and kadams are ticked, and the add redirects back to the create page.
		mvc.perform(addForm(page, "jroe", "kadams").session(session)).andExpect(redirectedUrl("/user/external/create"));
		// statuses lists only users that have a row, so equality with this map also proves that
		// mchen and lpark were not added.
		assertEquals(Map.of("jroe", "E/A", "kadams", "E/A"), statuses());
		// Searching again must no longer offer the two users just added, while mchen is still
		// offered.
		page = search(session, "corp.ex");
		assertFalse(page.contains("jroe@corp.example") || page.contains("kadams@corp.example"));
		assertTrue(page.contains("mchen@corp.example"));

		// their roles, as the external users' table of the users page gives them
		Role role = new Role();
		role.setName("dirw-role-" + SUFFIX);
		role.setStatus("A");
		role.setType("I");
		role.setCreatedUserId("1");
		role.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		Role.insertObject(role, connection);
		MockHttpServletRequestBuilder roles = post("/users/external/roles").session(session).with(csrf());
		// byUserName returns a TreeMap, so the users come in name order (jroe, then kadams) and
		// that order gives the form indices below.
		List<User> added = new ArrayList<User>(byUserName(user -> user).values());
		for (int i = 0; i < added.size(); i++) {
			// For each user the form sets allowToUpdateRoles and ticks one matching entry that
			// carries the new role's id.
			roles.param("users[" + i + "].id", added.get(i).getId()).param("users[" + i + "].allowToUpdateRoles", "true")
					.param("users[" + i + "].userRoleMatchings[0].id", role.getId()).param("users[" + i + "].userRoleMatchings[0].userRoleMatching", "true");
		}
		mvc.perform(roles).andExpect(redirectedUrl("/users"));
		assertEquals(Map.of("jroe", Set.of(role.getName()), "kadams", Set.of(role.getName())), roles());
	}

	@Test
	void synchronizeFollowsTheDirectory() throws Exception {
		MockHttpSession session = session();
		// From an empty database, synchronizing must add exactly jroe, kadams and mchen; lpark,
		// whom the search does list, gets no row.
		synchronize(session);
		assertEquals(Map.of("jroe", "E/A", "kadams", "E/A", "mchen", "E/A"), statuses());
		// kadams belongs to DittoAI Users through DittoAI Analysts
		assertEquals(Map.of("jroe", Set.of("DittoAI Users"), "kadams", Set.of("DittoAI Analysts", "DittoAI Users"), "mchen", Set.of("Administrators")), roles());

		// After deleting one entry, dropping one group membership and changing one surname, the
		// next synchronize must mark jroe and mchen E/D, keep kadams E/A and update the last name.
		directory.delete("CN=Jane Roe," + OU);
		directory.modify("CN=Administrators,CN=Builtin,DC=corp,DC=example", new Modification(ModificationType.DELETE, "member", "CN=Mia Chen," + OU));
		directory.modify("CN=Ken Adams," + OU, new Modification(ModificationType.REPLACE, "sn", "Adams-Lee"));
		synchronize(session);
		assertEquals(Map.of("jroe", "E/D", "kadams", "E/A", "mchen", "E/D"), statuses());
		assertEquals("Adams-Lee", User.selectObjectByCondition("guid", "c7cd751bf4eaf4821d83a3b07613a1fc", connection).getLastName());
	}

	@Test
	void aWrongDirectoryPasswordShowsAPageAndWritesNothing() throws Exception {
		MockHttpSession session = session();
		// the service account's password is no longer the one ldap.properties holds
		directory.modify("CN=admin,CN=Users,DC=corp,DC=example", new Modification(ModificationType.REPLACE, "userPassword", "Changed2026"));

		// With the service account's bind failing, search still returns status 200 and only shows
		// the empty message.
		assertTrue(search(session, "corp.ex").contains("No directory users to add."));
		synchronize(session);
		// An empty map means no directory user got a row.
		assertEquals(Map.of(), statuses());
	}

	MockHttpSession session() throws Exception {
		return (MockHttpSession) mvc.perform(post("/login").param("userName", administrator.getUserName()).param("password", PASSWORD).param("type", "I").with(csrf()))
				.andExpect(redirectedUrl("/")).andReturn().getRequest().getSession();
	}

	String search(MockHttpSession session, String term) throws Exception {
		// Requires status 200 and returns the rendered page, which addForm then parses.
		return mvc.perform(post("/user/external/create/search").session(session).with(csrf()).param("searchTermValue", term))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	// the page's add form as a browser sends it, with the boxes of the given users ticked
	static MockHttpServletRequestBuilder addForm(String page, String... userNames) {
		// Row indices of the users to tick. assertTrue fails the test when a user name is missing
		// from the page.
		List<String> ticked = new ArrayList<String>();
		for (String userName : userNames) {
			// For example, name="users[2].userName" value="jroe" on the page records index 2.
			Matcher index = Pattern.compile("name=\"users\\[(\\d+)\\]\\.userName\" value=\"" + userName + "\"").matcher(page);
			assertTrue(index.find());
			ticked.add(index.group(1));
		}
		MockHttpServletRequestBuilder add = post("/user/external/create/add").with(csrf());
		// Matches hidden and checkbox inputs with an optional id and a name like users[3].field or
		// _users[3].field. Group 3 is the row index and group 4 the value.
		Matcher input = Pattern.compile("<input type=\"(hidden|checkbox)\"(?: id=\"[^\"]*\")? name=\"(_?users\\[(\\d+)\\]\\.\\w+)\" value=\"([^\"]*)\"").matcher(page);
		while (input.find()) {
			// Hidden fields are always sent and checkboxes only for ticked rows, as a browser
			// leaves unchecked boxes out of the form.
			if (input.group(1).equals("hidden") || ticked.contains(input.group(3))) {
				add.param(input.group(2), input.group(4));
			}
		}
		return add;
	}

	// as the users page's button does; LDAPSync deactivates every user and role whose guid the directory lacks,
	// so the other rows of the shared database that carry a guid get their status back
	void synchronize(MockHttpSession session) throws Exception {
		List<User> users = User.selectAllObjects(connection).stream().filter(user -> "A".equals(user.getStatus()) && user.getGuid() != null && !guids.contains(user.getGuid())).toList();
		List<Role> roles = Role.selectAllObjects(connection).stream().filter(role -> "A".equals(role.getStatus()) && role.getGuid() != null && !guids.contains(role.getGuid())).toList();

		mvc.perform(post("/users/synchronize").session(session).with(csrf())).andExpect(redirectedUrl("/users"));
		if (!users.isEmpty()) {
			User.updateObjects(users, connection);
		}
		if (!roles.isEmpty()) {
			Role.updateObjects(roles, connection);
		}
	}

	// type/status of each user of the directory in the database, by user name
	private Map<String, String> statuses() {
		// For example "E/A" for an added user whose status is A.
		return byUserName(user -> user.getType() + "/" + user.getStatus());
	}

	private Map<String, Set<String>> roles() {
		// Each value is the set of the user's role names from UserRoleMapping.getAllRoles, so the
		// order of the roles does not matter.
		return byUserName(user -> UserRoleMapping.getAllRoles(user, connection).stream().map(Role::getName).collect(Collectors.toSet()));
	}

	private <T> Map<String, T> byUserName(Function<User, T> value) {
		// TreeMap keeps user-name order, and guids without a user row are skipped. Map equality in
		// the tests compares entries only, so a TreeMap can equal a Map.of.
		Map<String, T> results = new TreeMap<String, T>();
		for (String guid : guids) {
			User user = User.selectObjectByCondition("guid", guid, connection);
			if (user != null) {
				results.put(user.getUserName(), value.apply(user));
			}
		}
		return results;
	}

}
