/*
 * Reads log data for display with the newest entry first. A server log file is read line by line,
 * client activity comes from ClientActivity.readLogFileActivity, and each list is then copied out
 * in reverse order. Failures are logged and answered with what was collected so far, or with an
 * empty list.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.logger.ClientActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class SettingsServiceImpl implements SettingsService {

    static Logger logger = LogManager.getLogger(SettingsServiceImpl.class.getName());

    /**
     * If the file cannot be opened, or a read fails part way, the catch falls through and returns
     * the lines read so far in file order, not reversed.
     */
    @Override
    public List<String> convertServerLogFileToStringList(File logFile) {

        List<String> list = new ArrayList<String>();

        try {

            Scanner fileScanner = new Scanner(logFile);

            while(fileScanner.hasNextLine()) {

                String line = fileScanner.nextLine();

                list.add(line);
            }

            fileScanner.close();

            return reverseArrayList(list);
        }
        catch (Exception e) {
            logger.error("convertServerLogFileToStringList_" + e);
            logger.error(Log.getAllStackTraces(e));
        }

        return list;
    }

    /**
     * If reading the log throws, the empty list set here is the result.
     */
    @Override
    public List<ClientActivity> getClientLog(String logFileName) {

        List<ClientActivity> clientLog = new ArrayList<ClientActivity>();
        
        try {

            clientLog = reverseClientArrayList(ClientActivity.readLogFileActivity(logFileName));

        }
        catch (Exception e) {
            logger.error("getClientLog_" + e);
            logger.error(Log.getAllStackTraces(e));
        }

        return clientLog;

    }

    /**
     * Builds a new list from the last element to the first and leaves the input unchanged; for [a,
     * b, c] it returns [c, b, a]. reverseClientArrayList does the same for ClientActivity entries.
     */
    public List<String> reverseArrayList(List<String> list) {

        List<String> revArrayList = new ArrayList<String>();

        try {

            for (int i = list.size() - 1; i >= 0; i--) { 

                revArrayList.add(list.get(i));

            }
        }
        catch (Exception e) {
            logger.error("reverseArrayList_" + e);
            logger.error(Log.getAllStackTraces(e));
        }

        return revArrayList; 

    }

    public List<ClientActivity> reverseClientArrayList(List<ClientActivity> list) {

        List<ClientActivity> revArrayList = new ArrayList<ClientActivity>();

        try {

            for (int i = list.size() - 1; i >= 0; i--) { 

                revArrayList.add(list.get(i));

            }
        }
        catch (Exception e) {
            logger.error("reverseClientArrayList_" + e);
            logger.error(Log.getAllStackTraces(e));
        }

        return revArrayList; 

    }
    
}
