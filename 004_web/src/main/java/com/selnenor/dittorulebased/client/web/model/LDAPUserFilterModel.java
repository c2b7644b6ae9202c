/*
 * Holds a single search term value, null until set, for filtering users.
 */
package com.selnenor.dittorulebased.client.web.model;

public class LDAPUserFilterModel {
    private String searchTermValue;

    public String getSearchTermValue() {
        return searchTermValue;
    }

    public void setSearchTermValue(String searchTermValue) {
        this.searchTermValue = searchTermValue;
    }
}
