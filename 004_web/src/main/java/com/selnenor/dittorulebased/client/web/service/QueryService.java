/*
 * Declares two query operations, each taking a query string and a project id and returning a
 * QueryModel.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.dittorulebased.client.web.model.QueryModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface QueryService {
	
	/**
	 * Interface fields are implicitly public static final, so implementations share this one
	 * logger.
	 */
	static Logger logger = LogManager.getLogger(QueryService.class.getName());
	
	public QueryModel queryEvaluation(String query, String projectId);
	public QueryModel queryTraining(String query, String projectId);
}
