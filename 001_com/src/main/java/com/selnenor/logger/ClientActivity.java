/*
 * Client-side activity record that adds the client IP address; its toString writes seven
 * comma-separated fields, which readLogFileActivity parses back line by line from a log file.
 */
package com.selnenor.logger;

import com.selnenor.configuration.Log;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientActivity extends Activity {

    static Logger logger = LogManager.getLogger(ClientActivity.class.getName());

    private String clientIPAddress;

    public String getClientIPAddress() {
        return clientIPAddress;
    }

    public void setClientIPAddress(String clientIPAddress) {
        this.clientIPAddress = clientIPAddress;
    }

    /**
     * Field order here must match the indices read in readLogFileActivity: id, user id, user name,
     * activity, status, IP, created timestamp.
     */
    @Override
    public String toString() {
        String result = null;

        try {
            if (this != null) {
                result = new StringBuilder(String.valueOf(getId())).append(",")
                        .append(getUserId()).append(",")
                        .append(getUserName()).append(",")
                        .append(getActivity()).append(",")
                        .append(getActivityStatus()).append(",")
                        .append(getClientIPAddress()).append(",")
                        .append(getCreatedTimestamp()).toString();
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Returns one entry per line of logs/name under the working directory, in file order; if
     * parsing throws, the error is logged and the entries read so far are returned, and an empty
     * list is returned when the file can't be opened.
     */
    public static List<ClientActivity> readLogFileActivity(String logFileName) {
        List<ClientActivity> results = null;
        try {
            logger.debug("Read Log File Activity: " + logFileName);
            results = new ArrayList<>();

            String currentDirectory = System.getProperty("user.dir");

            File file = new File(currentDirectory + "/logs/" + logFileName);

            Scanner fileScanner = new Scanner(file);
            while (fileScanner.hasNextLine()) {
                ClientActivity result = new ClientActivity();
                String line = fileScanner.nextLine();
                if (line != null && line != "") {
                    String[] values = line.split(",");
                    // Lines with fewer than seven fields still add a ClientActivity whose fields
                    // are all unset.
                    if (values.length >= 7) {
                        result.setId(values[0]);
                        result.setUserId(values[1]);
                        result.setUserName(values[2]);
                        result.setActivity(values[3]);
                        // valueOf needs an exact STATUS name, and Timestamp.valueOf needs the
                        // yyyy-mm-dd hh:mm:ss[.f] form that Timestamp.toString writes; a field
                        // written as the text null makes either one throw.
                        result.setActivityStatus(STATUS.valueOf(values[4]));
                        result.setClientIPAddress(values[5]);
                        result.setCreatedTimestamp(Timestamp.valueOf(values[6]));
                    }
                }
                results.add(result);
            }

            fileScanner.close();

            return results;

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return results;
    }
}
