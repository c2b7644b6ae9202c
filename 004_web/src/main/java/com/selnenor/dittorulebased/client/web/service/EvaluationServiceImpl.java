/*
 * Runs rule-based evaluations for a project and packs the results into a ProjectEvaluationModel
 * for the web layer. Each method opens its own application database connection, finds the
 * project's data source by phase type (TRAINING or EVALUATION) and closes every connection it
 * opened in a finally block. testEvaluation scores one instance built from key/value pairs.
 * manualEvaluation scores a range of evaluation rows and turns each result into a display row plus
 * a header list. viewEvaluation reads raw rows from the evaluation data source's own database as
 * strings. Failures are logged, and an empty or partly filled model is returned instead of an
 * exception.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.User;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.database.SQL;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.EvaluationResultExtend;
import com.selnenor.dittorulebased.client.web.model.KeyValueModel;
import com.selnenor.dittorulebased.client.web.model.ProjectEvaluationModel;
import com.selnenor.dittorulebased.core.Evaluating;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EvaluationServiceImpl implements EvaluationService {

    static Logger logger = LogManager.getLogger(EvaluationServiceImpl.class.getName());

    /**
     * With Spring field injection, the container replaces the instance made by this initializer
     * when the bean is built; the initializer only matters when the class is created outside
     * Spring.
     */
    @Autowired
    private UserServiceImpl userServiceImpl = new UserServiceImpl();

    /**
     * Builds an instance from the given pairs and evaluates it against the project's training data
     * source on behalf of the context user. It fills only the four test fields (output key and
     * value, probability, matching rule, time); any failure leaves them unset.
     */
    @Override
    public ProjectEvaluationModel testEvaluation(List<KeyValueModel> keyValueInputs, String projectId, String contextUserName) {

        ProjectEvaluationModel projectEvaluationModel = new ProjectEvaluationModel();

        // Open database Connection
        Connection conn = ConnectModel.getConnection();

        try {

            // The context user name is split into userName and type, and both are needed to select
            // the authorizing User row.
            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> userCondition = new HashMap<>();
            userCondition.put("userName", contextMap.get("userName"));
            userCondition.put("type", contextMap.get("type"));

            User authorizedUser = User.selectObjectByCondition(userCondition, conn);

            Map<String, Object> condition = new HashMap<>();
            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);

            // Select training data source from the database
            DataSource trainingDataSource = DataSource.selectObjectByCondition(condition, conn);

            // Keys are the input column names; if two pairs share a key, the later value
            // overwrites the earlier one.
            Map<String, Object> instanceMap = new HashMap<>();
            for (int i = 0; i < keyValueInputs.size(); i++) {
                instanceMap.put(keyValueInputs.get(i).getKey(), keyValueInputs.get(i).getValue());
            }

            // ------ Evaluate an instance
            EvaluationResult evaluationResult = Evaluating.evaluateInstance(trainingDataSource, instanceMap, authorizedUser, conn);

            // Everything below reads fields of the evaluation result; any exception thrown here
            // ends up in the outer catch with the model partly filled.
            if (!evaluationResult.equals(null)) {

                // Only the first entry the output map's iterator yields is used; an empty map
                // makes next() throw, which skips all test fields.
                Map.Entry<String, Object> entryOutPutInstance = evaluationResult.getOutputInstanceMap().entrySet().iterator().next();
                String fraudOrNotKey = "UNDEFINED";
                String fraudOrNotValue = "UNDEFINED";
                if (entryOutPutInstance != null) {
                    fraudOrNotKey = entryOutPutInstance.getKey();
                    fraudOrNotValue = entryOutPutInstance.getValue().toString();
                }
                projectEvaluationModel.setTestFraudOrNotKey(fraudOrNotKey);
                projectEvaluationModel.setTestFraudOrNotValue(fraudOrNotValue);

                // Get probability

                Double probability = 0.0;
                // The first probability entry only gates the lookup; the probability itself is
                // looked up under the predicted output value. For example, output {isFraud=YES}
                // with probabilities {YES=0.8, NO=0.2} gives key isFraud, value YES and
                // probability 0.8.
                Map.Entry<String, Double> entryProbability = evaluationResult.getProbabilitiesMap().entrySet().iterator().next();
                if (entryProbability != null) {
                    probability = evaluationResult.getProbabilitiesMap().get(fraudOrNotValue);
                }
                projectEvaluationModel.setTestProbability(probability);

                // Get Matching Rules
                String matchRules = "UNDEFINED";
                // The matching rule is shown through its toString form, whatever type the
                // evaluator returns.
                Object classifierDecList = evaluationResult.getMatchingRule();
                if (classifierDecList != null) {
                    matchRules = classifierDecList.toString();
                }
                projectEvaluationModel.setTestMatchingRule(matchRules);

                // Get Time
                String time = "UNDEFINED";
                if (evaluationResult.getLastUpdatedTimestamp() != null) {
                    time = evaluationResult.getLastUpdatedTimestamp().toString();
                }
                projectEvaluationModel.setTestTime(time);
            }

        }
        catch(Exception e) {
            // Both the exception text and the full stack trace go to the log, because the caller
            // only gets the unfinished model.
            logger.error("testEvaluation_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            // Close database connection
            if(conn != null) {
                try {
                    // Close errors are swallowed so they cannot replace the model being returned.
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }

        return projectEvaluationModel;

    }

    /**
     * Evaluates the evaluation rows between the two boundaries using the training data source's
     * rules, and returns one EvaluationResultExtend per usable result together with matching
     * column headers.
     */
    @Override
    public ProjectEvaluationModel manualEvaluation(Integer lowerBoundary, Integer upperBoundary, String projectId, String contextUserName) {
        
        ProjectEvaluationModel projectEvaluationModel = new ProjectEvaluationModel();

        List<EvaluationResultExtend> manualEvaluationResult = new ArrayList<EvaluationResultExtend>();
        List<String> manualEvaluationResultHeader = new ArrayList<String>();

        // Open database Connection
        Connection conn = ConnectModel.getConnection();

        try {

            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> userCondition = new HashMap<>();
            userCondition.put("userName", contextMap.get("userName"));
            userCondition.put("type", contextMap.get("type"));

            User authorizedUser = User.selectObjectByCondition(userCondition, conn);

            // Two data sources are needed: rules come from the TRAINING one and the rows to score
            // come from the EVALUATION one of the same project.
            Map<String, Object> trainingCondition = new HashMap<>();
            trainingCondition.put("phaseType", "TRAINING");
            trainingCondition.put("projectId", projectId);

            // Select training data source from the database
            DataSource trainingDataSource = DataSource.selectObjectByCondition(trainingCondition, conn);

            Map<String, Object> evaluationCondition = new HashMap<>();
            evaluationCondition.put("phaseType", "EVALUATION");
            evaluationCondition.put("projectId", projectId);

            // Select evaluation data source from the database
            DataSource evaluationDataSource = DataSource.selectObjectByCondition(evaluationCondition, conn);

            // ------ Evaluate instances
            List<EvaluationResult> evaluationResultList = Evaluating.manualEvaluateInstances(null, trainingDataSource, evaluationDataSource, lowerBoundary, upperBoundary, authorizedUser, conn);

            // Indexes are used, not a for-each loop, because index 0 also triggers the header
            // entries.
            for (int i = 0; i < evaluationResultList.size(); i++) {

                EvaluationResult evaluationResult = evaluationResultList.get(i);

                // Null results are skipped without a row; if index 0 is null, no header entries
                // are added at all.
                if (evaluationResult != null) {

                    logger.debug(evaluationResult);

                    // Each result has its own try, so one bad result is logged and dropped while
                    // the rest are still converted.
                    try {

                        EvaluationResultExtend evaluationResultExtend = new EvaluationResultExtend();

                        evaluationResultExtend.setId(evaluationResult.getId());
                        // Headers are added only at index 0, so their names and count follow the
                        // first result. The output column is titled with that result's output key,
                        // or "Output" when it has none.
                        if (i == 0) {
                            manualEvaluationResultHeader.add("Id");
                        }

                        // Get Matching Rules
                        String matchRules = "UNDEFINED";
                        Object classifierDecList = evaluationResult.getMatchingRule();
                        if (classifierDecList != null) {
                            matchRules = classifierDecList.toString();
                        }
                        evaluationResultExtend.setMatchRules(matchRules);
                        if (i == 0) {
                            manualEvaluationResultHeader.add("Matching Rule");
                        }

                        // Get Probability
                        String outputClassification = evaluationResult.getOutputInstanceMap() == null ? null : ((String) evaluationResult.getOutputInstanceMap().values().toArray()[0]).replaceAll("'", "");
                        String probability = "UNDEFINED";
                        if (outputClassification != null) {
                            // If no probability is stored under that value, get returns null and
                            // toString throws, so the inner catch drops this result.
                            probability = evaluationResult.getProbabilitiesMap().get(outputClassification).toString();
                        }
                        evaluationResultExtend.setProbability(probability);
                        if (i == 0) {
                            manualEvaluationResultHeader.add("Probability");
                        }

                        // Get Fraud or Not
                        Map.Entry<String, Object> entryOutPutInstance = evaluationResult.getOutputInstanceMap() == null ? null : evaluationResult.getOutputInstanceMap().entrySet().iterator().next();
                        String fraudDetection = "UNDEFINED";
                        if (entryOutPutInstance != null) {
                            fraudDetection = entryOutPutInstance.getKey() + " = " + entryOutPutInstance.getValue();
                            if (i == 0) {
                                manualEvaluationResultHeader.add(entryOutPutInstance.getKey());
                            }
                        }
                        else {
                            if (i == 0) {
                                manualEvaluationResultHeader.add("Output");
                            }
                        }
                        evaluationResultExtend.setFraudDetection(fraudDetection);

                        // Get Creation Time
                        String createdTime = "UNDEFINED";
                        if (evaluationResult.getCreatedTimestamp() != null) {
                            createdTime = evaluationResult.getCreatedTimestamp().toString();
                        }
                        if (i == 0) {
                            manualEvaluationResultHeader.add("Created Timestamp");
                        }
                        evaluationResultExtend.setCreatedTime(createdTime);

                        // Get Latest Update Time
                        String latestUpdateTime = "UNDEFINED";
                        if (evaluationResult.getLastUpdatedTimestamp() != null) {
                            latestUpdateTime = evaluationResult.getLastUpdatedTimestamp().toString();
                        }
                        if (i == 0) {
                            manualEvaluationResultHeader.add("Last Updated Timestamp");
                        }
                        evaluationResultExtend.setLatestUpdateTime(latestUpdateTime);

                        // A row is added only after every field is set, so a failure midway never
                        // leaves a half-filled row in the list.
                        manualEvaluationResult.add(evaluationResultExtend);
                    }
                    catch(Exception e) {
                        logger.error("manualEvaluation_EvaluationResult+" + e);
                    }

                }
            }

            // Both lists are set together after the loop; an exception before this point leaves
            // the model without them.
            projectEvaluationModel.setManualEvaluationResultHeader(manualEvaluationResultHeader);
            projectEvaluationModel.setManualEvaluationResultList(manualEvaluationResult);

        }
        catch(Exception e) {
            logger.error("manualEvaluation_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            // Close database connection
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }

        return projectEvaluationModel;

    }

    /**
     * Pages through the evaluation table of the project's EVALUATION data source, ordered by id,
     * and copies the column names and each row's values as strings into the model.
     */
    @Override
    public ProjectEvaluationModel viewEvaluation(Integer numberOfRecords, Integer numberOfSkipRecords, Boolean isDescendant, Boolean isNotEvaluatedOnly, String projectId) {

        ProjectEvaluationModel projectEvaluationModel = new ProjectEvaluationModel();

        // Two connections are involved: conn reaches the application database that holds
        // DataSource rows, and openConnection reaches the database named by the evaluation data
        // source.
        ResultSet resultSet = null;
        // Open database Connection
        Connection conn = ConnectModel.getConnection();
        Connection openConnection = null;

        try {

            String orderBy = "id";

            Map<String, Object> evaluationCondition = new HashMap<>();
            evaluationCondition.put("phaseType", "EVALUATION");
            evaluationCondition.put("projectId", projectId);

            // Select evaluation data source from the database
            DataSource evaluationDataSource = DataSource.selectObjectByCondition(evaluationCondition, conn);

            openConnection = SQL.openConnection(evaluationDataSource);

            // A null Boolean here throws on unboxing, which the outer catch logs, so the model is
            // returned without table data.
            if (isNotEvaluatedOnly) {

                Map<String, Object> conditions = new HashMap<>();
                // The probability column is mapped to null to filter for rows that have not been
                // evaluated; HashMap accepts null values.
                conditions.put("probability", null);

                resultSet = MySQL.selectAllColumnsByConditions(evaluationDataSource.getDbTableName(), conditions, orderBy, isDescendant, numberOfRecords, numberOfSkipRecords, openConnection, true);
            }
            else {
                resultSet = MySQL.selectAllColumns(evaluationDataSource.getDbTableName(), orderBy, isDescendant, numberOfRecords, numberOfSkipRecords, openConnection, true);
            }

            if (resultSet != null) {

                // The live result set is also kept on the model, though the finally block closes
                // it before this method returns.
                projectEvaluationModel.setResultSet(resultSet);

                // Get the column names
                List<String> viewEvaludationTableNames = new ArrayList<String>();
                // JDBC column indexes start at 1, hence i + 1 for a zero-based loop.
                for (int i = 0; i < resultSet.getMetaData().getColumnCount(); i++) {
                    String columnName = resultSet.getMetaData().getColumnName(i + 1);
                    viewEvaludationTableNames.add(columnName);
                }
                projectEvaluationModel.setViewEvaludationTableNames(viewEvaludationTableNames);

                // Read the rows as strings
                List<List<String>> viewEvaludationTableRows = new ArrayList<List<String>>();
                while (resultSet.next()) {
                    List<String> row = new ArrayList<String>();
                    for(int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++){
                        try {
                            // getObject returns null for SQL NULL, so the toString call throws and
                            // the cell becomes "UNDEFINED". Any other read error is handled the
                            // same way, so every row keeps one cell per column.
                            row.add(resultSet.getObject(i).toString());
                        }
                        catch(Exception e) {
                            row.add("UNDEFINED");
                            logger.error("viewEvaluation_viewEvaludationTableRows_" + e);
                        }
                    }
                    viewEvaludationTableRows.add(row);
                }
                projectEvaluationModel.setViewEvaludationTableRows(viewEvaludationTableRows);
            }
        }
        catch(Exception e) {
            logger.error("viewEvaluation_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            // Close
            if(resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (SQLException throwables) {}
            }
            if(openConnection != null) {
                try {
                    openConnection.close();
                }
                catch (SQLException throwables) {}
            }
            // Close database connection
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }

        return projectEvaluationModel;

    }

}
