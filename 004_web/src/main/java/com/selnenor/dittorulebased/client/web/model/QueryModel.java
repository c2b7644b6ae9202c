/*
 * Holds one query's text together with its result: column names, rows of cell text, the underlying
 * JDBC ResultSet and an error message. The fields are independent, so a caller can set queryError
 * and leave the result fields null, or the reverse. Nothing here keeps them consistent.
 */
package com.selnenor.dittorulebased.client.web.model;

import java.sql.ResultSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryModel {
    static Logger logger = LogManager.getLogger(QueryModel.class.getName());
    private String queryString;
    private List<String> queryColumnNames;
    /**
     * One inner list per row; nothing here ties a row's width to the number of column names.
     */
    private List<List<String>> queryTableRows;
    /**
     * Stored as given; this class never advances or closes the ResultSet.
     */
    private ResultSet queryResultSet;
    private String queryError;

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public List<String> getQueryColumnNames() {
        return queryColumnNames;
    }

    public void setQueryColumnNames(List<String> queryColumnNames) {
        this.queryColumnNames = queryColumnNames;
    }

    public List<List<String>> getQueryTableRows() {
        return queryTableRows;
    }

    public void setQueryTableRows(List<List<String>> queryTableRows) {
        this.queryTableRows = queryTableRows;
    }

    public ResultSet getQueryResultSet() {
        return queryResultSet;
    }

    public void setQueryResultSet(ResultSet queryResultSet) {
        this.queryResultSet = queryResultSet;
    }

    public String getQueryError() {
        return queryError;
    }

    public void setQueryError(String queryError) {
        this.queryError = queryError;
    }
}
