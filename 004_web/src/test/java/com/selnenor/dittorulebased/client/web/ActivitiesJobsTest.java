/*
 * Drives the activities pages end to end with MockMvc. Each test logs in as a user created for
 * this run, creates its own agent, and checks the page or the stored row after a request. SUFFIX,
 * taken from the nanosecond clock, makes the user, project and agent names unique to this run. The
 * cleanup deletes rows by those names, so rows of other runs are left alone. The static connection
 * serves only the fixtures, reloads and cleanup; the application takes its own connections.
 */
package com.selnenor.dittorulebased.client.web;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.selnenor.configuration.Database;
import com.selnenor.core.Agent;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.service.DittoPasswordEncoder;
import com.selnenor.service.ServiceController;
import com.selnenor.service.ServiceController.OPERATING_SYSTEM_TYPE;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

// The agents (activities) jobs through the real security chain, against the main database; the agents'
// Windows services answer through stubs/bin/cmd.exe, which Surefire puts first on PATH
@SpringBootTest
@AutoConfigureMockMvc
class ActivitiesJobsTest {

	static final String SUFFIX = Long.toString(System.nanoTime());
	/**
	 * The user row stores this value encoded, while the login posts it as is, so both uses must
	 * read this one constant.
	 */
	static final String PASSWORD = "AgtfPass2026";
	static Connection connection;
	static Project project;

	@Autowired
	MockMvc mvc;

