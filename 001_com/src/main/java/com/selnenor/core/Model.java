/*
 * Maps rows of the model table to Model objects and back, and wraps each select, insert, update
 * and delete in a static method that logs its outcome through ServerActivity.setLog. Most database
 * methods turn a Model into a column-keyed map with convertObjectToMap, or a row map into a Model
 * with convertMapToObject, and hand the maps to the MySQL helper. Writes happen in stages: scalar
 * columns go through insertRows or updateRows, and the three visual texts and three binary files
 * follow through updateBytesByConditions, so the row must already exist when the byte writes run.
 * Reads pass stored bytes through a decompress step that falls back to the raw bytes. The public
 * methods catch their own exceptions and report them as null or a STATUS instead of throwing.
 */
package com.selnenor.core;

import com.selnenor.configuration.Log;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.file.Util;
import com.selnenor.data.format.TimestampFormat;
import com.selnenor.logger.Activity.DATA_SOURCE_TYPE;
import com.selnenor.logger.Activity.STATUS;
import com.selnenor.logger.ServerActivity;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Carries one row of the model table; the created and last-updated user and timestamp come from
 * AuditableRecords and are moved in and out of row maps by the convert methods under the keys
 * createdUserId, createdTimestamp, lastUpdatedUserId and lastUpdatedTimestamp.
 */
public class Model extends AuditableRecords {
    /**
     * Shared by all static methods; every caught exception is written here as a full stack trace
     * from Log.getAllStackTraces instead of being rethrown to the caller.
     */
    static Logger logger = LogManager.getLogger(Model.class.getName());

    /*
     * Model Fields
     */
    public static final String TABLE_NAME = "model";
    public static final String RULE_MODEL_TYPE = "RULE";
    public static final String TREE_MODEL_TYPE = "TREE";
    public static final String CBR_MODEL_TYPE = "CBR";
    public static final String NEURAL_NETWORK_TYPE = "NEURAL_NETWORK";
    public static final String CUSTOM_MODEL_TYPE = "CUSTOM";
    /**
     * The five model types as plain strings; the shown methods store type as a free string and
     * never check it against this array.
     */
    public static final String MODEL_TYPES[] = { RULE_MODEL_TYPE, TREE_MODEL_TYPE, CBR_MODEL_TYPE,
            NEURAL_NETWORK_TYPE, CUSTOM_MODEL_TYPE };
    public static final String NODES = "nodes";
    public static final String EDGES = "edges";
    public static final String HEADER = "header";
    public static final String BODY = "body";
    /**
     * Value that resetModelPerformance writes into correct, incorrect, total and accuracy, so a -1
     * in those fields is what a reset leaves behind.
     */
    public static final Double DEFAULT_DOUBLE_VALUE = -1d;
    /**
     * A fraction of the data, which getNumberOfFolds turns into 1 / 0.2 = 5 folds.
     */
    public static final Double DEFAULT_TESTING_SIZE = 0.2d;
    public static final String DEFAULT_STATUS = "A";
    /**
     * Key of the primary-key column; the insert methods drop it from the row map and read the new
     * id back afterwards, and updateObjects uses it to address the visual and binary writes.
     */
    public static final String DEFAULT_PRIMARY_KEY = "id";
    /**
     * These string constants double as column names and as keys in the maps built by
     * convertObjectToMap and read by convertMapToObject, so changing one changes which column is
     * read or written.
     */
    public static final String DATA_SOURCE_ID = "dataSourceId";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String STATUS_COLUMN = "status";
    public static final String TYPE = "type";
    public static final String SUB_TYPE = "subType";

    /**
     * Flag columns: convertObjectToMap writes them as 1 or 0, and getBestModel, getSelectedModel
     * and getExplainedModel query them with the integer 1.
     */
    public static final String IS_BEST_MODEL = "isBestModel";
    public static final String IS_SELECTED_MODEL = "isSelectedModel";
    public static final String IS_EXPLAINED_MODEL = "isExplainedModel";
    public static final String IS_TRAINED = "isTrained";
    public static final String IS_TESTED = "isTested";
    public static final String DEFAULT_CONFIGURATION = "defaultConfiguration";
    public static final String CONFIGURATION = "configuration";

    /**
     * Performance columns, read and written as Double values.
     */
    public static final String CORRECT = "correct";
    public static final String INCORRECT = "incorrect";
    public static final String TOTAL = "total";
    public static final String ACCURACY = "accuracy";

    public static final String PATH = "path";
    public static final String CUSTOM_FILE_PATH = "customFilePath";
    public static final String CUSTOM_MODULE_NAME = "customModuleName";
    public static final String CUSTOM_METHOD_NAME = "customMethodName";
    public static final String TESTING_SIZE = "testingSize";
    /**
     * These three are held as strings in memory but written as bytes, so every write path converts
     * them to bytes and convertMapToObject turns them back into strings.
     */
    public static final String MODEL_STRING = "modelString";
    public static final String MODEL_JSON = "modelJSON";
    public static final String MODEL_GRAPH = "modelGraph";
    /**
     * Binary columns that are kept out of the scalar insert and update maps and written
     * separately; the WithoutBinary selects hand them to conversion as null.
     */
    public static final String MAIN_FILE = "mainFile";
    public static final String SECONDARY_FILE = "secondaryFile";
    public static final String ATTRIBUTES_HEADER = "attributesHeader";

    /*
     * Class Parameter
     */
    private String id;
    /**
     * Held as a string even when the column value is numeric, because convertMapToObject calls
     * toString on it, as it does for the id.
     */
    private String dataSourceId;
    private String name;
    private String description;
    private String status;
    private String type;
    private String subType;

    /**
     * These five flags must be non-null before a Model is written: convertObjectToMap unboxes each
     * one to choose 1 or 0, and a null stops it there, so the map it returns lacks that flag and
     * every column after it.
     */
    private Boolean isBestModel;
    private Boolean isSelectedModel;
    private Boolean isExplainedModel;
    private Boolean isTrained;
    private Boolean isTested;
    private String defaultConfiguration;
    private String configuration;

