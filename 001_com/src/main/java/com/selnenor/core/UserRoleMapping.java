/*
 * Maps rows of the user_role_mapping table to objects holding a user id and a role id, and back
 * again, for select, insert, update and delete. Each data-access method converts between objects
 * and column-name maps with convertMapToObject or convertObjectToMap, passes the maps and the
 * caller's Connection to the MySQL helper, and logs any exception. It then records one
 * ServerActivity entry with a status and an id or condition string. The read helpers at the end
 * build on selectObjectsByCondition: they fetch a user's mappings by userId, then look up each
 * Role by id and filter on its type. No state is shared between calls apart from the static
 * logger.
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

public class UserRoleMapping {
    /**
     * Shared by every static method; exceptions are logged through it as full stack traces instead
     * of being rethrown.
     */
    static Logger logger =
            LogManager.getLogger(UserRoleMapping.class.getName());

    /**
     * Table name passed to every MySQL call in this class.
     */
    public static final String TABLE_NAME = "user_role_mapping";
    /**
     * These column names double as map keys: convertMapToObject reads rows by them and
     * convertObjectToMap writes them, so they must match the table's columns exactly.
     */
    public static final String USER_ID = "userId";
    public static final String ROLE_ID = "roleId";
    private String userId;
    private String roleId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    /**
     * Joins the two ids with a dash, e.g. userId "7" and roleId "3" give "7-3". An unset id shows
     * as "null" because string concatenation accepts null. Used in log messages.
     */
    public String getPrimaryKeyString() {
        String result = null;
        try {
            result = getUserId() + "-" + getRoleId();
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Converts every row of the table. On success it returns a list, empty if the table has no
     * rows, and logs PASS. If an exception reaches the catch, it returns null and logs FAIL.
     */
    public static List<UserRoleMapping> selectAllObjects(Connection conn) {
        List<UserRoleMapping> results = null;
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
        try {
            results = new ArrayList<UserRoleMapping>();
            List<Map<String, Object>> maps = MySQL.selectAllColumns(UserRoleMapping.TABLE_NAME, conn);
            for (Map<String, Object> map : maps) {
                results.add(convertMapToObject(map));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            // This ERROR does not reach the log: because results is null, the status is replaced
            // by FAIL below.
            status = Activity.STATUS.ERROR;
            results = null;
        }

        String prefixMessage = "";
        if (results != null) {
            status = Activity.STATUS.PASS;
            // The message lists every key, so the log line grows with the row count.
            prefixMessage = "user_role_mapping with id=" + getPrimaryKeyStringFromList(results);
        } else {
            status = Activity.STATUS.FAIL;
            prefixMessage = "user_role_mapping with no condition";
        }
        // Logged after the try, so each call leaves one SELECT entry whether the query succeeded
        // or not.
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Returns only the first matching row, or null if nothing matched or the query threw. Both
     * null cases log FAIL with the key:value pair, e.g. "userId:7".
     */
    public static UserRoleMapping selectObjectByCondition(String key, Object value, Connection conn) {
        UserRoleMapping result = null;
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
        try {
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(UserRoleMapping.TABLE_NAME, conditions, conn);
            // Rows beyond the first are ignored, so with a key that is not unique, such as userId,
            // the result is whichever row comes first in the returned list.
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
            prefixMessage = "user_role_mapping with id=" + result.getPrimaryKeyString();
        } else {
            status = Activity.STATUS.FAIL;
            prefixMessage = "user_role_mapping with condition=" + key + ":" + value;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return result;
    }

    /**
     * Same lookup as above, but it converts every matching row. An empty list means no match and
     * still logs PASS; null means an exception escaped the query or the loop.
     */
    public static List<UserRoleMapping> selectObjectsByCondition(String key, Object value, Connection conn) {
        List<UserRoleMapping> results = null;
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
        try {
            results = new ArrayList<UserRoleMapping>();
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(UserRoleMapping.TABLE_NAME, conditions, conn);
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
            prefixMessage = "user_role_mapping with id=" + getPrimaryKeyStringFromList(results);
        } else {
            status = Activity.STATUS.FAIL;
            prefixMessage = "user_role_mapping with condition=" + key + ":" + value;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Multi-column form: every entry of conditions is handed to the query, and
     * MySQL.selectAllColumnsByConditions decides how they combine. On failure the map is rendered
     * into the message by ServerActivity.getStringFromMap.
     */
    public static UserRoleMapping selectObjectByCondition(Map<String, Object> conditions, Connection conn) {
        UserRoleMapping result = null;
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(UserRoleMapping.TABLE_NAME, conditions, conn);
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
            prefixMessage = "user_role_mapping with id=" + result.getPrimaryKeyString();
        } else {
            status = Activity.STATUS.FAIL;
            prefixMessage = "user_role_mapping with condition=" + ServerActivity.getStringFromMap(conditions);
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return result;
    }

    /**
     * List-returning form of the multi-column lookup, with the same empty-versus-null rule as the
     * single-key list method.
     */
    public static List<UserRoleMapping> selectObjectsByCondition(Map<String, Object> conditions, Connection conn) {
        List<UserRoleMapping> results = null;
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;
        try {
            results = new ArrayList<UserRoleMapping>();
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(UserRoleMapping.TABLE_NAME, conditions, conn);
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
            prefixMessage = "user_role_mapping with id=" + getPrimaryKeyStringFromList(results);
        } else {
            status = Activity.STATUS.FAIL;
            prefixMessage = "user_role_mapping with condition=" + ServerActivity.getStringFromMap(conditions);
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Wraps the object in a one-element list so it can use the same batch insertRows call as
     * insertObjects. Returns that call's status unchanged, or ERROR if anything threw. The object
     * must not be null: the log message dereferences it outside the try, so a null throws to the
     * caller after the insert attempt.
     */
    public static Activity.STATUS insertObject(UserRoleMapping object, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            Map<String, Object> map = convertObjectToMap(object);
            maps.add(map);
            result = MySQL.insertRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result,
                "user_role_mapping with id=" + (object.getPrimaryKeyString()), "");
        return result;
    }

    /**
     * All rows go to insertRows in one call, so the single returned status covers the whole batch.
     * The log lists every key, e.g. "{7-3,7-5}".
     */
    public static Activity.STATUS insertObjects(List<UserRoleMapping> objects, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            for (UserRoleMapping object : objects) {
                Map<String, Object> map = convertObjectToMap(object);
                maps.add(map);
            }
            result = MySQL.insertRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result,
                "user_role_mapping with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }

    /**
     * Sends both ids in one row map; MySQL.updateRows decides how that map selects and changes
     * rows. Like insertObject, a null object throws from the log line.
     */
    public static Activity.STATUS updateObject(UserRoleMapping object, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            Map<String, Object> map = convertObjectToMap(object);
            maps.add(map);
            result = MySQL.updateRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result,
                "user_role_mapping with id=" + object.getPrimaryKeyString(), "");
        return result;
    }

    /**
     * Batch form: one updateRows call and one status for all objects.
     */
    public static Activity.STATUS updateObjects(List<UserRoleMapping> objects, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            for (UserRoleMapping object : objects) {
                Map<String, Object> map = convertObjectToMap(object);
                maps.add(map);
            }
            result = MySQL.updateRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result,
                "user_role_mapping with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }

    /**
     * Passes both ids of the object as the row map to deleteRows. A null object throws from the
     * log line after the attempt.
     */
    public static Activity.STATUS deleteObject(UserRoleMapping object, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            Map<String, Object> map = convertObjectToMap(object);
            maps.add(map);
            result = MySQL.deleteRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
                "user_role_mapping with id=" + object.getPrimaryKeyString(), "");
        return result;
    }

    /**
     * Batch delete in a single deleteRows call, logged with every key.
     */
    public static Activity.STATUS deleteObjects(List<UserRoleMapping> objects, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            for (UserRoleMapping object : objects) {
                Map<String, Object> map = convertObjectToMap(object);
                maps.add(map);
            }
            result = MySQL.deleteRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
                "user_role_mapping with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }

    /**
     * The conditions map goes to deleteRows in the slot a converted row would take, so its keys
     * must be column names such as USER_ID or ROLE_ID.
     */
    public static Activity.STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            maps.add(conditions);
            result = MySQL.deleteRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
                "user_role_mapping with condition=" + ServerActivity.getStringFromMap(conditions), "");
        return result;
    }

    /**
     * Single-key form of the delete above, e.g. key ROLE_ID with one role id.
     */
    public static Activity.STATUS deleteObjectsByCondition(String key, Object value, Connection conn) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<>();
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);
            maps.add(conditions);
            result = MySQL.deleteRows(UserRoleMapping.TABLE_NAME, maps, conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.DELETE, result,
                "user_role_mapping with condition=" + key + ":" + value, "");
        return result;
    }

    /**
     * Returns whatever selectObjectsByCondition gives, which is null when that query failed. The
     * initial empty list is kept only if user.getId() throws, e.g. for a null user.
     */
    public static List<UserRoleMapping> getAllMappings(User user, Connection conn) {
        List<UserRoleMapping> results = new ArrayList<UserRoleMapping>();
        try {
            results = UserRoleMapping.selectObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), conn);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }

    /**
     * Keeps the mappings whose Role has type "I", with one Role query per mapping. If anything
     * throws, such as looping over a null mapping list or calling getType on a null Role, the
     * exception is logged and the mappings collected so far are returned. A partial list therefore
     * looks the same as a complete one.
     */
    public static List<UserRoleMapping> getInternalRoleMappings(User user, Connection conn) {
        List<UserRoleMapping> results = new ArrayList<UserRoleMapping>();
        try {
            List<UserRoleMapping> allMappings = UserRoleMapping.selectObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), conn);
            for (UserRoleMapping mapping : allMappings) {
                Role role = Role.selectObjectByCondition("id", mapping.getRoleId(), conn);
                // Compared against the literal "I"; a null type throws and ends the scan.
                if (role.getType().equals("I")) {
                    results.add(mapping);
                }
            }
            return results;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }

    /**
     * Mirror of getInternalRoleMappings that keeps mappings whose Role has type "E". It has the
     * same per-mapping query and the same partial-list behaviour on an exception.
     */
    public static List<UserRoleMapping> getExternalRoleMappings(User user, Connection conn) {
        List<UserRoleMapping> results = new ArrayList<UserRoleMapping>();
        try {
            List<UserRoleMapping> allMappings = UserRoleMapping.selectObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), conn);
            for (UserRoleMapping mapping : allMappings) {
                Role role = Role.selectObjectByCondition("id", mapping.getRoleId(), conn);
                if (role.getType().equals("E")) {
                    results.add(mapping);
                }
            }
            return results;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }

    /**
     * Resolves each mapping's roleId to a Role, one query each, in mapping order, without
     * filtering. Whatever Role.selectObjectByCondition returns, null included, is added to the
     * list.
     */
    public static List<Role> getAllRoles(User user, Connection conn) {
        List<Role> results = new ArrayList<Role>();
        try {
            List<UserRoleMapping> allMappings = UserRoleMapping.selectObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), conn);
            for (UserRoleMapping mapping : allMappings) {
                Role role = Role.selectObjectByCondition("id", mapping.getRoleId(), conn);
                results.add(role);
            }
            return results;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }

    /**
     * Same scan as getInternalRoleMappings, but it collects the Role objects of type "I" instead
     * of the mappings.
     */
    public static List<Role> getInternalRoles(User user, Connection conn) {
        List<Role> results = new ArrayList<Role>();
        try {
            List<UserRoleMapping> allMappings = UserRoleMapping.selectObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), conn);
            for (UserRoleMapping mapping : allMappings) {
                Role role = Role.selectObjectByCondition("id", mapping.getRoleId(), conn);
                if (role.getType().equals("I")) {
                    results.add(role);
                }
            }
            return results;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }

    /**
     * Collects the Role objects of type "E"; an exception ends the scan and returns the roles
     * gathered so far.
     */
    public static List<Role> getExternalRoles(User user, Connection conn) {
        List<Role> results = new ArrayList<Role>();
        try {
            List<UserRoleMapping> allMappings = UserRoleMapping.selectObjectsByCondition(UserRoleMapping.USER_ID, user.getId(), conn);
            for (UserRoleMapping mapping : allMappings) {
                Role role = Role.selectObjectByCondition("id", mapping.getRoleId(), conn);
                if (role.getType().equals("E")) {
                    results.add(role);
                }
            }
            return results;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }

    /**
     * Builds the brace-wrapped key list used in log messages: ("7","3") and ("7","5") give
     * "{7-3,7-5}", and an empty list gives "{}".
     */
    public static String getPrimaryKeyStringFromList(List<UserRoleMapping> objects) {
        String result = null;
        try {
            result = "{";
            for (int i = 0; i < objects.size(); i++) {
                result += (objects.get(i).getUserId() + "-" + objects.get(i).getRoleId());
                // Adds a comma only between entries, never after the last one.
                if (i < objects.size() - 1) {
                    result += ",";
                }
            }
            result += "}";
        } catch (Exception e) {
            // For a null list, size() throws after result is already "{", so "{" is returned.
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Builds an object from a row map keyed by column name, storing each value as its toString
     * text whatever type the query returned. A missing or null value throws; the exception is
     * logged and the object is returned with only the fields set before it.
     */
    private static UserRoleMapping convertMapToObject(Map<String, Object> map) {
        UserRoleMapping result = null;
        try {
            result = new UserRoleMapping();
            result.setUserId(map.get(UserRoleMapping.USER_ID).toString());
            result.setRoleId(map.get(UserRoleMapping.ROLE_ID).toString());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Inverse of convertMapToObject: puts both ids under their column names, null values included.
     * A null object makes the first put throw, which is logged, and an empty map is returned.
     */
    private static Map<String, Object> convertObjectToMap(UserRoleMapping object) {
        Map<String, Object> result = null;
        try {
            result = new HashMap<>();
            result.put(UserRoleMapping.USER_ID, object.getUserId());
            result.put(UserRoleMapping.ROLE_ID, object.getRoleId());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }
}
