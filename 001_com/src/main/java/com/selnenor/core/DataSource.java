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
 * A row of the data_source table. The static methods never throw; they report failure through a
 * null result or a STATUS, and every call writes one ServerActivity log entry.
 */
public class DataSource extends AuditableRecords {
	
	static Logger logger = LogManager.getLogger(DataSource.class.getName());
	
	//Constants
	public static final String TABLE_NAME = "data_source";
	
	public static final String TYPE_FILE = "FILE";
	public static final String TYPE_DB = "DB";
	public static final String SUBTYPE_EXCEL = "EXCEL";
	public static final String SUBTYPE_CSV = "CSV";
	public static final String SUBTYPE_MYSQL = "MYSQL";
	
	public static final String DEFAULT_STATUS = "A";
	
	public static final String DEFAULT_PRIMARY_KEY = "id";
	
	/**
	 * These names are used as map keys both when reading rows and when writing them, so the two
	 * converters must stay in step with each other and with the table columns.
	 */
	public static final String PROJECT_ID = "projectId";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String STATUS_COLUMN = "status";
	public static final String PHASE_TYPE = "phaseType";
	public static final String TYPE = "type";
	public static final String SUB_TYPE = "subType";
	public static final String DB_HOST = "dbHost";
	public static final String DB_PORT = "dbPort";
	public static final String DB_USERNAME = "dbUsername";
	public static final String DB_PASSWORD = "dbPassword";
	public static final String DB_SALT = "dbSalt";
	public static final String DB_NAME = "dbName";
	public static final String DB_TABLE_NAME = "dbTableName";
	public static final String FILE = "file";
	
	
	//Variables
	private String id;
	private String projectId;
	private String name;
	private String description;
	private String status;
	private String phaseType;
	private String type;
	private String subType;
	private String dbHost;
	private String dbPort;
	private String dbUsername;
	private String dbPassword;
	private String dbSalt;
	private String dbName;
	private String dbTableName;
	private byte[] file;
	
	//Getters and setters
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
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

	public String getPhaseType() {
		return phaseType;
	}

