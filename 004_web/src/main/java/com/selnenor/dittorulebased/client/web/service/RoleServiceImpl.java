/*
 * Reads and rewrites which roles a user holds, and answers access questions from those role links.
 * Each public method opens its own connection from ConnectModel, runs its queries through the
 * static select, insert, update and delete helpers on the core entity classes, and closes it in a
 * finally block, so no two methods share a connection. The caller's identity arrives as a context
 * user name, which getContextUserNameMap splits into a userName and a type that must both match to
 * find the User row. Errors are logged and turned into a default result (an empty list, false, an
 * empty model or ERROR) rather than thrown.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.Permission;
import com.selnenor.core.Role;
import com.selnenor.core.RolePermissionMapping;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.RoleExtendModel;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.model.UserRoleMatchingModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.logger.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoleServiceImpl implements RoleService {

    static Logger logger = LogManager.getLogger(RoleServiceImpl.class.getName());

    static Connection conn;

    /**
     * Spring sets this field after construction; the initializer is what gives a usable instance
     * when the class is built with new, as updateUserRoleMappings does.
     */
    @Autowired
    private UserServiceImpl userServiceImpl = new UserServiceImpl();

    /**
     * Returns the Role objects linked to the caller through UserRoleMapping rows, in the order
     * those rows come back. An unknown caller adds nothing, and neither does a mapping whose role
     * id finds no Role, so the list may be empty but is never null.
     */
    @Override
    public List<Role> getRolesByContextUserName(String contextUserName) {

        Connection conn = ConnectModel.getConnection();
        List<Role> roles = new ArrayList<>();

        try{

            // Both the userName and type keys from this map go into the condition below, so a user
            // is found only when both match.
            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> condition = new HashMap<String, Object>();

            condition.put("userName", contextMap.get("userName"));

            condition.put("type", contextMap.get("type"));

            User user = User.selectObjectByCondition(condition, conn);

            if(user != null) {
                
                List<UserRoleMapping> userRoles = UserRoleMapping.selectObjectsByCondition("userId", user.getId(), conn);

                if (userRoles != null) {

                    for (int i = 0; i < userRoles.size(); i++) {

                        Role role = Role.selectObjectByCondition("id", userRoles.get(i).getRoleId(), conn);

                        if (role != null)
                            roles.add(role);

                    }
                }

            }
        }
        catch (Exception e) {
            logger.error( "getRolesByContextUserName_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return roles;

    }

    /**
     * Builds one entry per active internal role (type I, status A), flagging the ones the user
     * already holds; roles outside that set are not listed even if the user has them. Example:
     * internal roles R1, R2 and R3, with user mappings to R2 and R9, give R1 unflagged, R2 flagged
     * and R3 unflagged. If the id finds no user, the model is returned without a list set.
     */
    @Override
    public UserRoleMatchingModel getUserRoleMatchings(String userId) {
        
        Connection conn = ConnectModel.getConnection();

        UserRoleMatchingModel userRoleMatchingData = new UserRoleMatchingModel();

        try{

            User user = User.selectObjectByCondition("id", userId, conn);

            if(user != null){

                List<RoleExtendModel> userRoleMatchings = new ArrayList<>();

                List<UserRoleMapping> userRoles = UserRoleMapping.selectObjectsByCondition("userId", user.getId(), conn);

                Map<String, Object> internalRoleCondition = new HashMap<String, Object>();

                internalRoleCondition.put("type", "I");
                internalRoleCondition.put("status", "A");

                List<Role> internalRoles = Role.selectObjectsByCondition(internalRoleCondition, conn);

                for(int i = 0; i < internalRoles.size(); i++){

                    RoleExtendModel userRoleMatching = new RoleExtendModel();
                    
                    userRoleMatching.setId(internalRoles.get(i).getId());
                    userRoleMatching.setName(internalRoles.get(i).getName());

                    // Scans every mapping of the user for each role; a duplicate mapping just sets
                    // the flag to true again.
                    for(int j = 0; j < userRoles.size(); j++){

                        if(userRoles.get(j).getRoleId().equals(internalRoles.get(i).getId())){

                            userRoleMatching.setUserRoleMatching(true);
                        }

                    }

                    userRoleMatchings.add(userRoleMatching);
                }

                userRoleMatchingData.setUserRoleMatchings(userRoleMatchings);

            }
        }
        catch (Exception e) {
            logger.error( "getUserRoleMatchings_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return userRoleMatchingData;

    }

    /**
     * Replaces all role mappings of userId with the entries whose flag is true, then stamps the
     * user's last-updated id and time with the caller's id. PASS is returned only after the
     * commit. An insert that reports ERROR, or any exception, gives ERROR. An empty or all-false
     * list deletes every mapping and passes an empty list to insertObjects.
     */
    @Override
    public Activity.STATUS updateUserRoleMapping(UserRoleMatchingModel userRoleMatchingData, String userId, String contextUserName) {
       

        Connection conn = ConnectModel.getConnection();
        
        Activity.STATUS status = Activity.STATUS.ERROR;

        try{

            List<UserRoleMapping> userRoles = new ArrayList<>();

            // Only flagged entries become mappings; the role id is taken from the model entry and
            // is not checked against the Role table here.
            for(int i = 0; i < userRoleMatchingData.getUserRoleMatchings().size(); i++){

                RoleExtendModel roleUser = userRoleMatchingData.getUserRoleMatchings().get(i);

                if(roleUser.getUserRoleMatching()){

                    UserRoleMapping userRoleMapping = new UserRoleMapping();

                    userRoleMapping.setUserId(userId);
                    userRoleMapping.setRoleId(roleUser.getId());

                    userRoles.add(userRoleMapping);

                }

            }

            // The user's roles are replaced in one transaction: if inserting the new ones fails, the old ones stay
            conn.setAutoCommit(false);

            UserRoleMapping.deleteObjectsByCondition("userId", userId, conn);

            // The early return leaves auto-commit off, which is what makes the finally block roll
            // back the delete.
            if (UserRoleMapping.insertObjects(userRoles, conn) == Activity.STATUS.ERROR) {
                return status;
            }

            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> condition = new HashMap<String, Object>();

            condition.put("userName", contextMap.get("userName"));

            condition.put("type", contextMap.get("type"));

            User contextUser = User.selectObjectByCondition(condition, conn);

            // If either the caller or the target user is not found, the audit stamp is skipped,
            // but the new mappings are still committed.
            if(contextUser != null){

                User user = User.selectObjectByCondition("id", userId, conn);

                if(user != null){

                    user.setLastUpdatedUserId(contextUser.getId());
                    user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));

                    User.updateObject(user, conn);

                }

            }

            conn.commit();
            status = Activity.STATUS.PASS;

        }
        catch (Exception e) {
            status = Activity.STATUS.ERROR;
            logger.error( "updateUserRoleMapping_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    // what was not committed is undone
                    if (!conn.getAutoCommit()) {
                        // After a successful commit auto-commit is still false, so this rollback
                        // also runs then, with nothing left to undo, before the default mode is
                        // restored.
                        conn.rollback();
                        conn.setAutoCommit(true);
                    }
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return status;

    }

    /**
     * Grants access when any role mapped to the active permission with this name is also mapped to
     * the caller, stopping at the first match. Example: permission P is held by roles R1 and R2
     * and the caller has R2, so the second lookup finds a UserRoleMapping and the method returns
     * true. An inactive or unknown permission, or any exception, yields false.
     */
    @Override
    public Boolean onCheckPermission(String permissionName, String contextUserName) {
        
        Connection conn = ConnectModel.getConnection();

        Boolean isAllowToAccess = false;

        try{

            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> conditionMap = new HashMap<String, Object>();

            conditionMap.put("userName", contextMap.get("userName"));

            conditionMap.put("type", contextMap.get("type"));

            User user = User.selectObjectByCondition(conditionMap, conn);

            String userId = user.getId();

            Map<String, Object> permissionCondition = new HashMap<String, Object>();

            permissionCondition.put("name", permissionName);
            permissionCondition.put("status", "A");

            Permission permission = Permission.selectObjectByCondition(permissionCondition, conn);
            
            if(permission != null){

                List<RolePermissionMapping> rolePermissionMappings = RolePermissionMapping.selectObjectsByCondition("permissionId", permission.getId(), conn);

                for (int i = 0; i < rolePermissionMappings.size(); i++) {

                    Map<String, Object> condition = new HashMap<String, Object>();

                    condition.put("userId", userId);
                    condition.put("roleId", rolePermissionMappings.get(i).getRoleId());

                    UserRoleMapping userRoleMapping = UserRoleMapping.selectObjectByCondition(condition, conn);

                    if (userRoleMapping != null){

                        isAllowToAccess = true;

                        break;
                    }           

                }

            }

        }
        catch (Exception e) {
            logger.error( "onCheckPermission_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return isAllowToAccess;

    }

    /**
     * Applies updateUserRoleMapping to each user whose getAllowToUpdateRoles flag is set, each on
     * its own connection and transaction, so one user's failure does not undo another's. The
     * result starts as PASS and drops to ERROR if any single update fails, and later users are
     * still processed. The connection opened here is only closed, never queried.
     */
    @Override
    public Activity.STATUS updateUserRoleMappings(UsersRolesModel usersRolesModel, String contextUserName) {
        
        Connection conn = ConnectModel.getConnection();

        Activity.STATUS status = Activity.STATUS.ERROR;

        try{

            status = Activity.STATUS.PASS;

            for(int i = 0; i < usersRolesModel.getUsers().size(); i++){

                UserExtendModel user = usersRolesModel.getUsers().get(i);

                if(user.getAllowToUpdateRoles()){

                    UserRoleMatchingModel userRoleMatchingModel = new UserRoleMatchingModel();

                    userRoleMatchingModel.setUserRoleMatchings(user.getUserRoleMatchings());

                    // A fresh instance is built for each user, so the call uses that instance's
                    // initializer-built userServiceImpl rather than the injected one.
                    RoleServiceImpl roleServiceImpl = new RoleServiceImpl();

                    if (roleServiceImpl.updateUserRoleMapping(userRoleMatchingModel, user.getId(), contextUserName) != Activity.STATUS.PASS) {
                        status = Activity.STATUS.ERROR;
                    }
                    
                }

            }

        }
        catch (Exception e) {
            status = Activity.STATUS.ERROR;
            logger.error( "updateUserRoleMappings_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return status;

    }

    /**
     * Returns true when any role linked to the caller is named exactly ADMINISTRATOR (a
     * case-sensitive match), stopping at the first such role. An unknown caller, or any exception
     * during the lookups, gives false.
     */
    @Override
    public Boolean isAdminAccess(String contextUserName) {

        Connection conn = ConnectModel.getConnection();
        
        Boolean isAdminAccess = false;

        try{

            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> condition = new HashMap<String, Object>();

            condition.put("userName", contextMap.get("userName"));

            condition.put("type", contextMap.get("type"));

            User user = User.selectObjectByCondition(condition, conn);

            if(user != null) {
                
                List<UserRoleMapping> userRoles = UserRoleMapping.selectObjectsByCondition("userId", user.getId(), conn);

                if (userRoles != null) {

                    for (int i = 0; i < userRoles.size(); i++) {

                        Role role = Role.selectObjectByCondition("id", userRoles.get(i).getRoleId(), conn);

                        if (role.getName().equals("ADMINISTRATOR")){

                            isAdminAccess = true;

                            break;
                        }

                    }
                }

            }
        }
        catch (Exception e) {
            logger.error( "isAdminAccess_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return isAdminAccess;

    }
    
}
