/*
 * Trains, tests and evaluates a model by running its Python script inside an embedded Jep
 * SharedInterpreter. Each static method opens a fresh interpreter, executes the configured import
 * statements, adds the script's directory to sys.path, runs the script at the model path and then
 * invokes a DittoJavaAPI function with the data serialized as JSON. Training stores the returned
 * rule set and class probability dictionary as serialized bytes in the model's main and secondary
 * files; testing and evaluation turn those bytes back into JSON text for Python, so they depend on
 * an earlier training having filled them. Failures are logged rather than thrown, and each method
 * still returns its model or result list.
 */
package com.selnenor.dittocustommodel.core;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.Model;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.file.Util;
import com.selnenor.data.format.JSONFormat;
import com.selnenor.ui.ProgressLoader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jep.JepConfig;
import jep.JepException;
import jep.SharedInterpreter;
import jep.python.PyObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Model subclass whose static methods take the model as an argument and mutate it in place instead
 * of acting on this.
 */
public class PythonModel extends Model {
    static Logger logger = LogManager.getLogger (PythonModel.class.getName());

    /**
     * The stored subtype value, exactly as written; it is the only entry of MODEL_SUBTYPES.
     */
    public static final String PYTHON_RISE_CLASSIFIER_MODEL_SUBTYPE = "PYTHON_RISE_CLASIFIER";

    public static final String[] MODEL_SUBTYPES = new String[]{
            PYTHON_RISE_CLASSIFIER_MODEL_SUBTYPE
    };

    public static final String LANGUAGE = "python";

    /**
     * Passed as the first positional argument of every invoke call, so each Python function
     * receives the literal string "self" there.
     */
    public static final String SELF = "self";

    /**
     * Names handed to Jep's invoke; they resolve only after runScript has executed the model's
     * script in the same interpreter.
     */
    public static final String TRAINING_METHOD_NAME = "DittoJavaAPI.training";

    public static final String TESTING_METHOD_NAME = "DittoJavaAPI.testing";

    public static final String EVALUATING_METHOD_NAME = "DittoJavaAPI.evaluating";

    /**
     * JSON keys read from Python's results: accuracy and assigned_classes come from testing
     * output, the other four from evaluation output.
     */
    public static final String ACCURACY = "accuracy", OUTPUT = "assigned_class", OUTPUT_LIST = "assigned_classes",
            OUTPUT_TOTAL_DISTANCE = "sum_dist", OUTPUT_NEAREST_DISTANCE = "nearest_dist", OUTPUT_NEAREST_RULE = "nearest_rule";

    public PythonModel () {

    }

    /**
     * Copies each listed property from a generic Model so a loaded record can be passed to the
     * static methods here.
     */
    public PythonModel(Model model) {
        this.setId (model.getId ());
        this.setDataSourceId (model.getDataSourceId ());
        this.setName (model.getName ());
        this.setDescription (model.getDescription ());
        this.setStatus (model.getStatus ());
        this.setType (model.getType ());
        this.setSubType (model.getSubType ());
        this.setIsBestModel (model.getIsBestModel ());
        this.setIsSelectedModel (model.getIsSelectedModel ());
        this.setIsExplainedModel (model.getIsExplainedModel ());
        this.setIsTrained (model.getIsTrained ());
        this.setIsTested (model.getIsTested ());
        this.setConfiguration(model.getConfiguration());
        this.setCorrect (model.getCorrect ());
        this.setIncorrect (model.getIncorrect ());
        this.setTotal (model.getTotal ());
        this.setAccuracy (model.getAccuracy ());
        this.setPath (model.getPath ());
        this.setTestingSize (model.getTestingSize ());
        this.setModelString (model.getModelString ());
        this.setModelGraph (model.getModelGraph ());
        this.setAttributesHeader (model.getAttributesHeader ());
        this.setMainFile (model.getMainFile ());
        this.setSecondaryFile (model.getSecondaryFile ());
        this.setCreatedUserId (model.getCreatedUserId ());
        this.setCreatedTimestamp (model.getCreatedTimestamp ());
        this.setLastUpdatedUserId (model.getLastUpdatedUserId ());
        this.setLastUpdatedTimestamp (model.getLastUpdatedTimestamp ());
    }

