/*
 * Extends Project with the names of the user who created it and the user who last changed it;
 * these sit alongside the inherited user ids. The copy constructor copies the project's identity,
 * status and audit values. It does not set the two name fields, which stay null until their
 * setters are called.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.Project;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectExtendModel extends Project {
    static Logger logger = LogManager.getLogger(ProjectExtendModel.class.getName());
    private String createdUserName;
    private String lastUpdatedUserName;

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

    public ProjectExtendModel(){}

    /**
     * Only the eight fields set below are copied; any other Project field is not. A null project
     * throws NullPointerException.
     */
    public ProjectExtendModel(Project project){
        this.setId(project.getId());
        this.setName(project.getName());
        this.setDescription(project.getDescription());
        this.setStatus(project.getStatus());
        this.setCreatedTimestamp(project.getCreatedTimestamp());
        this.setLastUpdatedTimestamp(project.getLastUpdatedTimestamp());
        this.setCreatedUserId(project.getCreatedUserId());
        this.setLastUpdatedUserId(project.getLastUpdatedUserId());
    }
}
