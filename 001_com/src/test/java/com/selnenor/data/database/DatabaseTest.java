/*
 * Checks the SQL and MySQL helpers and Util's bytes helper against a table created once on the
 * shared pooled connection. A MySQL temporary table exists only in the session that created it, so
 * every statement on database_test must go through that same connection. The table disappears when
 * close ends the connection, without any DROP.
 */
package com.selnenor.data.database;

import static org.junit.jupiter.api.Assertions.*;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Database;
import com.selnenor.core.DataSource;
import com.selnenor.logger.Activity.STATUS;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// SQL, MySQL and Util on the main database's pool; the tables are temporary, on the test's own connection
class DatabaseTest {

	static Connection connection;

	@BeforeAll
	static void open() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		MySQL.executeUpdate("CREATE TEMPORARY TABLE database_test (id INT PRIMARY KEY, class VARCHAR(8), probability DOUBLE, bytes BLOB, "
				+ "createdUserId VARCHAR(64), createdTimestamp DATETIME(3), lastUpdatedUserId VARCHAR(64), lastUpdatedTimestamp DATETIME(3))", connection);
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
	}

	@Test
	void statementsWithoutResultSetSucceedAndADroppedConnectionIsInvalid() throws Exception {
		assertEquals(STATUS.PASS, SQL.execute("INSERT INTO database_test (id) VALUES (1)", connection));

		Connection dropped = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		try {
			// A second pooled connection reads its own server thread id. The KILL sent over the
			// main connection ends that session, so isConnectionValid must report false.
			ResultSet rs = MySQL.executeQuery("SELECT CONNECTION_ID()", dropped);
			rs.next();
			MySQL.executeUpdate("KILL " + rs.getLong(1), connection);
			assertFalse(SQL.isConnectionValid(dropped));
		} finally {
			dropped.close();
		}
	}

	@Test
	void bulkUpdateLeavesAutoCommitOnAndRefusesAnEmptyList() throws Exception {
		// Auto-commit is checked after both the successful update and the ERROR returned for an
		// empty list, so a bulk update must leave it on along either path.
		assertEquals(STATUS.PASS, MySQL.updateRowsByConditions("database_test", List.of(Map.of("id", 2, "class", "yes")), connection));
		assertTrue(connection.getAutoCommit());
		assertEquals(STATUS.ERROR, MySQL.updateRowsByConditions("database_test", List.of(), connection));
		assertTrue(connection.getAutoCommit());
	}

	@Test
	void bytesWithoutPlaceholdersAreWrittenAsTheirValue() throws Exception {
		MySQL.executeUpdate("INSERT INTO database_test (id) VALUES (3)", connection);
		// The string built from the map carries the bytes' value itself, so the UPDATE needs no
		// bound parameters. The read-back compares all three signed bytes, including the negative
		// one.
		MySQL.executeUpdate("UPDATE database_test SET " + Util.getBytesMapWithValuesString(Map.of("bytes", new byte[] { 1, 39, -1 }), true, false) + " WHERE id = 3", connection);
		ResultSet rs = MySQL.executeQuery("SELECT bytes FROM database_test WHERE id = 3", connection);
		rs.next();
		assertArrayEquals(new byte[] { 1, 39, -1 }, rs.getBytes(1));
	}

	@Test
	void aFailedQueryGivesNoListAndAnUnconvertibleResultNoRow() throws Exception {
		Connection closed = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		closed.close();
		// On a closed connection selectAllColumns returns null instead of an empty list.
		assertNull(MySQL.selectAllColumns("database_test", closed));

		// an output without its probabilities (EvaluationResult.convertObjectToMap fails half-way)
		EvaluationResult result = new EvaluationResult();
		result.setId("4");
		result.setInputInstanceMap(Map.of());
		result.setOutputInstanceMap(Map.of("class", "yes"));
		result.setCreatedUserId("1");
		DataSource evaluation = new DataSource();
		// The DataSource only names the target table, here the temporary one.
		evaluation.setDbTableName("database_test");
		// The insert fails before anything is written, so it returns ERROR and the count for id 4
		// finds no partial row.
		assertEquals(STATUS.ERROR, EvaluationResult.insertObject(result, evaluation, connection));
		assertEquals(0, MySQL.selectCountByConditions("database_test", Map.of("id", 4), connection));
	}

}
