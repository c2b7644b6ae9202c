/*
 * Parses LDAP settings from configuration/ldap.properties under the working directory, or from a
 * given path, into a key-to-value map. Each line is cut at its first colon into a trimmed key and
 * value, lines with no colon are dropped, and the last occurrence of a key wins. Exceptions are
 * only logged, so an unreadable file yields an empty map.
 */
package com.selnenor.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAP
{
    static Logger logger = LogManager.getLogger(LDAP.class.getName());
    
    public static Map<String, String> getLdapConfiguration()
    {
        return getLdapConfiguration(null);
    }
    
    public static Map<String, String> getLdapConfiguration(String ldapConfigurationFile)
    {
        Map<String, String> result = null;
        
        try
        {
            result = new HashMap<String, String>();
            if (ldapConfigurationFile == null)
            {
                String currentDirectory = System.getProperty("user.dir");
                ldapConfigurationFile = currentDirectory + "/configuration/ldap.properties";
            }
            logger.debug("LDAP Configuration File: " + ldapConfigurationFile);
            
            File file = new File(ldapConfigurationFile);
            Scanner fileScanner = new Scanner(file);
            while (fileScanner.hasNextLine())
            {
                String line = fileScanner.nextLine();
                if (line != null && line != "")
                {
                    String[] values = line.split(":", 2);
                    // Limit 2 keeps everything after the first colon in the value, so "x: y:z"
                    // stores "y:z" under "x".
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
