/*
 * CustomModel links a stored model record to custom code that an external HTTP service runs,
 * sending JSON to it by POST. uploadCustomModelFile replaces the contents of the model's custom
 * folder and saves the model. trainModelWithoutSaving sends that folder's path to a dependencies
 * endpoint. evaluateInstance finds the data source's first output mapping, converts the instance's
 * string values, and posts them together with the path, module and method names. It then builds an
 * EvaluationResult from the reply. A URL is chosen only when CustomPythonHandler finds the module
 * among the folder's .py files.
 */
package com.selnenor.dittocustommodel.core;

import com.selnenor.ai.EvaluationResult;
import com.selnenor.configuration.Application;
import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.MasterCode;
import com.selnenor.core.Model;
import com.selnenor.data.file.CustomFileHandler;
import com.selnenor.logger.Activity.STATUS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Model. Its static methods take the model as an argument instead of using this, and they
 * need a Connection only to read or write the database.
 */
public class CustomModel extends Model{
	static Logger logger = LogManager.getLogger(CustomModel.class.getName());
	
	public static final String CUSTOM_MODEL_SUBTYPE = "CUSTOM";
	/**
	 * Holds one entry, CUSTOM_MODEL_SUBTYPE.
	 */
	public static final String[] MODEL_SUBTYPES = {CUSTOM_MODEL_SUBTYPE};
	
	/**
	 * Sets no fields, so every value stays at whatever Model gives by default.
	 */
	public CustomModel() {}	
	
	/**
	 * Constructor of {@link CustomModel}
	 * 
	 * @param modelKey - a modelKey object specifying the model key
	 * @param dataSource - a {@link DataSource} object to apply the model to
	 */
	public CustomModel(MasterCode modelKey , DataSource dataSource) {
		try {
			this.setName(modelKey.getAliasValue());
			this.setStatus("A");
			// The type comes from the key's parent key and the subtype from the key itself, so the
			// model is filed under the key's parent group.
			this.setType(modelKey.getParentKey());			
			this.setSubType(modelKey.getKey());
			this.setDataSourceId(dataSource.getId());
			// For example, alias "Scorer" and data source id 7 give the description "Scorer of
			// dataSourceId:7".
			this.setDescription(modelKey.getAliasValue() +" of dataSourceId:"+dataSource.getId());
			Model.resetImportantModels(this);
			Model.resetTrainedAndTestedModel(this);
			Model.resetModelPerformance(this);
			this.setTestingSize(DEFAULT_DOUBLE_VALUE);
			// The creator and the last updater are both the fixed agent name. The two timestamps
			// come from separate currentTimeMillis calls, so they can differ by a millisecond.
			this.setCreatedUserId("EVALUATION_AGENT");
		    this.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
			this.setLastUpdatedUserId("EVALUATION_AGENT");
			this.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
		}catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
			
	}
	
	/**
	 * Inner {@link Model} to {@link CustomModel} constructor
	 * 
	 * @param model - {@link Model}
	 */
	public CustomModel(Model model) {
		// Copies only the fields listed here. A field added to Model is lost in this conversion
		// unless it is also copied below.
		this.setId(model.getId());		
		this.setDataSourceId(model.getDataSourceId());
		this.setName(model.getName());
		this.setDescription(model.getDescription());
		this.setStatus(model.getStatus());
		this.setType(model.getType());		
		this.setSubType(model.getSubType());
		this.setIsBestModel(model.getIsBestModel());
		this.setIsSelectedModel(model.getIsSelectedModel());
		this.setIsExplainedModel(model.getIsExplainedModel());
		this.setIsTrained(model.getIsTrained());
		this.setIsTested(model.getIsTested());
		this.setConfiguration(model.getConfiguration());
		this.setCorrect(model.getCorrect());
		this.setIncorrect(model.getIncorrect());
		this.setTotal(model.getTotal());
		this.setAccuracy(model.getAccuracy());
		this.setPath(model.getPath());
		this.setCustomFilePath(model.getCustomFilePath());
		this.setCustomModuleName(model.getCustomModuleName());
		this.setCustomMethodName(model.getCustomMethodName());
		this.setTestingSize(model.getTestingSize());
		this.setModelString(model.getModelString());			
		this.setModelGraph(model.getModelGraph());
		this.setAttributesHeader(model.getAttributesHeader());	
		// A null main or secondary file is never passed to its setter, so the field keeps its
		// default value.
		if(model.getMainFile()!=null) {
			this.setMainFile(model.getMainFile());	
		}
		if(model.getSecondaryFile()!=null) {
			this.setSecondaryFile(model.getSecondaryFile());	
		}
		this.setCreatedUserId(model.getCreatedUserId());
	    this.setCreatedTimestamp(model.getCreatedTimestamp());
		this.setLastUpdatedUserId(model.getLastUpdatedUserId());
		this.setLastUpdatedTimestamp(model.getLastUpdatedTimestamp());		
		
	}
	
