/*
 * Describes how to filter, page and sort a table. It uses either a single search term or, in
 * advanced mode, a list of terms joined by a condition string, plus skip, limit and a sort
 * key-value pair. It can be built empty and filled by setters, or filled all at once by the
 * seven-argument constructor.
 */
package com.selnenor.dittorulebased.client.web.model;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableFilterModel {
    static Logger logger = LogManager.getLogger(TableFilterModel.class.getName());
    private KeyValueModel searchTerm;
    /**
     * Skip and limit are boxed Integers with no defaults or range checks, so null or negative
     * values pass through unchanged.
     */
    private Integer skip;
    private Integer limit;
    private KeyValueModel sort;
    //advanced search
    private Boolean isAdvancedSearch;
    /**
     * Both the single term and this list can be set at the same time; this class does not clear
     * one when the other is used.
     */
    private List<KeyValueModel> searchTerms;
    /**
     * Free text joining the advanced terms; nothing here restricts its value.
     */
    private String searchTermsCondition;

    public KeyValueModel getSearchTerm() {
        return searchTerm;
    }

    public void setSearchTerm(KeyValueModel searchTerm) {
        this.searchTerm = searchTerm;
    }

    public Integer getSkip() {
        return skip;
    }

    public void setSkip(Integer skip) {
        this.skip = skip;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public KeyValueModel getSort() {
        return sort;
    }

    public void setSort(KeyValueModel sort) {
        this.sort = sort;
    }

    public Boolean getIsAdvancedSearch() {
        return isAdvancedSearch;
    }

    public void setIsAdvancedSearch(Boolean isAdvancedSearch) {
        this.isAdvancedSearch = isAdvancedSearch;
    }

    public List<KeyValueModel> getSearchTerms() {
        return searchTerms;
    }

    public void setSearchTerms(List<KeyValueModel> searchTerms) {
        this.searchTerms = searchTerms;
    }

    public String getSearchTermsCondition() {
        return searchTermsCondition;
    }

    public void setSearchTermsCondition(String searchTermsCondition) {
        this.searchTermsCondition = searchTermsCondition;
    }

    /**
     * Leaves every field null; the setters fill it afterwards.
     */
    public TableFilterModel(){}

    /**
     * Assigns each argument directly, with no null checks and no copy of the term list.
     */
    public TableFilterModel(KeyValueModel searchTerm, Integer skip, Integer limit, KeyValueModel sort,
    Boolean isAdvancedSearch, List<KeyValueModel> searchTerms, String searchTermsCondition){
        this.searchTerm = searchTerm;
        this.skip = skip;
        this.limit = limit;
        this.sort = sort;
        this.isAdvancedSearch = isAdvancedSearch;
        this.searchTerms = searchTerms;
        this.searchTermsCondition = searchTermsCondition;
    }
}
