/*
 * Stores rows of the data_source_io_mapping table as DataSourceIOMapping objects and provides
 * static select, insert, update and delete helpers that run over a caller-supplied JDBC
 * Connection. The helpers turn objects into maps keyed by column name, or the reverse, and pass
 * these maps to MySQL, which runs the SQL. After each database step the helper records a
 * ServerActivity entry. The entry holds a status and a message naming the table plus either the
 * dataSourceId-key identifiers or the condition used. Failures in the database step are caught and
 * logged rather than thrown, so callers see them as a null result or a non-PASS status.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.logger.Activity;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceIOMapping {
	
	/**
	 * Shared by every static helper to log full stack traces of caught exceptions.
	 */
	static Logger logger = LogManager.getLogger(DataSourceIOMapping.class.getName());

	public static final String TABLE_NAME = "data_source_io_mapping";
	
	/**
	 * Column names of the table, also used as map keys by convertMapToObject, convertObjectToMap
	 * and the condition-based queries.
	 */
	public static final String DATA_SOURCE_ID = "dataSourceId";
	public static final String KEY = "key";
	public static final String KEY_INDEX = "keyIndex";
	public static final String DATA_TYPE = "dataType";
	/**
	 * Column holding the mapping direction, matched against INPUT_MAPPING_TYPE or
	 * OUTPUT_MAPPING_TYPE by getInputMappings and getOutputMappings.
	 */
	public static final String TYPE = "type";
	public static final String INPUT_MAPPING_TYPE = "I";
	public static final String OUTPUT_MAPPING_TYPE = "O";
	
	private String dataSourceId;
	private String key;
	private Integer keyIndex;
	private String dataType;
	private String type;
	
	public String getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public Integer getKeyIndex() {
		return keyIndex;
	}
	public void setKeyIndex(Integer keyIndex) {
		this.keyIndex = keyIndex;
	}
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * Builds the identifier used in activity log messages as dataSourceId, a dash, then key. For
	 * example, dataSourceId "7" and key "amount" give "7-amount". A null field is appended as the
	 * text "null".
	 */
	public String getPrimaryKeyString() {
		String result = null;
		
		try {
			
			result = new StringBuilder()
							.append(this.getDataSourceId())
							.append("-")
							.append(this.getKey())
							.toString();			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}
	
	/**
	 * Reads every row of the table with no condition. Returns an empty list for an empty table, or
	 * null if the query or the conversion throws.
	 */
	public static List<DataSourceIOMapping> selectAllObjects(Connection connection) {
		List<DataSourceIOMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			results = new ArrayList<DataSourceIOMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
			
			for(Map<String, Object> map: maps) {
				results.add(convertMapToObject(map));
			}
			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			// Setting results to null here discards rows converted before the failure, so the
			// caller never gets a partial list.
			status = Activity.STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		// The logged status depends only on whether results is null. A null result is logged as
		// FAIL, which replaces the ERROR set in the catch block.
		if(results != null) {
			status = Activity.STATUS.PASS;
			// For a successful read the message lists every returned identifier, for example
			// "data_source_io_mapping with id={7-a,7-b}".
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(DataSourceIOMapping.getPrimaryKeyStringFromList(results))
				.toString();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with no condition")
				.toString();
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;
	}
	
	/**
	 * Matches rows where the single column named by key equals value, and returns only the first
	 * matching row, or null when none match or the query throws.
	 */
	public static DataSourceIOMapping selectObjectByCondition(String key, Object value, Connection connection) {
		DataSourceIOMapping result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			if(maps.size() > 0) {
				// Any further matching rows are ignored. Which row comes first depends on the
				// order MySQL returns them in.
				result = convertMapToObject(maps.get(0));
			}
			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			status = Activity.STATUS.ERROR;
		}
		
		String prefixMessage = "";
		// A missing row and a failed query both end up here as FAIL, with the condition written as
		// key:value so the lookup can be traced.
		if(result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(result.getPrimaryKeyString())
				.toString();			
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with condition=")
				.append(key)
				.append(":")
				.append(value)
				.toString();
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return result;
	}
	
	/**
	 * Returns all rows whose key column equals value, converted in query order. An empty list
	 * means no match, and null means the query or a conversion threw.
	 */
	public static List<DataSourceIOMapping> selectObjectsByCondition(String key, Object value, 
		Connection connection) {
		List<DataSourceIOMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			results = new ArrayList<DataSourceIOMapping>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			for(Map<String, Object> map: maps) {
				results.add(convertMapToObject(map));
			}
			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			status = Activity.STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		if(results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(DataSourceIOMapping.getPrimaryKeyStringFromList(results))
				.toString();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with condition=")
				.append(key)
				.append(":")
				.append(value)
				.toString();			
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;
	}	
	
	/**
	 * Same as the single key lookup, but every entry of conditions becomes a column match, and the
	 * map is handed to MySQL as given.
	 */
	public static DataSourceIOMapping selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		DataSourceIOMapping result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			if(maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			status = Activity.STATUS.ERROR;
		}
		
		String prefixMessage = "";
		if(result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(result.getPrimaryKeyString())
				.toString();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with condition=")
				.append(ServerActivity.getStringFromMap(conditions))
				.toString();
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return result;
	}
	
	/**
	 * Returns every row matching all entries of conditions. The empty-list and null cases are the
	 * same as in the single key version.
	 */
	public static List<DataSourceIOMapping> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		List<DataSourceIOMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			results = new ArrayList<DataSourceIOMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			for(Map<String, Object> map: maps) {
				results.add(convertMapToObject(map));
			}
			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			status = Activity.STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		if(results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(DataSourceIOMapping.getPrimaryKeyStringFromList(results))
				.toString();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = new StringBuilder()
				.append(TABLE_NAME)
				.append(" with condition=")
				.append(ServerActivity.getStringFromMap(conditions))
				.toString();
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;
	}
	
	/**
	 * Inserts one mapping as a one-row list, so the batch MySQL.insertRows call handles single
	 * inserts too. The object must be non-null: the log message calls getPrimaryKeyString outside
	 * the try block, so a null object throws NullPointerException from this method.
	 */
	public static STATUS insertObject(DataSourceIOMapping object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			
			// The returned status is whatever MySQL reports. It becomes ERROR only when the
			// conversion or the insert throws.
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.INSERT, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(object.getPrimaryKeyString())
				.toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Converts every object first and then inserts them all in one insertRows call. An exception
	 * during conversion means nothing is passed to MySQL.
	 */
	public static STATUS insertObjects(List<DataSourceIOMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for(DataSourceIOMapping object: objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.INSERT, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(getPrimaryKeyStringFromList(objects))
				.toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Passes every column of the object, including dataSourceId and key, to MySQL.updateRows. How
	 * the target row is matched is decided inside that call.
	 */
	public static STATUS updateObject(DataSourceIOMapping object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.UPDATE, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(object.getPrimaryKeyString()).toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Batch form of updateObject: all objects are converted before the single updateRows call.
	 */
	public static STATUS updateObjects(List<DataSourceIOMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for(DataSourceIOMapping object: objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.UPDATE, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(getPrimaryKeyStringFromList(objects))
				.toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Deletes by passing the object's full column map, the same shape that insertObject uses, to
	 * MySQL.deleteRows.
	 */
	public static STATUS deleteObject(DataSourceIOMapping object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.DELETE, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(object.getPrimaryKeyString())
				.toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Batch delete. Every object is converted before the single deleteRows call, so one bad
	 * element stops the whole batch before it reaches MySQL.
	 */
	public static STATUS deleteObjects(List<DataSourceIOMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for(DataSourceIOMapping object: objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.DELETE, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with id=")
				.append(getPrimaryKeyStringFromList(objects)).toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Passes the caller's condition map unchanged as the one row map for deleteRows. Rows are
	 * therefore matched by whichever columns the map holds, not by a full object.
	 */
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			maps.add(conditions);
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
			
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.DELETE, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with")
				.append(" condition=")
				.append(ServerActivity.getStringFromMap(conditions)).toString(),
			"");
		
		return result;
    }
	
	/**
	 * Builds a one-entry condition map from key and value and deletes through the same deleteRows
	 * path. For example, key DATA_SOURCE_ID with value "7" targets every mapping of data source 7.
	 */
	public static STATUS deleteObjectsByCondition(String key, Object value, 
		Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			maps.add(conditions);
			
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
			result =  Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(
			Activity.DATA_SOURCE_TYPE.DELETE, 
			result, 
			new StringBuilder()
				.append(TABLE_NAME)
				.append(" with")
				.append(" condition=")
				.append(key)
				.append(":")
				.append(value)
				.toString(), 
			"");
		
		return result;
	}
	
	/**
	 * Loads every mapping, both input and output, that belongs to the given data source by
	 * matching its id against the dataSourceId column. The value returned is exactly what
	 * selectObjectsByCondition returns, null included.
	 */
	public static List<DataSourceIOMapping> getAllMappings(DataSource dataSource, 
		Connection connection) {
		List<DataSourceIOMapping> results = null;
		
		try {
			results = new ArrayList<DataSourceIOMapping>();
			// dataSource must be non-null: a NullPointerException from getId is caught and the
			// method returns null.
			results = selectObjectsByCondition(DataSourceIOMapping.DATA_SOURCE_ID, 
										dataSource.getId(), connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
				
		return results;
	}
	
	/**
	 * Loads only the input mappings of a data source by combining a dataSourceId match with type =
	 * "I" in one condition map.
	 */
	public static List<DataSourceIOMapping> getInputMappings(DataSource dataSource, 
		Connection connection) {
		List<DataSourceIOMapping> results = null;
		
		try {
			results = new ArrayList<DataSourceIOMapping>();			
			results = selectObjectsByCondition(
							new HashMap<String, Object>() {{ 
								put(DataSourceIOMapping.DATA_SOURCE_ID, dataSource.getId()); 
								put(DataSourceIOMapping.TYPE, DataSourceIOMapping.INPUT_MAPPING_TYPE); 
							}}, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
				
		return results;
	}
	
	/**
	 * Loads only the output mappings by combining the same dataSourceId match with type = "O".
	 */
	public static List<DataSourceIOMapping> getOutputMappings(DataSource dataSource, 
		Connection connection) {
		List<DataSourceIOMapping> results = null;
		
		try {
			results = new ArrayList<DataSourceIOMapping>();			
			results = selectObjectsByCondition(
							new HashMap<String, Object>() {{ 
								put(DataSourceIOMapping.DATA_SOURCE_ID, dataSource.getId()); 
								put(DataSourceIOMapping.TYPE, DataSourceIOMapping.OUTPUT_MAPPING_TYPE); 
							}}, connection);
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
				
		return results;
	}
	
	/**
	 * Joins the identifiers of all objects as a comma-separated list in braces, for example
	 * "{7-a,7-b}". An empty list gives "{}".
	 */
	public static String getPrimaryKeyStringFromList(List<DataSourceIOMapping> objects) {
		String result = null;
		
		try {
			
			// The opening brace is set before the loop, so a null list makes objects.size() throw
			// and the method returns just "{" after logging.
			result = "{"; 
			for(int i = 0; i < objects.size(); i++) {
				result += objects.get(i).getDataSourceId() + "-" + objects.get(i).getKey();
				
				// A comma is added after every element except the last, so there is no trailing
				// separator.
				if(i<objects.size()-1) {
					result += ",";	
				}				
			}
			result += "}";
		} catch(Exception ex) {			
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}
	
	/**
	 * Builds an object from one result row keyed by column name. The object is created before the
	 * fields are filled, so a failure partway returns a partly filled object rather than null.
	 */
	private static DataSourceIOMapping convertMapToObject(Map<String, Object> map) {
		DataSourceIOMapping result = null;

		try {
			result = new DataSourceIOMapping();
			// dataSourceId is read with toString so that a non-string column value still becomes a
			// String. A missing or null value throws NullPointerException here, which leaves all
			// fields unset.
			result.setDataSourceId(map.get(DataSourceIOMapping.DATA_SOURCE_ID).toString());
			result.setKey((String)map.get(DataSourceIOMapping.KEY));
			// The keyIndex value must already be an Integer. Any other numeric type fails the
			// cast, and keyIndex, dataType and type stay null.
			result.setKeyIndex((Integer)map.get(DataSourceIOMapping.KEY_INDEX));
			result.setDataType((String)map.get(DataSourceIOMapping.DATA_TYPE));			
			result.setType((String)map.get(DataSourceIOMapping.TYPE));
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}
	
	/**
	 * Produces a map with all five columns for MySQL. Null field values are stored as null
	 * entries, not left out.
	 */
	private static Map<String, Object> convertObjectToMap(DataSourceIOMapping object) {
		Map<String, Object> result = null;

		try {
			// The map is created before the fields are read, so a null object yields an empty map,
			// not null.
			result = new HashMap<String, Object>();
			result.put(DataSourceIOMapping.DATA_SOURCE_ID,object.getDataSourceId());
			result.put(DataSourceIOMapping.KEY,object.getKey());
			result.put(DataSourceIOMapping.KEY_INDEX,object.getKeyIndex());
			result.put(DataSourceIOMapping.DATA_TYPE,object.getDataType());
			result.put(DataSourceIOMapping.TYPE,object.getType());
		} catch(Exception ex) {
			logger.error(Log.getAllStackTraces(ex));
		}
		
		return result;
	}	
}
