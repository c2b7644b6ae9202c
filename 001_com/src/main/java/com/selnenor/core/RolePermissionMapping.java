/*
 * Converts rows of the role_permission_mapping table to objects holding a role id and a permission
 * id as strings, and converts such objects back into rows. Every select, insert, update and delete
 * method takes a caller-supplied Connection. Each one turns objects into column-name maps (or maps
 * back into objects) through convertObjectToMap and convertMapToObject, and hands the SQL work to
 * MySQL. Each then writes one ServerActivity log entry with a status and the keys or condition
 * involved. Exceptions from the conversion and database calls are caught and logged, not thrown,
 * so callers see a failure as a null result or an ERROR status. In log messages a row is named by
 * its roleId and permissionId joined with a hyphen.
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

//This class maps permissions to roles. 
//Multiple permissions can be mapped to a role; a row is identified by the roleId-permissionId pair. 
public class RolePermissionMapping {
	/**
	 * Shared by all the static methods; each caught exception is written here as a full stack
	 * trace through Log.getAllStackTraces.
	 */
	static Logger logger = LogManager.getLogger(RolePermissionMapping.class.getName());
	/**
	 * The table name is passed to every MySQL call and starts every activity log message.
	 */
	public static final String TABLE_NAME = "role_permission_mapping";
	/**
	 * Used as map keys in both directions: convertMapToObject reads result rows by these names and
	 * convertObjectToMap writes rows under them, so both must match the table's columns.
	 */
	public static final String ROLE_ID = "roleId";
	public static final String PERMISSION_ID = "permissionId";

	/**
	 * Held as a string whatever column type the database returns, because convertMapToObject
	 * stores the value's toString().
	 */
	private String roleId;
	private String permissionId;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public void setPermissionId(String permissionId) {
		this.permissionId = permissionId;
	}

	/**
	 * Joins the two ids with a hyphen, e.g. roleId "3" and permissionId "7" give "3-7". A null
	 * field is concatenated as the text "null". Within this class the result is used only in
	 * activity log messages.
	 */
	public String getPrimaryKeyString() {
		String result = null;
		try {
			result = getRoleId() + "-" + getPermissionId();
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	/*******************************************************************************************
	 * SELECT
	 *******************************************************************************************/

	public static List<RolePermissionMapping> selectAllObjects(Connection connection) {
		// Every row is returned as an object. A table with no rows gives an empty list, and null
		// is returned only when reading or converting threw.
		List<RolePermissionMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<RolePermissionMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		// Whatever status the catch block set is replaced here. Any non-null list, even an empty
		// one, logs PASS with all its keys, e.g. "{3-7,3-9}". A null list logs FAIL.
		String prefixMessage = "";
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with no condition";
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return results;
	}

	/**
	 * Builds a one-entry condition map from key and value and returns the first matching row as an
	 * object. It returns null when nothing matches or the query throws. Further matches are
	 * dropped, so with a key that is not unique the result is whichever row MySQL lists first.
	 */
	public static RolePermissionMapping selectObjectByCondition(String key, Object value, Connection connection) {
		RolePermissionMapping result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			if (maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}

		String prefixMessage = "";
		// PASS needs a converted row, so both "no match" and an exception end up logged as FAIL,
		// with the condition shown as key:value.
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = TABLE_NAME + " with id=" + result.getPrimaryKeyString();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return result;
	}

	/**
	 * The same single-key lookup as above, but it converts every matching row. No match gives an
	 * empty list and a PASS log; only an exception gives null and FAIL.
	 */
	public static List<RolePermissionMapping> selectObjectsByCondition(String key, Object value, Connection connection) {
		List<RolePermissionMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<RolePermissionMapping>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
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
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return results;
	}

	/**
	 * Multi-condition form: the caller's map is passed unchanged to
	 * MySQL.selectAllColumnsByConditions, and the first match or null is returned. A failure log
	 * renders the map with ServerActivity.getStringFromMap.
	 */
	public static RolePermissionMapping selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		RolePermissionMapping result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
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
			prefixMessage = TABLE_NAME + " with id=" + result.getPrimaryKeyString();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return result;
	}

	/**
	 * List form of the multi-condition lookup, with the same empty-versus-null rule as the
	 * single-key list method.
	 */
	public static List<RolePermissionMapping> selectObjectsByCondition(Map<String, Object> conditions,
			Connection connection) {
		List<RolePermissionMapping> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<RolePermissionMapping>();
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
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
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		return results;
	}

	/*******************************************************************************************
	 * INSERT
	 *******************************************************************************************/

	public static Activity.STATUS insertObject(RolePermissionMapping object, Connection connection) {
		// The object is wrapped as a one-row list, so the same MySQL.insertRows call serves single
		// and batch inserts. The returned status is the one MySQL gives, or ERROR if conversion or
		// the call threw.
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		// The log is written on every outcome, with the status from above and the object's
		// hyphenated key.
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result,
				TABLE_NAME + " with id=" + object.getPrimaryKeyString(), "");
		return result;
	}

	/**
	 * All objects are converted first and then sent in a single insertRows call. An empty list
	 * reaches MySQL as an empty list of rows and is logged with the key set "{}".
	 */
	public static Activity.STATUS insertObjects(List<RolePermissionMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (RolePermissionMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result,
				TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		return result;
	}

	/*******************************************************************************************
	 * UPDATE
	 *******************************************************************************************/
	public static Activity.STATUS updateObject(RolePermissionMapping object, Connection connection) {
		// The row map holds only the two id columns, so these are the only values this object
		// passes to MySQL.updateRows.
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result,
				TABLE_NAME + " with id=" + object.getPrimaryKeyString(), "");
		return result;
	}

	/**
	 * Batch form: one updateRows call covers all the converted objects, and the log lists every
	 * key in one message.
	 */
	public static Activity.STATUS updateObjects(List<RolePermissionMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (RolePermissionMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result,
				TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		return result;
	}

	/*******************************************************************************************
	 * DELETE
	 *******************************************************************************************/

	public static Activity.STATUS deleteObject(RolePermissionMapping object, Connection connection) {
		// The converted object's two id columns are the only values handed to MySQL.deleteRows for
		// this row.
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
				TABLE_NAME + " with id=" + object.getPrimaryKeyString(), "");
		return result;
	}

	/**
	 * One deleteRows call handles the whole list, so the returned status covers the batch as a
	 * whole, not each row.
	 */
	public static Activity.STATUS deleteObjects(List<RolePermissionMapping> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (RolePermissionMapping object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				maps.add(map);
			}
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
				TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		return result;
	}

	/**
	 * The caller's conditions map goes to deleteRows in the slot where deleteObject puts a
	 * converted row. Its keys are not checked against ROLE_ID or PERMISSION_ID here.
	 */
	public static Activity.STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			maps.add(conditions);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
				TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions), "");
		return result;
	}

	/**
	 * Single-key form: key and value are wrapped in a new map and deleted exactly as in the map
	 * form, with the condition logged as key:value.
	 */
	public static Activity.STATUS deleteObjectsByCondition(String key, Object value, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			maps.add(conditions);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
				TABLE_NAME + " with condition=" + key + ":" + value, "");
		return result;
	}

	/*******************************************************************************************
	 * HELPER
	 *******************************************************************************************/

	public static String getPrimaryKeyStringFromList(List<RolePermissionMapping> objects) {
		// Builds "{", then each roleId-permissionId key, then "}", e.g. two objects (3,7) and
		// (3,9) give "{3-7,3-9}" and an empty list gives "{}". It reads the ids directly, not
		// through getPrimaryKeyString, but produces the same format.
		String result = null;
		try {
			result = "{";
			for (int i = 0; i < objects.size(); i++) {
				result = result + objects.get(i).getRoleId() + "-" + objects.get(i).getPermissionId();
				// A comma follows every key except the last, so the braces never contain a
				// trailing separator.
				if (i < (objects.size() - 1)) {
					result = result + ",";
				}
			}
			result = result + "}";
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	private static RolePermissionMapping convertMapToObject(Map<String, Object> map) {
		RolePermissionMapping result = null;
		try {
			// The object is created before any field is read. If a column is missing or null, the
			// toString call throws, the error is logged, and the object is still returned with
			// that field and any later one left null.
			result = new RolePermissionMapping();
			result.setRoleId(map.get(ROLE_ID).toString());
			result.setPermissionId(map.get(PERMISSION_ID).toString());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

	private static Map<String, Object> convertObjectToMap(RolePermissionMapping object) {
		Map<String, Object> result = null;
		try {
			// The ids are copied as they are, nulls included, under the column-name keys. HashMap
			// accepts null values, so a null id reaches MySQL as a null entry, not a missing one.
			result = new HashMap<String, Object>();
			result.put(ROLE_ID, object.getRoleId());
			result.put(PERMISSION_ID, object.getPermissionId());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		return result;
	}

}
