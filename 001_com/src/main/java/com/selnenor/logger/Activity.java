/*
 * Base audit record for user activity, plus file helpers that read and write it under the working
 * directory's logs folder. The record holds an id, user id, user name, activity text and a STATUS,
 * and toString joins them with commas. writeLogFileActivity picks its output by subclass: a
 * ServerActivity overwrites the file with getActivityString's text, and a ClientActivity appends
 * one line of its own toString.
 */
package com.selnenor.logger;

import com.selnenor.configuration.Log;
import com.selnenor.core.AuditableRecords;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Activity extends AuditableRecords {

    /**
     * Outcome of an activity; ServerActivity.setLog maps each value to a log level and
     * ClientActivity parses it back from text by name.
     */
    public enum STATUS {

        PASS, FAIL, INCONCLUSIVE, ERROR;

    }

    /**
     * Kind of data operation named at the start of a ServerActivity.setLog message.
     */
    public enum DATA_SOURCE_TYPE {

        SELECT, INSERT, UPDATE, DELETE;

    }

    /**
     * Kind of AI step named at the start of the other ServerActivity.setLog message.
     */
    public enum AI_TYPE {

        DEFAULT_CREATE, TRAIN, TEST, EVALUATE, PRE_PROCESS, PROCESS, POST_PROCESS;

    }

    static Logger logger = LogManager.getLogger(Activity.class.getName());

    private String id;

    private String userId;

    private String userName;

    private String activity;

    private Activity.STATUS activityStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public STATUS getActivityStatus() {
        return activityStatus;
    }

    public void setActivityStatus(STATUS activityStatus) {
        this.activityStatus = activityStatus;
    }

    @Override
    public String toString() {
        // Fields are joined with commas in declaration order, with null fields as the text null; a
        // comma inside a field would shift the columns for any reader that splits on commas.
        String result = null;
        try {
            if (this != null) {
                result = new StringBuilder(String.valueOf(getId())).append(",")
                        .append(getUserId()).append(",")
                        .append(getUserName()).append(",")
                        .append(getActivity()).append(",")
                        .append(getActivityStatus()).toString();
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Only builds the path user.dir/logs/name; no file is opened or checked, so a missing file
     * still yields a File object.
     */
    public static File readLogFile(String logFileName) {
        File result = null;
        try {
            logger.info("Read Log File: " + logFileName);
            String currentDirectory = System.getProperty("user.dir");

            result = new File(currentDirectory + "/logs/" + logFileName);

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    public static Boolean writeLogFileActivity(String logFileName, Activity activity) {
        Boolean result = false;
        try {
            logger.debug("Write Log File Activity: " + logFileName);
            String currentDirectory = System.getProperty("user.dir");

            File file = new File(currentDirectory + "/logs/" + logFileName);

            FileWriter fileWriter = null;

            String content = activity.toString();

            // ServerActivity: FileWriter without append truncates the file, so it holds only the
            // latest record. ClientActivity: append mode adds one line per call, in the
            // seven-field form that ClientActivity.readLogFileActivity parses.
            if (activity instanceof ServerActivity) {
                fileWriter = new FileWriter(file);

                content = ServerActivity.getActivityString((ServerActivity) activity);

                fileWriter.write(content);
            } else if (activity instanceof ClientActivity) {

                fileWriter = new FileWriter(file, true);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                PrintWriter output = new PrintWriter(bufferedWriter);

                output.println(content);

                output.close();
                bufferedWriter.close();
            }

            fileWriter.close();

            // True only when writing and closing finished without an exception; any exception is
            // logged and false is returned.
            result = true;

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }
}
