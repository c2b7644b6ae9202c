/*
 * Turns rows of the master_code table into MasterCode objects and deletes rows from it, logging
 * each database call. Each static select builds a column-to-value condition map, passes it with
 * TABLE_NAME to MySQL, turns every returned row map into an object through convertMapToObject, and
 * then writes one ServerActivity entry. The entry's status and message depend only on whether a
 * result came back. Delete methods wrap their condition map in a one-element list for
 * MySQL.deleteRows and log the status it returns. Errors from the database call or the conversion
 * are caught and logged to the class logger, not thrown.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.logger.Activity.DATA_SOURCE_TYPE;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MasterCode
{
	/**
	 * Shared by every method here to record stack traces from caught exceptions.
	 */
	static Logger								logger								= LogManager.getLogger(MasterCode.class.getName());

	public static final String					TABLE_NAME							= "master_code";

	/**
	 * Column names of the table; convertMapToObject looks up row map entries by exactly these
	 * strings, so they must match the columns MySQL returns.
	 */
	public static final String					TYPE								= "type";
	public static final String					KEY									= "key";
	public static final String					VALUE								= "value";
	public static final String					PARENT_KEY							= "parentKey";
	public static final String					ALIAS_VALUE							= "aliasValue";
	public static final String					DESCRIPTION							= "description";

	public static final String					TYPE_AGENT_STATUS					= "AGENT_STATUS";
	public static final String					TYPE_AGENT_TYPE						= "AGENT_TYPE";
	public static final String					TYPE_AGENT_SUBTYPE					= "AGENT_SUBTYPE";
	public static final String					TYPE_DATASOURCE_STATUS				= "DATASOURCE_STATUS";
	public static final String					TYPE_DATASOURCE_TYPE				= "DATASOURCE_TYPE";
	public static final String					TYPE_DATASOURCE_SUBTYPE				= "DATASOURCE_SUBTYPE";
	public static final String					TYPE_DATASOURCE_IO_TYPE				= "DATASOURCE_IO_TYPE";
	public static final String					TYPE_DATASOURCE_IO_DATATYPE			= "DATASOURCE_IO_DATATYPE";
	public static final String					TYPE_MODEL_STATUS					= "MODEL_STATUS";
	public static final String					TYPE_MODEL_TYPE						= "MODEL_TYPE";
	public static final String					TYPE_MODEL_SUBTYPE					= "MODEL_SUBTYPE";
	public static final String					TYPE_PRODUCT_STATUS					= "PRODUCT_STATUS";
	public static final String					TYPE_PROJECT_STATUS					= "PROJECT_STATUS";
	public static final String					TYPE_ROLE_STATUS					= "ROLE_STATUS";
	public static final String					TYPE_USER_STATUS					= "USER_STATUS";

	private String								type;
	private String								key;
	private String								value;
	private String								parentKey;
	private String								aliasValue;
	private String								description;

	public MasterCode()
	{
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getParentKey()
	{
		return parentKey;
	}

	public void setParentKey(String parentKey)
	{
		this.parentKey = parentKey;
	}

	public String getAliasValue()
	{
		return aliasValue;
	}

	public void setAliasValue(String aliasValue)
	{
		this.aliasValue = aliasValue;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Joins type and key with a hyphen; the leading empty string makes this string concatenation,
	 * and a null field prints as "null", e.g. type AGENT_STATUS with key null gives
	 * "AGENT_STATUS-null".
	 */
	public String getPrimaryKeyString()
	{
		String result = null;
		try
		{
			result = "" + this.getType() + "-" + this.getKey();
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Returns an empty list for an empty table, and null when the query or the conversion loop
	 * throws.
	 */
	public static List<MasterCode> selectAllObjects(Connection connection)
	{
		List<MasterCode> results = null;
		STATUS status = STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<>();
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
			for (Map<String, Object> map : maps)
			{
				results.add(convertMapToObject(map));
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			// The partly filled list is dropped so callers can tell a failed query (null) from an
			// empty table (empty list).
			results = null;
		}
		String prefixMessage = "";
		// The ERROR set in the catch is replaced in both branches, so the logged status is only
		// PASS or FAIL; an empty table is logged as PASS with id={}.
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with no condition";
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
	}

	/**
	 * Matches rows whose column key equals value and keeps only the first row returned; which row
	 * comes first is up to the database.
	 */
	public static MasterCode selectObjectByCondition(String key, Object value, Connection connection)
	{
		MasterCode result = null;
		STATUS status = STATUS.INCONCLUSIVE;
		try
		{
			Map<String, Object> conditions = new HashMap<>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			// Guard needed because get(0) on an empty list would throw; no match leaves result
			// null.
			if (maps.size() > 0)
			{
				result = convertMapToObject(maps.get(0));
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		String prefixMessage = "";
		// No match and a caught error both leave result null, so both are logged as FAIL with the
		// condition text.
		if (result != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + result.getPrimaryKeyString();
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}

	/**
	 * Same as the single-object version but converts every matching row; null means the query
	 * failed, an empty list means nothing matched.
	 */
	public static List<MasterCode> selectObjectsByCondition(String key, Object value, Connection connection)
	{
		List<MasterCode> results = null;
		STATUS status = STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<>();
			Map<String, Object> conditions = new HashMap<>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			for (Map<String, Object> map : maps)
			{
				results.add(convertMapToObject(map));
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		String prefixMessage = "";
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
	}

	/**
	 * Several conditions can be given at once; the failure message renders them with
	 * ServerActivity.getStringFromMap.
	 */
	public static MasterCode selectObjectByCondition(Map<String, Object> conditions, Connection connection)
	{
		MasterCode result = null;
		STATUS status = STATUS.INCONCLUSIVE;
		try
		{
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			if (maps.size() > 0)
			{
				result = convertMapToObject(maps.get(0));
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		String prefixMessage = "";
		if (result != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + result.getPrimaryKeyString();
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}

	/**
	 * List form of the map-condition select; PASS and FAIL follow whether the list is null, as in
	 * selectAllObjects.
	 */
	public static List<MasterCode> selectObjectsByCondition(Map<String, Object> conditions, Connection connection)
	{
		List<MasterCode> results = null;
		STATUS status = STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<>();
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			for (Map<String, Object> map : maps)
			{
				results.add(convertMapToObject(map));
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		String prefixMessage = "";
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
	}

	/**
	 * Ordering, direction, limit and offset go unchanged to MySQL; on failure the message lists
	 * every one of them to help trace the request.
	 */
	public static List<MasterCode> selectObjectsByCondition(Map<String, Object> conditions, String orderColumn, Boolean isDesdendant, Integer limit, Integer offset, Connection connection)
	{
		List<MasterCode> results = null;
		STATUS status = STATUS.INCONCLUSIVE;
		try
		{
			results = new ArrayList<>();
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, orderColumn, isDesdendant, limit, offset, connection);
			for (Map<String, Object> map : maps)
			{
				results.add(convertMapToObject(map));
			}
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		String prefixMessage = "";
		if (results != null)
		{
			status = STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		}
		else
		{
			status = STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions) + " and orderColumn=" + orderColumn + " and isDescendant=" + isDesdendant + " and limit=" + limit + " and offset=" + offset;
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
	}

	/**
	 * deleteRows takes a list of condition maps, so the single map is wrapped in a one-element
	 * list; its returned status is both logged and returned.
	 */
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		try
		{
			List<Map<String, Object>> maps = new ArrayList<>();
			maps.add(conditions);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		// Logging sits after the try block, so every delete attempt is logged, including ones that
		// ended in ERROR.
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions), "");
		return result;
	}

	/**
	 * Single-condition delete; builds a one-entry map and then follows the same path as the map
	 * version.
	 */
	public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection)
	{
		STATUS result = STATUS.INCONCLUSIVE;
		try
		{
			List<Map<String, Object>> maps = new ArrayList<>();
			Map<String, Object> conditions = new HashMap<>();
			conditions.put(key, value);
			maps.add(conditions);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + key + ":" + value, "");
		return result;
	}

	/**
	 * Builds a brace-wrapped, comma-separated list of type-key pairs, e.g. two objects
	 * AGENT_TYPE/A and MODEL_TYPE/B give "{AGENT_TYPE-A,MODEL_TYPE-B}", and an empty list gives
	 * "{}". A null list throws inside the try after result is already "{", so "{" is returned.
	 */
	public static String getPrimaryKeyStringFromList(List<MasterCode> objects)
	{
		String result = null;
		try
		{
			result = "{";
			for (int i = 0; i < objects.size(); i++)
			{
				result += objects.get(i).getType() + "-" + objects.get(i).getKey();
				// A comma goes only between entries, never after the last one.
				if (i < objects.size() - 1)
				{
					result += ",";
				}
			}
			result += "}";
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/**
	 * Each column is cast to String; a missing column leaves its field null. A non-string value
	 * throws ClassCastException, which is caught, so the partly filled object is still returned,
	 * because it was created first.
	 */
	private static MasterCode convertMapToObject(Map<String, Object> map)
	{
		MasterCode result = null;
		try
		{
			result = new MasterCode();
			result.setType((String) map.get(TYPE));
			result.setKey((String) map.get(KEY));
			result.setValue((String) map.get(VALUE));
			result.setParentKey((String) map.get(PARENT_KEY));
			result.setAliasValue((String) map.get(ALIAS_VALUE));
			result.setDescription((String) map.get(DESCRIPTION));
		}
		catch (Exception e)
		{
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}
}
