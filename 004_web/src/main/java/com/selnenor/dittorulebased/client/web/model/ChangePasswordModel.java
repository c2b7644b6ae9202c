/*
 * Carries the values of a password change: the current password, the new one, its repetition and
 * contextUserName. Each is a plain String with a getter and setter. No check happens here, not
 * even whether the new and repeated values match; a bean that has not been filled in returns null
 * from every getter.
 */
package com.selnenor.dittorulebased.client.web.model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ChangePasswordModel {
    static Logger logger = LogManager.getLogger(ChangePasswordModel.class.getName());
    private String oldPassword;
    private String newPassword;
    private String rePassword;
    private String contextUserName;

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getRePassword() {
        return rePassword;
    }

    public void setRePassword(String rePassword) {
        this.rePassword = rePassword;
    }

    public String getContextUserName() {
        return contextUserName;
    }

    public void setContextUserName(String contextUserName) {
        this.contextUserName = contextUserName;
    }
}
