/*
 * Loads application settings as a string map from a text file of "key: value" lines, by default
 * configuration/application.properties under the process's working directory. Each line is split
 * at its first colon only and both parts are trimmed, so "a: b:c" gives key "a" and value "b:c".
 * Lines without a colon are skipped, and a repeated key keeps its last value. Any failure, such as
 * a missing file, is logged, and the map built so far is returned, which is empty if the file
 * cannot be opened.
 */
package com.selnenor.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Application
{
    static Logger logger = LogManager.getLogger(Application.class.getName());
    
    public static Map<String, String> getApplicationConfiguration()
    {
        // A null path makes the overload below use the default location.
        return getApplicationConfiguration(null);
    }
    
    public static Map<String, String> getApplicationConfiguration(String applicationConfigurationFile)
    {
        Map<String, String> result = null;
        
        try
        {
            result = new HashMap<String, String>();
            if (applicationConfigurationFile == null)
            {
                String currentDirectory = System.getProperty("user.dir");
                applicationConfigurationFile = currentDirectory + "/configuration/application.properties";
            }
            logger.debug("Application Configuration File: " + applicationConfigurationFile);
            
            File file = new File(applicationConfigurationFile);
            Scanner fileScanner = new Scanner(file);
            while (fileScanner.hasNextLine())
            {
                String line = fileScanner.nextLine();
                if (line != null && line != "")
                {
                    String[] values = line.split(":", 2);
                    if (values.length >= 2)
                    {
                        result.put(values[0].trim(), values[1].trim());
                    }
                }
            }
            fileScanner.close();
        }
        catch (Exception e)
        {
            logger.error(Log.getAllStackTraces(e));
        }
        
        return result;
    }
}
