/*
 * Checks TimestampFormat's conversion of driver values and its time differences, then JSONFormat's
 * reading of a table through its data-source IO mappings. The JSON test creates a real table and
 * mapping rows named after a nanoTime-based id. It removes both in finally, so a failed assertion
 * leaves neither behind.
 */
package com.selnenor.data.format;

import static org.junit.jupiter.api.Assertions.*;

import com.selnenor.configuration.Database;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.data.database.MySQL;

import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class FormatTest {

	@Test
	void tsCheckerReadsWhatTheDriverReturns() {
		Timestamp expected = Timestamp.valueOf("2024-02-03 04:05:06.789");
		// tsChecker gives the same Timestamp for a LocalDateTime, a Timestamp or the string form.
		// Both null and the text "null" give null.
		assertEquals(expected, TimestampFormat.tsChecker(LocalDateTime.of(2024, 2, 3, 4, 5, 6, 789000000)));
		assertEquals(expected, TimestampFormat.tsChecker(expected));
		assertEquals(expected, TimestampFormat.tsChecker("2024-02-03 04:05:06.789"));
		assertNull(TimestampFormat.tsChecker(null));
		assertNull(TimestampFormat.tsChecker("null"));
		// Two timestamps 90000 ms apart differ by 90 seconds but by 1 minute: 1.5 minutes is cut
		// down to whole minutes.
		assertEquals(90, TimestampFormat.getTimestampDifferenceInSeconds(expected, new Timestamp(expected.getTime() + 90000)));
		assertEquals(1, TimestampFormat.getTimestampDifferenceInMinutes(expected, new Timestamp(expected.getTime() + 90000)));
	}

	@Test
	void jsonOfAMappedTable() throws Exception {
		String dataSourceId = "json" + System.nanoTime();
		String table = "json_test_" + dataSourceId;

		try (Connection connection = MySQL.openPoolConnection(Database.getDatabaseConfiguration())) {
			MySQL.executeUpdate("CREATE TABLE " + table + " (id INT PRIMARY KEY, amount DOUBLE, country VARCHAR(8), class VARCHAR(8), note VARCHAR(8))", connection);
			MySQL.executeUpdate("INSERT INTO " + table + " VALUES (1, 10.5, 'ID', 'yes', 'x'), (2, 3, 'TH', 'no', 'y'), (3, 7, 'ID', 'no', 'z')", connection);

			try {
				// Each triple is key, key index and type. Only these three columns get mappings;
				// note does not.
				for (String[] mapping : new String[][] { { "class", "0", "O" }, { "country", "1", "I" }, { "amount", "0", "I" } }) {
					DataSourceIOMapping ioMapping = new DataSourceIOMapping();
					ioMapping.setDataSourceId(dataSourceId);
					ioMapping.setKey(mapping[0]);
					ioMapping.setKeyIndex(Integer.valueOf(mapping[1]));
					ioMapping.setType(mapping[2]);
					DataSourceIOMapping.insertObject(ioMapping, connection);
				}

				String keys = JSONFormat.getAllKeyBuilder(dataSourceId, connection);
				// class was mapped first yet comes last, so the key order is not the order the
				// mappings were inserted.
				assertEquals("amount,country,class", keys);

				// The trailing 2 limits the result to two rows. Without it, all three rows are
				// read, as the last check shows.
				List<Map<String, Object>> rows = JSONFormat.getDataList(keys, table, connection, 2);
				JSONArray json = new JSONArray(JSONFormat.listToJson(rows, JSONFormat.DEFAULT_INDENTATION));
				assertEquals(2, json.length());
				assertEquals("ID", json.getJSONObject(0).getString("country"));
				assertEquals(10.5, json.getJSONObject(0).getDouble("amount"));
				// note is a table column but not a mapped key, so no JSON object carries it.
				assertFalse(json.getJSONObject(0).has("note"));
				assertEquals(3, JSONFormat.getDataList(keys, table, connection).size());
			} finally {
				MySQL.executeUpdate("DROP TABLE " + table, connection);
				DataSourceIOMapping.deleteObjectsByCondition(DataSourceIOMapping.DATA_SOURCE_ID, dataSourceId, connection);
			}
		}
	}

}
