/*
 * Declares the user-account operations: registering, creating, editing, deleting and recovering
 * users, lookups by id or user name, password checks and changes, LDAP synchronization and import,
 * lockout and login-attempt handling, and paged listings with totals. Many methods take a
 * contextUserName alongside the target user or id. Several report their outcome as an
 * Activity.STATUS value instead of returning the changed user. Any required order of calls rests
 * with the implementation.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.ChangePasswordModel;
import com.selnenor.dittorulebased.client.web.model.LDAPUserFilterModel;
import com.selnenor.dittorulebased.client.web.model.TableFilterModel;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.logger.Activity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface UserService {
    /**
     * Interface fields are implicitly public, static and final, so this one logger is shared by
     * every implementing class and logs under the interface's name.
     */
    Logger logger = LogManager.getLogger(UserService.class.getName());

    void registerUser(User user);

    User createUser(User user, String contextUserName);

    void editUser(User user, String contextUserName);

    void deleteUserById(String contextUserName, String id);

    void recoverUserById(String contextUserName, String id);

    User getUserByContextUserName(String contextUserName);

    User getInternalUser(String userName);

    User getExternalUser(String userName);

    User getUserById(String id);

    /**
     * Outcome comes back as a status value, not as the updated user.
     */
    Activity.STATUS updateUserSetting(User user);

    Boolean checkPasswordMatch(String password, String contextUserName);

    Activity.STATUS updateUserPassword(ChangePasswordModel changePasswordModel);

    void synchronizeUsers();

    Activity.STATUS addLDAPUsers(UsersRolesModel usersRolesModel, String contextUserName);

    Activity.STATUS updateRequestForgetPassword(String userName, Boolean requestForgetPasssword);

    void unlockUser(String id, String contextUserName);

    void unlockUser(String id);

    void updateUserLastActivity(String id, Timestamp timestamp);

    void resetUserPassword(String id, String contextUserName);

    List<UserExtendModel> getExternalUsers(TableFilterModel tableFilterModel);

    List<UserExtendModel> getInternalUsers(TableFilterModel tableFilterModel);

    List<UserExtendModel> getLDAPUsers(LDAPUserFilterModel ldapUserFilterModel);

    Integer getTotalExternalUsers();

    Integer getTotalInternalUsers();

    Map<String, String> getContextUserNameMap(String contextUserName);

    String findUserNameFromUsers(List<User> users, String userId);

    void updateMaximumAttemptLogin(String userName, String type, Integer toNumber);

}
