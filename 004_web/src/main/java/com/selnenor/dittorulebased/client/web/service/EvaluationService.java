/*
 * Contract for evaluating a project. testEvaluation works on a list of key and value inputs, and
 * manualEvaluation works between a lower and an upper boundary; both take the acting user's name.
 * viewEvaluation instead takes a record count, a skip count, an order flag and a
 * not-evaluated-only flag. Each returns a ProjectEvaluationModel for the given project id.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.dittorulebased.client.web.model.KeyValueModel;
import com.selnenor.dittorulebased.client.web.model.ProjectEvaluationModel;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface EvaluationService {

    static Logger logger = LogManager.getLogger(EvaluationService.class.getName());

    public ProjectEvaluationModel testEvaluation(List<KeyValueModel> keyValueInputs, String projectId, String contextUserName);
    public ProjectEvaluationModel manualEvaluation(Integer lowerBoundary, Integer upperBoundary, String projectId, String contextUserName);
    public ProjectEvaluationModel viewEvaluation(Integer numberOfRecords, Integer numberOfSkipRecords, Boolean isDescendant, Boolean isNotEvaluatedOnly, String projectId);

}
