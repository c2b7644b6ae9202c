/*
 * Carries one evaluation result as plain strings: an id, the matched rules, a probability, a
 * detection outcome and two timestamps. Every field is text, so whoever sets a value also does any
 * number or time formatting.
 */
package com.selnenor.dittorulebased.client.web.model;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EvaluationResultExtend {
    /**
     * Static logger shared by all instances; no method in this class writes to it.
     */
    static Logger logger = LogManager.getLogger(EvaluationResultExtend.class.getName());
    private String id;
	private String matchRules;
	/**
	 * Kept as a String, so no number or range check is applied here; it holds whatever text was
	 * set.
	 */
	private String probability;
	private String fraudDetection;
	/**
	 * Both timestamps are free text. Nothing parses them or checks their order against each other.
	 */
	private String createdTime;
	private String latestUpdateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMatchRules() {
		return matchRules;
	}

	public void setMatchRules(String matchRules) {
		this.matchRules = matchRules;
	}

	public String getProbability() {
		return probability;
	}

	public void setProbability(String probability) {
		this.probability = probability;
	}

	public String getFraudDetection() {
		return fraudDetection;
	}

	public void setFraudDetection(String fraudDetection) {
		this.fraudDetection = fraudDetection;
	}
	
	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getLatestUpdateTime() {
		return latestUpdateTime;
	}

	public void setLatestUpdateTime(String latestUpdateTime) {
		this.latestUpdateTime = latestUpdateTime;
	}
}
