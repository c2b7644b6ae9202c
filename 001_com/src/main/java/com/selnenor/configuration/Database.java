/*
 * Reads database settings into a map of trimmed strings from colon-separated lines, by default
 * from configuration/database.properties relative to user.dir. Splitting stops at the first colon,
 * so values may contain colons themselves; a line with no colon is ignored, and a later duplicate
 * key replaces an earlier one. Errors are logged rather than thrown, so callers get an empty or
 * partial map, not null.
 */
package com.selnenor.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Database
{
    static Logger logger = LogManager.getLogger(Database.class.getName());
    
    public static Map<String, String> getDatabaseConfiguration()
    {
        return getDatabaseConfiguration(null);
    }
    
    public static Map<String, String> getDatabaseConfiguration(String databaseConfigurationFile)
    {
        Map<String, String> result = null;
        
        try
        {
            result = new HashMap<String, String>();
            if (databaseConfigurationFile == null)
            {
                String currentDirectory = System.getProperty("user.dir");
                databaseConfigurationFile = currentDirectory + "/configuration/database.properties";
            }
            logger.debug("Database Configuration File: " + databaseConfigurationFile);
            
            File file = new File(databaseConfigurationFile);
            Scanner fileScanner = new Scanner(file);
            while (fileScanner.hasNextLine())
            {
                String line = fileScanner.nextLine();
                if (line != null && line != "")
                {
                    String[] values = line.split(":", 2);
                    // An empty line splits into a single piece and fails this check, as does any
                    // line without a colon.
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