    /**
     * Runs only when isTrained is true, otherwise returns the model unchanged. The given
     * connection serves metadata lookups, while a second connection to the training data source is
     * opened for the rows and closed in the finally block.
     */
    public static PythonModel trainAndSaveModel (PythonModel model, String[] importedLibraries, Connection connection ) {
        Connection trainingDataSourceConnection = null;

        try {
            try {

                if (model.getIsTrained ()) {

                    // Looks up the data source whose id the model references; its table holds the
                    // training rows.
                    DataSource trainingDataSource = DataSource.selectObjectByCondition("id", model.getDataSourceId(), connection);
                    trainingDataSourceConnection = MySQL.openConnection(trainingDataSource);

                    String keyName = JSONFormat.getAllKeyBuilder(trainingDataSource.getId(), connection);
                    List<Map<String, Object>> dataFrameList = JSONFormat.getDataList(keyName,trainingDataSource.getDbTableName(), trainingDataSourceConnection, 50);
                    String dataFrameJSON = JSONFormat.listToJson(dataFrameList, JSONFormat.DEFAULT_INDENTATION);

                    // The script's parent directory is added to sys.path so modules beside the
                    // script can be imported. A path with no parent makes getParent return null,
                    // and the resulting exception is logged by the outer catch.
                    String sourcePath = java.nio.file.Path.of(model.getPath()).getParent().toString();

                    try {
                        // Sends Python's standard output and error to the Java process streams.
                        SharedInterpreter.setConfig(new JepConfig().redirectStdout(System.out).redirectStdErr(System.err));
                    } catch (JepException e) {
                        // Jep takes the config only before its first interpreter: a later training keeps it
                        logger.debug(e.getMessage());
                    }

                    // Try-with-resources closes the interpreter after each training; a Jep
                    // interpreter is bound to the thread that created it, so all calls stay inside
                    // this block.
                    try (SharedInterpreter interpreter = new SharedInterpreter()) {
                        //adding import library
                        for (String importedLibrary : importedLibraries) {
                            // Each entry runs as Python source; the sys.path.append that follows
                            // needs the name sys bound, so unless the interpreter already binds it
                            // an entry has to import it.
                            interpreter.exec(importedLibrary);
                        }
                        // escape the path so it stays a single Python string literal
                        interpreter.exec(String.format("sys.path.append('%s')",  sourcePath.replace("\\", "\\\\").replace("'", "\\'")));
                        // Executes the script file in the interpreter's globals, which must define
                        // DittoJavaAPI for the invoke calls below.
                        interpreter.runScript(model.getPath());
                        try
                        {
                            // A static flag shared with ProgressLoader: it is raised before the
                            // loading call and lowered once the results are stored on the model.
                            ProgressLoader.IS_LOADING_ACTIVE = true;
                            ProgressLoader.loading("Start python:"+TRAINING_METHOD_NAME, "Stop python:"+TRAINING_METHOD_NAME);

                            // The anonymous HashMap subclass fills the condition map in an
                            // instance initializer; it selects the mapping of type "O" for this
                            // data source, whose key is passed to Python.
                            DataSourceIOMapping outputDataSourceIOMapping = DataSourceIOMapping.selectObjectByCondition(new HashMap<String, Object>() {{
                                put("dataSourceId", model.getDataSourceId());
                                put("type", "O");
                            }}, connection);

                            // Arguments are self, the rows as JSON, the output mapping key and the
                            // testing size. The result is a list whose element 0 holds the
                            // training outputs and element 1 the testing JSON string.
                            List<Object> tempResult = (List<Object>) interpreter.invoke(TRAINING_METHOD_NAME, SELF, dataFrameJSON, outputDataSourceIOMapping.getKey(), model.getTestingSize());

                            JSONParser parser = new JSONParser();

                            //processing the training
                            List<Object> jsonTrainingResult = (List<Object>) tempResult.get(0);
                            // The training part is a four-element list: index 0 is a JSON array
                            // string, 1 a Python object, 2 a plain string and 3 a JSON object
                            // string.
                            JSONArray jsonArrayRuleSetCoverageAndAccuracy = (JSONArray) parser.parse((String) jsonTrainingResult.get(0));
                            PyObject pyObjectRuleSetCoverageAndAccuracy = (PyObject) jsonTrainingResult.get(1);
                            String stringRuleSetCoverageAndAccuracy = (String) jsonTrainingResult.get(2);
                            JSONObject jsonOBjectCategoricalClassProbabilityDict = (JSONObject) parser.parse((String) jsonTrainingResult.get(3));

                            //processing the testing
                            JSONObject jsonObjectTestingResult = (JSONObject) parser.parse((String) tempResult.get(1));
                            Double accuracyObject = (Double) jsonObjectTestingResult.get(ACCURACY);
                            JSONArray assignedClassesObject = (JSONArray) jsonObjectTestingResult.get(OUTPUT_LIST);

                            //Set parameters
                            model.setModelString(stringRuleSetCoverageAndAccuracy);
                            // The same string fills both the model string and the model graph.
                            model.setModelGraph(stringRuleSetCoverageAndAccuracy);

                            // Total is the number of rows read, as a double: 50 rows gives 50.0.
                            model.setTotal(dataFrameList.size() * 1d);
                            model.setAccuracy(accuracyObject);

                            // The parsed json-simple objects are serialized to bytes; the other
                            // two methods read them back with convertBytesToObject and toString,
                            // which for JSONArray and JSONObject yields JSON text.
                            model.setMainFile(Util.convertObjectToBytes(jsonArrayRuleSetCoverageAndAccuracy));
                            model.setSecondaryFile(Util.convertObjectToBytes(jsonOBjectCategoricalClassProbabilityDict));

                            model.setLastUpdatedUserId ("EVALUATION_AGENT");
                            model.setLastUpdatedTimestamp (new java.sql.Timestamp (System.currentTimeMillis ()));

                            ProgressLoader.IS_LOADING_ACTIVE = false;
                        }
                        catch(Exception e){
                            // Errors after the script has loaded end up here, and the model keeps
                            // whatever fields were already set.
                            logger.error (Log.getAllStackTraces (e));
                        }
                    }

                }
                else {
                    logger.debug ("Model id=" + model.getId() + " will be not trained because isTrained is FALSE.");
                }

            } catch (Exception ex) {
                logger.error (Log.getAllStackTraces(ex));
            }

            // Success is judged only by both files being present on the model.
            if(model.getMainFile () != null && model.getSecondaryFile () != null) {
                logger.debug ("Model id=" + model.getId() + " has been succesfully trained.");
            }else{
                logger.debug ("Model id=" + model.getId() + " has been not succesfully trained.");
            }

            return model;
        }
        finally {
            // Closes the data source connection only when isAnyConnectionIssue reports no problem
            // with it.
            if (!MySQL.isAnyConnectionIssue(trainingDataSourceConnection)) {
                MySQL.closeConnection(trainingDataSourceConnection);
            }
        }

    }


