/*
 * Collects form input for a project data source in three groups. The first is the data source's
 * own name, description and type. The other two are a test database connection and an evaluation
 * database connection, which mirror each other field for field under a t or e prefix: name,
 * description, host, port, user name, password, database name and table name. All values are
 * strings with no defaults, so any field not set stays null, and no method here validates or
 * converts them.
 */
package com.selnenor.dittorulebased.client.web.model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectDataSourceModel {
    /**
     * Static logger shared by all instances; nothing here logs through it.
     */
    static Logger logger = LogManager.getLogger(ProjectDataSourceModel.class.getName());
    //project data source
    private String name;
    private String description;
    /**
     * Free text; nothing here checks that it matches any known type.
     */
    private String dataSourceType;
    //test db model
    private String tname;
    private String tdescription;
    private String tdbHost;
    /**
     * The port is held as text, so a value such as 5432 arrives as the string "5432" and the
     * caller must parse it. Non-numeric text is not rejected here.
     */
    private String tdbPort;
    private String tdbUsername;
    /**
     * Returned exactly as set; the getter does no masking or encoding.
     */
    private String tdbPassword;
    private String tdbName;
    /**
     * Names one table in the test database; its counterpart in the evaluation group is
     * edbTableName.
     */
    private String tdbTableName;
    //evaluation db model
    private String ename;
    private String edescription;
    private String edbHost;
    /**
     * Same text-only rule as tdbPort: parsing and range checks fall to the caller.
     */
    private String edbPort;
    private String edbUsername;
    private String edbPassword;
    private String edbName;
    private String edbTableName;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getDataSourceType() {
        return dataSourceType;
    }
    public void setDataSourceType(String dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
    public String getTname() {
        return tname;
    }
    public void setTname(String tname) {
        this.tname = tname;
    }
    public String getTdescription() {
        return tdescription;
    }
    public void setTdescription(String tdescription) {
        this.tdescription = tdescription;
    }
    public String getTdbHost() {
        return tdbHost;
    }
    public void setTdbHost(String tdbHost) {
        this.tdbHost = tdbHost;
    }
    public String getTdbPort() {
        return tdbPort;
    }
    public void setTdbPort(String tdbPort) {
        this.tdbPort = tdbPort;
    }
    public String getTdbUsername() {
        return tdbUsername;
    }
    public void setTdbUsername(String tdbUsername) {
        this.tdbUsername = tdbUsername;
    }
    public String getTdbPassword() {
        return tdbPassword;
    }
    public void setTdbPassword(String tdbPassword) {
        this.tdbPassword = tdbPassword;
    }
    public String getTdbName() {
        return tdbName;
    }
    public void setTdbName(String tdbName) {
        this.tdbName = tdbName;
    }
    public String getTdbTableName() {
        return tdbTableName;
    }
    public void setTdbTableName(String tdbTableName) {
        this.tdbTableName = tdbTableName;
    }
    public String getEname() {
        return ename;
    }
    public void setEname(String ename) {
        this.ename = ename;
    }
    public String getEdescription() {
        return edescription;
    }
    public void setEdescription(String edescription) {
        this.edescription = edescription;
    }
    public String getEdbHost() {
        return edbHost;
    }
    public void setEdbHost(String edbHost) {
        this.edbHost = edbHost;
    }
    public String getEdbPort() {
        return edbPort;
    }
    public void setEdbPort(String edbPort) {
        this.edbPort = edbPort;
    }
    public String getEdbUsername() {
        return edbUsername;
    }
    public void setEdbUsername(String edbUsername) {
        this.edbUsername = edbUsername;
    }
    public String getEdbPassword() {
        return edbPassword;
    }
    public void setEdbPassword(String edbPassword) {
        this.edbPassword = edbPassword;
    }
    public String getEdbName() {
        return edbName;
    }
    public void setEdbName(String edbName) {
        this.edbName = edbName;
    }
    public String getEdbTableName() {
        return edbTableName;
    }
    public void setEdbTableName(String edbTableName) {
        this.edbTableName = edbTableName;
    }
}