	/**
	 * Needs a non-null custom file path on the model. Every failure inside the try block reaches
	 * the caller as one RuntimeException.
	 */
	public static void uploadCustomModelFile(CustomModel customModel, Connection conn,  File[] customFile) {
        // Backslashes become forward slashes, so "C:\models\m1" becomes "C:/models/m1". This
        // normalized form is what gets stored at the end.
        String destinationDir = customModel.getCustomFilePath().replace("\\", "/");
        File directory = new File(destinationDir);
        
        // Runs before the try block. A failed mkdirs is only logged, and any later problem
        // surfaces when deleting or saving.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                logger.warn("Failed to create destination directory.");
            }
        }    

        try {
            // Check if customFile array is present and is not a single null entry
            boolean hasFiles = (customFile != null && !(customFile.length == 1 && customFile[0] == null));

            // With no files (a null array or a single null entry), the folder contents stay as
            // they are and only the path update and database save run.
            if (hasFiles) {
                // Delete existing files and folders in the destination directory
                boolean deleteSuccess = CustomFileHandler.deleteFilesOrFolders(destinationDir);
                if (deleteSuccess) {
                    logger.info("Existing files and folders at destination path have been successfully deleted.");

                    // Save new files to the destination directory
                    boolean saveSuccess = CustomFileHandler.saveFilesOrFolders(customFile, destinationDir);
                    if (saveSuccess) {
                        logger.info("New files have been successfully saved to destination path.");
                    } else {
                        throw new IOException("Failed to save new files to destination path.");
                    }
                } else {
                    throw new IOException("Failed to clear existing files and folders at destination path.");
                }
            }

            // Update the model's file path and save changes to the database
            customModel.setCustomFilePath(destinationDir);
            // Any result other than STATUS.ERROR counts as success.
            if (Model.updateObject(customModel, conn) == STATUS.ERROR) {
                throw new IOException("Failed to update the model in the database.");
            }
            logger.info("Model has been successfully updated in the database.");
        } catch (Exception e) {
            // RuntimeExceptions, including the IOExceptions thrown above, are also caught here and
            // wrapped, so the message is logged once before the rethrow.
            logger.error("An error occurred during file operations at destination path: {}", e.getMessage());
            throw new RuntimeException("An error occurred during file operations at destination path", e);
        }
    }
		
	/**
     * Evaluates a single instance using the provided model's API.
     * @param instanceMap   The instance to be evaluated.
     * @param model         The model used for evaluation.
     * @param userId        The ID of the user performing the evaluation.
     * @param conn          The database connection used to interact with the database.
     * @return An {@link EvaluationResult} object containing the result of the evaluation.
     * @throws RuntimeException If any error occurs during evaluation.
     */
	public static EvaluationResult evaluateInstance(Map<String, Object> instanceMap, CustomModel model, String userId, Connection conn) {
	    // Stays null only if an exception occurs. processResponse either returns a new object or
	    // throws.
	    EvaluationResult result = null;
	    
	    try {
	        Map<String,String> configuration = Application.getApplicationConfiguration();
	        
	        String apiURL = null;
	        // Guard clause: Ensure module name is set
	        String moduleName = model.getCustomModuleName();
	        // Only null is rejected here, not an empty string. This RuntimeException is caught by
	        // the generic catch below and wrapped a second time.
	        if (moduleName == null) {
	            throw new RuntimeException("Custom module name is null.");
	        }

	        // Lists the .py files in the model's custom folder and checks that the module name is
	        // among them. Otherwise apiURL stays null and the code goes on.
	        if(CustomPythonHandler.isPythonBased(model.getCustomFilePath(), moduleName)) {
	        	apiURL = CustomPythonHandler.generateEvaluationApiUrl(configuration);
	        }else {
	        	logger.warn("No handler for this custom model type "+moduleName+" yet.");
	        }
	        
	        // The data source is looked up by the model's id, and its output mappings name the
	        // field to read from the reply.
	        DataSource dataSource = DataSource.selectObjectByCondition("id", model.getDataSourceId(), conn);
	        List<DataSourceIOMapping> dsList = DataSourceIOMapping.getOutputMappings(dataSource, conn);
	        if (dsList.isEmpty()) {
	            throw new RuntimeException("No output class found in DataSource mappings.");
	        }
	        // Only the first output mapping is used. For example, a key of "risk" means the
	        // reply's data object must contain "risk".
	        String outputClass = dsList.get(0).getKey();

	        // The converted copy goes to the service, while the original map, still holding "id",
	        // is passed to processResponse so the result keeps that id.
	        Map<String, Object> processedMap = prepareInstance(instanceMap);

	        // Prepare JSON request
	        String jsonInputString = buildEvaluationJsonRequest(processedMap, model.getCustomFilePath(), model.getCustomModuleName(), model.getCustomMethodName());

	        // Make API call and process response
	        JSONObject jsonResponse = makeApiRequest(apiURL, jsonInputString);
	        result = processResponse(instanceMap, jsonResponse, outputClass, userId);

	        logger.debug("Instance id="+result.getId()+" has been successfully evaluated.");
	        
	    } catch (IOException | JSONException e) {
	        logger.error("Error during API interaction", e);
	        throw new RuntimeException("Error during API interaction", e);
	    } catch (Exception e) {
	        logger.error("Unexpected error occurred", e);
	        throw new RuntimeException("Unexpected error occurred", e);
	    }

	    return result;
	}
	
	/**
	 * Prepares a custom Python-based model by asking the custom model API to verify
	 * and install the dependencies found at the model's file path.
	 * Errors are logged and the model is returned unchanged.
	 *
	 * @param model the {@link CustomModel} object to be prepared
	 * @return the same {@link CustomModel} object
	 */
	    public static CustomModel trainModelWithoutSaving(CustomModel model) {
	    	
	        // Read before the guard below, even though an early return does not use it.
	        Map<String,String> configuration = Application.getApplicationConfiguration();	        
	        String apiURL = null;
	        
	        String moduleName = model.getCustomModuleName();

	        // Guard clause to check if moduleName is valid
	        if (moduleName == null || moduleName.isEmpty()) {
	            // Unlike evaluateInstance, an empty name is also rejected here, and the model is
	            // returned instead of an exception being thrown.
	            logger.warn("Custom module name is null or empty. Model will not be processed.");
	            return model;  // Return early if validation fails
	        }

	        // Catches only RuntimeExceptions, such as a JSONException (unchecked in org.json) from
	        // a reply or error body that is not JSON.
	        try {
	            // Check if the model is Python-based
	            if(CustomPythonHandler.isPythonBased(model.getCustomFilePath(), moduleName)) {    
	                apiURL = CustomPythonHandler.generateTrainingApiUrl(configuration);
	                
	                // Build the JSON request for the dependency check
	                JSONObject jsonObject = new JSONObject();
	                // The request carries only the folder path, with slashes normalized as in
	                // uploadCustomModelFile.
	                jsonObject.put("FILE_PATH", model.getCustomFilePath().replace("\\", "/"));                

	                String jsonInputString = jsonObject.toString();

	            // Make API call and process response
	            try {
	                // A non-200 reply throws IOException inside makeApiRequest. The inner catch
	                // logs it, and the method still returns the model.
	                JSONObject jsonResponse = makeApiRequest(apiURL, jsonInputString);

	                // Only an exact "OK" status counts as success. Anything else is logged with
	                // the reply's "message", or with a default text.
	                if (jsonResponse.has("status") && jsonResponse.getString("status").equals("OK")) {                
	                	logger.info("Dependencies verified and installed successfully.");
	                } else {
	                    String errorMessage = jsonResponse.optString("message", "Unknown error during dependency check");
	                    logger.error("API call failed: " + errorMessage);
	                }
	            } catch (IOException e) {
	            	logger.error("Error during API interaction", e);
	            }
	            } else {	       
	            	// The log shows the second element that parseFilename returns for the module
	            	// name.
	            	logger.warn("No handler for this custom model type: " + CustomFileHandler.parseFilename(moduleName)[1]);
	            }
	        } catch (RuntimeException e) {
	            logger.error("Error in model training: " + e.getMessage(), e);
	        }

	        // Always returns the same instance that was passed in, and nothing is saved.
	        return model;
	    }
	
    /**
     * Prepares the data instance by removing the id and converting values.
     */
    private static Map<String, Object> prepareInstance(Map<String, Object> instanceMap) {
        // Works on a copy so that removing "id" leaves the caller's map unchanged.
        Map<String, Object> instanceWithoutId = new HashMap<>(instanceMap);
        instanceWithoutId.remove("id");  // Remove 'id' from the map

        Map<String, Object> processedMap = new HashMap<>();

        for (Map.Entry<String, Object> entry : instanceWithoutId.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Convert string values to integer, double or boolean where they match; digit strings with a leading zero
            // or of more than 18 digits (like account numbers) stay text
            if (value instanceof String) {
                String strValue = (String) value;
                // Allows "0", or 1 to 18 digits with no leading zero. An 18-digit value is below
                // Long.MAX_VALUE (19 digits), so parseLong cannot overflow. "42" becomes 42L,
                // while "007", "-5" and "1e3" stay strings.
                if (strValue.matches("0|[1-9]\\d{0,17}")) {
                    value = Long.parseLong(strValue);
                } else if (strValue.matches("\\d+\\.\\d+")) {
                    value = Double.parseDouble(strValue);
                } else if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("false")) {
                    // Case-insensitive, so "TRUE" becomes true and "yes" stays text.
                    value = Boolean.parseBoolean(strValue);
                }
            }

            // Add processed value to the map
            processedMap.put(key, value);
        }

        // Values that are not strings, including nulls, pass through unchanged.
        return processedMap;
    }

    /**
     * Builds the JSON string request for the API call.
     */
    private static String buildEvaluationJsonRequest(Map<String, Object> processedMap, String customFilePath, String customModuleName, String customMethodName) {
        // The body has four keys: FILE_PATH, MODULE_NAME, METHOD_NAME and DATA. The converted
        // instance sits under DATA as a nested object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("FILE_PATH", customFilePath.replace("\\", "/"));
        // Only the first element that parseFilename returns for the module name is sent.
        jsonObject.put("MODULE_NAME", CustomFileHandler.parseFilename(customModuleName)[0]);
        jsonObject.put("METHOD_NAME", customMethodName);
        jsonObject.put("DATA", new JSONObject(processedMap));
        return jsonObject.toString();
    }

    /**
     * Sends the API request and returns the response as a JSONObject.
     */
    private static JSONObject makeApiRequest(String apiURL, String jsonInputString) throws IOException {
        // A null or malformed URL throws MalformedURLException, which is an IOException.
        URL url = new URL(apiURL);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Must be set before getOutputStream, or the request body cannot be written.
        connection.setDoOutput(true);

        // Write JSON input string to the connection
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = jsonInputString.getBytes("utf-8");
            os.write(input, 0, input.length);
        }

        // Check response code and handle response
        int responseCode = connection.getResponseCode();
        		
        logger.info("Response Code from API: " + responseCode);

        // Read and parse the response
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // Lines are joined without separators. This is enough for JSON, where line breaks are
            // only whitespace.
            try (Scanner scanner = new Scanner(connection.getInputStream(), "utf-8")) {
                StringBuilder responseStringBuilder = new StringBuilder();
                while (scanner.hasNext()) {
                    responseStringBuilder.append(scanner.nextLine());
                }
                return new JSONObject(responseStringBuilder.toString());
            }
        } else {
            // The error body is parsed as JSON with "status" and "errors" keys. If it is not valid
            // JSON, a JSONException escapes instead of the IOException below.
            try (Scanner scanner = new Scanner(connection.getErrorStream(), "utf-8")) {
                StringBuilder errorResponse = new StringBuilder();
                while (scanner.hasNext()) {
                    errorResponse.append(scanner.nextLine());
                }
                JSONObject errorJSON = new JSONObject(errorResponse.toString());
                logger.error(errorJSON.get("status") + " caused by " + errorJSON.get("errors"));
            }
            // Every code other than 200, including other 2xx codes, is treated as a failure.
            throw new IOException("API call failed with response code " + responseCode);
        }
    }

    /**
     * Processes the response from the API and builds the EvaluationResult object.
     */
    private static EvaluationResult processResponse(Map<String, Object> instanceMap, JSONObject jsonResponse, String outputClass, String userId) {
        EvaluationResult result = new EvaluationResult();

        // Checks run in order: status "OK", then a non-null data field, then the output key. Each
        // failed check throws with its own message.
        if (jsonResponse.has("status") && jsonResponse.getString("status").equals("OK")) {
            if (jsonResponse.has("data") && !jsonResponse.isNull("data")) {
                JSONObject dataJson;
                // data may arrive as a nested object or as a string holding JSON. Both end up as
                // dataJson.
                Object dataField = jsonResponse.get("data");

                // Handle different types of 'data' field
                if (dataField instanceof JSONObject) {
                    dataJson = (JSONObject) dataField;
                } else if (dataField instanceof String) {
                    try {
                        dataJson = new JSONObject((String) dataField);
                    } catch (JSONException e) {
                        logger.error("Invalid JSON format for 'data' field", e);
                        throw new RuntimeException("Invalid format for 'data' field: " + dataField);
                    }
                } else {
                    throw new RuntimeException("Unexpected type for 'data' field: " + dataField.getClass().getName());
                }

                if (dataJson.has(outputClass)) {
                    String assignedClass = dataJson.getString(outputClass);
                    // Keeps the default when the reply has no probability. This case is only
                    // logged at debug level, not treated as an error.
                    Double probability = EvaluationResult.DEFAULT_DOUBLE_VALUE;
                    if (dataJson.has("probability")) {
                    	Object probabilityValue = dataJson.get("probability");

	                    // Accepts a JSON number, or a string that Double.parseDouble can read,
	                    // such as "0.82".
	                    if (probabilityValue instanceof Number) {
	                        probability = ((Number) probabilityValue).doubleValue();
	                    } else if (probabilityValue instanceof String) {
	                        try {
	                            probability = Double.parseDouble((String)probabilityValue);
	                        } catch (NumberFormatException e) {
	                            throw new RuntimeException("Invalid probability format: " + probabilityValue);
	                        }
	                    } else {
	                        throw new RuntimeException("Unexpected probability type: " + probabilityValue.getClass().getName());
	                    }
                    }else {
                    	logger.debug("Missing required fields probability in response data.");
                    }
                    	

                    // Holds a single entry, mapping the assigned class to its probability. For
                    // example, data {"risk":"high","probability":"0.82"} with output class "risk"
                    // gives the output {risk=high} and the probabilities {high=0.82}.
                    Map<String, Double> probabilitiesMap = new HashMap<>();
                    probabilitiesMap.put(assignedClass, probability);
                    
                    Map<String, Object> outputMap = new HashMap<>();  
                    outputMap.put(outputClass, assignedClass);

                    // Build the evaluation result object
                    if (instanceMap.get("id") != null) result.setId(instanceMap.get("id").toString());
                    // Stores the original instance, id included, not the converted map that was
                    // sent.
                    result.setInputInstanceMap(instanceMap);
                    result.setOutputInstanceMap(outputMap);
                    result.setProbabilitiesMap(probabilitiesMap);
                    // Read from the top level of the reply, not from data.
                    result.setMatchingRule(jsonResponse.optString("matchingRule", "N/A"));  // Handle missing matchingRule
                    // The creator is the fixed agent name, while the last updater is the user who
                    // asked for the evaluation.
                    result.setCreatedUserId("EVALUATION_AGENT");
	        		result.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
	        		result.setLastUpdatedUserId(userId);
	        		result.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
	        		
                } else {
                    throw new RuntimeException("Missing required fields "+outputClass+" in response data.");
                }
            } else {
                throw new RuntimeException("Missing or null 'data' field in response.");
            }
        } else {
            // The failure message also comes from the top level of the reply.
            throw new RuntimeException("API call failed: " + jsonResponse.optString("message", "Unknown error"));
        }

        return result;
    }


}
