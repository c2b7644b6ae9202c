/*
 * Maps rows of the permission table to Permission objects and back, and wraps each select, insert,
 * update and delete in the same steps. Each CRUD method builds column maps through
 * convertObjectToMap, hands them to MySQL with the caller's connection, catches any exception into
 * a status, then records one ServerActivity log entry. Select methods return null on failure
 * instead of throwing, and write methods return an Activity.STATUS. The insert methods write the
 * generated ids back onto the objects passed in, so callers should read ids only after a PASS. The
 * string constants name the table, its columns and the permission codes.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Permission extends AuditableRecords {

	/**
	 * Shared by every static method; each catch block writes the full stack traces from
	 * Log.getAllStackTraces here before turning the failure into a status.
	 */
	static Logger logger = LogManager.getLogger(Permission.class.getName());

	public static final String TABLE_NAME = "permission";
	public static final String DEFAULT_STATUS = "A";
	/**
	 * This key is removed from the maps that the insert methods build, so the id column is not
	 * supplied and the id is read back after the insert.
	 */
	public static final String DEFAULT_PRIMARY_KEY = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String STATUS = "status";

	/**
	 * Permission codes are plain string constants, separate from the column-name constants above;
	 * a code is a value of a row, not a column.
	 */
	public static final String VIEW_USERS = "VIEW_USERS";
	public static final String ADD_USER = "ADD_USER";
	public static final String EDIT_USER = "EDIT_USER";
	public static final String DELETE_USER = "DELETE_USER";

	public static final String ADD_PROJECT = "ADD_PROJECT";
	public static final String DELETE_PROJECT = "DELETE_PROJECT";
	public static final String UPDATE_DATA_SOURCE = "UPDATE_DATA_SOURCE";
	public static final String UPDATE_MAPPING = "UPDATE_MAPPING";
	public static final String UPDATE_MODELS = "UPDATE_MODELS";
	public static final String IMPORT_MODEL = "IMPORT_MODEL";

	public static final String VIEW_MODEL = "VIEW_MODEL";
	public static final String REPORT_MODELS = "REPORT_MODELS";
	public static final String TRAIN_MODELS = "TRAIN_MODELS";
	public static final String TEST_EVALUATION = "TEST_EVALUATION";
	public static final String MANUAL_EVALUATION = "MANUAL_EVALUATION";
	public static final String VIEW_DATA_SUBSET = "VIEW_DATA_SUBSET";
	public static final String EXPORT_DATA_TO_EXCEL = "EXPORT_DATA_TO_EXCEL";

	public static final String UPDATE_ACTIVITY_STATUS = "UPDATE_ACTIVITY_STATUS";
	public static final String RUN_ACTIVITY = "RUN_ACTIVITY";

	public static final String VIEW_SERVER_LOG = "VIEW_SERVER_LOG";
	public static final String VIEW_CLIENT_LOG = "VIEW_CLIENT_LOG";
	public static final String RESET_PASSWORD = "RESET_PASSWORD";

	public static final String UNLOCK_USER = "UNLOCK_USER";
	public static final String AGENT_PROJECT_MAPPING = "AGENT_PROJECT_MAPPING";
	
	/**
	 * Kept as a String even though insertObjects parses the generated id as a long;
	 * convertMapToObject fills it with toString() of whatever object the row holds.
	 */
	private String id;
	private String name;
	private String description;
	private String status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	// CRUD
	// SELECT, INSERT, UPDATE, DELETE
	public static List<Permission> selectAllObjects(Connection connection) {
		List<Permission> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<Permission>();
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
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
			// Example: rows with ids 3 and 7 log "permission with id={3,7}"; an empty table is
			// still a PASS and logs "{}".
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with no condition";
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
	}

	/**
	 * Looks up by a single column and value. The result is null both when nothing matches and on
	 * an exception, and both cases are logged as FAIL with the key and value.
	 */
	public static Permission selectObjectByCondition(String key, Object value, Connection connection) {
		Permission result = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			// When several rows match, only the first is converted; which one that is depends on
			// the order in which the query returns the rows.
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
			prefixMessage = TABLE_NAME + " with id=" + result.getId();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}

	/**
	 * Unlike the single-row variant, no match gives an empty list logged as PASS; only an
	 * exception gives null and FAIL.
	 */
	public static List<Permission> selectObjectsByCondition(String key, Object value, Connection connection) {
		List<Permission> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<Permission>();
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
	 * The conditions map is passed to MySQL unchanged; how several entries combine is left to
	 * selectAllColumnsByConditions. A failed lookup logs the map through
	 * ServerActivity.getStringFromMap.
	 */
	public static Permission selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		Permission result = null;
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
			prefixMessage = TABLE_NAME + " with id=" + result.getId();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}

	/**
	 * The same as the list variant keyed by one column, except that the caller supplies the whole
	 * conditions map.
	 */
	public static List<Permission> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		List<Permission> results = null;
		Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
		try {
			results = new ArrayList<Permission>();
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

	/**
	 * Inserts one row, then looks up the new id by name and stores it on the object, so the name
	 * must pick out the inserted row.
	 */
	public static Activity.STATUS insertObject(Permission object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			Map<String, Object> map = convertObjectToMap(object);
			// Removing the id sends no value for the key column, even if the object already
			// carries an id.
			map.remove(DEFAULT_PRIMARY_KEY);
			maps.add(map);

			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			if (result == Activity.STATUS.PASS) {
				// Double-brace initialization creates an anonymous HashMap subclass whose
				// initializer captures the parameter object, which is why that parameter must stay
				// effectively final.
				String lastInsertedId = MySQL.selectLastIdByConditions(TABLE_NAME, new HashMap<String, Object>() {
					{
						put(NAME, object.getName());
					}
				}, connection);

				object.setId(lastInsertedId);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		// If the insert failed, this logs whatever id the object already held, often null.
		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result,
				TABLE_NAME + " with id=" + object.getId(), "");

		return result;
	}

	/**
	 * Inserts all objects in one insertRows call, then gives them ids in list order, counting up
	 * from the id returned for the batch.
	 */
	public static Activity.STATUS insertObjects(List<Permission> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (Permission object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				map.remove(DEFAULT_PRIMARY_KEY);
				maps.add(map);
			}
			result = MySQL.insertRows(TABLE_NAME, maps, connection);

			if (result == Activity.STATUS.PASS) {
				// the rows of one insert get consecutive ids, from the first one on
				long insertedId = Long.parseLong(MySQL.selectLastInsertId(connection));
				for (Permission object : objects) {
					String lastInsertedId = String.valueOf(insertedId++);

					object.setId(lastInsertedId);
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result,
				TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");

		return result;
	}

	public static Activity.STATUS updateObject(Permission object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = convertObjectToMap(object);
			// The creation fields are dropped so an update never rewrites them; the id stays in
			// the map next to the changed columns.
			map.remove("createdUserId");
			map.remove("createdTimestamp");
			maps.add(map);

			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result,
				TABLE_NAME + " with id=" + object.getId(), "");

		return result;
	}

	/**
	 * All objects go to updateRows in one call, each map stripped of its creation fields in the
	 * same way as updateObject.
	 */
	public static Activity.STATUS updateObjects(List<Permission> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (Permission object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				map.remove("createdUserId");
				map.remove("createdTimestamp");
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

	public static Activity.STATUS deleteObject(Permission object, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			// The whole map, id and audit fields included, is handed to deleteRows; nothing is
			// removed, unlike the insert and update paths.
			Map<String, Object> map = convertObjectToMap(object);
			maps.add(map);

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
				TABLE_NAME + " with id=" + object.getId(), "");

		return result;
	}

	/**
	 * Builds one map per object and deletes them all in a single deleteRows call; the result is
	 * one status for the batch.
	 */
	public static Activity.STATUS deleteObjects(List<Permission> objects, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			for (Permission object : objects) {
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

	public static Activity.STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			// The caller's map itself goes into the list, not a copy, so it must not be changed
			// while the call runs.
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
	 * Wraps the single key and value in a one-entry map and follows the same path as the map-based
	 * delete.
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

	/**
	 * Builds the id text used in the log messages. Example: ids "5" and null give "{5,null}", and
	 * an empty list gives "{}". A null list makes size() throw after the opening brace, so the
	 * caught exception leaves "{" as the result.
	 */
	public static String getPrimaryKeyStringFromList(List<Permission> objects) {
		String result = null;
		try {
			result = "{";

			for (int i = 0; i < objects.size(); i++) {
				result += objects.get(i).getId();
				if (i < objects.size() - 1) {
					result += ",";
				}
			}

			result += "}";
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}

	/**
	 * The object exists before any field is read, so a failure partway through still returns it
	 * with only the fields set so far. For example, a missing id throws on toString() and returns
	 * an object with every field null.
	 */
	private static Permission convertMapToObject(Map<String, Object> map) {
		Permission result = null;
		try {
			result = new Permission();

			result.setId(map.get("id").toString());
			// These casts throw ClassCastException when a column does not hold a String; the
			// exception is caught, and this field and every later one stay unset.
			result.setName((String) map.get("name"));
			result.setDescription((String) map.get("description"));
			result.setStatus((String) map.get("status"));
			// The creation and last-update fields come from AuditableRecords; both timestamps go
			// through TimestampFormat.tsChecker before they are stored.
			result.setCreatedUserId((String) map.get("createdUserId"));
			result.setCreatedTimestamp(TimestampFormat.tsChecker(map.get("createdTimestamp")));
			result.setLastUpdatedUserId((String) map.get("lastUpdatedUserId"));
			result.setLastUpdatedTimestamp(TimestampFormat.tsChecker(map.get("lastUpdatedTimestamp")));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}

	/**
	 * The keys match the column names read back in convertMapToObject, so the two methods must
	 * change together. A null object makes the first getter throw, and the catch returns the empty
	 * map already created.
	 */
	private static Map<String, Object> convertObjectToMap(Permission object) {
		Map<String, Object> result = null;

		try {
			result = new HashMap<String, Object>();

			result.put("id", object.getId());
			result.put("name", object.getName());
			result.put("description", object.getDescription());
			result.put("status", object.getStatus());
			result.put("createdUserId", object.getCreatedUserId());
			result.put("createdTimestamp", object.getCreatedTimestamp());
			result.put("lastUpdatedUserId", object.getLastUpdatedUserId());
			result.put("lastUpdatedTimestamp", object.getLastUpdatedTimestamp());

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}
}
