/*
 * Maps rows of the project table to Project objects and back, and runs select, insert, update and
 * delete through the MySQL helper on a connection the caller supplies. The query methods turn
 * objects into column maps with convertObjectToMap and rows back into objects with
 * convertMapToObject. Each one catches any exception, logs its stack traces, and then records one
 * ServerActivity entry with a status and a message naming the ids or the condition. Selects return
 * null instead of throwing. Writes return the STATUS from MySQL, or ERROR if an exception was
 * caught. Inserts also write the new ids back into the objects passed in.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.logger.Activity;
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

/**
 * The created and last-updated user and timestamp accessors used in the conversions below are
 * inherited, as Project does not declare them.
 */
public class Project extends AuditableRecords {

	static Logger logger = LogManager.getLogger(Project.class.getName());

	/**
	 * Table name passed to every MySQL call in this class.
	 */
	public final static String TABLE_NAME 			= "project";
	
	public final static String DEFAULT_STATUS 		= "A";
	
	public final static String DEFAULT_PRIMARY_KEY 	= "id";

	/**
	 * Column names used as map keys both when reading rows and when writing them; the id and audit
	 * columns are spelled as literals instead.
	 */
	public final static String NAME 				= "name";
	public final static String DESCRIPTION 			= "description";
	public final static String STATUS_COLUMN 		= "status";


