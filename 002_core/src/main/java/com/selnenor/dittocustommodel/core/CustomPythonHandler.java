package com.selnenor.dittocustommodel.core;

import com.selnenor.data.file.CustomFileHandler;

import java.util.List;
import java.util.Map;

public class CustomPythonHandler {
		
	public static final String DEFAULT_ENTRY = "/api/django";
	public static final String DEFAULT_DEPENDENCIES_MANAGER_ENDPONT = "/dependencies/";
	public static final String DEFAULT_EVALUATING_ENDPONT = "/evaluate/";
	
	/**
	 * Determines if a given directory and file denotes a Python-based model.
	 * This method checks if the specified file is among the Python files
	 * found in the directory.
	 *
	 * @param directoryPath the path of the directory to search for the file
	 * @param fileName the name of the file to check
	 * @return true if the file is found among the Python files, false otherwise
	 */
	public static boolean isPythonBased(String directoryPath, String fileName) {
		// Retrieve all Python files from the directory
		List<String> pythonFiles = findAllPythonFiles(directoryPath);
		
		// Check if the specified file exists in the list of Python files
		if (CustomFileHandler.fileExists(pythonFiles, fileName)) {
			return true;
		}
		
		// Return false if the file does not exist or is not Python-based
		return false;
	}

	/**
     * Generates the Django API URL for dependencies based on the provided configuration.
     *
     * @param configuration a map containing the configuration parameters for the API URL
     * @return the generated API URL for dependencies
     */
    public static String generateTrainingApiUrl(Map<String, String> configuration) {
        return generateCustomApiUrl(configuration, DEFAULT_DEPENDENCIES_MANAGER_ENDPONT);
    }

    /**
     * Generates the Django API URL for evaluation based on the provided configuration.
     *
     * @param configuration a map containing the configuration parameters for the API URL
     * @return the generated API URL for evaluation
     */
    public static String generateEvaluationApiUrl(Map<String, String> configuration) {
        return generateCustomApiUrl(configuration, DEFAULT_EVALUATING_ENDPONT);
    }
	
	/**
     * Generates the Django API URL based on the provided configuration and default parameters.
     * The URL will be constructed using the provided API URL from the configuration map,
     * and the specified endpoint URL will be appended based on whether the API URL already contains
     * a path or not.
     *
     * @param configuration a map containing the configuration parameters for the API URL
     * @param endPointURL   the custom endpoint to be appended to the base URL
     * @return the complete Django API URL
     */
	private static String generateCustomApiUrl(Map<String, String> configuration, String endPointURL) {	    
	    // Get the base API URL from the provided configuration
	    String apiUrl = configuration.get("CUSTOM_MODEL_API_URL");

	    // Remove trailing slash if it exists, to ensure consistent URL structure
	    apiUrl = apiUrl.replaceAll("/$", "");

	    // If the API URL already has a path after the host, append the endpoint directly.
	    // Otherwise, append the default context path DEFAULT_ENTRY followed by the endpoint.
	    if (apiUrl.matches(".*/.+/[^/]+$")) {
	        return apiUrl + endPointURL;
	    } else {
	        return apiUrl + DEFAULT_ENTRY + endPointURL;
	    }
	}
	
	/**
	 * Finds all Python (.py) files in a specified directory.
	 * 
	 * @param directoryPath the path of the directory to search
	 * @return a list of Python files found in the directory
	 */
	private static List<String> findAllPythonFiles(String directoryPath) {
		// List all files with the extension ".py" in the specified directory
		List<String> pythonFiles = CustomFileHandler.listFilesInDirectory(directoryPath, "py");
		
		// Return the list of Python files found
		return pythonFiles;
	}
	
}