    /**
     * Runs only when isTested is true. Unlike training, the data source comes from the caller and
     * its rows are read with no extra limit argument.
     */
    public static PythonModel testAndSaveModel (PythonModel model, DataSource testingDataSource, String[] importedLibraries, Connection connection ) {
        Connection testingDataSourceConnection = null;

        try {
            try {

                if (model.getIsTested ()) {

                    testingDataSourceConnection = MySQL.openConnection(testingDataSource);

                    String keyName = JSONFormat.getAllKeyBuilder(testingDataSource.getId(), connection);
                    List<Map<String, Object>> dataFrameList = JSONFormat.getDataList(keyName,testingDataSource.getDbTableName(), testingDataSourceConnection);
                    String dataFrameJSON = JSONFormat.listToJson(dataFrameList, JSONFormat.DEFAULT_INDENTATION);

                    String sourcePath = java.nio.file.Path.of(model.getPath()).getParent().toString();

                    // No JepConfig is set here, so whatever configuration the process's first
                    // interpreter received still applies.
                    try (SharedInterpreter interpreter = new SharedInterpreter()) {

                        //adding import library
                        for (String importedLibrary : importedLibraries) {
                            interpreter.exec(importedLibrary);
                        }
                        // escape the path so it stays a single Python string literal
                        interpreter.exec(String.format("sys.path.append('%s')",  sourcePath.replace("\\", "\\\\").replace("'", "\\'")));
                        interpreter.runScript(model.getPath());
                        try
                        {
                            ProgressLoader.IS_LOADING_ACTIVE = true;
                            ProgressLoader.loading("Start python:"+TESTING_METHOD_NAME, "Stop python:"+TESTING_METHOD_NAME);

                            // Turns the bytes saved by training back into JSON text for the Python
                            // testing function.
                            String jsonRuleSetCoverageAndAccuracy = Util.convertBytesToObject(model.getMainFile()).toString();
                            String jsonCategoricalClassProbabilityDict = Util.convertBytesToObject(model.getSecondaryFile()).toString();

                            DataSourceIOMapping outputDataSourceIOMapping = DataSourceIOMapping.selectObjectByCondition(new HashMap<String, Object>() {{
                                put("dataSourceId", model.getDataSourceId());
                                put("type", "O");
                            }}, connection);

                            // Arguments are self, the rows as JSON, the rule set JSON, the class
                            // probability JSON and the output mapping key; element 0 of the result
                            // is the testing JSON string.
                            List<Object> tempResult = (List<Object>) interpreter.invoke(TESTING_METHOD_NAME, SELF, dataFrameJSON,
                                    jsonRuleSetCoverageAndAccuracy, jsonCategoricalClassProbabilityDict, outputDataSourceIOMapping.getKey());

                            JSONParser parser = new JSONParser();

                            //processing the testing
                            JSONObject jsonObjectTestingResult = (JSONObject) parser.parse((String) tempResult.get(0));
                            Double accuracyObject = (Double) jsonObjectTestingResult.get(ACCURACY);
                            JSONArray assignedClassesObject = (JSONArray) jsonObjectTestingResult.get(OUTPUT_LIST);

                            //Set parameters
                            model.setTotal(dataFrameList.size() * 1d);
                            model.setAccuracy(accuracyObject);

                            model.setLastUpdatedUserId("EVALUATION_AGENT");
                            model.setLastUpdatedTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

                            ProgressLoader.IS_LOADING_ACTIVE = false;
                        }
                        catch(Exception e){
                            logger.error (Log.getAllStackTraces (e));
                        }
                    }

                }
                else {
                    logger.debug ("Model id=" + model.getId() + " will be not tested because isTested is FALSE.");
                }

            } catch (Exception ex) {
                logger.error (Log.getAllStackTraces(ex));
            }

            // Success is judged by the accuracy differing from
            // EvaluationResult.DEFAULT_DOUBLE_VALUE.
            if(model.getAccuracy() != EvaluationResult.DEFAULT_DOUBLE_VALUE) {
                logger.debug ("Model id=" + model.getId() + " has been succesfully tested.");
            }else{
                logger.debug ("Model id=" + model.getId() + " has been not succesfully tested.");
            }

            return model;
        }
        finally {
            if (!MySQL.isAnyConnectionIssue(testingDataSourceConnection)) {
                MySQL.closeConnection(testingDataSourceConnection);
            }
        }

    }

