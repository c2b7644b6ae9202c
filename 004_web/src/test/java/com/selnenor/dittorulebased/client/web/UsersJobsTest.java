/*
 * Drives the user administration pages through MockMvc with real form log-ins, seeding users and
 * roles straight into the database and then checking both the rendered model and the stored rows.
 * Every user and role it seeds is named usersd followed by a per-run nanosecond suffix. The
 * cleanup after all tests can therefore delete exactly this run's rows with LIKE patterns.
 * Sessions come from a real POST to /login, postAs adds that session and a CSRF token to each form
 * post, and attribute reads model entries out of a result. The two roles created once before all
 * tests are shared by every test.
 */
package com.selnenor.dittorulebased.client.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Database;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.model.RoleExtendModel;
import com.selnenor.dittorulebased.client.web.model.TableFilterModel;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.model.UserRoleMatchingModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.dittorulebased.client.web.service.DittoPasswordEncoder;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

// The user administration jobs (views users, user, user-create) through the real security chain, against the main database
@SpringBootTest
@AutoConfigureMockMvc
class UsersJobsTest {

	/**
	 * Computed once when the class loads, so every name in one run shares it and a rerun against
	 * the same database gets different names.
	 */
	static final String SUFFIX = Long.toString(System.nanoTime());
	/**
	 * Plain text password for every seeded user; newUser stores it encoded.
	 */
	static final String PASSWORD = "UsersdPass2026";
	/**
	 * The password the application sets on reset and on recovering an internal user, read from
	 * configuration so the tests follow whatever value is configured.
	 */
	static final String RESET_PASSWORD = Application.getApplicationConfiguration().get("DEFAULT_RESET_USER_PASSWORD");
	/**
	 * One pooled connection opened before all tests and used by every helper; it is closed only
	 * after cleanup.
	 */
	static Connection connection;
	// editor: VIEW_USERS and EDIT_USER only; projects: ADD_PROJECT only
	static Role editor;
	static Role projects;

	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void open() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		// Permission names are passed as an already quoted SQL list and spliced into the IN clause
		// of newRole.
		editor = newRole("editor", "'VIEW_USERS', 'EDIT_USER'");
		projects = newRole("projects", "'ADD_PROJECT'");
	}

	@AfterAll
	static void close() throws Exception {
		// Subqueries pick this run's rows by name prefix. Mapping rows are deleted before the
		// roles and users they refer to, and the OR also removes any other user's mapping to this
		// run's roles.
		String users = "SELECT id FROM user WHERE userName LIKE 'usersd" + SUFFIX + "%'";
		String roles = "SELECT id FROM role WHERE name LIKE 'usersd" + SUFFIX + "%'";
		MySQL.executeUpdate("DELETE FROM user_role_mapping WHERE userId IN (" + users + ") OR roleId IN (" + roles + ")", connection);
		MySQL.executeUpdate("DELETE FROM role_permission_mapping WHERE roleId IN (" + roles + ")", connection);
		MySQL.executeUpdate("DELETE FROM role WHERE name LIKE 'usersd" + SUFFIX + "%'", connection);
		MySQL.executeUpdate("DELETE FROM user WHERE userName LIKE 'usersd" + SUFFIX + "%'", connection);
		connection.close();
	}

	static Role newRole(String name, String permissions) {
		Role role = new Role();
		role.setName("usersd" + SUFFIX + name);
		role.setStatus("A");
		role.setType("I");
		role.setCreatedUserId("1");
		role.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		Role.insertObject(role, connection);
		MySQL.executeUpdate("INSERT INTO role_permission_mapping (roleId, permissionId) SELECT '" + role.getId()
				+ "', id FROM permission WHERE name IN (" + permissions + ")", connection);
		return role;
	}

	// A user of this test (type I or E), with the given role or none
	static User newUser(String name, String type, Role role) {
		User user = new User();
		user.setUserName("usersd" + SUFFIX + name);
		// Encoded with the application's own encoder so the real log-in check accepts PASSWORD.
		user.setPassword(new DittoPasswordEncoder().encode(PASSWORD));
		user.setFirstName(name);
		user.setLastName("Users");
		user.setEmail(name + "." + SUFFIX + "@example.org");
		user.setStatus("A");
		user.setType(type);
		// Only external users get a guid; internal users keep null.
		user.setGuid("E".equals(type) ? "usersd-" + SUFFIX + name : null);
		user.setCreatedUserId("1");
		user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.insertObject(user, connection);
		// With a null role the user gets no mapping at all;
		// createAnInternalUserWhoLogsInOnceGivenARole shows such a user is refused at log-in.
		if (role != null) {
			UserRoleMapping mapping = new UserRoleMapping();
			mapping.setUserId(user.getId());
			mapping.setRoleId(role.getId());
			UserRoleMapping.insertObject(mapping, connection);
		}
		return user;
	}

	/**
	 * Reads the row again so assertions see what the web job wrote, not the stale object held in
	 * memory.
	 */
	static User reload(User user) {
		return User.selectObjectByCondition("id", user.getId(), connection);
	}

	/**
	 * Sorted so comparing with a List does not depend on row order; a user with no mappings gives
	 * an empty list.
	 */
	static List<String> roleIds(User user) {
		return UserRoleMapping.selectObjectsByCondition("userId", user.getId(), connection).stream().map(UserRoleMapping::getRoleId).sorted().toList();
	}

	ResultActions login(String userName, String password) throws Exception {
		return mvc.perform(post("/login").param("userName", userName).param("password", password).param("type", "I").with(csrf()));
	}

	MockHttpSession session(String userName, String password) throws Exception {
		// Fails the test unless the log-in redirects to /, then returns the authenticated session
		// for later requests.
		return (MockHttpSession) login(userName, password).andExpect(redirectedUrl("/")).andReturn().getRequest().getSession();
	}

	MockHttpSession admin() throws Exception {
		// Relies on an admin account already present in the database.
		return session("admin", "Admin2026");
	}

	/**
	 * Params are read as name, value pairs, so ("a", "1", "b", "2") sets a=1 and b=2. An odd count
	 * throws ArrayIndexOutOfBoundsException at params[i + 1].
	 */
	ResultActions postAs(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder request = post(url).session(session).with(csrf());
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request);
	}

	/**
	 * The type comes from the call site. A missing attribute gives null, and a wrong T only fails
	 * as a ClassCastException where the value is assigned.
	 */
	@SuppressWarnings("unchecked")
	static <T> T attribute(ResultActions result, String name) {
		return (T) result.andReturn().getModelAndView().getModel().get(name);
	}

	@Test
	void listFilterSortPageAndTotals() throws Exception {
		// Three internal users whose first names sort listA, listB, listC, plus one external user.
		for (String name : List.of("listA", "listB", "listC")) {
			newUser(name, "I", null);
		}
		User external = newUser("external", "E", null);
		MockHttpSession session = admin();

		ResultActions list = mvc.perform(get("/users").session(session)).andExpect(view().name("users"))
				.andExpect(content().string(Matchers.allOf(Matchers.containsString("Internal users"), Matchers.containsString("External users"))));
		// At least the three seeded internal users plus the admin who logged in. Other rows in the
		// shared database can only raise the count, hence >= rather than equality.
		assertTrue((Integer) attribute(list, "internalFilterObjectSize") >= 4);
		assertTrue((Integer) attribute(list, "externalFilterObjectSize") >= 1);

		// the second of the list users by first name, descending
		ResultActions page = postAs(session, "/users/internal/filter", "searchTerm.key", "userName", "searchTerm.value", "usersd" + SUFFIX + "list",
				"sort.key", "firstName", "sort.value", "desc", "skip", "1", "limit", "1");
		// The descending order is listC, listB, listA; skip 1 with limit 1 leaves only listB.
		List<UserExtendModel> internalUsers = attribute(page, "internalUsers");
		assertEquals(List.of("listB"), internalUsers.stream().map(User::getFirstName).toList());
		// A non-numeric skip fails input checking and redirects to /input-error instead of
		// rendering the list.
		postAs(session, "/users/internal/filter", "searchTerm.key", "userName", "searchTerm.value", "", "sort.key", "userName", "sort.value", "asc",
				"skip", "first", "limit", "10").andExpect(redirectedUrl("/input-error"));

		// Partial email match; the suffix makes the seeded external user the only hit.
		ResultActions externalPage = postAs(session, "/users/external/filter", "searchTerm.key", "email", "searchTerm.value", "external." + SUFFIX,
				"sort.key", "userName", "sort.value", "asc", "skip", "0", "limit", "10");
		List<UserExtendModel> externalUsers = attribute(externalPage, "externalUsers");
		assertEquals(List.of(external.getUserName()), externalUsers.stream().map(User::getUserName).toList());
	}

	@Test
	void editRolesOfSeveralUsersFromTheList() throws Exception {
		// manyC is sent in the form too, but with allowToUpdateRoles false, so its roles must stay
		// empty.
		User first = newUser("manyA", "I", null);
		User second = newUser("manyB", "I", null);
		User untouched = newUser("manyC", "I", null);
		User external = newUser("manyE", "E", null);
		MockHttpSession session = admin();

		List<String> params = new ArrayList<String>();
		for (User user : List.of(first, second, untouched)) {
			// Each user adds eight entries (four name, value pairs), so params.size() / 8 gives
			// the row index. It is 0 before the first user, 8 / 8 = 1 before the second and 16 / 8
			// = 2 before the third.
			String row = "users[" + params.size() / 8 + "].";
			params.addAll(List.of(row + "id", user.getId(), row + "allowToUpdateRoles", String.valueOf(user != untouched),
					row + "userRoleMatchings[0].id", editor.getId(), row + "userRoleMatchings[0].userRoleMatching", "true"));
		}
		postAs(session, "/users/internal/roles", params.toArray(new String[0])).andExpect(redirectedUrl("/users"));
		assertEquals(List.of(editor.getId()), roleIds(first));
		assertEquals(List.of(editor.getId()), roleIds(second));
		assertEquals(List.of(), roleIds(untouched));

		// External users have their own endpoint, which takes the same row format.
		postAs(session, "/users/external/roles", "users[0].id", external.getId(), "users[0].allowToUpdateRoles", "true",
				"users[0].userRoleMatchings[0].id", projects.getId(), "users[0].userRoleMatchings[0].userRoleMatching", "true")
				.andExpect(redirectedUrl("/users"));
		assertEquals(List.of(projects.getId()), roleIds(external));
	}

	@Test
	void createAnInternalUserWhoLogsInOnceGivenARole() throws Exception {
		MockHttpSession session = admin();
		String userName = "usersd" + SUFFIX + "created";
		mvc.perform(get("/user/create").session(session)).andExpect(view().name("user-create"));

		postAs(session, "/user/create", "userName", "", "firstName", "", "lastName", "", "email", "", "password", "", "passwordConfirm", "")
				.andExpect(view().name("user-create"))
				.andExpect(model().attributeHasFieldErrors("userCreateForm", "userName", "firstName", "lastName", "email", "password"));
		// A taken user name (admin) and a mismatched confirmation are both reported, and the page
		// shows Refused.
		postAs(session, "/user/create", "userName", "admin", "firstName", "New", "lastName", "User", "email", "new@example.org",
				"password", PASSWORD, "passwordConfirm", "Other2026")
				.andExpect(view().name("user-create"))
				.andExpect(model().attributeHasFieldErrors("userCreateForm", "userName", "passwordConfirm"))
				.andExpect(content().string(Matchers.containsString("Refused")));

		// A valid form redirects to the new user's page under /users/.
		postAs(session, "/user/create", "userName", userName, "firstName", "New", "lastName", "User", "email", "new@example.org",
				"password", PASSWORD, "passwordConfirm", PASSWORD)
				.andExpect(redirectedUrlPattern("/users/*"));
		// Looked up by name together with type I, the same pair the log-in form sends.
		User created = User.selectObjectByCondition(Map.of("userName", userName, "type", "I"), connection);
		assertEquals("A", created.getStatus());

		// no role yet: refused
		login(userName, PASSWORD).andExpect(redirectedUrl("/login?error"));
		// Granting the editor role through the single-user role form is what lets the same
		// credentials log in.
		postAs(session, "/users/" + created.getId() + "/role", "userRoleMatchings[0].id", editor.getId(), "userRoleMatchings[0].userRoleMatching", "true");
		login(userName, PASSWORD).andExpect(redirectedUrl("/"));
	}

	@Test
	void openAUserAndChangeTheirRoles() throws Exception {
		// Starts with only the editor role, so unticking it would leave the user with none.
		User user = newUser("roles", "I", editor);
		String url = "/users/" + user.getId();
		MockHttpSession session = admin();

		ResultActions adminPage = mvc.perform(get(url).session(session)).andExpect(view().name("user"))
				.andExpect(content().string(Matchers.containsString("User " + user.getUserName())));
		// The admin may change the ADMINISTRATOR role, so its checkbox is enabled.
		assertFalse(administrator(adminPage).getIsDisabled());

		// at least one role (UserRoleValidator)
		postAs(session, url + "/role", "userRoleMatchings[0].id", editor.getId(), "userRoleMatchings[0].userRoleMatching", "false")
				.andExpect(redirectedUrlPattern(url + "?*userRoleMatchingDataError=true*"));
		// The refused post left the roles unchanged.
		assertEquals(List.of(editor.getId()), roleIds(user));

		// an administrator may give the ADMINISTRATOR role
		postAs(session, url + "/role", "userRoleMatchings[0].id", "1", "userRoleMatchings[0].userRoleMatching", "true",
				"userRoleMatchings[1].id", editor.getId(), "userRoleMatchings[1].userRoleMatching", "false");
		// Unticking editor and ticking id 1 in one post replaces the roles, leaving only id 1.
		assertEquals(List.of("1"), roleIds(user));

		// a user without the ADMINISTRATOR role sees it disabled
		User other = newUser("rolesviewer", "I", editor);
		// Logs in as a second user holding only editor and opens the first user's page.
		ResultActions page = mvc.perform(get(url).session(session(other.getUserName(), PASSWORD)));
		assertNull(attribute(page, "STATUS"));
		assertTrue(administrator(page).getIsDisabled());
		// Disabled but still ticked: the viewer sees the role the user holds without being able to
		// change it.
		assertTrue(administrator(page).getUserRoleMatching());
		page.andExpect(content().string(Matchers.containsString("<input type=\"checkbox\" disabled checked=\"checked\"> <span>ADMINISTRATOR</span>")));

		// also in the filtered list, whoever opened the list or filtered the other table before
		MockHttpSession viewer = session(other.getUserName(), PASSWORD);
		// Both sessions open the list, and the admin filters the external table before the viewer
		// filters the internal one. The checks below show the viewer's result depends on neither.
		mvc.perform(get("/users").session(viewer));
		mvc.perform(get("/users").session(session));
		postAs(session, "/users/external/filter", "searchTerm.key", "userName", "searchTerm.value", "nobody", "sort.key", "userName", "sort.value", "asc",
				"skip", "0", "limit", "10");
		ResultActions list = postAs(viewer, "/users/internal/filter", "searchTerm.key", "userName",
				"searchTerm.value", user.getUserName(), "sort.key", "userName", "sort.value", "asc", "skip", "0", "limit", "10");
		UsersRolesModel rows = attribute(list, "usersInternalRolesModel");
		assertTrue(administrator(rows.getUsers().get(0).getUserRoleMatchings()).getIsDisabled());
		// The viewer's external filter is still empty, so the admin's search for nobody did not
		// carry into another session.
		assertEquals("", ((TableFilterModel) attribute(list, "tableExternalFilter")).getSearchTerm().getValue());
	}

	static RoleExtendModel administrator(ResultActions page) {
		UserRoleMatchingModel matchings = attribute(page, "userRoleMatchingData");
		return administrator(matchings.getUserRoleMatchings());
	}

	static RoleExtendModel administrator(List<RoleExtendModel> roles) {
		// Matches by role name; get() throws NoSuchElementException when no ADMINISTRATOR entry is
		// present.
		return roles.stream().filter(role -> "ADMINISTRATOR".equals(role.getName())).findFirst().get();
	}

	@Test
	void unlockALockedUser() throws Exception {
		User user = newUser("locked", "I", editor);
		// Setting the attempt counter to the configured maximum locks the account, so even the
		// right password is refused.
		user.setMaximumAttemptedLogin(Integer.parseInt(Application.getApplicationConfiguration().get("MAXIMUM_ATEMPT_LOGIN")));
		User.updateObject(user, connection);
		login(user.getUserName(), PASSWORD).andExpect(redirectedUrl("/login?error"));

		postAs(admin(), "/users/" + user.getId() + "/unlock").andExpect(redirectedUrlPattern("/users/" + user.getId() + "*"));
		// Unlocking resets the counter to zero, after which the right password works again.
		assertEquals(0, reload(user).getMaximumAttemptedLogin());
		login(user.getUserName(), PASSWORD).andExpect(redirectedUrl("/"));
	}

	@Test
	void resetAPasswordToTheDefault() throws Exception {
		User user = newUser("reset", "I", editor);
		// After the reset, the old password fails and the configured default works.
		postAs(admin(), "/users/" + user.getId() + "/reset-password").andExpect(redirectedUrlPattern("/users/" + user.getId() + "*"));
		login(user.getUserName(), PASSWORD).andExpect(redirectedUrl("/login?error"));
		login(user.getUserName(), RESET_PASSWORD).andExpect(redirectedUrl("/"));
	}

	@Test
	void deleteAndRecoverAUser() throws Exception {
		User user = newUser("deleted", "I", editor);
		MockHttpSession session = admin();
		postAs(session, "/users/delete/" + user.getId()).andExpect(redirectedUrl("/users"));
		// Deleting keeps the row but sets status I, and such a user cannot log in.
		assertEquals("I", reload(user).getStatus());
		login(user.getUserName(), PASSWORD).andExpect(redirectedUrl("/login?error"));

		// recovering an internal user resets the password
		postAs(session, "/users/recover/" + user.getId()).andExpect(redirectedUrl("/users"));
		// Back to status A, and now only the reset password works.
		assertEquals("A", reload(user).getStatus());
		login(user.getUserName(), RESET_PASSWORD).andExpect(redirectedUrl("/"));
	}

	@Test
	void aPersonWithoutThePermissionIsRefused() throws Exception {
		// The target gets a known attempt count of 2 and a known password hash. Each refused job
		// below can then be checked for having changed nothing.
		User target = newUser("target", "I", editor);
		target.setMaximumAttemptedLogin(2);
		User.updateObject(target, connection);
		String password = reload(target).getPassword();

		// VIEW_USERS and EDIT_USER only
		MockHttpSession session = session(newUser("editor", "I", editor).getUserName(), PASSWORD);
		// The editor role cannot create users: the page redirects to /users, and a post only
		// re-renders the form without inserting the row.
		mvc.perform(get("/user/create").session(session)).andExpect(redirectedUrl("/users"));
		postAs(session, "/user/create", "userName", "usersd" + SUFFIX + "refused", "firstName", "No", "lastName", "User", "email", "no@example.org",
				"password", PASSWORD, "passwordConfirm", PASSWORD).andExpect(view().name("user-create"));
		assertNull(User.selectObjectByCondition(Map.of("userName", "usersd" + SUFFIX + "refused", "type", "I"), connection));
		// Unlock, reset and delete by this session are all refused; the three asserts after them
		// prove the row is untouched.
		postAs(session, "/users/" + target.getId() + "/unlock").andExpect(redirectedUrlPattern("/users*"));
		postAs(session, "/users/" + target.getId() + "/reset-password").andExpect(redirectedUrlPattern("/users*"));
		postAs(session, "/users/delete/" + target.getId()).andExpect(redirectedUrl("/users"));
		assertEquals(2, reload(target).getMaximumAttemptedLogin());
		assertEquals(password, reload(target).getPassword());
		assertEquals("A", reload(target).getStatus());

		// ADD_PROJECT only: no user pages
		MockHttpSession other = session(newUser("projects", "I", projects).getUserName(), PASSWORD);
		// A user without VIEW_USERS is sent from the list to /.
		mvc.perform(get("/users").session(other)).andExpect(redirectedUrl("/"));
		// The admin opening the list in another session must not open filtering to this user.
		mvc.perform(get("/users").session(admin()));
		postAs(other, "/users/internal/filter", "searchTerm.key", "userName", "searchTerm.value", "", "sort.key", "userName", "sort.value", "asc",
				"skip", "0", "limit", "10").andExpect(redirectedUrl("/"));
		// Opening a user, searching external users and posting role changes are each refused, the
		// last through the input error page. The target keeps only editor.
		mvc.perform(get("/users/" + target.getId()).session(other)).andExpect(redirectedUrlPattern("/users*"));
		postAs(other, "/user/external/create/search", "searchTermValue", "corp").andExpect(redirectedUrl("/users"));
		postAs(other, "/users/internal/roles", "users[0].id", target.getId(), "users[0].allowToUpdateRoles", "true",
				"users[0].userRoleMatchings[0].id", projects.getId(), "users[0].userRoleMatchings[0].userRoleMatching", "true")
				.andExpect(redirectedUrl("/input-error"));
		assertEquals(List.of(editor.getId()), roleIds(target));
	}
}