	public void setPhaseType(String phaseType) {
		this.phaseType = phaseType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getDbHost() {
		return dbHost;
	}

	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public String getDbPort() {
		return dbPort;
	}

	public void setDbPort(String dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public String getDbSalt() {
		return dbSalt;
	}

	public void setDbSalt(String dbSalt) {
		this.dbSalt = dbSalt;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbTableName() {
		return dbTableName;
	}

	public void setDbTableName(String dbTableName) {
		this.dbTableName = dbTableName;
	}

	public byte[] getFile() {
		return file;
	}

	public void setFile(byte[] file) {
		this.file = file;
	}

	//Database operations
	//Select
	public static List<DataSource> selectAllObjects(Connection connection) {
		//Declarations
		List<DataSource> results = null;
		
		//Initialize activity
		STATUS status = STATUS.INCONCLUSIVE;
		
		try {
			//Create results instance
			results = new ArrayList<DataSource>();
			
			//Select all objects
			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);
			
			//Set results
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		//Set activity
		String message = "";
			
		// The logged status depends only on whether results is null. An exception sets ERROR
		// above, but the log then records FAIL. An empty table still gives PASS with "{}".
		if (results != null) {
			status = STATUS.PASS;
			message = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = STATUS.FAIL;
			message = TABLE_NAME + " with no condition";
		}
			
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, message, "");
			
		//Return results
		return results;
	}
	
	/**
	 * Returns only the first matching row. Null means either no match or an error, and both are
	 * logged as FAIL with the condition.
	 */
	public static DataSource selectObjectByCondition(String key, Object value, Connection connection) {
		//Declarations
		DataSource result = null;
		
		//Initialize activity
		STATUS status = STATUS.INCONCLUSIVE;
		
		try {
			//Create condition
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			//search an object
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			//Set results
			if (maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
		
		//Set activity
		String message = "";
		
		if (result != null) {
			status = STATUS.PASS;
			message = TABLE_NAME + " with id=" + result.getId();
		} else {
			status = STATUS.FAIL;
			message = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, message, "");
		
		//Return results
		return result;
	}
	
	/**
	 * An empty list means no row matched. Null is returned only when an exception was caught.
	 */
	public static List<DataSource> selectObjectsByCondition(String key, Object value, Connection connection) {
		//Declarations
		List<DataSource> results = null;
		
		//Initialize activity
		STATUS status = STATUS.INCONCLUSIVE;
		
		try {
			//Create results instance
			results = new ArrayList<DataSource>();
			
			//Create condition
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			
			//search an object
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			//Set results
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		//Set activity
		String message = "";
		
		if (results != null) {
			status = STATUS.PASS;
			message = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = STATUS.FAIL;
			message = TABLE_NAME + " with condition=" + key + ":" + value;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, message, "");
		
		//Return results
		return results;
	}
	
	/**
	 * Same as the single-condition form, but every entry of the map must match.
	 */
	public static DataSource selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		//Declarations
		DataSource result = null;
				
		//Initialize activity
		STATUS status = STATUS.INCONCLUSIVE;
				
		try {
			//search an object
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
					
			//Set results
			if (maps.size() > 0) {
				result = convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
		}
				
		//Set activity
		String message = "";
				
		if (result != null) {
			status = STATUS.PASS;
			message = TABLE_NAME + " with id=" + result.getId();
		} else {
			status = STATUS.FAIL;
			message = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
				
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, message, "");
				
		//Return results
		return result;
	}
	
	/**
	 * Returns an empty list when nothing matches and null only when an exception was caught.
	 */
	public static List<DataSource> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		//Declarations
		List<DataSource> results = null;
		
		//Initialize activity
		STATUS status = STATUS.INCONCLUSIVE;
		
		try {
			//Create results instance
			results = new ArrayList<DataSource>();
			
			//search an object
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
			
			//Set results
			for (Map<String, Object> map : maps) {
				results.add(convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = STATUS.ERROR;
			results = null;
		}
		
		//Set activity
		String message = "";
		
		if (results != null) {
			status = STATUS.PASS;
			message = TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(results);
		} else {
			status = STATUS.FAIL;
			message = TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, message, "");
		
		//Return results
		return results;
	}
	
	//Insert
	public static STATUS insertObject(DataSource object, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			//Convert objects to map
			Map<String, Object> map = convertObjectToMap(object);
			
			//Remove primary key
			map.remove(DEFAULT_PRIMARY_KEY);
			
			//Add map to maps
			maps.add(map);
			
			//Insert object to the specified database
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			
			//Set id from database to the object
			if (result == STATUS.PASS) {
				// The new id is read back as the last row matching this project, type and sub
				// type, so these three must be set before inserting. The id is only set when the
				// insert passed.
				String lastInsertedId = MySQL.selectLastIdByConditions(TABLE_NAME, new HashMap<String, Object>() {{
				    put(PROJECT_ID, object.getProjectId());
				    put(TYPE, object.getType());
				    put(SUB_TYPE, object.getSubType());
				}}, connection);
				
				object.setId(lastInsertedId);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		//Return result
		return result;
	}
	
	/**
	 * The objects are inserted in one insertRows call, and their ids are assigned afterwards.
	 */
	public static STATUS insertObjects(List<DataSource> objects, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			//Convert objects to map
			for (DataSource object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				
				//Remove primary key
				map.remove(DEFAULT_PRIMARY_KEY);
				
				//Add map to maps
				maps.add(map);
			}			

			//Insert objects to the specified database
			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			
			//Set id from database to the list of objects
			if (result == STATUS.PASS) {
				// the rows of one insert get consecutive ids, from the first one on
				long insertedId = Long.parseLong(MySQL.selectLastInsertId(connection));
				// Ids are handed out in list order from the value selectLastInsertId returns. For
				// example, 41 with three objects gives 41, 42 and 43. A non-numeric value throws
				// here and the method reports ERROR.
				for (DataSource object : objects) {
					String lastInsertedId = String.valueOf(insertedId++);
					
					object.setId(lastInsertedId);
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		//Return result
		return result;
	}
	
	//Update
	public static STATUS updateObject(DataSource object, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			//Convert objects to map
			Map<String, Object> map = convertObjectToMap(object);
			
			//Remove non-updatable columns
			map.remove("createdUserId");
			map.remove("createdTimestamp");
			
			//Add map to maps
			maps.add(map);	
			
			//Update object in the specified database
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		//Return result
		return result;
	}
	
	public static STATUS updateObjects(List<DataSource> objects, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			//Convert objects to map
			for (DataSource object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				
				//Remove non-updatable columns
				map.remove("createdUserId");
				map.remove("createdTimestamp");
				
				//Add map to maps
				maps.add(map);
			}			

			//Update objects in the specified database
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		//Return result
		return result;
	}
	
	//Delete
	public static STATUS deleteObject(DataSource object, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			//Convert objects to map
			Map<String, Object> map = convertObjectToMap(object);
			
			//Add map to maps
			maps.add(map);
			
			//Delete object from the specified database
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with id=" + object.getId(), "");
		
		//Return result
		return result;
	}
	
	/**
	 * One map per object, all passed in a single deleteRows call.
	 */
	public static STATUS deleteObjects(List<DataSource> objects, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			
			//Convert objects to map
			for (DataSource object : objects) {
				Map<String, Object> map = convertObjectToMap(object);
				
				//Add map to maps
				maps.add(map);
			}			

			//Delete objects from the specified database
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with id=" + getPrimaryKeyStringFromList(objects), "");
		
		//Return result
		return result;
	}
	
	public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			//Add condition map to maps
			maps.add(conditions);			

			//Delete matching objects from the specified database
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + ServerActivity.getStringFromMap(conditions), "");
		
		//Return result
		return result;
	}
	
	public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection) {
		//Declarations
		STATUS result = STATUS.INCONCLUSIVE;
		
		try {
			//Create list of maps
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			//Create condition and add condition map to maps
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);
			maps.add(conditions);			

			//Delete matching objects from the specified database
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = STATUS.ERROR;
		}
		
		//Log activity
		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, TABLE_NAME + " with condition=" + key + ":" + value, "");
		
		//Return result
		return result;
	}
	
	//Inner functions
	//Select data from specified data source
	public List<Map<String, Object>> getSelectedRecords(Connection connection) {
		//Declarations
		List<Map<String, Object>> results = null;
				
		try {
			//Check data source type
			switch (type) {
				// FILE sources, and any type or sub type not listed, return null.
				case DataSource.TYPE_FILE: {
					//Check data source sub type
					switch (subType) {
						case DataSource.SUBTYPE_EXCEL: {
							
							break;
						}
						case DataSource.SUBTYPE_CSV: {
							
							break;
						}
					}
					
					break;
				}
				case DataSource.TYPE_DB: {
					//Check data source sub type
					switch (subType) {
						case DataSource.SUBTYPE_MYSQL: {
							//Get field mappings of the current data source
							List<DataSourceIOMapping> ioMappings = DataSourceIOMapping.getAllMappings(this, connection);
							
							//Get keys of all field mappings
							String[] columnNames = new String[ioMappings.size()];
							
							for (int i=0;i<ioMappings.size();i++) {
								columnNames[i] = ioMappings.get(i).getKey();
							}
							
							//Select records from the table name with selected columns only
							results = MySQL.selectSelectedColumns(getDbTableName(), columnNames, connection);
							
							break;
						}
					}
					
					break;
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		//Return result
		return results;
	}
	
	public List<String> getColumnNames() {
		//Declarations
		List<String> result = null;
		
		// The connection is built from this object's DB fields and closed here. Null is returned
		// on any failure.
		try {
			//Create connection of data source
			Connection dataSourceConnection = MySQL.openConnection(this);
			
			//Get names of all columns from DB table
			result = MySQL.selectColumnNames(dbTableName, dataSourceConnection);
			
			//Close connection
			MySQL.closeConnection(dataSourceConnection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		//Return result
		return result;
	}
	
	//Utilities
	public static String getPrimaryKeyStringFromList(List<DataSource> objects) {
		//Declarations
		String result = null;
		
		// Builds the id list used in log messages, for example "{3,7,9}". An empty list gives "{}"
		// and a null id appears as "null".
		try {
			result = "{";
			
			for (int i=0;i<objects.size();i++) {
				result += objects.get(i).getId();
				
				if (i < objects.size() - 1) {
					result += ",";
				}
			}
			
			result += "}";
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		//Return result
		return result;
	}
	
	//Convert to object
	private static DataSource convertMapToObject(Map<String, Object> map) {
		// Declarations
		DataSource result = null;

		// Id and projectId go through toString so a non-String column value is accepted. The other
		// columns are cast to String or byte[], so a value of another type throws. A missing id or
		// projectId also throws. When this method throws, the instance returned keeps only the
		// fields set before that point.
		try {
			// Create instance
			result = new DataSource();

			// Set data
			result.setId(map.get(DEFAULT_PRIMARY_KEY).toString());
			result.setProjectId(map.get(PROJECT_ID).toString());
			result.setName((String) map.get(NAME));
			result.setDescription((String) map.get(DESCRIPTION));
			result.setStatus((String) map.get(STATUS_COLUMN));
			result.setPhaseType((String) map.get(PHASE_TYPE));
			result.setType((String) map.get(TYPE));
			result.setSubType((String) map.get(SUB_TYPE));
			result.setDbHost((String) map.get(DB_HOST));
			result.setDbPort((String) map.get(DB_PORT));
			result.setDbUsername((String) map.get(DB_USERNAME));
			result.setDbPassword((String) map.get(DB_PASSWORD));
			result.setDbSalt((String) map.get(DB_SALT));
			result.setDbName((String) map.get(DB_NAME));
			result.setDbTableName((String) map.get(DB_TABLE_NAME));
			result.setFile((byte[]) map.get(FILE));
			result.setCreatedUserId((String) map.get("createdUserId"));
			result.setCreatedTimestamp(TimestampFormat.tsChecker(map.get("createdTimestamp")));
			result.setLastUpdatedUserId((String) map.get("lastUpdatedUserId"));
			result.setLastUpdatedTimestamp(TimestampFormat.tsChecker(map.get("lastUpdatedTimestamp")));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		// Return result
		return result;
	}

	/**
	 * A null object throws at the first getter and an empty map comes back. Null fields are stored
	 * as null values, so every key is always present otherwise.
	 */
	private static Map<String, Object> convertObjectToMap(DataSource object) {
		// Declarations
		Map<String, Object> result = null;

		try {
			// Create instance
			result = new HashMap<String, Object>();

			// Set values
			result.put(DEFAULT_PRIMARY_KEY, object.getId());
			result.put(PROJECT_ID, object.getProjectId());
			result.put(NAME, object.getName());
			result.put(DESCRIPTION, object.getDescription());
			result.put(STATUS_COLUMN, object.getStatus());
			result.put(PHASE_TYPE, object.getPhaseType());
			result.put(TYPE, object.getType());
			result.put(SUB_TYPE, object.getSubType());
			result.put(DB_HOST, object.getDbHost());
			result.put(DB_PORT, object.getDbPort());
			result.put(DB_USERNAME, object.getDbUsername());
			result.put(DB_PASSWORD, object.getDbPassword());
			result.put(DB_SALT, object.getDbSalt());
			result.put(DB_NAME, object.getDbName());
			result.put(DB_TABLE_NAME, object.getDbTableName());
			result.put(FILE, object.getFile());
			result.put("createdUserId", object.getCreatedUserId());
			result.put("createdTimestamp", object.getCreatedTimestamp());
			result.put("lastUpdatedUserId", object.getLastUpdatedUserId());
			result.put("lastUpdatedTimestamp", object.getLastUpdatedTimestamp());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		// Return result
		return result;
	}
}
