/*
 * Checks log-in, log-out, the dashboard, the account pages, forgotten passwords, the error pages
 * and the client activity log, mostly through MockMvc with the real security chain. Each test
 * seeds its own internal users named webc, a label and a per-run nanosecond suffix, all mapped to
 * role id 1. The cleanup after all tests removes them, their mappings and the one project and
 * agent by name. A server on a random port also runs, so one test can go over real HTTP and see
 * the container's own not-found handling.
 */
package com.selnenor.dittorulebased.client.web;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Database;
import com.selnenor.core.Agent;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.service.DittoPasswordEncoder;
import com.selnenor.dittorulebased.client.web.service.SettingsService;
import com.selnenor.logger.ClientActivity;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

// The log-in, dashboard and account jobs through the real security chain, against the main database
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class WebJobsTest {

	/**
	 * Appended after the label in user names, which is why the cleanup pattern is webc%SUFFIX.
	 */
	static final String SUFFIX = Long.toString(System.nanoTime());
	static final String PASSWORD = "WebcPass2026";
	static Connection connection;

	@Autowired
	MockMvc mvc;

	@Autowired
	SettingsService settingsService;

	@LocalServerPort
	int port;

	@BeforeAll
	static void open() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
	}

	@AfterAll
	static void close() throws Exception {
		// Mappings go before the users they refer to.
		MySQL.executeUpdate("DELETE FROM user_role_mapping WHERE userId IN (SELECT id FROM user WHERE userName LIKE 'webc%" + SUFFIX + "')", connection);
		MySQL.executeUpdate("DELETE FROM user WHERE userName LIKE 'webc%" + SUFFIX + "'", connection);
		MySQL.executeUpdate("DELETE FROM project WHERE name = 'webc-project-" + SUFFIX + "'", connection);
		MySQL.executeUpdate("DELETE FROM agent WHERE name = 'webc-agent-" + SUFFIX + "'", connection);
		connection.close();
	}

	// An internal user of this test with the ADMINISTRATOR role
	static User newUser(String name) {
		User user = new User();
		user.setUserName("webc" + name + SUFFIX);
		user.setPassword(new DittoPasswordEncoder().encode(PASSWORD));
		user.setFirstName("Web");
		user.setLastName(name);
		user.setStatus("A");
		user.setType("I");
		user.setCreatedUserId("1");
		user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.insertObject(user, connection);
		UserRoleMapping mapping = new UserRoleMapping();
		mapping.setUserId(user.getId());
		mapping.setRoleId("1");
		UserRoleMapping.insertObject(mapping, connection);
		return user;
	}

	static User reload(User user) {
		return User.selectObjectByCondition("id", user.getId(), connection);
	}

	ResultActions login(String userName, String password) throws Exception {
		return mvc.perform(post("/login").param("userName", userName).param("password", password).param("type", "I").with(csrf()));
	}

	MockHttpSession session(String userName, String password) throws Exception {
		return (MockHttpSession) login(userName, password).andExpect(redirectedUrl("/")).andReturn().getRequest().getSession();
	}

	@Test
	void adminLogsInAndSeesTheDashboard() throws Exception {
		MockHttpSession session = (MockHttpSession) login("admin", "Admin2026")
				.andExpect(redirectedUrl("/")).andExpect(authenticated().withUsername("admin\rI")).andReturn().getRequest().getSession();
		mvc.perform(get("/").session(session)).andExpect(content().string(Matchers.containsString("Welcome, ")));
	}

	@Test
	void aUserWhoseNameHoldsOneAndThreeLogsIn() throws Exception {
		// A user named webc13 followed by the digit suffix logs in and sees their own first and
		// last name.
		mvc.perform(get("/").session(session(newUser("13").getUserName(), PASSWORD))).andExpect(content().string(Matchers.containsString("Welcome, Web 13")));
	}

	@Test
	void wrongPasswordIsRefusedAndCounted() throws Exception {
		User user = newUser("wrong");
		login(user.getUserName(), "Wrong2026").andExpect(redirectedUrl("/login?error")).andExpect(unauthenticated());
		// One wrong password raises the stored attempt counter to 1.
		assertEquals(1, reload(user).getMaximumAttemptedLogin());
	}

	@Test
	void accountStaysLockedAfterMaximumAttempts() throws Exception {
		User user = newUser("locked");
		Integer maximum = Integer.parseInt(Application.getApplicationConfiguration().get("MAXIMUM_ATEMPT_LOGIN"));
		// After the configured number of failures the account is locked, so the right password is
		// then refused too.
		for (int i = 0; i < maximum; i++) {
			login(user.getUserName(), "Wrong2026").andExpect(redirectedUrl("/login?error"));
		}
		login(user.getUserName(), PASSWORD).andExpect(redirectedUrl("/login?error")).andExpect(unauthenticated());
	}

	@Test
	void logOut() throws Exception {
		MockHttpSession session = session(newUser("logout").getUserName(), PASSWORD);
		mvc.perform(post("/logout").session(session).with(csrf())).andExpect(redirectedUrl("/login?logout"));
		// The logged-out session no longer authenticates, so / redirects to the absolute log-in
		// URL.
		mvc.perform(get("/").session(session)).andExpect(redirectedUrl("http://localhost/login"));
	}

	@Test
	void forgotPassword() throws Exception {
		User user = newUser("forgot");
		// An empty user name is a form error and leaves the reset flag unset.
		mvc.perform(post("/forget-password").param("userName", "").with(csrf()))
				.andExpect(redirectedUrl("/login?forgetPasswordFormError=true"));
		assertFalse(reload(user).getResetPassword());
		// A known user name sets the flag and reports STATUS=PASS.
		mvc.perform(post("/forget-password").param("userName", user.getUserName()).with(csrf()))
				.andExpect(redirectedUrl("/login?forgetPasswordFormError=false&STATUS=PASS"));
		assertTrue(reload(user).getResetPassword());
	}

	@Test
	void dashboardShowsWelcomeRecentProjectsAndAgents() throws Exception {
		User user = newUser("dashboard");
		// A project and an agent created by this user, which the dashboard must list by name.
		Project project = new Project();
		project.setName("webc-project-" + SUFFIX);
		project.setStatus("A");
		project.setCreatedUserId(user.getId());
		Project.insertObject(project, connection);
		Agent agent = new Agent();
		agent.setProjectId(project.getId());
		agent.setName("webc-agent-" + SUFFIX);
		agent.setStatus("A");
		agent.setType("EVALUATION");
		agent.setSubType("WINDOWS");
		agent.setCreatedUserId(user.getId());
		Agent.insertObject(agent, connection);

		mvc.perform(get("/").session(session(user.getUserName(), PASSWORD)))
				.andExpect(content().string(Matchers.allOf(Matchers.containsString("Welcome, Web dashboard"),
						Matchers.containsString(project.getName()), Matchers.containsString(agent.getName()))));
	}

	@Test
	void accountChangesNameAndPassword() throws Exception {
		User user = newUser("account");
		MockHttpSession session = session(user.getUserName(), PASSWORD);
		// A valid change redirects with accountSettingFormError=false and is written to the row.
		mvc.perform(post("/account/setting").session(session).with(csrf()).param("firstName", "Wilma").param("lastName", "Changed"))
				.andExpect(redirectedUrl("/account?accountSettingFormError=false"));
		assertEquals("Wilma", reload(user).getFirstName());
		assertEquals("Changed", reload(user).getLastName());

		// A wrong old password is refused before anything changes.
		mvc.perform(post("/account/password").session(session).with(csrf())
				.param("oldPassword", "Wrong2026").param("newPassword", "NewWebc2026").param("rePassword", "NewWebc2026"))
				.andExpect(redirectedUrl("/account?accountPasswordFormError=true"));
		mvc.perform(post("/account/password").session(session).with(csrf())
				.param("oldPassword", PASSWORD).param("newPassword", "NewWebc2026").param("rePassword", "NewWebc2026"))
				.andExpect(redirectedUrl("/account?accountPasswordFormError=false"));
		// Once the change succeeds, the old password stops working.
		login(user.getUserName(), PASSWORD).andExpect(redirectedUrl("/login?error"));
		login(user.getUserName(), "NewWebc2026").andExpect(redirectedUrl("/"));
	}

	@Test
	void refusedInputShowsTheInputErrorPage() throws Exception {
		MockHttpSession session = session(newUser("input").getUserName(), PASSWORD);
		// Markup in a name field is refused and redirects to /input-error, whose page then shows
		// Input refused.
		mvc.perform(post("/account/setting").session(session).with(csrf()).param("firstName", "<b>").param("lastName", "x"))
				.andExpect(redirectedUrl("/input-error"));
		mvc.perform(get("/input-error").session(session)).andExpect(content().string(Matchers.containsString("Input refused")));
	}

	@Test
	void unknownAddressShowsTheErrorPage() throws Exception {
		// over HTTP: the servlet container forwards the 404 to /error
		HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		String base = "http://127.0.0.1:" + port;
		// Fetches the log-in page for its CSRF token; the cookie manager keeps the session cookie
		// the token belongs to.
		String page = http.send(HttpRequest.newBuilder(URI.create(base + "/login")).build(), HttpResponse.BodyHandlers.ofString()).body();
		// Pulls the value of the hidden _csrf input out of the page HTML.
		Matcher token = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(token.find());
		// The user name and password contain only letters and digits, so they go into the form
		// body unencoded.
		String form = "userName=" + newUser("error").getUserName() + "&password=" + PASSWORD + "&type=I&_csrf=" + token.group(1);
		HttpResponse<String> login = http.send(HttpRequest.newBuilder(URI.create(base + "/login"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
				HttpResponse.BodyHandlers.ofString());
		// HttpClient does not follow redirects by default, so the Location header itself shows the
		// log-in succeeded.
		assertEquals(base + "/", login.headers().firstValue("Location").orElse(""));

		// While logged in, an unknown path returns 404 with the application's error page.
		HttpResponse<String> unknown = http.send(HttpRequest.newBuilder(URI.create(base + "/no/such/page")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("<h1>Error</h1>"));
	}

	@Test
	void eachActionAddsALineToTheClientLog() throws Exception {
		String userName = newUser("log").getUserName();
		MockHttpSession session = session(userName, PASSWORD);
		// One account change and a log-out after the log-in give this user three logged actions.
		mvc.perform(post("/account/setting").session(session).with(csrf()).param("firstName", "Web").param("lastName", "Logged"));
		mvc.perform(post("/logout").session(session).with(csrf()));

		// getClientLog gives the newest line first
		List<ClientActivity> log = settingsService.getClientLog(Application.getApplicationConfiguration().get("CLIENT_LOG_FILE_NAME"));
		// Filtering by user name keeps only this test's lines, since the log holds other users'
		// actions too.
		List<String> mine = log.stream().filter(line -> userName.equals(line.getUserName())).map(ClientActivity::getActivity).toList();
		assertEquals(List.of("authenticated=true => logout => URL=/logout", "authenticated=true => myAccountSetting => URL=/account/setting",
				"authenticated=true => login => URL=/login"), mine);
	}
}
