/*
 * Maps rows of the project_product_mapping table to objects holding a project id and a product id,
 * and maps them back. Each static select, insert, update and delete method converts between
 * objects and column-name maps with the private converters. It hands those maps to MySQL on the
 * connection the caller supplies, and catches any exception itself by logging the stack trace.
 * After each operation it records one ServerActivity entry whose message names the table plus
 * either the affected keys, built by getPrimaryKeyString or getPrimaryKeyStringFromList, or the
 * condition used. No method here opens, commits or closes the connection.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances carry only two string fields; the key text logged for a row joins both of them.
 */
public class ProjectProductMapping {
	
	/**
	 * Shared by every static method; each catch block sends the full stack trace text from
	 * Log.getAllStackTraces here at error level.
	 */
	static Logger logger = LogManager.getLogger(ProjectProductMapping.class.getName());
	
	/**
	 * Table and column names used by every query; PROJECT_ID and PRODUCT_ID are also the map keys
	 * read by convertMapToObject and written by convertObjectToMap, so both directions change
	 * together if a column is renamed.
	 */
	public static final String TABLE_NAME = "project_product_mapping";
	public static final String PROJECT_ID = "projectId";
	public static final String PRODUCT_ID = "productId";
	
	//Data Member
	private String projectId;
	private String productId;
	
