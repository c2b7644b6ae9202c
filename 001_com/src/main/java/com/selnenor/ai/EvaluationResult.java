/*
 * Turns evaluation results (an input instance, optional model output with per-class probabilities,
 * an optional matching rule and audit fields) into flat column maps and writes them to the data
 * source's table through MySQL row inserts and updates. Each static write method builds one map
 * per object with convertObjectToMap, passes the whole list to a single MySQL call, and turns any
 * exception into ERROR. Every write method, successful or not, then records a ServerActivity entry
 * naming the ids, either a single id or a list joined by getPrimaryKeyStringFromList. The instance
 * fields are read only during conversion.
 */
package com.selnenor.ai;

import com.selnenor.configuration.Log;
import com.selnenor.core.AuditableRecords;
import com.selnenor.core.DataSource;
import com.selnenor.data.database.MySQL;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ServerActivity;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EvaluationResult extends AuditableRecords
{
    static Logger logger = LogManager.getLogger(EvaluationResult.class.getName());
    
    /**
     * Stored as the probability when a result has no output map; -1.0 lies outside the 0.0 to 1.0
     * range below, so such rows stand apart from any real probability.
     */
    public static final Double DEFAULT_DOUBLE_VALUE = -1.0;
    
    public static final Double MINIMUM_PROBABILTY_VALUE = 0.0;
    public static final Double MAXIMUM_PROBABILTY_VALUE = 1.0;
    
    /**
     * Column name for the id; it is put after the input values, so it replaces an input entry with
     * the same key, though an output entry with that key would replace it in turn.
     */
    public static final String DEFAULT_PRIMARY_KEY = "id";
    
    public static final String INSTANCE = "instance";
    public static final String PROBABILITY = "probability";
    public static final String MATCHING_RULE = "matchingRule";
    
    private String id;
    private Object instance;
    /**
     * Copied into the row before anything else, so every later key wins over it; a null map makes
     * conversion fail.
     */
    private Map<String, Object> inputInstanceMap;
    /**
     * When present, its first value is read as a String class label, and single quotes are
     * stripped from it before the label is looked up in probabilitiesMap.
     */
    private Map<String, Object> outputInstanceMap;
    /**
     * Keyed by class label without quotes; a label with no entry makes the stored probability
     * null.
     */
    private Map<String, Double> probabilitiesMap;
    private Object matchingRule;
    
    public String getId()
    {
        return id;
    }
    
    public void setId(String id)
    {
        this.id = id;
    }
    
    public Object getInstance()
    {
        return instance;
    }
    
    public void setInstance(Object instance)
    {
        this.instance = instance;
    }
    
    public Map<String, Object> getInputInstanceMap()
    {
        return inputInstanceMap;
    }
    
    public void setInputInstanceMap(Map<String, Object> inputInstanceMap)
    {
        this.inputInstanceMap = inputInstanceMap;
    }
    
    public Map<String, Object> getOutputInstanceMap()
    {
        return outputInstanceMap;
    }
    
    public void setOutputInstanceMap(Map<String, Object> outputInstanceMap)
    {
        this.outputInstanceMap = outputInstanceMap;
    }
    
    public Map<String, Double> getProbabilitiesMap()
    {
        return probabilitiesMap;
    }
    
    public void setProbabilitiesMap(Map<String, Double> probabilitiesMap)
    {
        this.probabilitiesMap = probabilitiesMap;
    }
    
    public Object getMatchingRule()
    {
        return matchingRule;
    }
    
    public void setMatchingRule(Object matchingRule)
    {
        this.matchingRule = matchingRule;
    }
    
    public static Activity.STATUS insertObject(EvaluationResult object, DataSource evaluationDataSource, Connection connection)
    {
        // The starting INCONCLUSIVE is always overwritten, either by the status insertRows returns
        // or by ERROR when anything in the try throws.
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try
        {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            // A failed conversion comes back as a null map, not an exception, and still goes into
            // the list handed to insertRows.
            Map<String, Object> map = convertObjectToMap(object);
            maps.add(map);
            result = MySQL.insertRows(evaluationDataSource.getDbTableName(), maps, connection);
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        // Runs after the try, so the activity log records the final status for failures too.
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result, "evaluation with id=" + object.getId(), "");
        return result;
    }
    
    public static Activity.STATUS insertObjects(List<EvaluationResult> objects, DataSource evaluationDataSource, Connection connection)
    {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try
        {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            // All rows go to one insertRows call, so the whole batch gets a single status rather
            // than one per object.
            for (EvaluationResult object : objects)
            {
                Map<String, Object> map = convertObjectToMap(object);
                maps.add(map);
            }
            result = MySQL.insertRows(evaluationDataSource.getDbTableName(), maps, connection);
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        // Objects with ids a and b are logged as "{a,b}".
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.INSERT, result, "evaluation with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }
    
    public static Activity.STATUS updateObject(DataSource evaluationDataSource, EvaluationResult object, Connection connection)
    {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try
        {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = convertObjectToMap(object);
            maps.add(map);
            result = MySQL.updateRows(evaluationDataSource.getDbTableName(), maps, connection);
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result, "evaluation with id=" + object.getId(), "");
        return result;
    }
    
    public static Activity.STATUS updateObjects(DataSource evaluationDataSource, List<EvaluationResult> objects, Connection connection)
    {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try
        {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            for (EvaluationResult object : objects)
            {
                Map<String, Object> map = convertObjectToMap(object);
                maps.add(map);
            }
            // One updateRows call covers the list, so one returned status stands for every object.
            result = MySQL.updateRows(evaluationDataSource.getDbTableName(), maps, connection);
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result, "evaluation with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }
    
    public static Activity.STATUS updateObjectByConditions(DataSource evaluationDataSource, EvaluationResult object, Map<String, Object> conditions, Connection connection)
    {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try
        {
            Map<String, Object> map = convertObjectToMap(object);
            // Unlike updateObject, the caller's conditions map goes to MySQL separately from the
            // converted row, and the row map still carries the id column.
            result = MySQL.updateRowByConditions(evaluationDataSource.getDbTableName(), conditions, map, connection);
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result, "evaluation with id=" + object.getId(), "");
        return result;
    }
    
    /**
     * Takes no conditions argument; each converted row is passed as it is to
     * updateRowsByConditions.
     */
    public static Activity.STATUS updateObjectsByConditions(DataSource evaluationDataSource, List<EvaluationResult> objects, Connection connection)
    {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try
        {
            List<Map<String, Object>> rowMaps = new ArrayList<Map<String, Object>>();
            for (EvaluationResult object : objects)
            {
                Map<String, Object> map = convertObjectToMap(object);
                rowMaps.add(map);
            }
            result = MySQL.updateRowsByConditions(evaluationDataSource.getDbTableName(), rowMaps, connection);
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        ServerActivity.setLog(Activity.DATA_SOURCE_TYPE.UPDATE, result, "evaluation with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }
    
    /**
     * Joins ids in list order inside braces: ids "a", "b", "c" give "{a,b,c}", an empty list gives
     * "{}", a null list gives null, and a null id appears as "null" through string concatenation.
     */
    public static String getPrimaryKeyStringFromList(List<EvaluationResult> objects)
    {
        String result = null;
        try
        {
            if (objects != null)
            {
                result = "{";
                for (int i = 0; i < objects.size(); i++)
                {
                    result += objects.get(i).getId();
                    // The comma goes only between entries, so none follows the last id.
                    if (i < objects.size() - 1) result += ",";
                }
                result += "}";
            }
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }
    
    /**
     * Builds one row in which later puts override earlier ones: input values, then id, then the
     * -1.0 placeholder, then output values, then the looked-up probability, then the rule and
     * audit fields. Any exception, such as a null input map or a non-String output value, is
     * logged and gives null.
     */
    private static Map<String, Object> convertObjectToMap(EvaluationResult object)
    {
        Map<String, Object> result = null;
        try
        {
            result = new HashMap<String, Object>();
            result.putAll(object.getInputInstanceMap());
            result.put(DEFAULT_PRIMARY_KEY, object.getId());
            // Without output (a value the model never saw) the output column stays empty
            result.put(PROBABILITY, DEFAULT_DOUBLE_VALUE);
            // Output keys overwrite input keys and the id; probability is set again right after,
            // so an output key named probability does not survive.
            if (object.getOutputInstanceMap() != null)
            {
                result.putAll(object.getOutputInstanceMap());
                // The first output value is the predicted class; store its probability
                String outputClassification = ((String) object.getOutputInstanceMap().values().toArray()[0]).replaceAll("'", "");
                // Example: output {class="'yes'"} gives label yes, and with probabilities
                // {yes=0.87, no=0.13} the stored value is 0.87; if the output map has several
                // entries, the label is whichever value its iteration yields first.
                result.put(PROBABILITY, object.getProbabilitiesMap().get(outputClassification));
            }
            // A null rule leaves the column out of the map instead of writing null.
            if (object.getMatchingRule() != null) result.put(MATCHING_RULE, object.getMatchingRule());
            // Audit values come from the inherited AuditableRecords getters and are put even when
            // null.
            result.put("createdUserId", object.getCreatedUserId());
            result.put("createdTimestamp", object.getCreatedTimestamp());
            result.put("lastUpdatedUserId", object.getLastUpdatedUserId());
            result.put("lastUpdatedTimestamp", object.getLastUpdatedTimestamp());
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
            // a row that could not be converted whole is not written
            result = null;
        }
        return result;
    }
}
