/*
 * Inserts an agent row and checks that Agent.updateObjectInOperation writes a status change only
 * while the agent's Windows service is off. Service control goes through the cmd.exe found first
 * on PATH. The connection and the agent name are static so that @AfterAll can delete the one row
 * this run created.
 */
package com.selnenor.core;

import static org.junit.jupiter.api.Assertions.*;

import com.selnenor.configuration.Database;
import com.selnenor.data.database.MySQL;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.service.ServiceController.OPERATING_SYSTEM_TYPE;

import java.sql.Connection;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// An agent row and its Windows service (the cmd.exe stand-in, first on PATH in Surefire)
class AgentServiceTest {

	static final OPERATING_SYSTEM_TYPE WINDOWS = OPERATING_SYSTEM_TYPE.WINDOWS;
	static Connection connection;
	/**
	 * The nanoTime suffix makes the name unique to this run, so the DELETE by name in close
	 * touches no other agent.
	 */
	static String name = "svctest-" + System.nanoTime();

	@BeforeAll
	static void open() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
	}

	@AfterAll
	static void close() throws Exception {
		MySQL.executeUpdate("DELETE FROM agent WHERE name = '" + name + "'", connection);
		connection.close();
	}

	@Test
	void updateObjectInOperationWritesOnlyWhileServiceIsOff() throws InterruptedException {
		Agent agent = new Agent();
		agent.setProjectId("0");
		agent.setName(name);
		agent.setStatus("A");
		agent.setType("EVALUATION");
		agent.setSubType("WINDOWS");
		agent.setCreatedUserId("1");
		agent.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		assertEquals(STATUS.PASS, Agent.insertObject(agent, connection));

		agent.setStatus("D");
		assertEquals(STATUS.PASS, Agent.updateObjectInOperation(agent, WINDOWS, connection));
		assertEquals("D", Agent.selectObjectByCondition("id", agent.getId(), connection).getStatus());

		assertEquals(STATUS.PASS, Agent.startAgentServices(agent, WINDOWS, connection));
		try {
			agent.setStatus("A");
			// With the service running, the update reports INCONCLUSIVE and the stored status
			// stays D instead of the A just set.
			assertEquals(STATUS.INCONCLUSIVE, Agent.updateObjectInOperation(agent, WINDOWS, connection));
			assertEquals("D", Agent.selectObjectByCondition("id", agent.getId(), connection).getStatus());
		} finally {
			// Stopping in finally means a failed assertion above still leaves no service running
			// for the next run.
			assertEquals(STATUS.PASS, Agent.stopAgentServices(agent, WINDOWS, connection));
		}
	}
}
