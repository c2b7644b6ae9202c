/*
 * Turns a data source's table rows into JSON text. getAllKeyBuilder reads the source's IO mappings
 * and joins their keys into a column list. getDataList passes that list to
 * MySQL.selectSelectedColumns. listToJson or mapToJson then serialise the rows with org.json. Each
 * method logs a failure and returns null instead of throwing, so every caller has to check for
 * null.
 */
package com.selnenor.data.format;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.data.database.MySQL;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class JSONFormat {

	static Logger logger = LogManager.getLogger(JSONFormat.class.getName());

	/**
	 * With an indentation of 0, org.json prints compact JSON with no line breaks. With 4, it puts
	 * each value on its own line and indents by four spaces per nesting level.
	 */
	public final static int DEFAULT_INDENTATION 		= 0;
	public final static int DEFAULT_JSON_INDENTATION 	= 4;


	// Builds the comma separated column list of a data source: its inputs by keyIndex, then its output
	public static String getAllKeyBuilder(String dataSourceId, Connection connection) {
		String result = null;

		try {
			List<DataSourceIOMapping> mappings = DataSourceIOMapping.selectObjectsByCondition(DataSourceIOMapping.DATA_SOURCE_ID, dataSourceId, connection);
			// The sort key false comes before true, so input mappings come before output ones, and
			// within each group a null keyIndex counts as 0. Example: inputs with keyIndex 2, null
			// and 1 plus one output end up as null, 1, 2, output. The sort is stable, so ties keep
			// the order the query returned.
			mappings.sort(Comparator.comparing((DataSourceIOMapping mapping) -> DataSourceIOMapping.OUTPUT_MAPPING_TYPE.equals(mapping.getType()))
					.thenComparing(mapping -> mapping.getKeyIndex() == null ? 0 : mapping.getKeyIndex()));

			List<String> keys = new ArrayList<String>();

			for (DataSourceIOMapping mapping : mappings) {
				keys.add(mapping.getKey());
			}

			// An empty mapping list gives an empty string here, not null.
			result = String.join(",", keys);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	public static List<Map<String, Object>> getDataList(String keys, String tableName, Connection connection) {
		List<Map<String, Object>> results = null;

		try {
			// keys is split on commas without trimming, so "a, b" asks for a column named " b". A
			// null keys string throws, and that is logged and gives null.
			results = MySQL.selectSelectedColumns(tableName, keys.split(","), connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return results;
	}


	// Same as above, with at most limit rows
	public static List<Map<String, Object>> getDataList(String keys, String tableName, Connection connection, int limit) {
		List<Map<String, Object>> results = getDataList(keys, tableName, connection);

		// All rows are fetched first and then cut down. The sublist is copied so the result does
		// not stay a view onto the full list. A limit of 0 gives an empty list.
		if (results != null && results.size() > limit) {
			results = new ArrayList<Map<String, Object>>(results.subList(0, limit));
		}

		return results;
	}


	public static String listToJson(List<Map<String, Object>> list, int indentation) {
		String result = null;

		try {
			result = new JSONArray(list).toString(indentation);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	public static String mapToJson(Map<String, Object> map, int indentation) {
		String result = null;

		try {
			result = new JSONObject(map).toString(indentation);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}

}