	/**
	 * Kept as a String: rows give it through toString, and insertObjects builds it from a long.
	 */
	private String id;
	private String name;
	private String description;
	private String status;


	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}


	/**
	 * Returns an empty list for an empty table, and null only when an exception was thrown.
	 */
	public static List<Project> selectAllObjects(Connection connection) {
		List<Project> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<Project>();

			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);

			for (Map<String, Object> map : maps) {
				results.add(Project.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		String prefixMessage = "";
		
		// The status set in the catch block is replaced in either branch, so this log only ever
		// shows PASS or FAIL; an empty result still counts as PASS with the id list "{}".
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "project with id=" + Project.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "project with no condition";
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
    }


	/**
	 * Wraps the key and value in a one-entry condition map; when several rows match only the first
	 * one returned is converted, and no match gives null and a FAIL entry.
	 */
	public static Project selectObjectByCondition(String key, Object value, Connection connection) {
		Project result = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			if (maps.size() > 0) {
				result = Project.convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}

		String prefixMessage = "";
		
		// Both an empty result and a caught exception end here as FAIL with the condition in the
		// message.
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "project with id=" + result.getId();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "project with condition=" + key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}


	/**
	 * Same flow as selectAllObjects with a single condition: no match gives an empty list logged
	 * as PASS, and only an exception gives null.
	 */
	public static List<Project> selectObjectsByCondition(String key, Object value, Connection connection) {
		List<Project> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<Project>();

			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			for (Map<String, Object> map : maps) {
				results.add(Project.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		String prefixMessage = "";
		
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "project with id=" + Project.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "project with condition=" + key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
    }


	/**
	 * How several conditions in the map combine is decided by MySQL.selectAllColumnsByConditions;
	 * only the first matching row is kept.
	 */
	public static Project selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		Project result = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			if (maps.size() > 0) {
				result = Project.convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}

		String prefixMessage = "";
		
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "project with id=" + result.getId();
		} else {
			status = Activity.STATUS.FAIL;
			// The condition map is rendered by ServerActivity.getStringFromMap because there is no
			// id to report.
			prefixMessage = "project with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}


	public static List<Project> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		List<Project> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<Project>();

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			for (Map<String, Object> map : maps) {
				results.add(Project.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		String prefixMessage = "";
		
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "project with id=" + Project.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "project with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
    }


	/**
	 * On PASS the object gets its new id; on any other result its id is left as it was.
	 */
	public static STATUS insertObject(Project object, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = Project.convertObjectToMap(object);
			// The id is dropped so the row is inserted without a caller-chosen id; the id is read
			// back below once the insert passes.
			map.remove("id");
			maps.add(map);

			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			
			if (result == Activity.STATUS.PASS) {
				// The new id is looked up as the last id among rows with this project's name, so
				// the name must be set before the call.
				String lastInsertedId = MySQL.selectLastIdByConditions(TABLE_NAME, new HashMap<String, Object>(){{
					put(NAME, object.getName());
				}}, connection);
				object.setId(lastInsertedId);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		// After a successful insert this message carries the id just read back; otherwise it
		// carries whatever id the object already had.
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, "project with id=" + object.getId(), "");
		
		return result;
	}


	/**
	 * All maps go to a single insertRows call, so one STATUS covers the whole list.
	 */
	public static STATUS insertObjects(List<Project> objects, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for(Project object : objects) {
				Map<String, Object> map = Project.convertObjectToMap(object);
				map.remove("id");
				maps.add(map);
			}

			result = MySQL.insertRows(TABLE_NAME, maps, connection);

			if (result == Activity.STATUS.PASS) {
				// the rows of one insert get consecutive ids, from the first one on
				long insertedId = Long.parseLong(MySQL.selectLastInsertId(connection));
				// With a returned id of 10 and three projects, they get 10, 11 and 12 in list
				// order. An id that does not parse as a long throws NumberFormatException, which
				// ends as ERROR after the rows were already written.
				for(Project object : objects) {
					String lastInsertedId = String.valueOf(insertedId++);

					object.setId(lastInsertedId);
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, "project with id=" + Project.getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}


	/**
	 * Removes the two created-audit entries so those columns are not part of the update; the id
	 * and last-updated fields stay in the map.
	 */
	public static STATUS updateObject(Project object, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = Project.convertObjectToMap(object);
			map.remove("createdUserId");
			map.remove("createdTimestamp");
			maps.add(map);
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, "project with id=" + object.getId(), "");

		return result;
	}


	/**
	 * All objects go in one updateRows call, so the single returned STATUS covers the whole list.
	 */
	public static STATUS updateObjects(List<Project> objects, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for (Project object : objects) {
				Map<String, Object> map = Project.convertObjectToMap(object);
				map.remove("createdUserId");
				map.remove("createdTimestamp");
				maps.add(map);
			}

			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, "project with id=" + Project.getPrimaryKeyStringFromList(objects), "");

		return result;
	}


	/**
	 * Every column of the object, not just its id, is handed to deleteRows.
	 */
	public static STATUS deleteObject(Project object, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = Project.convertObjectToMap(object);
			maps.add(map);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "project with id=" + object.getId(), "");
		
		return result;
	}


	/**
	 * Builds one full column map per object and sends them all in a single deleteRows call.
	 */
	public static STATUS deleteObjects(List<Project> objects, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for (Project object : objects) {
				Map<String, Object> map = Project.convertObjectToMap(object);
				maps.add(map);
			}

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "project with id=" + Project.getPrimaryKeyStringFromList(objects), "");

		return result;
	}


	/**
	 * The caller's own map is put into the list as the delete condition.
	 */
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {

		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			maps.add(conditions);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "project with condition=" + ServerActivity.getStringFromMap(conditions), "");
		
		return result;
	}


	/**
	 * Same as the map overload with a one-entry condition built from key and value.
	 */
	public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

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

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "project with condition=" + key + ":" + value, "");

		return result;
	}


	/**
	 * Joins the ids in list order with commas inside braces. For example, ids 3, 4 and 5 give
	 * "{3,4,5}", an empty list gives "{}", and a null id prints as "null". A null list throws at
	 * size(), which is logged, and the method returns just "{".
	 */
	public static String getPrimaryKeyStringFromList(List<Project> objects) {
		String result = null;

		try {
			result = "{";

			for(int i = 0; i < objects.size(); i++) {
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
	 * Only called on rows from this table, so every key read here is a column name.
	 */
	private static Project convertMapToObject(Map<String, Object> map) {
		Project result = null;

		try {
			result = new Project();

			// toString accepts whatever type the driver returns for id. A missing id throws
			// NullPointerException, which is logged, and the Project comes back with no fields
			// set.
			result.setId(map.get("id").toString());
			// A column that is not a String throws ClassCastException; the fields set before it
			// are kept in the returned Project.
			result.setName((String) map.get(NAME));
			result.setDescription((String) map.get(DESCRIPTION));
			result.setStatus((String) map.get(STATUS_COLUMN));
			result.setCreatedUserId((String) map.get("createdUserId"));
			// Both timestamps go through TimestampFormat.tsChecker before being set.
			result.setCreatedTimestamp(TimestampFormat.tsChecker(map.get("createdTimestamp")));
			result.setLastUpdatedUserId((String) map.get("lastUpdatedUserId"));
			result.setLastUpdatedTimestamp(TimestampFormat.tsChecker(map.get("lastUpdatedTimestamp")));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	/**
	 * Uses the same keys that convertMapToObject reads, including id and the four audit columns,
	 * which callers remove as needed. A null object makes getId throw, which is logged, and an
	 * empty map is returned.
	 */
	private static Map<String, Object> convertObjectToMap(Project object) {
		Map<String, Object> result = null;

		try {
			result = new HashMap<String, Object>();

			result.put("id", object.getId());
			result.put(NAME, object.getName());
			result.put(DESCRIPTION, object.getDescription());
			result.put(STATUS_COLUMN, object.getStatus());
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
