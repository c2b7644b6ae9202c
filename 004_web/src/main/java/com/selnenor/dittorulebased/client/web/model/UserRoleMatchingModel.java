/*
 * Holds a list of RoleExtendModel entries under the property userRoleMatchings, so the whole list
 * is bound or read at once. The list is stored as given.
 */
package com.selnenor.dittorulebased.client.web.model;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserRoleMatchingModel {
    static Logger logger = LogManager.getLogger(UserRoleMatchingModel.class.getName());
    private List<RoleExtendModel> userRoleMatchings;

    public List<RoleExtendModel> getUserRoleMatchings() {
        return userRoleMatchings;
    }

    public void setUserRoleMatchings(List<RoleExtendModel> userRoleMatchings) {
        this.userRoleMatchings = userRoleMatchings;
    }
}
