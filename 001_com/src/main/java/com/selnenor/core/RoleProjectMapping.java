/*
 * Maps rows of the role_project_mapping table to objects holding a role id and a project id, and
 * offers a static method for each select, insert, update and delete. Each method converts between
 * objects and column-name maps with convertObjectToMap and convertMapToObject, and passes the maps
 * and the caller's Connection to the MySQL helper. It then records one ServerActivity entry whose
 * status and message name the table and the affected keys or conditions. Exceptions inside each
 * try block are written to the static logger and reported as a null result or an ERROR status.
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

public class RoleProjectMapping
{
	/**
	 * Every static method shares this logger; each caught exception is written here with its full
	 * stack trace before the method carries on.
	 */
	static Logger logger = LogManager.getLogger(RoleProjectMapping.class.getName());
	
	//Constants
	public static final String TABLE_NAME = "role_project_mapping";
	
	/**
	 * Column names, used as map keys both when reading rows in convertMapToObject and when
	 * building rows in convertObjectToMap.
	 */
	public static final String ROLE_ID = "roleId";
	public static final String PROJECT_ID = "projectId";
	
	//KEY PROPERTIES
	private String roleId;
	private String projectId;
	
	//GETTERS AND SETTERS
	public String getRoleId() {
		return roleId;
	}
	
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	//CUSTOM METHODS
	public String getPrimaryKeyString()
	{
		String result = null;
		try
		{
			// Joins the two keys with a hyphen, so roleId "7" and projectId "12" give "7-12";
			// unset fields are concatenated as "null", giving "null-null".
			result = getRoleId()+"-"+getProjectId();
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	/**
	 * Reads every row of the table. An empty table gives an empty list and logs PASS with id={},
	 * while an exception in the try gives null and logs FAIL.
	 */
	public static List<RoleProjectMapping> selectAllObjects(Connection connection)
	{
		List<RoleProjectMapping> results = null;
		
		STATUS status = Activity.STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<RoleProjectMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		//LOG
		String prefixMessage = "";

		if(results != null)
		{
			status = STATUS.PASS;
			// The message lists every returned key pair, so its length grows with the number of
			// rows read.
			prefixMessage = TABLE_NAME+" with id="+RoleProjectMapping.getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME+" with no condition";
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT,status, prefixMessage,"");
		//LOG
		return results;
	}
	
	/**
	 * Returns only the first matching row, or null when nothing matches; the key is a column name
	 * such as ROLE_ID.
	 */
	public static RoleProjectMapping selectObjectByCondition(String key, Object value, Connection connection)
	{
		RoleProjectMapping result = null;
		
		STATUS status = Activity.STATUS.INCONCLUSIVE;
		try
		{
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			//check if any rows returned.
			if(maps.size()>0)
			{
				result = convertMapToObject(maps.get(0));
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		//LOG
		String prefixMessage = "";

		// The logged status depends only on whether a row was found. Both an empty match and a
		// caught exception therefore log FAIL with the condition, replacing the ERROR set in the
		// catch.
		if(result != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME+" with id="+result.getPrimaryKeyString();
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME+" with condition="+key+":"+value;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT,status, prefixMessage,"");
		//LOG

		return result;
	}
	
	/**
	 * Like the single-row version but keeps every match. No match gives an empty list and logs
	 * PASS; only an exception gives null.
	 */
	public static List<RoleProjectMapping> selectObjectsByCondition(String key, Object value, Connection connection)
	{
		List<RoleProjectMapping> results = null;
		
		STATUS status = Activity.STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<RoleProjectMapping>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		//LOG
		String prefixMessage = "";

		if(results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME+" with id="+RoleProjectMapping.getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME+" with condition="+key+":"+value;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT,status, prefixMessage,"");
		//LOG
		return results;
	}
	
	/**
	 * All entries of conditions are handed to the MySQL helper together, and that helper decides
	 * how they combine; this method returns the first row or null.
	 */
	public static RoleProjectMapping selectObjectByCondition(Map<String, Object> conditions, Connection connection)
	{
		RoleProjectMapping result = null;
		
		STATUS status = Activity.STATUS.INCONCLUSIVE;
		try
		{
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			//check if any rows returned.
			if(maps.size()>0)
			{
				result = convertMapToObject(maps.get(0));
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		//LOG
		String prefixMessage = "";

		if(result != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME+" with id="+result.getPrimaryKeyString();
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME+" with condition="+ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT,status, prefixMessage,"");
		//LOG
		return result;
		
	}
	
	/**
	 * Map form of the list select; on failure the message renders the conditions through
	 * ServerActivity.getStringFromMap.
	 */
	public static List<RoleProjectMapping> selectObjectsByCondition(Map<String, Object> conditions, Connection connection)
	{
		List<RoleProjectMapping> results = null;
		
		STATUS status = Activity.STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<RoleProjectMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		//LOG
		String prefixMessage = "";

		if(results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME+" with id="+RoleProjectMapping.getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME+" with condition="+ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT,status, prefixMessage,"");
		//LOG
		return results;
	}
	
	/**
	 * Wraps the object as a one-element row list, so the same batch call to MySQL.insertRows
	 * serves single and multiple inserts. The status returned is whatever insertRows reports, or
	 * ERROR on an exception.
	 */
	public static STATUS insertObject(RoleProjectMapping object, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			
			result = MySQL.insertRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		// Runs outside the try, so a null object raises a NullPointerException to the caller here
		// even though the insert failure itself was caught.
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT,result, TABLE_NAME+" with id="+object.getPrimaryKeyString(),"");
		return result;
	}
	
	/**
	 * Builds one map per object in list order and inserts them all in one call. A null list is
	 * caught as ERROR, and the log key string then reads just "{".
	 */
	public static STATUS insertObjects(List<RoleProjectMapping> objects, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			for (RoleProjectMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			
			result = MySQL.insertRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT,result, TABLE_NAME+" with id="+RoleProjectMapping.getPrimaryKeyStringFromList(objects),"");
		return result;
	}
	
	/**
	 * Sends both key columns as the row map to MySQL.updateRows; the object has no other fields,
	 * so these two values are all the helper receives about the row.
	 */
	public static STATUS updateObject(RoleProjectMapping object, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			
			result = MySQL.updateRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE,result, TABLE_NAME+" with id="+object.getPrimaryKeyString(),"");
		return result;
	}
	
	/**
	 * Batch form of updateObject: one map per object, one updateRows call, and one log entry
	 * listing every key pair.
	 */
	public static STATUS updateObjects(List<RoleProjectMapping> objects, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			for (RoleProjectMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			
			result = MySQL.updateRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE,result, TABLE_NAME+" with id="+RoleProjectMapping.getPrimaryKeyStringFromList(objects),"");
		return result;
	}
	
	/**
	 * Passes the object's two key columns, as a one-row list, to MySQL.deleteRows.
	 */
	public static STATUS deleteObject(RoleProjectMapping object, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			
			result = MySQL.deleteRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE,result, TABLE_NAME+" with id="+object.getPrimaryKeyString(),"");
		return result;
	}
	
	/**
	 * Batch form of deleteObject; a null list is caught as ERROR and is logged with the key string
	 * "{".
	 */
	public static STATUS deleteObjects(List<RoleProjectMapping> objects, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			for (RoleProjectMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			
			result = MySQL.deleteRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE,result, TABLE_NAME+" with id="+RoleProjectMapping.getPrimaryKeyStringFromList(objects),"");
		return result;
	}
	
	/**
	 * The conditions map is placed in the same row-list slot as a map built from an object, so its
	 * keys reach deleteRows as column names, like ROLE_ID and PROJECT_ID.
	 */
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			maps.add(conditions);
			
			result = MySQL.deleteRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE,result, TABLE_NAME+" with condition="+ServerActivity.getStringFromMap(conditions),"");
		return result;
	}
	
	/**
	 * Builds a one-entry condition map such as {projectId=12} and deletes through the same path as
	 * the map overload.
	 */
	public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection)
	{
		STATUS result = Activity.STATUS.INCONCLUSIVE;
		
		try
		{
			List<Map<String, Object>> maps = new ArrayList<Map<String,Object>>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			maps.add(conditions);
			
			result = MySQL.deleteRows(TABLE_NAME,maps, connection);
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}
		
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE,result, TABLE_NAME+" with condition="+key+":"+value,"");
		return result;
	}

	
	/**
	 * Lists the key pairs in order inside braces, so two mappings 1/5 and 2/5 give "{1-5,2-5}" and
	 * an empty list gives "{}". A null list fails at the size check, and the caught exception
	 * leaves "{".
	 */
	public static String getPrimaryKeyStringFromList(List<RoleProjectMapping> objects)
	{
		String result = null;
		try
		{
			result = "{";
			
			for (int i = 0; i < objects.size(); i++) {
				result += objects.get(i).getRoleId()+"-"+objects.get(i).getProjectId();
				
				if(i<objects.size()-1) //do not write "," for last item.
					result += ",";
			}
			
			result += "}";
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}
	
	
	/**
	 * A missing or null column makes toString throw. The exception is logged and the partly filled
	 * object is still returned, so a null roleId leaves both fields null and a null projectId
	 * leaves only projectId null.
	 */
	private static RoleProjectMapping convertMapToObject(Map<String, Object> map)
	{
		RoleProjectMapping result = null;
		try
		{
			result = new RoleProjectMapping();
			
			result.setRoleId(map.get(ROLE_ID).toString());
			result.setProjectId(map.get(PROJECT_ID).toString());
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));;
		}
		return result;
	}
	
	/**
	 * A null object makes the first getter throw after the HashMap is created, so the caller
	 * receives an empty map rather than null.
	 */
	private static Map<String, Object> convertObjectToMap(RoleProjectMapping object)
	{
		Map<String, Object> result = null;
		try
		{
			result = new HashMap<String, Object>();
			result.put(ROLE_ID, object.getRoleId());
			result.put(PROJECT_ID, object.getProjectId());
		}
		catch(Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
}
