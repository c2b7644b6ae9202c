package com.selnenor.dittorulebased.core;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Log;
import com.selnenor.core.Agent;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.MasterCode;
import com.selnenor.core.Model;
import com.selnenor.core.User;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.file.Util;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.dittocustommodel.core.CustomModel;
import com.selnenor.dittorulebased.extension.InstanceExtension;
import com.selnenor.dittorulebased.model.PARTExtension;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.Evaluation;
import weka.classifiers.rules.part.ClassifierDecList;
import weka.core.Attribute;
import weka.core.Instance;

/**
 * Static helpers that turn data source rows into EvaluationResult objects. A model whose subtype
 * is "CUSTOM" is evaluated by CustomModel, and any other by constructEvaluationResult.
 */
public class Evaluating {
    static Logger logger = LogManager.getLogger(Evaluating.class.getName());

    /**
     * This method is used to evaluate single instance on a training data source
     * object
     * 
     * @param trainingDataSource is a DataSource object that indicates the training
     *                           data source
     * @param instanceMap        is a Map object that stores the data pair of
     *                           mapping key and Object value.
     * @param user               is a User object that indicates an usage by an user
     * @param connection         is a Connection object that indicates the JDBC
     *                           Connection
     * @deprecated
     * @return a EvaluationResult object that contains the evaluation result
     */
    @Deprecated
    public static EvaluationResult evaluateInstance(DataSource trainingDataSource, Map<String, Object> instanceMap,
            User user, Connection connection) {
        // Stays null when any step below throws; the exception is only logged.
        EvaluationResult result = null;
        try {
            Model probabilityModel = Model.getSelectedModel(trainingDataSource, connection);
            Model matchingRuleModel = Model.getExplainedModel(trainingDataSource, connection);
            if (probabilityModel.getSubType().equals("CUSTOM")) {
                result = CustomModel.evaluateInstance(instanceMap, new CustomModel(probabilityModel), user.getId(),
                        connection);
            } else {
                result = constructEvaluationResult(instanceMap, probabilityModel, matchingRuleModel, user.getId());
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * This method is used to evaluate multiple instance in a range of index on the
     * evaluation data source object
     * 
     * @param agent                is a Agent object that indicates the
     *                             corresponding agent object
     * @param trainingDataSource   is a DataSource object that indicates the
     *                             training data source
     * @param evaluationDataSource is a Datasource object that indicates the
     *                             evaluation data source
     * @param lowerBoundValue      is an Integer object that indicates the lower
     *                             bound value of the evaluation data source
     *                             range
     * @param upperBoundValue      is an Integer object that indicates the upper
     *                             bound value of the evaluation data source
     *                             range
     * @param user                 is a User object that indicates an usage by an
     *                             user
     * @param connection           is a Connection object that indicates the JDBC
     *                             connection
     * @return a List of EvaluationResult objects that contains the evaluation
     *         results
     */
    public static List<EvaluationResult> manualEvaluateInstances(Agent agent, DataSource trainingDataSource,
            DataSource evaluationDataSource, Integer lowerBoundValue, Integer upperBoundValue, User user,
            Connection connection) {
        List<EvaluationResult> results = null;
        Connection evaluationDataSourceConnection = null;
        try {
            // STEP 1: Open a connection to evaluation data source
            results = new ArrayList<EvaluationResult>();
            // Opened inside the try, so if opening fails the connection stays null and step 5
            // still runs with the empty list.
            evaluationDataSourceConnection = MySQL.openConnection(evaluationDataSource);

            // STEP 2: Select the rows whose id lies in the given range
            List<Map<String, Object>> rowMaps = MySQL.selectAllColumnsInRange(evaluationDataSource.getDbTableName(),
                    "id", lowerBoundValue, upperBoundValue, evaluationDataSourceConnection);

            // STEP 3: Get the selected model and the rule - based model
            Model probabilityModel = Model.getSelectedModel(trainingDataSource, connection);
            Model matchingRuleModel = Model.getExplainedModel(trainingDataSource, connection);

            // STEP 4: Construct, run and evaluate the Weka instance object for each Map
            // Object in that list.
            for (Map<String, Object> rowMap : rowMaps) {
                EvaluationResult result = null;
                if (probabilityModel.getSubType().equals("CUSTOM")) {
                    result = CustomModel.evaluateInstance(rowMap, new CustomModel(probabilityModel), user.getId(),
                            connection);
                } else {
                    result = constructEvaluationResult(rowMap, probabilityModel, matchingRuleModel, user.getId());
                }

                // A row without an "id" column gives a result with a null id; such results are
                // neither returned nor written back.
                if (result.getId() != null) {
                    results.add(result);
                }
            }
        } catch (Exception e) {
            // Results gathered before a failure are kept and are still written in step 5.
            logger.error(Log.getAllStackTraces(e));
        }

        // STEP 5: Update evaluation object to database
        try {
            // This block has no catch, so an exception from the update or close reaches the caller
            // once the finally block has run.
            EvaluationResult.updateObjectsByConditions(evaluationDataSource, results, evaluationDataSourceConnection);
            MySQL.closeConnection(evaluationDataSourceConnection);
        } finally {
            // After a successful update the connection was already closed above, so
            // closeConnection may be reached twice.
            if (!MySQL.isAnyConnectionIssue(evaluationDataSourceConnection)) {
                MySQL.closeConnection(evaluationDataSourceConnection);
            }
        }
        return results;
    }

    /**
     * This method is used to evaluate the not yet evaluated instances on the
     * evaluation data source object
     * 
     * @param agent                is a Agent object that indicates the
     *                             corresponding agent object
     * @param trainingDataSource   is a DataSource object that indicates the
     *                             training data source
     * @param evaluationDataSource is a Datasource object that indicates the
     *                             evaluation data source
     * @param isDescendant         is a Boolean object; the rows are always read
     *                             in ascending order
     * @param limit                is an Integer object that indicates the limit of
     *                             the evaluation data source range
     * @param offset               is an Integer object; the rows are always read
     *                             from the start
     * @param user                 is a User object that indicates an usage by an
     *                             user
     * @param connection           is a Connection object that indicates the JDBC
     *                             connection
     * @return a List of EvaluationResult objects that contains the evaluation
     *         results
     */
    public static List<EvaluationResult> manualEvaluateInstances(Agent agent, DataSource trainingDataSource,
            DataSource evaluationDataSource, Boolean isDescendant, Integer limit, Integer offset, User user,
            Connection connection) {
        List<EvaluationResult> results = null;
        Connection evaluationDataSourceConnection = null;
        try {
            // STEP 1: Open a connection to evaluation data source
            results = new ArrayList<EvaluationResult>();
            evaluationDataSourceConnection = MySQL.openConnection(evaluationDataSource);

            // STEP 2: Select the rows whose output mapping value is still empty
            List<DataSourceIOMapping> outputMappings = DataSourceIOMapping.getOutputMappings(trainingDataSource,
                    connection);
            // Only the first output mapping is read. With no output mappings, get(0) throws, the
            // exception is logged and nothing is evaluated.
            String outputMappingKey = outputMappings.get(0).getKey();
            Map<String, Object> outputConditions = new HashMap<String, Object>();
            // A null value for the output key selects rows whose output column is still empty, so
            // rows that already hold a result are not read again.
            outputConditions.put(outputMappingKey, null);
            List<Map<String, Object>> rowMaps = MySQL.selectAllColumnsByConditions(
                    evaluationDataSource.getDbTableName(), outputConditions, "id", false, limit, 0,
                    evaluationDataSourceConnection);

            // STEP 3: Get the selected model and the rule - based model
            Model probabilityModel = Model.getSelectedModel(trainingDataSource, connection);
            // The rule model here is the one whose master code key is "PART", found through
            // getSpecificModel rather than the explained model used by the other methods.
            Model matchingRuleModel = Model.getSpecificModel(trainingDataSource,
                    MasterCode.selectObjectByCondition("key", "PART", connection), connection);

            // STEP 4: Construct, run and evaluate the Weka instance object for each Map
            // Object in that list.
            for (Map<String, Object> rowMap : rowMaps) {
                EvaluationResult result = null;
                if (probabilityModel.getSubType().equals("CUSTOM")) {
                    result = CustomModel.evaluateInstance(rowMap, new CustomModel(probabilityModel), user.getId(),
                            connection);
                } else {
                    result = constructEvaluationResult(rowMap, probabilityModel, matchingRuleModel, user.getId());
                }

                // Unlike the range-based method, results with a null id are kept.
                results.add(result);
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        // STEP 5: Update evaluation object to database
        try {
            EvaluationResult.updateObjectsByConditions(evaluationDataSource, results, evaluationDataSourceConnection);
            MySQL.closeConnection(evaluationDataSourceConnection);
        } finally {
            if (!MySQL.isAnyConnectionIssue(evaluationDataSourceConnection)) {
                MySQL.closeConnection(evaluationDataSourceConnection);
            }
        }
        return results;
    }

    /**
     * This method is used to evaluate the given event data on the evaluation data
     * source object
     * 
     * @param agent                is a Agent object that indicates the
     *                             corresponding agent object
     * @param trainingDataSource   is a DataSource object that indicates the
     *                             training data source
     * @param evaluationDataSource is a Datasource object that indicates the
     *                             evaluation data source
     * @param eventDataMaps        is a list of Map object that store a data as a
     *                             map where the pair is a column name and column
     *                             name's value in the same row.
     * @param connection           is a Connection object that indicates the JDBC
     *                             connection
     * @return a List of EvaluationResult objects that contains the evaluation
     *         results
     */
    public static List<EvaluationResult> autoEvaluateInstances(Agent agent, DataSource trainingDataSource,
            DataSource evaluationDataSource, List<Map<String, Object>> eventDataMaps, Connection connection) {
        List<EvaluationResult> results = null;
        // No connection is opened before step 5; it is opened there.
        Connection evaluationDataSourceConnection = null;

        try {
            // STEP 1: Create a list to store the evaluation results
            results = new ArrayList<EvaluationResult>();

            // STEP 2: Get the selected model and the rule - based model
            Model probabilityModel = Model.getSelectedModel(trainingDataSource, connection);
            Model matchingRuleModel = Model.getExplainedModel(trainingDataSource, connection);

            // STEP 3: Construct, run and evaluate the Weka instance object for each Map
            // Object in that list.
            Integer maxProcessedEventLoop = (int) Math
                    .ceil((double) eventDataMaps.size() / agent.getProcessedEventInterval());
            // Worked example: 25 events with an interval of 10 give 3 blocks and a residual of 5,
            // so progress is saved after events 10, 20 and 25. The interval must be positive: with
            // 0 the modulo throws ArithmeticException and no event is evaluated.
            Integer residualMaxProcessedEvent = eventDataMaps.size() % agent.getProcessedEventInterval();
            Integer maxProcessedEvent = agent.getProcessedEventInterval();
            Integer processedEventLoopCounter = 1;
            Integer processedEventCounter = 1;
            for (Map<String, Object> rowMap : eventDataMaps) {
                EvaluationResult result = null;
                if (probabilityModel.getSubType().equals("CUSTOM")) {
                    result = CustomModel.evaluateInstance(rowMap, new CustomModel(probabilityModel),
                            "EVALUATION_AGENT", connection);
                } else {
                    result = constructEvaluationResult(rowMap, probabilityModel, matchingRuleModel,
                            "EVALUATION_AGENT");
                }
                results.add(result);

                // STEP 4: Detect if processed event pointer reaches specific point according to
                // constant in agent object or the last loop, then save the result into database
                if (residualMaxProcessedEvent != 0
                        && processedEventLoopCounter.intValue() == maxProcessedEventLoop.intValue()) {
                    // In the last block only the residual events remain, so the checkpoint moves
                    // from the full interval to the residual count.
                    maxProcessedEvent = residualMaxProcessedEvent;
                }
                if (processedEventCounter.intValue() == maxProcessedEvent.intValue() && agent.getStatus().equals("A")) {
                    // indexOf compares maps by equals, so if an equal row map appears earlier in
                    // the list, the earlier position is stored.
                    agent.setProcessedEvent(eventDataMaps.indexOf(rowMap) + 1);
                    agent.setProcessedTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));
                    agent.setLastUpdatedUserId("EVALUATION_AGENT");
                    agent.setLastUpdatedTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));

                    Agent.updateObjectByCondition("id", agent.getId(), agent, connection);

                    // The block counter advances only when a checkpoint is saved, and a checkpoint
                    // requires status "A".
                    processedEventLoopCounter = processedEventLoopCounter + 1;
                }

                // Resets after a full interval, so the counter holds the position within the
                // current block, from 1 to the interval.
                if (processedEventCounter >= agent.getProcessedEventInterval()) {
                    processedEventCounter = 1;
                } else {
                    processedEventCounter = processedEventCounter + 1;
                }
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        // STEP 5: Update evaluation object to database
        try {
            // evaluationDataSourceConnection is only opened here, when isConnectionValid rejects
            // its current value.
            if (!MySQL.isConnectionValid(evaluationDataSourceConnection)) {
                evaluationDataSourceConnection = MySQL.openConnection(evaluationDataSource);
            }

            EvaluationResult.updateObjectsByConditions(evaluationDataSource, results, evaluationDataSourceConnection);
            MySQL.closeConnection(evaluationDataSourceConnection);

            // STEP 6: Update the outgoing timestamp and outgoing event
            int outgoingEvent = agent.getOutgoingEvent();
            // Counts every result gathered, including those collected before a failure in step 3.
            outgoingEvent += results.size();
            if (agent.getStatus().equals("A")) {
                agent.setOutgoingEvent(outgoingEvent);
                agent.setOutgoingTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));
                agent.setLastUpdatedUserId("EVALUATION_AGENT");
                agent.setLastUpdatedTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));

                Agent.updateObjectByCondition("id", agent.getId(), agent, connection);
            }
        } finally {
            if (!MySQL.isAnyConnectionIssue(evaluationDataSourceConnection)) {
                MySQL.closeConnection(evaluationDataSourceConnection);
            }
        }