    /**
     * Performance counters; resetModelPerformance sets all four to -1.
     */
    private Double correct;
    private Double incorrect;
    private Double total;
    private Double accuracy;

    private String path;
    private String customFilePath;
    private String customModuleName;
    private String customMethodName;
    /**
     * Fraction of rows held out for testing; getNumberOfFolds derives the fold count as its
     * rounded reciprocal.
     */
    private Double testingSize;
    private String modelString;
    private String modelJSON;
    private String modelGraph;
    /**
     * After a load these hold the output of the decompress step, or the stored bytes when they
     * were not compressed, or null after a WithoutBinary select.
     */
    private byte[] mainFile;
    private byte[] secondaryFile;
    private byte[] attributesHeader;

    /*
     * Getter and Setter Method
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public Boolean getIsBestModel() {
        return isBestModel;
    }

    public void setIsBestModel(Boolean isBestModel) {
        this.isBestModel = isBestModel;
    }

    public Boolean getIsSelectedModel() {
        return isSelectedModel;
    }

    public void setIsSelectedModel(Boolean isSelectedModel) {
        this.isSelectedModel = isSelectedModel;
    }

    public Boolean getIsExplainedModel() {
        return isExplainedModel;
    }

    public void setIsExplainedModel(Boolean isExplainedModel) {
        this.isExplainedModel = isExplainedModel;
    }

    public Boolean getIsTrained() {
        return isTrained;
    }

    public void setIsTrained(Boolean isTrained) {
        this.isTrained = isTrained;
    }

    public Boolean getIsTested() {
        return isTested;
    }

    public void setIsTested(Boolean isTested) {
        this.isTested = isTested;
    }

    public String getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public void setDefaultConfiguration(String defaultConfiguration) {
        this.defaultConfiguration = defaultConfiguration;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public Double getCorrect() {
        return correct;
    }

    public void setCorrect(Double correct) {
        this.correct = correct;
    }

    public Double getIncorrect() {
        return incorrect;
    }

    public void setIncorrect(Double incorrect) {
        this.incorrect = incorrect;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCustomFilePath() {
        return customFilePath;
    }

    public void setCustomFilePath(String customFilePath) {
        this.customFilePath = customFilePath;
    }

    public String getCustomModuleName() {
        return customModuleName;
    }

    public void setCustomModuleName(String customModuleName) {
        this.customModuleName = customModuleName;
    }

    public String getCustomMethodName() {
        return customMethodName;
    }

    public void setCustomMethodName(String customMethodName) {
        this.customMethodName = customMethodName;
    }

    public Double getTestingSize() {
        return testingSize;
    }

    public void setTestingSize(Double testingSize) {
        this.testingSize = testingSize;
    }

    public String getModelString() {
        return modelString;
    }

    public void setModelString(String modelString) {
        this.modelString = modelString;
    }

    public String getModelJSON() {
        return modelJSON;
    }

    public void setModelJSON(String modelJSON) {
        this.modelJSON = modelJSON;
    }

    public String getModelGraph() {
        return modelGraph;
    }

    public void setModelGraph(String modelGraph) {
        this.modelGraph = modelGraph;
    }

    public byte[] getMainFile() {
        return mainFile;
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show up in the
     * next write of this object.
     */
    public void setMainFile(byte[] mainFile) {
        this.mainFile = mainFile;
    }

    public byte[] getSecondaryFile() {
        return secondaryFile;
    }

    /**
     * Same as setMainFile: the array is kept by reference.
     */
    public void setSecondaryFile(byte[] secondaryFile) {
        this.secondaryFile = secondaryFile;
    }

    public byte[] getAttributesHeader() {
        return attributesHeader;
    }

    /**
     * May stay null; the byte writes send it along with the two files without checking it.
     */
    public void setAttributesHeader(byte[] attributesHeader) {
        this.attributesHeader = attributesHeader;
    }