    /**
     * Scores each instance map with one interpreter and one invoke per instance, adding results in
     * input order. The list is empty when setup fails and holds only the earlier results when an
     * instance fails, because the inner catch leaves the loop.
     */
    public static List<EvaluationResult> evaluateInstance (
            PythonModel model,
            List<Map<String, Object>> instanceMaps,
            String[] importedLibraries,
            Connection connection) {

        List<EvaluationResult> results= null;

        try {
            try {
                results = new ArrayList<>();

                // Nothing checks isTrained or isTested here; the main and secondary files must
                // already hold training output.
                String sourcePath = java.nio.file.Path.of(model.getPath()).getParent().toString();

                try (SharedInterpreter interpreter = new SharedInterpreter()) {

                    //adding import library
                    for (String importedLibrary : importedLibraries) {
                        interpreter.exec(importedLibrary);
                    }
                    // escape the path so it stays a single Python string literal
                    interpreter.exec(String.format("sys.path.append('%s')",  sourcePath.replace("\\", "\\\\").replace("'", "\\'")));
                    interpreter.runScript(model.getPath());
                    try
                    {
                        ProgressLoader.IS_LOADING_ACTIVE = true;
                        ProgressLoader.loading("Start python:"+EVALUATING_METHOD_NAME, "Stop python:"+EVALUATING_METHOD_NAME);

                        String jsonRuleSetCoverageAndAccuracy = Util.convertBytesToObject(model.getMainFile()).toString();
                        String jsonCategoricalClassProbabilityDict = Util.convertBytesToObject(model.getSecondaryFile()).toString();

                        for(Map<String, Object> instanceMap: instanceMaps){
                            // Copies the map so the caller's instance keeps its id; Python
                            // receives only the other fields, and the id is read later from the
                            // original map.
                            Map<String, Object> instanceWithoutId = new HashMap<>(instanceMap);
                            instanceWithoutId.remove("id");
                            String jsonInstance = JSONFormat.mapToJson(instanceWithoutId, JSONFormat.DEFAULT_INDENTATION);

                            // Arguments are self, one instance as JSON, the rule set JSON and the
                            // class probability JSON; element 0 of the result is the evaluation
                            // JSON string.
                            List<Object> tempResult = (List<Object>) interpreter.invoke(EVALUATING_METHOD_NAME, SELF, jsonInstance,
                                    jsonRuleSetCoverageAndAccuracy, jsonCategoricalClassProbabilityDict);

                            JSONParser parser = new JSONParser();
                            //processing the evaluating
                            JSONObject jsonObjectEvaluatingResult = (JSONObject) parser.parse((String) tempResult.get(0));

                            String assignedClass = (String) jsonObjectEvaluatingResult.get(OUTPUT);
                            Number nearestDist = (Number) jsonObjectEvaluatingResult.get(OUTPUT_NEAREST_DISTANCE);
                            Number sumDist = (Number) jsonObjectEvaluatingResult.get(OUTPUT_TOTAL_DISTANCE);
                            JSONObject nearestRule = (JSONObject) jsonObjectEvaluatingResult.get(OUTPUT_NEAREST_RULE);

                            //calculate probability
                            Double probability = EvaluationResult.DEFAULT_DOUBLE_VALUE;
                            Double distanceProbability = EvaluationResult.DEFAULT_DOUBLE_VALUE;
                            // When both distances are at or below MINIMUM_PROBABILTY_VALUE, the
                            // distance share is fixed at that minimum. Otherwise it is nearest
                            // over total: nearest 2 and sum 8 give 0.25, so probability is
                            // MAXIMUM_PROBABILTY_VALUE minus 0.25.
                            if(nearestDist.doubleValue() <= EvaluationResult.MINIMUM_PROBABILTY_VALUE && sumDist.doubleValue() <= EvaluationResult.MINIMUM_PROBABILTY_VALUE){
                                distanceProbability = EvaluationResult.MINIMUM_PROBABILTY_VALUE;
                                probability = EvaluationResult.MAXIMUM_PROBABILTY_VALUE - distanceProbability;
                            }else{
                                distanceProbability = nearestDist.doubleValue() / sumDist.doubleValue();
                                probability = EvaluationResult.MAXIMUM_PROBABILTY_VALUE - distanceProbability;
                            }

                            // The map holds one entry, the assigned class with its probability.
                            Map<String, Double> probabilitiesMap = new HashMap<>();
                            probabilitiesMap.put(assignedClass, probability);

                            EvaluationResult result = new EvaluationResult();

                            // Every instance must carry an "id" key; a missing one throws, and the
                            // exception ends the loop through the inner catch.
                            result.setId(instanceMap.get("id").toString());
                            result.setProbabilitiesMap(probabilitiesMap);
                            result.setMatchingRule(nearestRule);

                            result.setCreatedUserId ("EVALUATION_AGENT");
                            result.setCreatedTimestamp (new java.sql.Timestamp (System.currentTimeMillis ()));
                            result.setLastUpdatedUserId ("EVALUATION_AGENT");
                            result.setLastUpdatedTimestamp (new java.sql.Timestamp (System.currentTimeMillis ()));

                            if(result.getProbabilitiesMap() != null && result.getMatchingRule() != null) {
                                logger.debug ("Instance id=" + result.getId() + " has been succesfully evaluated.");
                            }else{
                                logger.debug ("Instance id=" + result.getId() + " has been not succesfully evaluated.");
                            }

                            results.add(result);
                        }

                        ProgressLoader.IS_LOADING_ACTIVE = false;

                    }
                    catch(Exception e){
                        logger.error (Log.getAllStackTraces (e));
                    }
                }

            } catch (Exception ex) {
                logger.error (Log.getAllStackTraces(ex));
            }

            // Never null, since the list is created before anything inside the try can fail.
            return results;
        }
        finally {

        }
    }

}
