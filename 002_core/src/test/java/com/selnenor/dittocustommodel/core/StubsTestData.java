package com.selnenor.dittocustommodel.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnenor.configuration.Database;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.Model;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.database.Util;
import com.selnenor.security.EncryptionSalt;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Tables of the tests of 002_core in the database selnenor_stubs_test_<pid> (columns id, amount, country, class; class
 * is yes where amount > 500, the first `wrong` rows are labelled the other way), with their data sources and
 * mappings in the main database; the test classes that extend it share its connection.
 */
abstract class StubsTestData {

	// one database and project per process, so that concurrent runs do not share them
	static final String DATABASE = "selnenor_stubs_test_" + ProcessHandle.current().pid();
	static final String PROJECT_ID = "stubs-py-test-" + ProcessHandle.current().pid();
	static final String PYTHON = System.getProperty("jep.python", "/usr/bin/python3");

	static Connection connection;

	// a connection to the main database, without the rows and tables that an earlier run left
	@BeforeAll
	static void connect() throws Exception {
		connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration());
		remove();
	}

	@AfterAll
	static void disconnect() throws Exception {
		remove();
		connection.close();
	}

	static DataSource createTable(String table, int rows, int multiplier, int wrong) throws Exception {
		// IF NOT EXISTS because several tables of one run share the database.
		MySQL.executeUpdate("CREATE DATABASE IF NOT EXISTS " + DATABASE, connection);
		MySQL.executeUpdate("DROP TABLE IF EXISTS " + DATABASE + "." + table, connection);
		MySQL.executeUpdate("CREATE TABLE " + DATABASE + "." + table
				+ " (id INT PRIMARY KEY, amount DOUBLE, country VARCHAR(8), class VARCHAR(8))", connection);
		List<String> values = new ArrayList<String>();
		for (int i = 1; i <= rows; i++) {
			// With multiplier 211, rows 1 to 5 get the amounts 211, 422, 633, 844 and 55 (1055 %
			// 1000).
			int amount = (i * multiplier) % 1000;
			// The country cycles by i % 3, so rows 1, 2 and 3 get SG, MY and ID.
			values.add("(" + i + "," + amount + ",'" + new String[] { "ID", "SG", "MY" }[i % 3] + "','"
					+ ((amount > 500) != (i <= wrong) ? "yes" : "no") + "')");
		}
		// rows must be at least 1; with none, the statement would end at VALUES.
		MySQL.executeUpdate("INSERT INTO " + DATABASE + "." + table + " VALUES " + String.join(",", values), connection);

		Map<String, String> settings = Database.getDatabaseConfiguration();
		String salt = EncryptionSalt.generateRandomSalt();
		DataSource dataSource = new DataSource();
		dataSource.setProjectId(PROJECT_ID);
		dataSource.setName(table);
		dataSource.setStatus("A");
		dataSource.setPhaseType("TRAINING");
		dataSource.setType(DataSource.TYPE_DB);
		dataSource.setSubType(DataSource.SUBTYPE_MYSQL);
		dataSource.setDbHost(settings.get("SQL_HOST"));
		dataSource.setDbPort(settings.get("SQL_PORT"));
		dataSource.setDbUsername(settings.get("SQL_USER"));
		dataSource.setDbSalt(salt);
		// The main database's password, re-encrypted with a new salt kept on the data source.
		dataSource.setDbPassword(EncryptionSalt.encrypt(EncryptionSalt.decrypt(settings.get("SQL_PASSWORD"), settings.get("SQL_CREDENTIALS")), salt));
		dataSource.setDbName(DATABASE);
		dataSource.setDbTableName(table);
		dataSource.setCreatedUserId(PROJECT_ID);
		dataSource.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
		dataSource.setLastUpdatedUserId(PROJECT_ID);
		dataSource.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		DataSource.insertObject(dataSource, connection);

		List<DataSourceIOMapping> mappings = new ArrayList<DataSourceIOMapping>();
		// Two inputs and the class as output; keyIndex follows this order.
		String[][] keys = { { "amount", "I" }, { "country", "I" }, { "class", "O" } };
		for (int i = 0; i < keys.length; i++) {
			DataSourceIOMapping mapping = new DataSourceIOMapping();
			mapping.setDataSourceId(dataSource.getId());
			mapping.setKey(keys[i][0]);
			mapping.setKeyIndex(i);
			mapping.setType(keys[i][1]);
			mappings.add(mapping);
		}
		DataSourceIOMapping.insertObjects(mappings, connection);
		return dataSource;
	}

	// the rows of an id range, read as Evaluating.manualEvaluateInstances reads them
	static List<Map<String, Object>> rowsInRange(DataSource dataSource, int lower, int upper) {
		// The table is read through its own connection to the data source, which is closed before
		// returning.
		Connection table = MySQL.openConnection(dataSource);
		List<Map<String, Object>> rows = MySQL.selectAllColumnsInRange(dataSource.getDbTableName(), "id", lower, upper, table);
		MySQL.closeConnection(table);
		return rows;
	}

	// the ids of the connections open to the test's database
	static Set<String> openConnections() {
		// Only connections whose current database is the test database count. The shared
		// connection qualifies table names and does not switch to it.
		return new HashSet<String>(Util.convertResultSetToList(
				MySQL.executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE DB = '" + DATABASE + "'", connection)));
	}

	// the connections opened since before are closed (one just closed may take a moment to go)
	static void assertClosedSince(Set<String> before) throws Exception {
		// Waits up to 20 times 100 ms, about 2 s.
		for (int i = 0; i < 20 && !before.containsAll(openConnections()); i++) {
			Thread.sleep(100);
		}
		// Connections from before that have since closed are fine; any id not in before fails.
		assertTrue(before.containsAll(openConnections()), openConnections() + " open, " + before + " before");
	}

	static void remove() {
		// Models and mappings are found through the data sources' ids, so they go before the data
		// sources.
		for (DataSource dataSource : DataSource.selectObjectsByCondition(DataSource.PROJECT_ID, PROJECT_ID, connection)) {
			Model.deleteObjectsByCondition(Model.DATA_SOURCE_ID, dataSource.getId(), connection);
			DataSourceIOMapping.deleteObjectsByCondition(DataSourceIOMapping.DATA_SOURCE_ID, dataSource.getId(), connection);
		}
		DataSource.deleteObjectsByCondition(DataSource.PROJECT_ID, PROJECT_ID, connection);
		MySQL.executeUpdate("DROP DATABASE IF EXISTS " + DATABASE, connection);
	}
}