    /*
     * Database Method
     */
    public static List<Model> selectAllObjects(Connection connection) {
        // Reads every row of the table. The logged status depends only on whether results is null,
        // so an exception is logged as FAIL, not ERROR, and an empty table is logged as PASS with
        // id={}.
        List<Model> results = null;
        STATUS status = STATUS.INCONCLUSIVE;

        try {
            results = new ArrayList<Model>();
            // Each row map is converted on its own; a row whose conversion fails part way still
            // adds the partly filled Model that convertMapToObject returns.
            List<Map<String, Object>> maps = MySQL.selectAllColumns(TABLE_NAME, connection);

            for (Map<String, Object> map : maps) {
                results.add(convertMapToObject(map));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
            // Drops the partly built list so that after any failure the caller gets null, not a
            // shorter list.
            results = null;
        }

        String prefixMessage = "";
        if (results != null) {
            status = STATUS.PASS;
            prefixMessage = "model with id=" + getPrimaryKeyStringFromList(results);
        } else {
            status = STATUS.FAIL;
            prefixMessage = "model with no condition";
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Looks up by one column equality and returns the first matching row; with several matches the
     * others are ignored, and with none, or on a failed query, the result is null.
     */
    public static Model selectObjectByCondition(String key, Object value, Connection connection) {
        Model result = null;
        STATUS status = STATUS.INCONCLUSIVE;
        try {
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);

            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions("model", conditions, connection);
            if (maps.size() > 0) {
                result = convertMapToObject(maps.get(0));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
        }

        String prefixMessage = "";
        if (result != null) {
            status = STATUS.PASS;
            prefixMessage = "model with id=" + result.getId();
        } else {
            status = STATUS.FAIL;
            // On no match the message records the condition, e.g. key dataSourceId and value 12
            // give "model with condition=dataSourceId:12".
            prefixMessage = "model with condition=" + key + ":" + value;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return result;
    }

    /**
     * Same flow as selectAllObjects but filtered on one column; no match gives an empty list and a
     * PASS log, and only a failure gives null.
     */
    public static List<Model> selectObjectsByCondition(String key, Object value, Connection connection) {
        List<Model> results = null;
        STATUS status = STATUS.INCONCLUSIVE;

        try {
            results = new ArrayList<Model>();
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);

            for (Map<String, Object> map : maps) {
                results.add(convertMapToObject(map));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
            results = null;
        }

        String prefixMessage = "";
        if (results != null) {
            status = STATUS.PASS;
            prefixMessage = "model with id=" + getPrimaryKeyStringFromList(results);
        } else {
            status = STATUS.FAIL;
            prefixMessage = "model with condition=" + key + ":" + value;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Loads matching models while leaving the three binary columns out of the query itself; the
     * visual texts are still loaded and decoded.
     */
    public static List<Model> selectObjectsByConditionWithoutBinary(String key, Object value, Connection connection) {
        List<Model> results = null;
        STATUS status = STATUS.INCONCLUSIVE;

        try {
            // Three intervals are logged: ts3 to ts4 covers the column lookup and the query, ts5
            // to ts6 the conversion, and ts1 to ts2 the whole load.
            Timestamp ts1 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            results = new ArrayList<Model>();
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);

            Timestamp ts3 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            String[] binaryColumnNames = { Model.MAIN_FILE, Model.SECONDARY_FILE, Model.ATTRIBUTES_HEADER };
            // Asks for the table's column names minus the binary ones, then selects just those
            // columns, so the file bytes are not read from the database.
            List<String> columnNames = MySQL.selectColumnNamesByWithoutConditions(Model.TABLE_NAME, binaryColumnNames,
                    connection);
            List<Map<String, Object>> maps = MySQL.selectSelectedColumnsByConditions(Model.TABLE_NAME, conditions,
                    columnNames.toArray(new String[0]), connection);
            Timestamp ts4 = new Timestamp(System.currentTimeMillis()); //For Time Measurement

            Timestamp ts5 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            for (Map<String, Object> map : maps) {
                // The binary keys are absent from these row maps, so they are put back as explicit
                // nulls before conversion; each lookup in convertMapToObject then finds null.
                map.put(MAIN_FILE, null);
                map.put(SECONDARY_FILE, null);
                map.put(ATTRIBUTES_HEADER, null);
                results.add(convertMapToObject(map));
            }
            Timestamp ts6 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            Timestamp ts2 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            logger.info("\tQuery Time : " + (ts4.getTime() - ts3.getTime()) + " ms" + "|" + "Convert Time : "
                    + (ts6.getTime() - ts5.getTime() + " ms" + "|") + "Model Loading Time : "
                    + (ts2.getTime() - ts1.getTime()) + " ms");
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
            results = null;
        }

        String prefixMessage = "";
        if (results != null) {
            status = STATUS.PASS;
            prefixMessage = "model with id=" + getPrimaryKeyStringFromList(results);
        } else {
            status = STATUS.FAIL;
            prefixMessage = "model with condition=" + key + ":" + value;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Combines every entry of conditions in one query, as getBestModel and the other lookups below
     * use it; both branches build the same message and differ only in the status.
     */
    public static Model selectObjectByCondition(Map<String, Object> conditions, Connection connection) {
        Model result = null;
        STATUS status = STATUS.INCONCLUSIVE;

        try {
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
            if (maps.size() > 0) {
                result = convertMapToObject(maps.get(0));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
        }

        String prefixMessage = "";
        if (result != null) {
            status = STATUS.PASS;
            prefixMessage = "model with condition=" + ServerActivity.getStringFromMap(conditions);
        } else {
            status = STATUS.FAIL;
            prefixMessage = "model with condition=" + ServerActivity.getStringFromMap(conditions);
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return result;
    }

    /**
     * List form of the map lookup; no match gives an empty list and PASS, a failure gives null and
     * FAIL.
     */
    public static List<Model> selectObjectsByCondition(Map<String, Object> conditions, Connection connection) {
        List<Model> results = null;
        STATUS status = STATUS.INCONCLUSIVE;

        try {
            results = new ArrayList<Model>();
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
            for (Map<String, Object> map : maps) {
                results.add(convertMapToObject(map));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
            results = null;
        }

        String prefixMessage = "";
        if (results != null) {
            status = STATUS.PASS;
            prefixMessage = "model with condition=" + ServerActivity.getStringFromMap(conditions);
        } else {
            status = STATUS.FAIL;
            prefixMessage = "model with condition=" + ServerActivity.getStringFromMap(conditions);
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Unlike the key/value overload, this one selects all columns and then overwrites the three
     * binary values with null, so the files are read from the database but not kept in the
     * returned models.
     */
    public static List<Model> selectObjectsByConditionWithoutBinary(Map<String, Object> conditions, Connection connection) {
        List<Model> results = null;
        STATUS status = STATUS.INCONCLUSIVE;

        try {
            results = new ArrayList<Model>();
            List<Map<String, Object>> maps = MySQL.selectAllColumnsByConditions(TABLE_NAME, conditions, connection);
            for (Map<String, Object> map : maps) {
                map.put(MAIN_FILE, null);
                map.put(SECONDARY_FILE, null);
                map.put(ATTRIBUTES_HEADER, null);
                results.add(convertMapToObject(map));
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            status = STATUS.ERROR;
            results = null;
        }

        String prefixMessage = "";
        if (results != null) {
            status = STATUS.PASS;
            prefixMessage = "model with condition=" + ServerActivity.getStringFromMap(conditions);
        } else {
            status = STATUS.FAIL;
            prefixMessage = "model with condition=" + ServerActivity.getStringFromMap(conditions);
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.SELECT, status, prefixMessage, "");
        return results;
    }

    /**
     * Writes a new row in four stages: scalar columns, then visual texts, then files, then the id
     * read-back; the byte writes need the row that the first stage creates.
     */
    public static STATUS insertObject(Model object, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = convertObjectToMap(object);
            // Byte columns and the id are left out of the insert; the id comes from the database
            // and is read back at the end.
            map.remove(MAIN_FILE);
            map.remove(SECONDARY_FILE);
            map.remove(ATTRIBUTES_HEADER);
            map.remove(MODEL_GRAPH);
            map.remove(MODEL_JSON);
            map.remove(MODEL_STRING);
            map.remove(DEFAULT_PRIMARY_KEY);
            maps.add(map);

            result = MySQL.insertRows(TABLE_NAME, maps, connection);

            // The byte writes below match rows on dataSourceId and subType, because the new row's
            // id is not known yet at this point.
            Map<String, Object> conditions = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put(Model.DATA_SOURCE_ID, object.getDataSourceId());
                    put(Model.SUB_TYPE, object.getSubType());
                }
            };

            Map<String, byte[]> visualMap = new HashMap<String, byte[]>();
            if (object.getModelGraph() != null) {
                // Texts are written as plain UTF-8 bytes here, not compressed; only non-null ones
                // are included, and the update is skipped when all three are null.
                visualMap.put(Model.MODEL_GRAPH, object.getModelGraph().getBytes(StandardCharsets.UTF_8));
            }
            if (object.getModelJSON() != null) {
                visualMap.put(Model.MODEL_JSON, object.getModelJSON().getBytes(StandardCharsets.UTF_8));
            }
            if (object.getModelString() != null) {
                visualMap.put(Model.MODEL_STRING, object.getModelString().getBytes(StandardCharsets.UTF_8));
            }
            if (visualMap.size() > 0) {
                // keepFirstFailure leaves an earlier non-PASS result in place, e.g. FAIL from
                // insertRows stays FAIL even when this update returns PASS.
                result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, visualMap, connection));
            }

            // Files are written only when both main and secondary are present, with the attributes
            // header sent along even if null; otherwise no file columns are written and a warning
            // is logged.
            if ((object.getMainFile() != null) && (object.getSecondaryFile() != null)) {
                Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();
                bytesMap.put(Model.MAIN_FILE, object.getMainFile());
                bytesMap.put(Model.SECONDARY_FILE, object.getSecondaryFile());
                bytesMap.put(Model.ATTRIBUTES_HEADER, object.getAttributesHeader());
                result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, bytesMap, connection));
            } else {
                logger.warn("MainFile and SecondaryFile of the Model with id=" + object.getId() + " are NULL");
            }

            // The id is read back only when every stage returned PASS; otherwise object keeps its
            // previous id, which the log message then shows.
            if (result == STATUS.PASS) {
                // Takes the newest id among rows with the same dataSourceId, name, type and
                // subType as the id of this insert.
                String lastInsertedId = MySQL.selectLastIdByConditions(Model.TABLE_NAME, new HashMap<String, Object>() {
                    private static final long serialVersionUID = 1L;

                    {
                        put(Model.DATA_SOURCE_ID, object.getDataSourceId());
                        put(Model.NAME, object.getName());
                        put(Model.TYPE, object.getType());
                        put(Model.SUB_TYPE, object.getSubType());
                    }
                }, connection);
                object.setId(lastInsertedId);
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result, "model with id=" + object.getId(), "");
        return result;
    }

    /**
     * Inserts all scalar rows in one insertRows call, then does the byte writes and the id
     * read-back one object at a time, in list order.
     */
    public static STATUS insertObjects(List<Model> objects, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            for (Model object : objects) {
                Map<String, Object> map = convertObjectToMap(object);
                map.remove(MAIN_FILE);
                map.remove(SECONDARY_FILE);
                map.remove(ATTRIBUTES_HEADER);
                map.remove(MODEL_GRAPH);
                map.remove(MODEL_JSON);
                map.remove(MODEL_STRING);
                map.remove(DEFAULT_PRIMARY_KEY);
                maps.add(map);
            }
            result = MySQL.insertRows(TABLE_NAME, maps, connection);

            // Once result stops being PASS, later objects still get their byte writes but no id
            // read-back, so their id fields stay as they were.
            for (Model object : objects) {
                Map<String, Object> conditions = new HashMap<String, Object>() {
                    private static final long serialVersionUID = 1L;
                    {
                        put(Model.DATA_SOURCE_ID, object.getDataSourceId());
                        put(Model.SUB_TYPE, object.getSubType());
                    }
                };

                Map<String, byte[]> visualMap = new HashMap<String, byte[]>();
                if (object.getModelGraph() != null) {
                    visualMap.put(Model.MODEL_GRAPH, object.getModelGraph().getBytes(StandardCharsets.UTF_8));
                }
                if (object.getModelJSON() != null) {
                    visualMap.put(Model.MODEL_JSON, object.getModelJSON().getBytes(StandardCharsets.UTF_8));
                }
                if (object.getModelString() != null) {
                    visualMap.put(Model.MODEL_STRING, object.getModelString().getBytes(StandardCharsets.UTF_8));
                }
                if (visualMap.size() > 0) {
                    result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, visualMap, connection));
                }

                if ((object.getMainFile() != null) && (object.getSecondaryFile() != null)) {
                    Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();
                    bytesMap.put(Model.MAIN_FILE, object.getMainFile());
                    bytesMap.put(Model.SECONDARY_FILE, object.getSecondaryFile());
                    bytesMap.put(Model.ATTRIBUTES_HEADER, object.getAttributesHeader());
                    result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, bytesMap, connection));
                } else {
                    logger.warn("MainFile and SecondaryFile of the Model with id=" + object.getId() + " are NULL");
                }

                if (result == STATUS.PASS) {
                    String lastInsertedId = MySQL.selectLastIdByConditions(Model.TABLE_NAME, new HashMap<String, Object>() {
                        private static final long serialVersionUID = 1L;

                        {
                            put(Model.DATA_SOURCE_ID, object.getDataSourceId());
                            put(Model.NAME, object.getName());
                            put(Model.TYPE, object.getType());
                            put(Model.SUB_TYPE, object.getSubType());
                        }
                    }, connection);
                    object.setId(lastInsertedId);
                }
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.INSERT, result,
                "model with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }

    /**
     * Rewrites the scalar columns of one model, then its texts and files the same way insertObject
     * does; unlike insert, the id stays in the scalar map.
     */
    public static STATUS updateObject(Model object, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = convertObjectToMap(object);
            map.remove(MAIN_FILE);
            map.remove(SECONDARY_FILE);
            map.remove(ATTRIBUTES_HEADER);
            map.remove(MODEL_GRAPH);
            map.remove(MODEL_JSON);
            map.remove(MODEL_STRING);
            // Removing the created keys keeps the stored creator and creation time; the
            // lastUpdated values are still sent.
            map.remove("createdUserId");
            map.remove("createdTimestamp");
            maps.add(map);

            result = MySQL.updateRows(TABLE_NAME, maps, connection);

            // As in insertObject, the byte writes match on dataSourceId and subType rather than on
            // id.
            Map<String, Object> conditions = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put(Model.DATA_SOURCE_ID, object.getDataSourceId());
                    put(Model.SUB_TYPE, object.getSubType());
                }
            };

            Map<String, byte[]> visualMap = new HashMap<String, byte[]>();
            if (object.getModelGraph() != null) {
                visualMap.put(Model.MODEL_GRAPH, object.getModelGraph().getBytes(StandardCharsets.UTF_8));
            }
            if (object.getModelJSON() != null) {
                visualMap.put(Model.MODEL_JSON, object.getModelJSON().getBytes(StandardCharsets.UTF_8));
            }
            if (object.getModelString() != null) {
                visualMap.put(Model.MODEL_STRING, object.getModelString().getBytes(StandardCharsets.UTF_8));
            }
            if (visualMap.size() > 0) {
                result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, visualMap, connection));
            }

            if ((object.getMainFile() != null) && (object.getSecondaryFile() != null)) {
                Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();
                bytesMap.put(Model.MAIN_FILE, object.getMainFile());
                bytesMap.put(Model.SECONDARY_FILE, object.getSecondaryFile());
                bytesMap.put(Model.ATTRIBUTES_HEADER, object.getAttributesHeader());
                result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, bytesMap, connection));
            } else {
                logger.warn("MainFile and SecondaryFile of the Model with id=" + object.getId() + " are NULL");
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, "model with id=" + object.getId(), "");
        return result;
    }

    /**
     * Batch update that splits each model into three maps: scalar columns for updateRows,
     * compressed visual texts keyed by id, and files keyed by id. The three groups are written in
     * that order, and the logged timings cover each group.
     */
    public static STATUS updateObjects(List<Model> objects, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> visualMaps = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> binaryMaps = new ArrayList<Map<String, Object>>();
            for (Model object : objects) {
                Map<String, Object> map = convertObjectToMap(object);

                Map<String, Object> visualMap = new HashMap<String, Object>();
                Map<String, Object> binaryMap = new HashMap<String, Object>();
                
                // Each binary value is copied out before its key is removed, so the scalar map
                // ends up without byte columns while binaryMap keeps them together with the id.
                binaryMap.put(MAIN_FILE, map.get(MAIN_FILE));
                map.remove(MAIN_FILE);
                
                binaryMap.put(SECONDARY_FILE, map.get(SECONDARY_FILE));
                map.remove(SECONDARY_FILE);
                
                binaryMap.put(ATTRIBUTES_HEADER, map.get(ATTRIBUTES_HEADER));
                map.remove(ATTRIBUTES_HEADER);
                
                binaryMap.put(DEFAULT_PRIMARY_KEY, map.get(DEFAULT_PRIMARY_KEY));
                binaryMaps.add(binaryMap);
                
                // Texts are compressed with Util.compressingString here, unlike in insertObject
                // and updateObject; a missing text is only logged and left out of visualMap.
                if(map.get(MODEL_GRAPH)!=null) {
                    visualMap.put(MODEL_GRAPH,Util.compressingString(map.get(MODEL_GRAPH).toString()));
                }else {
                    logger.warn("model with id="+object.getId()+" doesn't have modelGraph");
                }                
                map.remove(MODEL_GRAPH);

                if(map.get(MODEL_JSON)!=null) {
                    visualMap.put(MODEL_JSON, Util.compressingString(map.get(MODEL_JSON).toString()));
                }else {
                    logger.warn("model with id="+object.getId()+" doesn't have modelJSON");
                }                
                map.remove(MODEL_JSON);

                if(map.get(MODEL_STRING)!=null) {
                    visualMap.put(MODEL_STRING, Util.compressingString(map.get(MODEL_STRING).toString()));
                }else {
                    logger.warn("model with id="+object.getId()+" doesn't have modelString");
                }                
                map.remove(MODEL_STRING);
                
                // The id travels with each visual and binary map because the later writes match
                // rows by id, not by dataSourceId and subType as updateObject does.
                visualMap.put(DEFAULT_PRIMARY_KEY, map.get(DEFAULT_PRIMARY_KEY));
                visualMaps.add(visualMap);

                // The created keys are dropped only after the binary and visual values were taken
                // out, so the stored creation audit stays unchanged.
                map.remove("createdUserId");
                map.remove("createdTimestamp");
                maps.add(map);
            }

            Timestamp ts1 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            // One updateRows call for all scalar maps; its status seeds result, and
            // keepFirstFailure carries any failure from it through the later writes.
            result = MySQL.updateRows(TABLE_NAME, maps, connection);
            Timestamp ts2 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            
            Timestamp ts3 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            for (Map<String, Object> visualMap : visualMaps) {
                Map<String, Object> conditions = new HashMap<String, Object>() {
                    private static final long serialVersionUID = 1L;
                    {
                        put(Model.DEFAULT_PRIMARY_KEY, visualMap.get(Model.DEFAULT_PRIMARY_KEY));
                    }
                };

                // An exception for one model is logged and the loop moves on; it does not change
                // result, so only the STATUS values returned by updateBytesByConditions count.
                try {
                    Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();
                    // modelGraph is added only when present, while modelString and modelJSON are
                    // put even when absent, in which case their value is null.
                    if(visualMap.get(Model.MODEL_GRAPH)!=null) {
                        bytesMap.put(Model.MODEL_GRAPH, (byte[]) visualMap.get(Model.MODEL_GRAPH));
                    }
                    bytesMap.put(Model.MODEL_STRING, (byte[]) visualMap.get(Model.MODEL_STRING));
                    bytesMap.put(Model.MODEL_JSON, (byte[]) visualMap.get(Model.MODEL_JSON));
    
                    result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, bytesMap, connection));
                } catch (Exception e) {
                    logger.error(Log.getAllStackTraces(e));
                }
            }
            Timestamp ts4 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            
            Timestamp ts5 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            for(Map<String, Object> binaryMap : binaryMaps) {
                Map<String, Object> conditions = new HashMap<String, Object>() {
                    private static final long serialVersionUID = 1L;
                    {
                        put(Model.DEFAULT_PRIMARY_KEY, binaryMap.get(Model.DEFAULT_PRIMARY_KEY));
                    }
                };
                // The values come out of binaryMap as Object and are cast to byte[], which holds
                // because convertObjectToMap put the byte[] fields there.
                Map<String, byte[]> bytesMap = new HashMap<String, byte[]>();
                bytesMap.put(Model.MAIN_FILE, (byte[]) binaryMap.get(Model.MAIN_FILE));
                bytesMap.put(Model.SECONDARY_FILE, (byte[]) binaryMap.get(Model.SECONDARY_FILE));
                bytesMap.put(Model.ATTRIBUTES_HEADER, (byte[]) binaryMap.get(Model.ATTRIBUTES_HEADER));
                // as updateObject: a model without its files (loaded without binaries, or untrained) keeps the stored ones
                if ((bytesMap.get(Model.MAIN_FILE) != null) && (bytesMap.get(Model.SECONDARY_FILE) != null)) {
                    result = keepFirstFailure(result, MySQL.updateBytesByConditions(Model.TABLE_NAME, conditions, bytesMap, connection));
                }
            }
            Timestamp ts6 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            logger.info("\tSaving Model Attribute Time : "+(ts2.getTime()-ts1.getTime())+" ms"+"|"
            + "Saving Model Visualization Time : "+(ts4.getTime()-ts3.getTime())+" ms"+"|"+"Saving Model Binary Time : "+(ts6.getTime()-ts5.getTime())+" ms");
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result,
                "model with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }

    // After a failed write, later writes of the same objects do not make the result a success
    private static STATUS keepFirstFailure(STATUS result, STATUS nextResult) {
        // Worked cases: PASS then FAIL gives FAIL; FAIL then PASS stays FAIL; a start of
        // INCONCLUSIVE stays INCONCLUSIVE whatever follows.
        return result == STATUS.PASS ? nextResult : result;
    }

    /**
     * Updates only the scalar columns; no text or file column is written, so a model loaded by a
     * WithoutBinary select can be saved without clearing its stored files.
     */
    public static STATUS updateObjectWithoutBinaries(Model object, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = convertObjectToMap(object);
            map.remove(MAIN_FILE);
            map.remove(SECONDARY_FILE);
            map.remove(ATTRIBUTES_HEADER);
            map.remove(MODEL_GRAPH);
            map.remove(MODEL_JSON);
            map.remove(MODEL_STRING);
            map.remove("createdUserId");
            map.remove("createdTimestamp");
            maps.add(map);

            result = MySQL.updateRows(TABLE_NAME, maps, connection);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result, "model with id=" + object.getId(), "");
        return result;
    }

    /**
     * List form of updateObjectWithoutBinaries: all scalar maps go through a single updateRows
     * call, whose duration is logged.
     */
    public static STATUS updateObjectsWithoutBinaries(List<Model> objects, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            for (Model object : objects) {
                Map<String, Object> map = convertObjectToMap(object);
                map.remove(MAIN_FILE);
                map.remove(SECONDARY_FILE);
                map.remove(ATTRIBUTES_HEADER);
                map.remove(MODEL_GRAPH);
                map.remove(MODEL_JSON);
                map.remove(MODEL_STRING);
                map.remove("createdUserId");
                map.remove("createdTimestamp");
                maps.add(map);
            }
            Timestamp ts1 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            result = MySQL.updateRows(TABLE_NAME, maps, connection);
            Timestamp ts2 = new Timestamp(System.currentTimeMillis()); //For Time Measurement
            logger.info("\tSaving Model Attribute Time : "+(ts2.getTime()-ts1.getTime())+" ms");
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.UPDATE, result,
                "model with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }

    /**
     * Passes the full field map, texts and files included, to deleteRows as the description of the
     * row to remove; like every caller of convertObjectToMap it needs non-null flags.
     */
    public static STATUS deleteObject(Model object, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            Map<String, Object> map = convertObjectToMap(object);
            maps.add(map);

            result = MySQL.deleteRows(TABLE_NAME, maps, connection);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "model with id=" + object.getId(), "");
        return result;
    }

    /**
     * Builds one map per object and removes them all in a single deleteRows call.
     */
    public static STATUS deleteObjects(List<Model> objects, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();

            for (Model object : objects) {
                Map<String, Object> map = convertObjectToMap(object);
                maps.add(map);
            }
            result = MySQL.deleteRows(TABLE_NAME, maps, connection);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result,
                "model with id=" + getPrimaryKeyStringFromList(objects), "");
        return result;
    }
    
    /**
     * The caller's conditions map is passed unchanged as the single row description for
     * deleteRows.
     */
    public static STATUS deleteObjectsByCondition(Map<String, Object> conditions, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            maps.add(conditions);
            result = MySQL.deleteRows(Model.TABLE_NAME, maps, connection);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result,
                "model with condition=" + ServerActivity.getStringFromMap(conditions), "");
        return result;
    }

    /**
     * Wraps one key/value pair into a condition map and deletes by it, logging the pair as
     * key:value.
     */
    public static STATUS deleteObjectsByCondition(String key, Object value, Connection connection) {
        STATUS result = STATUS.INCONCLUSIVE;
        try {
            List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.put(key, value);
            maps.add(conditions);
            result = MySQL.deleteRows(Model.TABLE_NAME, maps, connection);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = STATUS.ERROR;
        }
        ServerActivity.setLog(DATA_SOURCE_TYPE.DELETE, result, "model with condition=" + key + ":" + value, "");
        return result;
    }
    
    /*
     * Misc. Method
     */
    public static Model getBestModel(DataSource dataSource, Connection connection) {
        Model result = null;
        try {
            // Find best model based on data source id
            Map<String, Object> conditions = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put(Model.DATA_SOURCE_ID, dataSource.getId());
                    // The flag is compared with the integer 1, the same value convertObjectToMap
                    // stores for true.
                    put(Model.IS_BEST_MODEL, 1);
                }
            };
            result = Model.selectObjectByCondition(conditions, connection);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * Same lookup as getBestModel, on the isSelectedModel column.
     */
    public static Model getSelectedModel(DataSource dataSource, Connection connection) {
        Model result = null;
        try {
            Map<String, Object> conditions = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put(Model.DATA_SOURCE_ID, dataSource.getId());
                    put(Model.IS_SELECTED_MODEL, 1);
                }
            };
            result = Model.selectObjectByCondition(conditions, connection);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * Same lookup as getBestModel, on the isExplainedModel column.
     */
    public static Model getExplainedModel(DataSource dataSource, Connection connection) {
        Model result = null;
        try {
            Map<String, Object> conditions = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put(Model.DATA_SOURCE_ID, dataSource.getId());
                    put(Model.IS_EXPLAINED_MODEL, 1);
                }
            };
            result = Model.selectObjectByCondition(conditions, connection);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * Looks up by data source and by the key of the given MasterCode compared with the subType
     * column; first match only, and null on no match or a null argument.
     */
    public static Model getSpecificModel(DataSource dataSource, MasterCode subType, Connection connection) {
        Model result = null;
        try {
            Map<String, Object> conditions = new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;
                {
                    put(Model.DATA_SOURCE_ID, dataSource.getId());
                    put(Model.SUB_TYPE, subType.getKey());
                }
            };
            result = Model.selectObjectByCondition(conditions, connection);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * Rounded reciprocal of the testing fraction: 0.2 gives 5, 0.25 gives 4, and 0.3 gives 3.33,
     * which rounds to 3. A null testingSize throws on unboxing, and the method returns null.
     */
    public static Integer getNumberOfFolds(Double testingSize) {
        Integer result = null;
        try {
            result = (int) Math.round(1 / testingSize);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * Clears the three selection flags in memory only; nothing reaches the database until an
     * update method is called with the model. Returns false only when model is null.
     */
    public static Boolean resetImportantModels(Model model) {
        Boolean result = false;
        try {
            model.setIsBestModel(false);
            model.setIsSelectedModel(false);
            model.setIsExplainedModel(false);

            result = true;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return result;
    }

    /**
     * Sets isTrained and isTested to true, in memory only; false is returned only for a null
     * model.
     */
    public static Boolean resetTrainedAndTestedModel(Model model) {
        Boolean result = false;
        try {
            model.setIsTrained(true);
            model.setIsTested(true);
            result = true;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Puts -1 into all four counters in memory; a null model makes it return false.
     */
    public static Boolean resetModelPerformance(Model model) {
        Boolean result = false;
        try {
            model.setCorrect(DEFAULT_DOUBLE_VALUE);
            model.setIncorrect(DEFAULT_DOUBLE_VALUE);
            model.setTotal(DEFAULT_DOUBLE_VALUE);
            model.setAccuracy(DEFAULT_DOUBLE_VALUE);
            result = true;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Builds the id list used in log messages, e.g. ids 3 and 7 give {3,7}, an empty list gives {}
     * and a null id shows as null. A null list throws after the opening brace, so the result is
     * just {.
     */
    public static String getPrimaryKeyStringFromList(List<Model> objects) {
        String result = null;
        try {
            result = "{";
            for (int i = 0; i < objects.size(); i++) {
                result += objects.get(i).getId();
                if (i < objects.size() - 1) {
                    result += ",";
                }
            }
            result += "}";
            return result;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /*
     * Convert Method
     */
    private static Model convertMapToObject(Map<String, Object> map) {
        // Fills a new Model from one row map; the object is created first, so a failing entry
        // leaves a Model with only the earlier fields set rather than null.
        Model result = null;
        try {
            result = new Model();

            // id and dataSourceId go through toString, so a missing value for either throws here
            // and stops the rest of the conversion.
            result.setId(map.get(DEFAULT_PRIMARY_KEY).toString());
            result.setDataSourceId(map.get(DATA_SOURCE_ID).toString());
            result.setName((String) map.get(NAME));
            result.setDescription((String) map.get(DESCRIPTION));
            result.setStatus((String) map.get(STATUS_COLUMN));
            result.setType((String) map.get(TYPE));
            result.setSubType((String) map.get(SUB_TYPE));

            // Flags are cast straight to Boolean, so the row map must already hold Boolean values
            // for these columns or the cast throws.
            result.setIsBestModel((Boolean) map.get(IS_BEST_MODEL));
            result.setIsSelectedModel((Boolean) map.get(IS_SELECTED_MODEL));
            result.setIsExplainedModel((Boolean) map.get(IS_EXPLAINED_MODEL));
            result.setIsTrained((Boolean) map.get(IS_TRAINED));
            result.setIsTested((Boolean) map.get(IS_TESTED));
            result.setDefaultConfiguration((String) map.get(DEFAULT_CONFIGURATION));
            result.setConfiguration((String) map.get(CONFIGURATION));

            // Counters and testingSize are cast to Double, so the row map must hold Double values
            // for them.
            result.setCorrect((Double) map.get(CORRECT));
            result.setIncorrect((Double) map.get(INCORRECT));
            result.setTotal((Double) map.get(TOTAL));
            result.setAccuracy((Double) map.get(ACCURACY));

            result.setPath((String) map.get(PATH));
            result.setCustomFilePath((String) map.get(CUSTOM_FILE_PATH));
            result.setCustomModuleName((String) map.get(CUSTOM_MODULE_NAME));
            result.setCustomMethodName((String) map.get(CUSTOM_METHOD_NAME));
            result.setTestingSize((Double) map.get(TESTING_SIZE));
            // Texts become UTF-8 strings and files stay bytes, each after the decompress step
            // below.
            result.setModelString(decompressToString((byte[]) map.get(MODEL_STRING)));
            result.setModelJSON(decompressToString((byte[]) map.get(MODEL_JSON)));
            result.setModelGraph(decompressToString((byte[]) map.get(MODEL_GRAPH)));
            result.setMainFile(decompress((byte[]) map.get(MAIN_FILE)));
            result.setSecondaryFile(decompress((byte[]) map.get(SECONDARY_FILE)));
            result.setAttributesHeader(decompress((byte[]) map.get(ATTRIBUTES_HEADER)));

            result.setCreatedUserId((String) map.get("createdUserId"));
            // Timestamps go through TimestampFormat.tsChecker instead of a direct cast.
            result.setCreatedTimestamp(TimestampFormat.tsChecker(map.get("createdTimestamp")));
            result.setLastUpdatedUserId((String) map.get("lastUpdatedUserId"));
            result.setLastUpdatedTimestamp(TimestampFormat.tsChecker(map.get("lastUpdatedTimestamp")));

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    // Stored compressed (texts by updateObjects, binaries by WekaModel) or as given (insertObject, updateObject, PythonModel): both read back
    private static byte[] decompress(byte[] bytes) throws Exception {
        // A null from Util.decompress selects the input bytes unchanged, which is how values
        // stored uncompressed come back.
        byte[] result = Util.decompress(bytes);
        return result != null ? result : bytes;
    }

    private static String decompressToString(byte[] bytes) throws Exception {
        // Decodes with UTF-8, the charset the write paths use to encode; when decompress yields
        // null the string is null too.
        byte[] result = decompress(bytes);
        return result != null ? new String(result, StandardCharsets.UTF_8) : null;
    }

    /**
     * Builds the column-keyed map for writes: booleans become 1 or 0, and every other field is put
     * as it is, nulls included.
     */
    private static Map<String, Object> convertObjectToMap(Model object) {
        Map<String, Object> result = null;
        try {
            result = new HashMap<String, Object>();

            result.put(DEFAULT_PRIMARY_KEY, object.getId());
            result.put(DATA_SOURCE_ID, object.getDataSourceId());
            result.put(NAME, object.getName());
            result.put(DESCRIPTION, object.getDescription());
            result.put(STATUS_COLUMN, object.getStatus());
            result.put(TYPE, object.getType());
            result.put(SUB_TYPE, object.getSubType());
            // Unboxing here means a null flag throws; the error is logged and the map returned
            // holds only the entries from id through subType.
            if (object.getIsBestModel()) {
                result.put(IS_BEST_MODEL, 1);
            } else {
                result.put(IS_BEST_MODEL, 0);
            }
            if (object.getIsSelectedModel()) {
                result.put(IS_SELECTED_MODEL, 1);
            } else {
                result.put(IS_SELECTED_MODEL, 0);
            }
            if (object.getIsExplainedModel()) {
                result.put(IS_EXPLAINED_MODEL, 1);
            } else {
                result.put(IS_EXPLAINED_MODEL, 0);
            }
            if (object.getIsTrained()) {
                result.put(IS_TRAINED, 1);
            } else {
                result.put(IS_TRAINED, 0);
            }
            if (object.getIsTested()) {
                result.put(IS_TESTED, 1);
            } else {
                result.put(IS_TESTED, 0);
            }
            result.put(DEFAULT_CONFIGURATION, object.getDefaultConfiguration());
            result.put(CONFIGURATION, object.getConfiguration());

            result.put(CORRECT, object.getCorrect());
            result.put(INCORRECT, object.getIncorrect());
            result.put(TOTAL, object.getTotal());
            result.put(ACCURACY, object.getAccuracy());

            result.put(PATH, object.getPath());
            result.put(CUSTOM_FILE_PATH, object.getCustomFilePath());
            result.put(CUSTOM_MODULE_NAME, object.getCustomModuleName());
            result.put(CUSTOM_METHOD_NAME, object.getCustomMethodName());
            result.put(TESTING_SIZE, object.getTestingSize());
            // Texts are put as strings here; the insert and update paths remove them or re-encode
            // them before they reach the database.
            result.put(MODEL_STRING, object.getModelString());
            result.put(MODEL_JSON, object.getModelJSON());
            result.put(MODEL_GRAPH, object.getModelGraph());
            result.put(MAIN_FILE, object.getMainFile());
            result.put(SECONDARY_FILE, object.getSecondaryFile());
            result.put(ATTRIBUTES_HEADER, object.getAttributesHeader());

            // Audit keys are plain string literals, not constants; the update paths remove the two
            // created keys by these same literals.
            result.put("createdUserId", object.getCreatedUserId());
            result.put("createdTimestamp", object.getCreatedTimestamp());
            result.put("lastUpdatedUserId", object.getLastUpdatedUserId());
            result.put("lastUpdatedTimestamp", object.getLastUpdatedTimestamp());

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }
}
