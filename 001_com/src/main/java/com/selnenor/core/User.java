/*
 * Maps rows of the user table to User objects and back, with the same static select, insert,
 * update and delete methods as the role table. Each method takes the caller's Connection, catches
 * exceptions and logs one activity entry. It also offers a paged and ordered select, a row count,
 * and a lookup whose condition values arrive encrypted. Those values are decrypted with a key read
 * from a properties file when the class loads. convertObjectToMap writes the two Boolean flags as
 * 1 or 0, and convertMapToObject turns null flags and a null attempt count into false or 0. As a
 * result, a User built from a row holds no null in those three fields.
 */
package com.selnenor.core;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.logger.Activity;
import com.selnenor.logger.Activity.DATA_SOURCE_TYPE;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.logger.ServerActivity;
import com.selnenor.security.Encryption;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One user row, including the password column as stored and the log-in flags. As with roles, the
 * id is a String read with toString().
 */
public class User extends AuditableRecords {

	static Logger logger = LogManager.getLogger(User.class.getName());

	public final static String TABLE_NAME 			= "user";
	
	public final static String DEFAULT_STATUS 		= "A";
	
	// The private half of the log-in key pair is a setting (configuration/login.properties), not code
	private final static String PRIVATE_KEY 		= Application.getApplicationConfiguration(System.getProperty("user.dir") + "/configuration/login.properties").get("PRIVATE_KEY");

	public final static String DEFAULT_PRIMARY_KEY 	= "id";

	/**
	 * These column names serve as map keys both for reading rows and for writing them; changing
	 * one affects both directions.
	 */
	public final static String USER_NAME = "userName";
	public final static String PASSWORD = "password";
	public final static String FIRST_NAME = "firstName";
	public final static String LAST_NAME = "lastName";
	public final static String EMAIL = "email";
	public final static String COUNTRY_CODE = "countryCode";
	public final static String MOBILE_PHONE = "mobilePhone";
	public final static String STATUS_COLUMN = "status";
	public final static String TYPE = "type";
	public final static String IS_REMEMBERED = "isRemembered";
	public final static String MAXIMUM_ATTEMPTED_LOGIN = "maximumAttemptedLogin";
	public final static String RESET_PASSWORD = "resetPassword";
	public final static String DISTINGUISHED_NAME = "distinguishedName";
	public final static String USER_PRINCIPAL = "userPrincipal";
	public final static String COMMON_NAME = "commonName";
	public final static String GUID = "guid";
	public final static String LAST_ACTIVITY_TIMESTAMP = "lastActivityTimestamp";


