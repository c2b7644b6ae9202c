/*
 * Extends Role with two flags used when showing roles for a user: whether the role matches the
 * user, and whether it is disabled.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.Role;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RoleExtendModel extends Role{
    static Logger logger = LogManager.getLogger(RoleExtendModel.class.getName());
    /**
     * No default, so it is null until set, unlike isDisabled, which starts false.
     */
    private Boolean userRoleMatching;
    private Boolean isDisabled = false;

    public Boolean getUserRoleMatching() {
        return userRoleMatching;
    }

    public void setUserRoleMatching(Boolean userRoleMatching) {
        this.userRoleMatching = userRoleMatching;
    }

    public Boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(Boolean isDisabled) {
        this.isDisabled = isDisabled;
    }
}
