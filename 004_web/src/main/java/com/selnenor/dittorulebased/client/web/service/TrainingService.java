/*
 * Declares one operation that trains and saves a project's models, plus a logger shared through
 * the interface.
 */
package com.selnenor.dittorulebased.client.web.service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface TrainingService {

    static Logger logger = LogManager.getLogger(TrainingService.class.getName());

    public void trainAndSaveAllModels(String projectId);
    
}
