/*
 * Pairs one String key with one String value. EvaluationService.testEvaluation takes a list of
 * these pairs as its inputs.
 */
package com.selnenor.dittorulebased.client.web.model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KeyValueModel {
    static Logger logger = LogManager.getLogger(KeyValueModel.class.getName());
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
