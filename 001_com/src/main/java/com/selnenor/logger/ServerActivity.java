/*
 * Server-side activity helpers. Two setLog overloads send a one-line message to the logger at a
 * level chosen by the STATUS. Two formatters turn a map or a ServerActivity into text, and
 * getActivityString supplies the content Activity.writeLogFileActivity writes for this subclass.
 */
package com.selnenor.logger;

import com.selnenor.configuration.Log;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerActivity extends Activity {

    /**
     * Hides Activity's logger, so this class's methods log under ServerActivity's name.
     */
    static Logger logger = LogManager.getLogger(ServerActivity.class.getName());

    /**
     * The message is type, prefix, is, status and suffix joined by spaces; for example INSERT user
     * is FAIL id 3 is logged at warn. PASS logs at info, FAIL and INCONCLUSIVE at warn, and ERROR
     * at error. The returned PASS means the message was logged, not that the activity passed; a
     * null status makes the switch throw, and ERROR is returned.
     */
    public static Activity.STATUS setLog(Activity.DATA_SOURCE_TYPE type, Activity.STATUS status, String prefixMessage, String suffixMessage) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            switch (status) {
                case PASS:
                    logger.info(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
                case FAIL:
                    logger.warn(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
                case INCONCLUSIVE:
                    logger.warn(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
                case ERROR:
                    logger.error(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
            }
            result = Activity.STATUS.PASS;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        return result;
    }

    /**
     * Same level choice and message shape as the DATA_SOURCE_TYPE overload, with an AI_TYPE such
     * as TRAIN at the start.
     */
    public static Activity.STATUS setLog(Activity.AI_TYPE type, Activity.STATUS status, String prefixMessage, String suffixMessage) {
        Activity.STATUS result = Activity.STATUS.INCONCLUSIVE;
        try {
            switch (status) {
                case PASS:
                    logger.info(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
                case FAIL:
                    logger.warn(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
                case INCONCLUSIVE:
                    logger.warn(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
                case ERROR:
                    logger.error(type + " " + prefixMessage + " is " + status + " " + suffixMessage);
                    break;
            }
            result = Activity.STATUS.PASS;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            result = Activity.STATUS.ERROR;
        }
        return result;
    }

    /**
     * Builds {k1:v1, k2:v2} in keySet order by appending key:value pairs, then deletes the last
     * two characters to drop the trailing comma and space. An empty map leaves just {, so the
     * delete gets a negative start and throws, and null is returned.
     */
    public static String getStringFromMap(Map<String, Object> map) {
        String result = null;
        try {
            StringBuilder mapAsString = new StringBuilder("{");
            for (String key : map.keySet()) {
                mapAsString.append(key + ":" + map.get(key) + ", ");
            }
            mapAsString.delete(mapAsString.length() - 2, mapAsString.length()).append("}");

            result = mapAsString.toString();

            return result;

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

    /**
     * Five fields as in Activity.toString, but ending with ; and without a timestamp; returns null
     * for a null object.
     */
    public static String getActivityString(ServerActivity object) {
        String result = null;
        try {
            if (object != null) {
                result = new StringBuilder(String.valueOf(object.getId())).append(",")
                        .append(object.getUserId()).append(",")
                        .append(object.getUserName()).append(",")
                        .append(object.getActivity()).append(",")
                        .append(object.getActivityStatus()).append(";").toString();
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return result;
    }

}