	@BeforeAll
	static void open() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		User user = new User();
		user.setUserName("agtf" + SUFFIX);
		// Encoded with the application's own encoder so that the plain password posted by the
		// login form matches.
		user.setPassword(new DittoPasswordEncoder().encode(PASSWORD));
		user.setFirstName("Agents");
		user.setLastName("Tester");
		user.setStatus("A");
		user.setType("I");
		user.setCreatedUserId("1");
		user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		User.insertObject(user, connection);
		UserRoleMapping mapping = new UserRoleMapping();
		mapping.setUserId(user.getId());
		// The mapping is inserted after the user because it needs the user's id.
		mapping.setRoleId("1");
		UserRoleMapping.insertObject(mapping, connection);
		project = newProject("one");
	}

	@AfterAll
	static void close() throws Exception {
		// Mapping rows go first, found through the user they belong to. Then go the user itself,
		// the projects matching the agtf-name-SUFFIX pattern, and every agent of this run, which
		// all share one name.
		MySQL.executeUpdate("DELETE FROM user_role_mapping WHERE userId IN (SELECT id FROM user WHERE userName = 'agtf" + SUFFIX + "')", connection);
		MySQL.executeUpdate("DELETE FROM user WHERE userName = 'agtf" + SUFFIX + "'", connection);
		MySQL.executeUpdate("DELETE FROM project WHERE name LIKE 'agtf-%-" + SUFFIX + "'", connection);
		MySQL.executeUpdate("DELETE FROM agent WHERE name = 'agtf-agent-" + SUFFIX + "'", connection);
		connection.close();
	}

	static Project newProject(String name) {
		Project newProject = new Project();
		newProject.setName("agtf-" + name + "-" + SUFFIX);
		newProject.setStatus("A");
		newProject.setCreatedUserId("1");
		Project.insertObject(newProject, connection);
		return newProject;
	}

	// An agent row as the evaluation agents write it; its service starts stopped
	static Agent newAgent() {
		Agent agent = new Agent();
		agent.setProjectId(project.getId());
		// Every test's agent gets this same name, and the cleanup depends on that.
		agent.setName("agtf-agent-" + SUFFIX);
		agent.setStatus("A");
		agent.setType("EVALUATION");
		agent.setSubType("WINDOWS");
		agent.setCreatedUserId("1");
		Agent.insertObject(agent, connection);
		return agent;
	}

	static Agent reload(Agent agent) {
		return Agent.selectObjectByCondition("id", agent.getId(), connection);
	}

	MockHttpSession session() throws Exception {
		// Logs in through the form with a CSRF token; the expected redirect to / fails the test at
		// once if the login is refused.
		return (MockHttpSession) mvc.perform(post("/login").param("userName", "agtf" + SUFFIX).param("password", PASSWORD).param("type", "I").with(csrf()))
				.andExpect(redirectedUrl("/")).andReturn().getRequest().getSession();
	}

	// the row of the services table: agent id, then its service status
	String serviceStatus(MockHttpSession session, Agent agent) throws Exception {
		String page = mvc.perform(get("/activities").session(session)).andReturn().getResponse().getContentAsString();
		// Captures the word in the cell after the agent id cell, such as ON or OFF, and returns
		// null when no such row is on the page.
		var row = Pattern.compile("<td>" + agent.getId() + "</td>\\s*<td>(\\w+)</td>").matcher(page);
		return row.find() ? row.group(1) : null;
	}

	@Test
	void seesAgentsWithTheirServiceStatusAndTheProjects() throws Exception {
		Agent agent = newAgent();
		MockHttpSession session = session();
		mvc.perform(get("/activities").session(session)).andExpect(content().string(allOf(
				containsString(agent.getName()), containsString(project.getName()))));
		// A fresh agent's service has never been started, so the table shows OFF.
		assertEquals("OFF", serviceStatus(session, agent));
	}

	@Test
	void updatesStatusOnlyWhileTheServiceIsOff() throws Exception {
		Agent agent = newAgent();
		MockHttpSession session = session();
		mvc.perform(post("/activities/update").session(session).with(csrf()).param("agents[0].id", agent.getId()).param("agents[0].status", "I"))
				.andExpect(redirectedUrl("/activities/"));
		// While the service is stopped, the posted status is stored.
		assertEquals("I", reload(agent).getStatus());

		String service = Agent.DEFAULT_SERVICE_NAME + agent.getId();
		// Started directly through ServiceController under the name the services table reads. The
		// finally block stops it again so that later tests and runs see the service off.
		ServiceController.startService(service, OPERATING_SYSTEM_TYPE.WINDOWS);
		try {
			mvc.perform(post("/activities/update").session(session).with(csrf()).param("agents[0].id", agent.getId()).param("agents[0].status", "A"));
			assertEquals("I", reload(agent).getStatus());
		} finally {
			ServiceController.stopService(service, OPERATING_SYSTEM_TYPE.WINDOWS);
		}
	}

	@Test
	void mapsAnAgentToAProject() throws Exception {
		Agent agent = newAgent();
		Project other = newProject("two");
		// Maps the agent to a second project made for this test; STATUS=PASS in the redirect is
		// the result of agentProjectMapping.
		mvc.perform(post("/activities/mapping/update").session(session()).with(csrf()).param("id", agent.getId()).param("projectId", other.getId()))
				.andExpect(redirectedUrl("/activities?STATUS=PASS"));
		assertEquals(other.getId(), reload(agent).getProjectId());
	}

	@Test
	void startsAndStopsTheAgentsService() throws Exception {
		Agent agent = newAgent();
		MockHttpSession session = session();
		mvc.perform(post("/activities/service/start/" + agent.getId()).session(session).with(csrf()))
				.andExpect(redirectedUrl("/activities?STATUS=PASS"));
		// Starting through the page turns the services table to ON, and stopping turns it back to
		// OFF.
		assertEquals("ON", serviceStatus(session, agent));
		mvc.perform(post("/activities/service/stop/" + agent.getId()).session(session).with(csrf()))
				.andExpect(redirectedUrl("/activities?STATUS=PASS"));
		assertEquals("OFF", serviceStatus(session, agent));
	}

	@Test
	void startsAndStopsThePagesRefresh() throws Exception {
		Agent agent = newAgent();
		MockHttpSession session = session();
		// Starting refresh returns the page itself with a setTimeout call and a Stop refresh
		// button. Stopping redirects, and the next page in the same session has no setTimeout and
		// offers Start refresh again.
		mvc.perform(post("/activities/start").session(session).with(csrf())).andExpect(content().string(allOf(
				containsString("Stop refresh"), containsString("setTimeout"),
				containsString(agent.getName()))));
		mvc.perform(post("/activities/stop").session(session).with(csrf())).andExpect(redirectedUrl("/activities/"));
		mvc.perform(get("/activities").session(session)).andExpect(content().string(allOf(
				containsString("Start refresh"), not(containsString("setTimeout")))));
	}
}