	private String id;
	private String userName;
	private String password;
	private String firstName;
	private String lastName;
	private String email;
	private String countryCode;
	private String mobilePhone;
	private String status;
	private String type;
	/**
	 * The flags and the count are boxed types so an object can leave them unset.
	 * convertObjectToMap writes unset flags as 0 and an unset count as 0.
	 */
	private Boolean isRemembered;
	private Integer maximumAttemptedLogin;
	private Boolean resetPassword;
	private String distinguishedName;
	private String userPrincipal;
	private String commonName;
	private String guid;
	/**
	 * Read through TimestampFormat.tsChecker, like the audit timestamps.
	 */
	private Timestamp lastActivityTimestamp;


	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return this.email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMobilePhone() {
		return this.mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Boolean getIsRemembered() {
		return this.isRemembered;
	}

	public void setIsRemembered(Boolean isRemembered) {
		this.isRemembered = isRemembered;
	}

	public Integer getMaximumAttemptedLogin() {
		return this.maximumAttemptedLogin;
	}

	public void setMaximumAttemptedLogin(Integer maximumAttemptedLogin) {
		this.maximumAttemptedLogin = maximumAttemptedLogin;
	}

	public Boolean getResetPassword() {
		return this.resetPassword;
	}

	public void setResetPassword(Boolean resetPassword) {
		this.resetPassword = resetPassword;
	}

	public String getDistinguishedName() {
		return this.distinguishedName;
	}

	public void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public String getUserPrincipal() {
		return this.userPrincipal;
	}

	public void setUserPrincipal(String userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	public String getCommonName() {
		return this.commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getGuid() {
		return this.guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Timestamp getLastActivityTimestamp() {
		return this.lastActivityTimestamp;
	}

	public void setLastActivityTimestamp(Timestamp lastActivityTimestamp) {
		this.lastActivityTimestamp = lastActivityTimestamp;
	}


	/**
	 * Returns the users that match conditions, with the ordering and paging arguments passed
	 * unchanged to MySQL.selectAllColumnsByFilteredConditions. No match gives an empty list, and
	 * an exception gives null.
	 */
	public static List<User> selectObjectsByFilteredCondition(Map<String, Object> conditions, String orderColumn, Boolean isDescendant, Integer limit, Integer offset, Connection connection) {
		List<User> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<User>();

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByFilteredConditions(TABLE_NAME, conditions, orderColumn, isDescendant, limit, offset, connection);

			for (Map<String, Object> map : maps) {
				results.add(User.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			// results is reset so that a failed query is reported as null rather than as a partly
			// filled list.
			results = null;
		}

		String prefixMessage = "";
		
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "user with id=" + User.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			// The failure entry shows only the conditions and leaves out the ordering and paging
			// arguments.
			prefixMessage = "user with filtered condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
	}


	/**
	 * Counts the matching rows without writing an activity entry. It returns 0 both when nothing
	 * matches and when the count throws.
	 */
	public static Integer getTotalUsersByConditions(Map<String, Object> conditions, Connection connection) {
		Integer result = 0;

		try {
			result = MySQL.selectCountByConditions(TABLE_NAME, conditions, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	// The condition values come encrypted with the public half of PRIVATE_KEY (UserDetailsServiceImpl)
	public static User selectUserByConditionWithEncryption(Map<String, Object> conditions, Connection connection) {
		User result = null;

		try {
			// A new map is built so that the caller's map of encrypted values stays as it was.
			Map<String, Object> decryptedConditions = new HashMap<String, Object>();

			for (Map.Entry<String, Object> condition : conditions.entrySet()) {
				// Every value must be a byte[]; any other type throws ClassCastException. That
				// exception, or one from decryption, lands in the catch, so the method returns
				// null without querying.
				decryptedConditions.put(condition.getKey(), Encryption.decrypt((byte[]) condition.getValue(), PRIVATE_KEY));
			}

			// The lookup and its activity entry come from selectObjectByCondition, so only the
			// first matching user is returned.
			result = User.selectObjectByCondition(decryptedConditions, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	/**
	 * Returns every user row as objects. An empty table gives an empty list, and an exception
	 * gives null.
	 */
	public static List<User> selectAllObjects(Connection connection) {
		List<User> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<User>();

			List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);

			for (Map<String, Object> map : maps) {
				results.add(User.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		String prefixMessage = "";
		
		// The status is chosen from results alone: PASS with the id list for any list, FAIL for
		// null.
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "user with id=" + User.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "user with no condition";
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
    }


	/**
	 * Filters on one column equal to value and converts only the first returned row. It returns
	 * null on no match or on an exception.
	 */
	public static User selectObjectByCondition(String key, Object value, Connection connection) {
		User result = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			if (maps.size() > 0) {
				result = User.convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}

		String prefixMessage = "";
		
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "user with id=" + result.getId();
		} else {
			status = Activity.STATUS.FAIL;
			// The failure entry shows the raw pair, for example user with
			// condition=userName:someone.
			prefixMessage = "user with condition=" + key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}


	/**
	 * Converts every row matching the single column filter. No match gives an empty list logged as
	 * PASS, and an exception gives null logged as FAIL.
	 */
	public static List<User> selectObjectsByCondition(String key, Object value, Connection connection) {
		List<User> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<User>();

			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put(key, value);

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			for (Map<String, Object> map : maps) {
				results.add(User.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		String prefixMessage = "";
		
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "user with id=" + User.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "user with condition=" + key + ":" + value;
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
    }


	/**
	 * Passes the whole condition map to the helper and keeps the first returned row, or null.
	 * selectUserByConditionWithEncryption calls this method after decrypting.
	 */
	public static User selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
		User result = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			if (maps.size() > 0) {
				result = User.convertMapToObject(maps.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
		}

		String prefixMessage = "";
		
		if (result != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "user with id=" + result.getId();
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "user with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return result;
	}


	/**
	 * Converts every row matching the condition map. It returns an empty list when nothing matches
	 * and null when the query throws.
	 */
	public static List<User> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
		List<User> results = null;
		STATUS status = Activity.STATUS.INCONCLUSIVE;

		try {
			results = new ArrayList<User>();

			List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

			for (Map<String, Object> map : maps) {
				results.add(User.convertMapToObject(map));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			status = Activity.STATUS.ERROR;
			results = null;
		}

		String prefixMessage = "";
		
		if (results != null) {
			status = Activity.STATUS.PASS;
			prefixMessage = "user with id=" + User.getPrimaryKeyStringFromList(results);
		} else {
			status = Activity.STATUS.FAIL;
			prefixMessage = "user with condition=" + ServerActivity.getStringFromMap(conditions);
		}
		
		ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");

		return results;
    }


	/**
	 * Inserts one user without its id and, on PASS, stores the generated id in the caller's
	 * object.
	 */
	public static STATUS insertObject(User object, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = User.convertObjectToMap(object);
			// The id entry is removed so the insert supplies no id value.
			map.remove("id");
			maps.add(map);

			result = MySQL.insertRows(TABLE_NAME, maps, connection);
			
			if (result == Activity.STATUS.PASS) {
				// The new id is found by the object's userName and type, because the object has no
				// id yet.
				String lastInsertedId = MySQL.selectLastIdByConditions(TABLE_NAME, new HashMap<String, Object>(){{
					put(USER_NAME, object.getUserName());
					put(TYPE, object.getType());
				}}, connection);
				object.setId(lastInsertedId);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		// If the insert failed, the entry shows whatever id the object already had, possibly null.
		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, "user with id=" + object.getId(), "");
		
		return result;
	}


	/**
	 * Inserts all users in one insertRows call. On PASS it gives them consecutive ids in list
	 * order from the value returned by selectLastInsertId. For example, 100 with two users gives
	 * 100 and 101.
	 */
	public static STATUS insertObjects(List<User> objects, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for(User object : objects) {
				Map<String, Object> map = User.convertObjectToMap(object);
				map.remove("id");
				maps.add(map);
			}

			result = MySQL.insertRows(TABLE_NAME, maps, connection);

			if (result == Activity.STATUS.PASS) {
				// the rows of one insert get consecutive ids, from the first one on
				long insertedId = Long.parseLong(MySQL.selectLastInsertId(connection));
				// This loop follows the same order as the loop that built the maps, so each user
				// gets the id of its own row.
				for(User object : objects) {
					String lastInsertedId = String.valueOf(insertedId++);

					object.setId(lastInsertedId);
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, "user with id=" + User.getPrimaryKeyStringFromList(objects), "");
		
		return result;
	}


	/**
	 * Writes the user's columns except the created fields. The password entry goes with the rest
	 * as the object holds it, so an object loaded earlier writes the stored password back
	 * unchanged.
	 */
	public static STATUS updateObject(User object, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = User.convertObjectToMap(object);
			// The created fields are removed so the update map carries no values for those
			// columns.
			map.remove("createdUserId");
			map.remove("createdTimestamp");
			maps.add(map);
			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, "user with id=" + object.getId(), "");

		return result;
	}


	/**
	 * Updates all users in one updateRows call, which returns a single STATUS for the list.
	 */
	public static STATUS updateObjects(List<User> objects, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for (User object : objects) {
				Map<String, Object> map = User.convertObjectToMap(object);
				map.remove("createdUserId");
				map.remove("createdTimestamp");
				maps.add(map);
			}

			result = MySQL.updateRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, "user with id=" + User.getPrimaryKeyStringFromList(objects), "");

		return result;
	}


	/**
	 * Hands the complete row map to deleteRows, which decides how its entries select the row.
	 */
	public static STATUS deleteObject(User object, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = User.convertObjectToMap(object);
			maps.add(map);
			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "user with id=" + object.getId(), "");
		
		return result;
	}


	/**
	 * Builds one full row map per user and deletes them together in one call.
	 */
	public static STATUS deleteObjects(List<User> objects, Connection connection) {
		STATUS result = Activity.STATUS.INCONCLUSIVE;

		try {
			List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

			for (User object : objects) {
				Map<String, Object> map = User.convertObjectToMap(object);
				maps.add(map);
			}

			result = MySQL.deleteRows(TABLE_NAME, maps, connection);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
			result = Activity.STATUS.ERROR;
		}

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "user with id=" + User.getPrimaryKeyStringFromList(objects), "");

		return result;
	}


	/**
	 * The condition map is sent as the single row to deleteRows, so its keys must be user column
	 * names.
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

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "user with condition=" + ServerActivity.getStringFromMap(conditions), "");
		
		return result;
	}


	/**
	 * Wraps the key and value into a one-entry condition map before deleting.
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

		ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "user with condition=" + key + ":" + value, "");

		return result;
	}


	/**
	 * Builds a brace list of ids in list order, such as {12,15}. An empty list gives {}, and a
	 * missing id appears as null.
	 */
	public static String getPrimaryKeyStringFromList(List<User> objects) {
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
	 * Builds a User from one row map. A row with no id entry throws at toString(), and the
	 * exception is caught and logged.
	 */
	private static User convertMapToObject(Map<String, Object> map) {
		User result = null;

		try {
			result = new User();

			result.setId(map.get("id").toString());
			result.setUserName((String) map.get(USER_NAME));
			result.setPassword((String) map.get(PASSWORD));
			result.setFirstName((String) map.get(FIRST_NAME));
			result.setLastName((String) map.get(LAST_NAME));
			result.setEmail((String) map.get(EMAIL));
			result.setCountryCode((String) map.get(COUNTRY_CODE));
			result.setMobilePhone((String) map.get(MOBILE_PHONE));
			result.setStatus((String) map.get(STATUS_COLUMN));
			result.setType((String) map.get(TYPE));
			// A null flag becomes false and a null count becomes 0. A non-null value must already
			// be a Boolean or an Integer for the cast to succeed.
			result.setIsRemembered(map.get(IS_REMEMBERED) != null ? (Boolean) map.get(IS_REMEMBERED) : false);
			result.setMaximumAttemptedLogin(map.get(MAXIMUM_ATTEMPTED_LOGIN) != null ? (Integer) map.get(MAXIMUM_ATTEMPTED_LOGIN) : 0);
			result.setResetPassword(map.get(RESET_PASSWORD) != null ? (Boolean) map.get(RESET_PASSWORD) : false);
			result.setDistinguishedName((String) map.get(DISTINGUISHED_NAME));
			result.setUserPrincipal((String) map.get(USER_PRINCIPAL));
			result.setCommonName((String) map.get(COMMON_NAME));
			result.setGuid((String) map.get(GUID));
			// The last activity time is converted the same way as the audit timestamps.
			result.setLastActivityTimestamp(TimestampFormat.tsChecker(map.get(LAST_ACTIVITY_TIMESTAMP)));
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
	 * Returns a map of every column, including id, password and the audit fields. Callers strip id
	 * on insert and the created fields on update.
	 */
	private static Map<String, Object> convertObjectToMap(User object) {
		Map<String, Object> result = null;

		try {
			result = new HashMap<String, Object>();

			result.put("id", object.getId());
			result.put(USER_NAME, object.getUserName());
			result.put(PASSWORD, object.getPassword());
			result.put(FIRST_NAME, object.getFirstName());
			result.put(LAST_NAME, object.getLastName());
			result.put(EMAIL, object.getEmail());
			result.put(COUNTRY_CODE, object.getCountryCode());
			result.put(MOBILE_PHONE, object.getMobilePhone());
			result.put(STATUS_COLUMN, object.getStatus());
			result.put(TYPE, object.getType());
			// Flags are written as integers: true gives 1, while false and null both give 0.
			result.put(IS_REMEMBERED, object.getIsRemembered() != null && object.getIsRemembered() ? 1 : 0);
			// A missing attempt count is written as 0, which matches what convertMapToObject gives
			// for a null column.
			result.put(MAXIMUM_ATTEMPTED_LOGIN, object.getMaximumAttemptedLogin() != null ? object.getMaximumAttemptedLogin() : 0);
			result.put(RESET_PASSWORD, object.getResetPassword() != null && object.getResetPassword() ? 1 : 0);
			result.put(DISTINGUISHED_NAME, object.getDistinguishedName());
			result.put(USER_PRINCIPAL, object.getUserPrincipal());
			result.put(COMMON_NAME, object.getCommonName());
			result.put(GUID, object.getGuid());
			result.put(LAST_ACTIVITY_TIMESTAMP, object.getLastActivityTimestamp());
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
