/*
 * Holds a list of UserExtendModel entries under the property users. It is stored and returned as
 * given, with no copy.
 */
package com.selnenor.dittorulebased.client.web.model;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UsersRolesModel {
    static Logger logger = LogManager.getLogger(UsersRolesModel.class.getName());
    private List<UserExtendModel> users;

    public List<UserExtendModel> getUsers() {
        return users;
    }

    public void setUsers(List<UserExtendModel> users) {
        this.users = users;
    }
}
