/*
 * Maps rows of the product table to Product objects and back, with static select, insert, update
 * and delete operations that each run on a Connection the caller supplies. Writes turn objects
 * into column maps with convertObjectToMap, and reads turn returned row maps into objects with
 * convertMapToObject; the maps go to or come from the MySQL helper calls. Each operation catches
 * any exception, logs its stack trace and reports ERROR or a null result, then records one
 * ServerActivity entry naming the table and the ids or condition involved. Inserts write the
 * generated ids back into the passed objects, and updates leave out the creation metadata.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.format.TimestampFormat;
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
 * The created and last-updated user id and timestamp accessors used in the conversions are not
 * declared here, so they come from AuditableRecords or above.
 */
public class Product extends AuditableRecords {
	static Logger logger = LogManager.getLogger(Product.class.getName());
	
	// table
	public static final String TABLE_NAME = "product";
	
	// default value
	public static final String DEFAULT_STATUS = "A";
	
	// primary key
	public static final String DEFAULT_PRIMARY_KEY = "id";
	
	// columns
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String STATUS_COLUMN = "status";

	/**
	 * Kept as a String even though the row value may be numeric; convertMapToObject turns it into
	 * text with toString, and inserts fill it from the database after the row is written.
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
	
	// select
	public static List<Product> selectAllObjects(Connection connection) {
		// Returns one Product per row of the table. An empty list means the query ran and found no
		// rows, while null means an exception was caught.
		List<Product> results =  null;
		
		STATUS status = STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<Product>();
			
			List<Map<String, Object>> maps =  MySQL.selectAllColumns(TABLE_NAME, connection);
			
			// convert
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		// The logged status is chosen only here, from whether a list exists: PASS for a list, even
		// an empty one, FAIL for null.
		String prefixMessage = "";
		if (results != null) {
			status = STATUS.PASS;
			
			// For rows with ids 3 and 7 this logs "product with id={3,7}", and for no rows
			// "product with id={}".
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = STATUS.FAIL;
			
			prefixMessage = TABLE_NAME + " with no condition";
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;
	}	

	/**
	 * Wraps the single key and value in a one-entry condition map and returns the Product built
	 * from the first matching row. It returns null both when nothing matches and when the query
	 * throws.
	 */
	public static Product selectObjectByCondition(String key, Object value, Connection connection) {
		Product result =  null;
		
		STATUS status = STATUS.INCONCLUSIVE;

		try {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps =  MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			// convert
			if (maps.size() > 0) {
				// When several rows match, only the first map returned by the query is used and
				// the rest are ignored.
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		
		String prefixMessage = "";
		if (result != null) {
			status = STATUS.PASS;
			
			prefixMessage = TABLE_NAME + " with id=" + result.getId();
		} else {
			status = STATUS.FAIL;
			
			// Because null covers both no match and an error, this message gives the condition
			// instead, for example "product with condition=name:Pen".
			prefixMessage = TABLE_NAME + " with condition=" +  key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return result;
	}
	
	/**
	 * Like the single-row lookup, but converts every matching row. An empty list means no match,
	 * and null means an exception was caught.
	 */
	public static List<Product> selectObjectsByCondition(String key, Object value, Connection connection) {
		List<Product> results =  null;
		
		STATUS status = STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<Product>();
			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			List<Map<String, Object>> maps =  MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			// convert
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		if (results != null) {
			status = STATUS.PASS;
			
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = STATUS.FAIL;
			
			prefixMessage = TABLE_NAME + " with condition=" +  key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;
	}
	
	/**
	 * Same as the key/value lookup, but all entries of the caller's map are passed together as
	 * conditions to selectAllColumnsByConditions.
	 */
	public static Product selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		Product result =  null;
		
		STATUS status = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps =  MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			// convert
			if (maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		
		String prefixMessage = "";
		if (result != null) {
			status = STATUS.PASS;
			
			prefixMessage = TABLE_NAME + " with id=" + result.getId();
		} else {
			status = STATUS.FAIL;
			
			// The whole condition map is rendered into the log text through
			// ServerActivity.getStringFromMap.
			prefixMessage = TABLE_NAME + " with condition=" +  ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return result;
	}
	
	/**
	 * List form of the map-condition lookup: empty on no match, null after an exception.
	 */
	public static List<Product> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		List<Product> results =  null;
		
		STATUS status = STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<Product>();
			
			List<Map<String, Object>> maps =  MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			// convert
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		String prefixMessage = "";
		if (results != null) {
			status = STATUS.PASS;
			
			prefixMessage = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = STATUS.FAIL;
			
			prefixMessage = TABLE_NAME + " with condition=" +  ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
		
		return results;
	}
	
	// insert
	public static STATUS insertObject(final Product object, Connection connection) {
		// Returns the status from insertRows, or ERROR if anything throws. Only on PASS is the
		// object's id replaced with the value read back from the database.
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> map = convertObjectToMap(object);
			
			// remove the primary key which generated by identity
			map.remove(DEFAULT_PRIMARY_KEY);

			maps.add(map);

			result = MySQL.insertRows(TABLE_NAME, maps, connection);

			if (result == STATUS.PASS) {
				// The new id is looked up with the product's name as the only condition. The
				// anonymous HashMap subclass fills itself in an instance initializer, which is why
				// the parameter is declared final.
				String lastInsertedId = MySQL.selectLastIdByConditions(TABLE_NAME, new HashMap<String, Object>() {
					{
						put(NAME, object.getName());
					}
				}, connection);
				
				object.setId(lastInsertedId);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		// If the insert did not pass, the id logged is whatever the object carried before the
		// call, often null.
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	/**
	 * Builds one map per product without the id and writes all of them in a single insertRows
	 * call, so ids can be handed out afterwards in list order.
	 */
	public static STATUS insertObjects(List<Product> objects, Connection connection) {
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			for (Product object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				
				// remove the primary key which generated by identity
				map.remove(DEFAULT_PRIMARY_KEY);

				maps.add(map);
			}

			result = MySQL.insertRows(TABLE_NAME, maps, connection);

			if (result == STATUS.PASS) {
				// the rows of one insert get consecutive ids, from the first one on
				long insertedId = Long.parseLong(MySQL.selectLastInsertId(connection));
				for (final Product object : objects) {
					// The post-increment uses the current value for this product and then advances
					// it for the next one.
					String lastInsertedId = String.valueOf(insertedId++);
					
					object.setId(lastInsertedId);
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}
	
	// update
	public static STATUS updateObject(Product object, Connection connection) {
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> map = convertObjectToMap(object);

			// remove the meta information
			map.remove("createdUserId");
			map.remove("createdTimestamp");

			maps.add(map);

			// The id and the last-updated fields stay in the map. Every remaining key, null values
			// included, is passed to updateRows.
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	/**
	 * Batch form of updateObject: the created fields are stripped from each map, and all maps go
	 * to updateRows in one call.
	 */
	public static STATUS updateObjects(List<Product> objects, Connection connection) {
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			for (Product object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				
				// remove the meta information
				map.remove("createdUserId");
				map.remove("createdTimestamp");

				maps.add(map);
			}

			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}
	
	// delete
	public static STATUS deleteObject(Product object, Connection connection) {
		// Unlike update, the whole column map is passed to deleteRows, including the id and all
		// four metadata entries.
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> map = convertObjectToMap(object);

			maps.add(map);

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		return result;
	}
	
	/**
	 * Collects every product's full column map and removes them through one deleteRows call.
	 */
	public static STATUS deleteObjects(List<Product> objects, Connection connection) {
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for (Product object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				
				maps.add(map);
			}

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}
	
	/**
	 * The caller's condition map is sent as the single row map, the same shape deleteRows receives
	 * for object deletes.
	 */
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			maps.add(conditions);

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions), "");
		
		return result;
	}
	
	/**
	 * Wraps one key and value into a condition map and then deletes the same way as the map form.
	 */
	public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection) {
		STATUS result = STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			maps.add(conditions);

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + key + ":" + value, "");
		
		return result;
	}

	/**
	 * Joins the ids in list order inside braces with commas and no spaces, so ids 4 and 5 give
	 * "{4,5}" and an empty list gives "{}". A product without an id shows up as "null".
	 */
	public static String getPrimaryKeyStringFromList(List<Product> objects) {
		String result = null;

		try {
			result = "{";
			
			for (int i = 0; i < objects.size(); i++) {
				result += objects.get(i).getId();
				
				// A comma follows every entry except the last.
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
	
	// general methods
	private static Product convertMapToObject(Map<String, Object> map) {
		// The Product is created before any field is read. If a later step throws, for example
		// because the row has no "id" entry, the exception is logged and the object is returned
		// with only the fields set so far.
		Product result = null;
		
		try {
			result = new Product();
			
			// convert
			result.setId(map.get("id").toString());
			result.setName((String) map.get(NAME));
			result.setDescription((String) map.get(DESCRIPTION));
			result.setStatus((String) map.get(STATUS_COLUMN));
			
			result.setCreatedUserId((String) map.get("createdUserId"));
			
			// Timestamp columns go through TimestampFormat.tsChecker instead of a plain cast like
			// the string columns.
			result.setCreatedTimestamp(TimestampFormat.tsChecker(map.get("createdTimestamp")));
			
			result.setLastUpdatedUserId((String) map.get("lastUpdatedUserId"));
			
			result.setLastUpdatedTimestamp(TimestampFormat.tsChecker(map.get("lastUpdatedTimestamp")));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}
	
	/**
	 * Keys are the column names, with the id under DEFAULT_PRIMARY_KEY. Null fields still get an
	 * entry with a null value, so callers can remove keys such as the id or the created metadata
	 * by name.
	 */
	private static Map<String, Object> convertObjectToMap(Product object) {
		Map<String, Object> result = null;
		
		try {
			result = new HashMap<String, Object>();
			
			// convert
			result.put(DEFAULT_PRIMARY_KEY, object.getId());
			result.put(NAME, object.getName());
			result.put(DESCRIPTION, object.getDescription());
			result.put(STATUS_COLUMN, object.getStatus());

			// meta data
			result.put("createdUserId", object.getCreatedUserId());
			result.put("createdTimestamp", object.getCreatedTimestamp());

			// The last-updated fields are kept by every caller, so updates send whatever values
			// the object holds for them.
			result.put("lastUpdatedUserId", object.getLastUpdatedUserId());
			result.put("lastUpdatedTimestamp", object.getLastUpdatedTimestamp());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
}
