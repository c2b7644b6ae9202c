/*
 * Carries the state of the project evaluation views in one object. It holds a single test request
 * and its answer, a pair of numeric boundaries, a page of manual evaluation results with its
 * paging and filter options, and a raw table view. Input key-value pairs go in keyValueInputs, and
 * the answer fields start at Undefined and 0.0, so a view can render them before any test has run.
 * The table view keeps both string rows and a JDBC ResultSet; this class never reads, copies or
 * closes that ResultSet.
 */
package com.selnenor.dittorulebased.client.web.model;

import java.sql.ResultSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectEvaluationModel {
    static Logger logger = LogManager.getLogger(ProjectEvaluationModel.class.getName());
    
    //web service model
    private List<KeyValueModel> keyValueInputs;
    /**
     * Key and value both default to Undefined, so an unset result shows text instead of null.
     */
    private String testFraudOrNotKey = "Undefined";
    private String testFraudOrNotValue = "Undefined";
    /**
     * Starts at 0.0 rather than null. From this value alone, a caller cannot tell an untested
     * request from a true zero probability.
     */
    private Double testProbability = 0.0;
    private String testMatchingRule;
    private String testTime;
    //common model
    private Integer lowerBoundary;
    private Integer upperBoundary;
    //evaluation related model
    private List<String> manualEvaluationResultHeader;
    private List<EvaluationResultExtend> manualEvaluationResultList;
    /**
     * Both paging values have no defaults. How they map to a query, for example 20 records after
     * skipping 40, is left to the caller.
     */
    private Integer numberOfRecords;
    private Integer numberOfSkipRecords;
    /**
     * Boxed Boolean, so it may be null as well as true or false. Unboxing it without a null check
     * throws a NullPointerException, and the same holds for isNotEvaluatedOnly.
     */
    private Boolean isDescendant;
    private Boolean isNotEvaluatedOnly;
    //view table
    private List<String> viewEvaludationTableNames;
    /**
     * One inner list per row, holding that row's cells as strings. Nothing here checks that a
     * row's length matches the list of column names.
     */
    private List<List<String>> viewEvaludationTableRows;
    /**
     * Holds a JDBC ResultSet reference exactly as the setter receives it. Its cursor position and
     * open state belong to whoever set it.
     */
    private ResultSet resultSet;


    public List<KeyValueModel> getKeyValueInputs() {
        return keyValueInputs;
    }

    public void setKeyValueInputs(List<KeyValueModel> keyValueInputs) {
        this.keyValueInputs = keyValueInputs;
    }

    public String getTestFraudOrNotKey() {
        return testFraudOrNotKey;
    }

    public void setTestFraudOrNotKey(String testFraudOrNotKey) {
        this.testFraudOrNotKey = testFraudOrNotKey;
    }

    public String getTestFraudOrNotValue() {
        return testFraudOrNotValue;
    }

    public void setTestFraudOrNotValue(String testFraudOrNotValue) {
        this.testFraudOrNotValue = testFraudOrNotValue;
    }

    public Double getTestProbability() {
        return testProbability;
    }

    public void setTestProbability(Double testProbability) {
        this.testProbability = testProbability;
    }

    public String getTestMatchingRule() {
        return testMatchingRule;
    }

    public void setTestMatchingRule(String testMatchingRule) {
        this.testMatchingRule = testMatchingRule;
    }

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public Integer getLowerBoundary() {
        return lowerBoundary;
    }

    public void setLowerBoundary(Integer lowerBoundary) {
        this.lowerBoundary = lowerBoundary;
    }

    public Integer getUpperBoundary() {
        return upperBoundary;
    }

    public void setUpperBoundary(Integer upperBoundary) {
        this.upperBoundary = upperBoundary;
    }

    public List<String> getManualEvaluationResultHeader() {
        return manualEvaluationResultHeader;
    }

    public void setManualEvaluationResultHeader(List<String> manualEvaluationResultHeader) {
        this.manualEvaluationResultHeader = manualEvaluationResultHeader;
    }

    public List<EvaluationResultExtend> getManualEvaluationResultList() {
        return manualEvaluationResultList;
    }

    public void setManualEvaluationResultList(List<EvaluationResultExtend> manualEvaluationResultList) {
        this.manualEvaluationResultList = manualEvaluationResultList;
    }

    public Integer getNumberOfRecords() {
        return numberOfRecords;
    }

    public void setNumberOfRecords(Integer numberOfRecords) {
        this.numberOfRecords = numberOfRecords;
    }

    public Integer getNumberOfSkipRecords() {
        return numberOfSkipRecords;
    }

    public void setNumberOfSkipRecords(Integer numberOfSkipRecords) {
        this.numberOfSkipRecords = numberOfSkipRecords;
    }

    public Boolean getIsDescendant() {
        return isDescendant;
    }

    public void setIsDescendant(Boolean isDescendant) {
        this.isDescendant = isDescendant;
    }

    public Boolean getIsNotEvaluatedOnly() {
        return isNotEvaluatedOnly;
    }

    public void setIsNotEvaluatedOnly(Boolean isNotEvaluatedOnly) {
        this.isNotEvaluatedOnly = isNotEvaluatedOnly;
    }

    public List<String> getViewEvaludationTableNames() {
        return viewEvaludationTableNames;
    }

    public void setViewEvaludationTableNames(List<String> viewEvaludationTableNames) {
        this.viewEvaludationTableNames = viewEvaludationTableNames;
    }

    public List<List<String>> getViewEvaludationTableRows() {
        return viewEvaludationTableRows;
    }

    public void setViewEvaludationTableRows(List<List<String>> viewEvaludationTableRows) {
        this.viewEvaludationTableRows = viewEvaludationTableRows;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }
	
}
