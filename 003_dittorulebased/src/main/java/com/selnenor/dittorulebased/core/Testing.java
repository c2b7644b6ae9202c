package com.selnenor.dittorulebased.core;

import com.selnenor.configuration.Log;
import com.selnenor.core.Model;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.classifiers.Evaluation;
import weka.core.Instances;

/**
 * Static helpers that cross-validate built models and flag the best, selected and explained
 * models.
 */
public class Testing {
    static Logger logger = LogManager.getLogger(Testing.class.getName());

    /**
     * This method is used to run a test on every constructed model
     * 
     * @param model         is a WekaModel object that is tested
     * @param wekaInstances is a WekaInstances object is a Weka's Instances object
     *                      that consists of an array of instances.
     * @return an Evaluation object that holds the cross-validation result of the
     *         test
     */
    public static Evaluation testModel(WekaModel model, Instances wekaInstances) {
        // STEP 1: Initial parameter
        Evaluation result = null;
        // Always replaced by PASS, FAIL or ERROR before the activity log is written.
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;

        // STEP 2: Run the test for each model
        try {
            // A null isTested throws on unboxing and ends as ERROR.
            if (model.getIsTested()) {
                // STEP 1: Convert the testing size into a number of folds
                Integer convertedNumberOfFold = Model.getNumberOfFolds(model.getTestingSize());

                result = new Evaluation(wekaInstances);
                // The fixed seed 1 gives the same fold split on every run, so repeated tests can
                // be compared. Weka rejects fewer than 2 folds or more folds than instances; that
                // exception leaves the result null with status ERROR.
                result.crossValidateModel(model.getRuleTreeModel(), wekaInstances, convertedNumberOfFold,
                        new Random(1));
                status = Activity.STATUS.PASS;
            } else {
                logger.warn("model with id=" + model.getId() + " will be NOT tested because isTested is FALSE.");
                // An untested model returns null.
                status = Activity.STATUS.FAIL;
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.AI_TYPE.TEST, status,
                "model with id=" + model.getId(), "");

        // STEP 3: Return the result
        return result;
    }

    /**
     * This method is used to set important models into database.
     * 
     * @param models     is a List of Model objects that contains the model
     *                   information
     * @param connection is a Connection object that indicates the JDBC connection
     * @return a Boolean object that is always FALSE
     */
    public static Boolean setImportantModels(List<Model> models, Connection connection) {
        // STEP 1: Initial parameter
        Boolean result = false;

        // An exception stops the loops, but models already written keep their new flags.
        try {
            // STEP 1: Initialize the variable
            Double tempBestAccuracy = Model.DEFAULT_DOUBLE_VALUE;
            String tempBestModelId = null;
            String tempSelectedModelId = null;
            String tempExplainedModelId = null;

            // STEP 2: Detect which model has the best accuracy value, selected model, and
            // the explained model
            for (Model model : models) {
                // Get the best model
                if (model.getAccuracy() > tempBestAccuracy) {
                    tempBestAccuracy = model.getAccuracy();
                    tempBestModelId = model.getId();
                    // The selected model is always the best model here, so the check in step 3
                    // reduces to one id.
                    tempSelectedModelId = model.getId();
                }

                // Get the explained model
                if (model.getSubType().equals("PART")) {
                    // With several PART models, the last one in the list is flagged.
                    tempExplainedModelId = model.getId();
                }
            }

            // STEP 3: Update the status of models
            for (Model model : models) {
                // Update the best model and selected model
                if (tempBestModelId != null && tempSelectedModelId != null) {
                    if (model.getId().equals(tempBestModelId) && model.getId().equals(tempSelectedModelId)) {
                        model.setIsBestModel(true);
                        model.setIsSelectedModel(true);
                        // Flags are only set to true; other models in the list are not cleared.
                        Model.updateObject(model, connection);
                    }
                }

                // Update the explained model
                if (tempExplainedModelId != null) {
                    if (model.getId().equals(tempExplainedModelId)) {
                        model.setIsExplainedModel(true);
                        // A model that is both best and PART is written twice.
                        Model.updateObject(model, connection);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * This method is used to set important models without saving into database
     * 
     * @param models     is a List of Model objects that contains the model
     *                   information
     * @param connection is a Connection object that indicates the JDBC connection
     * @return the given List of Model objects with the important flags set
     */
    public static List<Model> setImportantModelsWithoutSaving(List<Model> models, Connection connection) {
        try {
            // STEP 1: Initialize the variable
            Double tempBestAccuracy = Model.DEFAULT_DOUBLE_VALUE;
            String tempBestModelId = null;
            List<String> tempBestModelIds = new ArrayList<String>();
            String tempSelectedModelId = null;
            String tempExplainedModelId = null;

            // STEP 2: Detect which model has the best accuracy value, selected model, and
            // the explained model
            for (Model model : models) {
                // Double.compareTo returns only -1, 0 or 1, so == 1 means strictly greater.
                if (model.getAccuracy().compareTo(tempBestAccuracy) == 1) {
                    tempBestAccuracy = model.getAccuracy();
                }
            }
            for (Model model : models) {
                // Every model tied at the top accuracy is flagged best; accuracies 0.9, 0.95, 0.95
                // flag both 0.95 models.
                if (model.getAccuracy().compareTo(tempBestAccuracy) == 0) {
                    tempBestModelId = model.getId();
                    tempBestModelIds.add(tempBestModelId);
                }

                // Get the selected model
                if (model.getSubType().equals("RANDOM_FOREST")) {
                    // The selected model is the last RANDOM_FOREST model in the list, whatever its
                    // accuracy.
                    tempSelectedModelId = model.getId();
                }

                // Get the explained model
                if (model.getSubType().equals("PART")) {
                    tempExplainedModelId = model.getId();
                }
            }

            // STEP 3: Update the status of models
            for (Model model : models) {
            for (String tempBestModel : tempBestModelIds) {
                // Update the best model
                if (tempBestModel != null) {
                    if (model.getId().equals(tempBestModel)) {
                        model.setIsBestModel(true);
                    }
                }
            }

            // Update the selected model
            if (tempSelectedModelId != null) {
                if (model.getId().equals(tempSelectedModelId)) {
                    model.setIsSelectedModel(true);
                }
            }

            // Update the explained model
            if (tempExplainedModelId != null) {
                if (model.getId().equals(tempExplainedModelId)) {
                    model.setIsExplainedModel(true);
                }
            }
            }
            // The flags are set on the given objects, so the caller's list is changed and nothing
            // is saved.
            return models;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        // Reached only after an exception; flags set before it remain.
        return models;
    }
}