        return results;
    }

    /**
     * This method is used to construct an EvaluationResult object
     * 
     * @param instanceMap       is a Map object that stores the data pair of
     *                          mapping key and Object value.
     * @param probabilityModel  is a Model object that computes the probabilities
     *                          of the classifications
     * @param matchingRuleModel is a Model object that provides the matching rule
     * @param lastUpdatedUserId is a String value that indicates updaters's
     *                          identifier
     * @return a EvaluationResult object that contains the evaluation result
     */
    public static EvaluationResult constructEvaluationResult(Map<String, Object> instanceMap, Model probabilityModel,
            Model matchingRuleModel, String lastUpdatedUserId) {
        // STEP 1: Initialize variables
        EvaluationResult result = null;
        // Always replaced by PASS, FAIL or ERROR before the activity log is written.
        Activity.STATUS status = Activity.STATUS.INCONCLUSIVE;

        // STEP 2: Construct Evaluation Result object
        try {
            // STEP 1: Construct a new object and set input instance
            result = new EvaluationResult();
            // The id is optional; without it the result keeps a null id.
            if (instanceMap.get("id") != null) {
                result.setId(instanceMap.get("id").toString());
            }
            result.setInputInstanceMap(instanceMap);

            // STEP 2: Convert bytes of an attribute header into List object and read the
            // classifications of the output attribute
            List<Attribute> attributesHeader = getAttributeHeader(probabilityModel);
            // The class attribute is taken as the last header entry. An empty header throws and
            // the status becomes ERROR.
            Attribute outputAttribute = attributesHeader.get(attributesHeader.size() - 1);
            // The list follows the attribute's value index order, which is also the index order of
            // Weka's class distribution array.
            List<Object> classifications = Collections.list(outputAttribute.enumerateValues());

            // STEP 3: Convert an instance on dataset into Weka instance object
            Instance wekaInstance = null;
            try {
                wekaInstance = createWekaInstance(attributesHeader, instanceMap);
            } catch (Exception e) {
                // This block of catch clause is only for instances with undefined nominal values
                if ("Value not defined for given nominal attribute!".equals(e.getMessage())) {
                    Map<String, Double> invalidProbabilitiesMap = new HashMap<String, Double>();
                    for (Object classification : classifications) {
                        invalidProbabilitiesMap.put(classification.toString(), EvaluationResult.DEFAULT_DOUBLE_VALUE);
                    }
                    result.setProbabilitiesMap(invalidProbabilitiesMap);
                    result.setMatchingRule(e.getMessage());
                }
            }
            if (wekaInstance != null) {
                result.setInstance(wekaInstance);

                // STEP 4: Get the evaluation result and the distribution value of classifications
                AbstractClassifier selectedModelClassifier = (AbstractClassifier) Util
                        .convertBytesToObject(probabilityModel.getMainFile());
                // The distribution is taken before the class value is set below.
                double[] distributions = selectedModelClassifier.distributionForInstance(wekaInstance);
                Evaluation selectedModelEvaluation = (Evaluation) Util
                        .convertBytesToObject(probabilityModel.getSecondaryFile());
                // evaluateModelOnce returns the predicted class value, which replaces any class
                // value from the row. The output map below therefore holds the prediction.
                wekaInstance.setClassValue(
                        selectedModelEvaluation.evaluateModelOnce(selectedModelClassifier, wekaInstance));

                // STEP 5: Store the distribution of probability table into a map
                Map<String, Double> probabilitiesMap = new HashMap<String, Double>();
                // Worked example: classes [yes, no] with distribution [0.8, 0.2] give {yes=0.8,
                // no=0.2}.
                for (Object classification : classifications) {
                    probabilitiesMap.put(classification.toString(),
                            distributions[classifications.indexOf(classification)]);
                }

                // STEP 6: Put the evaluation result into output instance map and classification
                // if the actual output instance exists
                if (!wekaInstance.classIsMissing()) {
                    Map<String, Object> outputMap = new HashMap<String, Object>();
                    // Weka quotes labels containing spaces or special characters; removing the
                    // quotes turns 'high risk' into high risk.
                    outputMap.put(wekaInstance.classAttribute().name(),
                            wekaInstance.toString(wekaInstance.classAttribute()).replaceAll("'", ""));
                    result.setOutputInstanceMap(outputMap);
                }

                // STEP 7: Set the probabilities map
                result.setProbabilitiesMap(probabilitiesMap);

                // STEP 8: Get the matching rule for selected model only if the explained model
                // is PART
                if (matchingRuleModel.getSubType().equals("PART")) {
                    ClassifierDecList matchingRule = getMatchingRule(matchingRuleModel, wekaInstance);
                    result.setMatchingRule(matchingRule);
                }
            } else {
                logger.warn(
                        "WekaInstance is NULL. Cannot proceed the evaluation. The probability and matchingRule value will be set to DEFAULT VALUES");
            }

            // STEP 9: Set the username that using this feature and last updated timestamp
            if (instanceMap.get("createdUserId") != null && !"null".equals(instanceMap.get("createdUserId"))
                    && !"".equals(instanceMap.get("createdUserId"))) {
                result.setCreatedUserId(instanceMap.get("createdUserId").toString());
            }
            if (instanceMap.get("createdTimestamp") != null && !"null".equals(instanceMap.get("createdTimestamp"))
                    && !"".equals(instanceMap.get("createdTimestamp"))) {
                result.setCreatedTimestamp(TimestampFormat.tsChecker(instanceMap.get("createdTimestamp")));
            }
            result.setLastUpdatedUserId(lastUpdatedUserId);
            result.setLastUpdatedTimestamp(TimestampFormat.tsChecker(new Timestamp(System.currentTimeMillis())));

            // STEP 10: Set the evaluation status based on correctness checking
            if (result.getProbabilitiesMap() != null && result.getMatchingRule() != null) {
                status = Activity.STATUS.PASS;
            } else {
                status = Activity.STATUS.FAIL;
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = Activity.STATUS.ERROR;
        }
        // Written on every path, including after an exception; a missing id appears as "id=null".
        ServerActivity.setLog(Activity.AI_TYPE.EVALUATE, status,
                "evaluation with id=" + result.getId(), "");

        // STEP 3: Return the evaluation result
        return result;
    }

    /**
     * This method is used to get the attribute header of a selected model
     * 
     * @param model is a Model object whose attribute header is read
     * @return a List object of Attribute that stores the attribute header of a
     *         designated dataset
     */
    public static List<Attribute> getAttributeHeader(Model model) {
        // Unchecked cast: the stored bytes must deserialize to a List of Attribute with the class
        // attribute last, as constructEvaluationResult reads it.
        return (List<Attribute>) Util.convertBytesToObject(model.getAttributesHeader());
    }

    /**
     * This method is used to construct the current instance into Weka instance
     * object
     * 
     * @param attributesHeader is a List object of Attribute that stores the
     *                         attribute header of the dataset
     * @param instanceMap      is a Map object that contains input instance and
     *                         mappings
     * @return a Instance object that contains an object of instance in the Weka's
     *         attribute definition
     * @throws Exception if the weka instance is unequal with the attribute header
     */
    public static Instance createWekaInstance(List<Attribute> attributesHeader,
            Map<String, Object> instanceMap) throws Exception {
        // constructEvaluationResult matches the exact text of the undefined nominal value
        // exception, so that message must reach the caller unchanged.
        return InstanceExtension.convertInstanceMapToWekaInstance(attributesHeader,
                instanceMap);
    }

    /**
     * This method is used to get the matching rule
     * 
     * @param model        is a Model object that contains rule - based model of the
     *                     chosen model
     * @param wekaInstance is a Instance object that contains an object of instance
     *                     in the Weka's instance definition that has been converted
     * @return a ClassifierDecList of Rule object that includes a matching rule of
     *         the Weka instance
     * @throws Exception if Weka fail to get the matching rule instance
     */
    public static ClassifierDecList getMatchingRule(Model model, Instance wekaInstance) throws Exception {
        // The main file must deserialize to PARTExtension; otherwise a ClassCastException reaches
        // the caller.
        PARTExtension explainedModelClassifier = (PARTExtension) Util.convertBytesToObject(model.getMainFile());
        return explainedModelClassifier.getMachingRules(wekaInstance);
    }
}