	//Accessors and Mutators
	public String getProjectId() {
		return projectId;
	}
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	//Primary Key as a String
	public String getPrimaryKeyString() {
		String result = null;
		try {
			// Joins both ids with a hyphen, e.g. projectId 12 and productId 7 give 12-7; a null
			// field appears as the text null, because string concatenation turns null into that
			// text.
			result = this.getProjectId() + "-" + this.getProductId();
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
	
	//Select methods from Database	
	public static List<ProjectProductMapping> selectAllObjects(Connection connection) {
		List<ProjectProductMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<ProjectProductMapping>();
			// Reads the whole table with no filter and converts each returned map in order.
			List<Map<String, Object>> maps = MySQL.selectAllColumns(ProjectProductMapping.TABLE_NAME, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			// Dropping the partly filled list on failure is what makes the null check below report
			// FAIL instead of PASS.
			results = null;
		}
		
		String prefixMessage = "";
		// The logged status depends only on whether a list came back: an empty list still counts
		// as PASS and logs {} as the ids, while a caught exception ends as FAIL, replacing the
		// ERROR set in the catch.
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else {
			status = Activity.STATUS.FAIL;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with no condition";
		}
		// Logged once per call with an empty final argument, placed after the try so success and
		// failure are both recorded.
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return results;
	}
	
	public static ProjectProductMapping selectObjectByCondition(String key, Object value, Connection connection) {
		ProjectProductMapping result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {			
			// Wraps the single key/value pair in a conditions map, then keeps only the first
			// matching row, or null when nothing matches or the query throws; which row is first
			// depends on the order MySQL returns.
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(ProjectProductMapping.TABLE_NAME, conditions, connection);
			if (maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}
		
		String prefixMessage = "";
		// No match and an exception both leave result null, so both log the same FAIL message
		// quoting the condition as key:value, e.g. projectId:12.
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with id=" + result.getPrimaryKeyString();
		}
		else {
			status = Activity.STATUS.FAIL;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with condition=" + key + ":" + value;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return result;
	}
	
	public static List<ProjectProductMapping> selectObjectsByCondition(String key, Object value, Connection connection) {
		List<ProjectProductMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			// List form of the key/value lookup: all matches, an empty list when none match, and
			// null only when an exception is caught.
			results = new ArrayList<ProjectProductMapping>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(ProjectProductMapping.TABLE_NAME, conditions, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else {
			status = Activity.STATUS.FAIL;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with condition=" + key + ":" + value;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return results;
	}
	
	public static ProjectProductMapping selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		ProjectProductMapping result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {			
			// Same as the key/value version but with any number of caller-supplied conditions; on
			// failure the message renders them through ServerActivity.getStringFromMap.
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(ProjectProductMapping.TABLE_NAME, conditions, connection);
			if (maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}
		
		String prefixMessage = "";
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with id=" + result.getPrimaryKeyString();
		}
		else {
			status = Activity.STATUS.FAIL;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return result;
	}
	
	public static List<ProjectProductMapping> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		List<ProjectProductMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			// Returns every row matching all the given conditions, with the same null-versus-empty
			// rule as the key/value list lookup.
			results = new ArrayList<ProjectProductMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(ProjectProductMapping.TABLE_NAME, conditions, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else {
			status = Activity.STATUS.FAIL;
			prefixMessage = ProjectProductMapping.TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return results;
	}
	
	
	//Insert, update, and delete from database	
	public static Activity.STATUS insertObject(ProjectProductMapping object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// Returns the status MySQL.insertRows reports for a one-row batch, or ERROR if
			// building the map or the insert throws; unlike the selects, this status is logged
			// unchanged.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			result = MySQL.insertRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result, ProjectProductMapping.TABLE_NAME + " with id=" + object.getPrimaryKeyString(), "");
		return result;
	}
	
	public static Activity.STATUS insertObjects(List<ProjectProductMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// All objects go to MySQL.insertRows in one call, in list order; an empty list is
			// passed on as an empty batch and logged with ids {}.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (ProjectProductMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			result = MySQL.insertRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		// A null list throws before any insert, so the status is ERROR and the message shows only
		// { as the ids, since getPrimaryKeyStringFromList returns its partial text.
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result, ProjectProductMapping.TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		return result;
	}
	
	public static Activity.STATUS updateObject(ProjectProductMapping object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// Builds the same two-column row map as insertObject and returns whatever status
			// MySQL.updateRows gives for it, or ERROR on an exception.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			result = MySQL.updateRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result, ProjectProductMapping.TABLE_NAME + " with id=" + object.getPrimaryKeyString(), "");
		return result;
	}
	
	public static Activity.STATUS updateObjects(List<ProjectProductMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// Batches every object into one MySQL.updateRows call; the logged ids list the whole
			// batch whatever the outcome.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (ProjectProductMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			result = MySQL.updateRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result, ProjectProductMapping.TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		return result;
	}
	
	public static Activity.STATUS deleteObject(ProjectProductMapping object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// The row map holding both ids is the only thing passed to MySQL.deleteRows for this
			// object.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			result = MySQL.deleteRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result, ProjectProductMapping.TABLE_NAME + " with id=" + object.getPrimaryKeyString(), "");
		return result;
	}
	
	public static Activity.STATUS deleteObjects(List<ProjectProductMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// One MySQL.deleteRows call covers the whole list, one row map per object, in list
			// order.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (ProjectProductMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			result = MySQL.deleteRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result, ProjectProductMapping.TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		return result;
	}
	
	public static Activity.STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			// The caller's conditions map itself, not a copy, becomes the single entry of the
			// batch, so an empty map reaches MySQL.deleteRows unchanged.
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			maps.add(conditions);
			result = MySQL.deleteRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result, ProjectProductMapping.TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions), "");
		return result;
	}
	
	public static Activity.STATUS deleteObjectsByCondition(String key, Object value, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			// Builds a one-entry conditions map, e.g. productId to 7, and deletes through the same
			// one-element batch as the map version.
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			maps.add(conditions);
			result = MySQL.deleteRows(ProjectProductMapping.TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result, ProjectProductMapping.TABLE_NAME + " with condition=" + key + ":" + value, "");
		return result;
	}	

	//Helper methods	
	public static String getPrimaryKeyStringFromList(List<ProjectProductMapping> objects) {
		// Builds a brace-wrapped, comma-separated key list for log messages, e.g. mappings 12/7
		// and 12/9 give {12-7,12-9}; an empty list gives {}.
		String result = null;
		try {
			result = "{";
			for (int i = 0; i < objects.size(); i++) {
				result += objects.get(i).getProjectId() + "-" + objects.get(i).getProductId();
				// The comma is skipped after the last element, when i equals size minus one.
				if (i < (objects.size() - 1)) {
					result += ",";
				}
			}
			result += "}";
		} catch (Exception e) {
			// If objects is null, size() throws after the opening brace is set, so the returned
			// text is just {.
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}	
	
	private static ProjectProductMapping convertMapToObject(Map<String, Object> map) {
		ProjectProductMapping result = null;
		try {
			// The object exists before the reads, so a missing or null column (toString on null
			// throws) leaves later fields unset and the method still returns that object rather
			// than null.
			result = new ProjectProductMapping();
			// Calling toString on each column value stores any column type, such as a numeric id,
			// as its text form.
			result.setProjectId(map.get(ProjectProductMapping.PROJECT_ID).toString());
			result.setProductId(map.get(ProjectProductMapping.PRODUCT_ID).toString());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
	
	private static Map<String, Object> convertObjectToMap(ProjectProductMapping object) {
		Map<String, Object> result = null;
		try {
			// A null object makes the getter call throw after the map is created, so an empty map
			// is returned rather than null.
			result = new HashMap<String, Object>();
			// Values are stored as the fields hold them, so a null id goes into the map as a null
			// value under its column key.
			result.put(ProjectProductMapping.PROJECT_ID, object.getProjectId());
			result.put(ProjectProductMapping.PRODUCT_ID, object.getProductId());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
	
}
