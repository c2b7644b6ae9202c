/*
 * Extends User with the fields a user-management view needs: a password confirmation, creator and
 * updater names, the roles with a per-role matching flag, and permission flags. The copy
 * constructor builds one from an existing User by copying its fields through the inherited
 * setters, after which the extra fields can be filled in. The no-argument constructor leaves
 * everything unset.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.User;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserExtendModel extends User {
    static Logger logger = LogManager.getLogger(UserExtendModel.class.getName());
    /**
     * Stored separately from the inherited password; nothing here compares the two.
     */
    private String passwordConfirm;
    private String createdUserName;
    private String lastUpdatedUserName;
    /**
     * Each entry is a role carrying its own userRoleMatching and isDisabled flags.
     */
    private List<RoleExtendModel> userRoleMatchings;
    /**
     * Like the other permission flags below, it has no default and may be null.
     */
    private Boolean allowToUpdateRoles;
    //validation
    private Boolean allowToAddUser;
    private Boolean isAdminUser;

    public String getPasswordConfirm() {
        return passwordConfirm;
    }

    public void setPasswordConfirm(String passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
    }

    public String getCreatedUserName() {
        return createdUserName;
    }

    public void setCreatedUserName(String createdUserName) {
        this.createdUserName = createdUserName;
    }

    public String getLastUpdatedUserName() {
        return lastUpdatedUserName;
    }

    public void setLastUpdatedUserName(String lastUpdatedUserName) {
        this.lastUpdatedUserName = lastUpdatedUserName;
    }

    public List<RoleExtendModel> getUserRoleMatchings() {
        return userRoleMatchings;
    }

    public void setUserRoleMatchings(List<RoleExtendModel> userRoleMatchings) {
        this.userRoleMatchings = userRoleMatchings;
    }

    public Boolean getAllowToUpdateRoles() {
        return allowToUpdateRoles;
    }

    public void setAllowToUpdateRoles(Boolean allowToUpdateRoles) {
        this.allowToUpdateRoles = allowToUpdateRoles;
    }

    public Boolean getAllowToAddUser() {
        return allowToAddUser;
    }

    public void setAllowToAddUser(Boolean allowToAddUser) {
        this.allowToAddUser = allowToAddUser;
    }

    public Boolean getIsAdminUser() {
        return isAdminUser;
    }

    public void setIsAdminUser(Boolean isAdminUser) {
        this.isAdminUser = isAdminUser;
    }

    public UserExtendModel(){}

    /**
     * Copies the listed fields one by one through setters. Any User field not listed here stays
     * unset, as do all the extended fields such as userRoleMatchings. A null user throws a
     * NullPointerException at the first getter call.
     */
    public UserExtendModel(User user){
        this.setId(user.getId());
        this.setFirstName(user.getFirstName());
        this.setLastName(user.getLastName());
        this.setStatus(user.getStatus());
        this.setType(user.getType());
        this.setPassword(user.getPassword());
        this.setIsRemembered(user.getIsRemembered());
        this.setMaximumAttemptedLogin(user.getMaximumAttemptedLogin());
        this.setUserName(user.getUserName());
        this.setEmail(user.getEmail());
        this.setCountryCode(user.getCountryCode());
        this.setMobilePhone(user.getMobilePhone());
        this.setDistinguishedName(user.getDistinguishedName());
        this.setUserPrincipal(user.getUserPrincipal());
        this.setCommonName(user.getCommonName());
        this.setGuid(user.getGuid());
        this.setCreatedTimestamp(user.getCreatedTimestamp());
        this.setLastUpdatedTimestamp(user.getLastUpdatedTimestamp());
        this.setCreatedUserId(user.getCreatedUserId());
        this.setLastUpdatedUserId(user.getLastUpdatedUserId());
        this.setResetPassword(user.getResetPassword());
    }
}
