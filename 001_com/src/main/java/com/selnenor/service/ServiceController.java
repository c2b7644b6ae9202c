/*
 * Queries, starts and stops an operating-system service by running the Windows sc command; for any
 * other OPERATING_SYSTEM_TYPE, each method skips the work and returns its INCONCLUSIVE value.
 * startService and stopService run sc through execute, wait three seconds, then call
 * getServiceStatus and report PASS only when the queried state matches the requested one. execute
 * runs a command and returns only its last output line, which getServiceStatus reads as a find /C
 * match count.
 */
package com.selnenor.service;

import com.selnenor.logger.Activity.STATUS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceController {

    static Logger logger = LogManager.getLogger(ServiceController.class.getName());

    /**
     * INCONCLUSIVE covers unsupported systems and every Windows state other than stopped or
     * running.
     */
    public enum SERVICE_STATUS{
        OFF, ON, INCONCLUSIVE
    }

    public enum OPERATING_SYSTEM_TYPE{
        WINDOWS, LINUX, MACOS
    }

    public static SERVICE_STATUS getServiceStatus(String serviceName, OPERATING_SYSTEM_TYPE osType){
        SERVICE_STATUS result = SERVICE_STATUS.INCONCLUSIVE;

        switch(osType){
            case WINDOWS:
                // find requires its search string in double quotes, so the quotes are part of each
                // entry.
                String[] windowsServiceStatus = {"\"STOPPED\"","\"STARTPENDING\"","\"STOPPENDING\"","\"RUNNING\"","\"CONTINUEPENDING\"","\"PAUSEPENDING\"","\"PAUSED\""};
                String tempStatus = null;

                for (String status : windowsServiceStatus) {
                    // find /C prints how many lines of the sc output contain the word, so the
                    // result is 1 when the service is in that state and 0 otherwise. A later match
                    // in this array overwrites an earlier one.
                    String[] checkStatusScript = { "cmd.exe", "/c", "sc", "query", serviceName, "|", "find", "/C",status};
                    if (execute(checkStatusScript).contains("1")){
                        tempStatus = status;
                    }
                }

                // == compares references. It matches here because tempStatus is always one of the
                // array's literal constants, and identical literals are interned.
                if(tempStatus == "\"STOPPED\""){
                    result = SERVICE_STATUS.OFF;
                    break;
                } else if (tempStatus == "\"RUNNING\""){
                    result = SERVICE_STATUS.ON;
                    break;
                } else{
                    result = SERVICE_STATUS.INCONCLUSIVE;
                    break;
                }
            default:
                break;
        }
        return result;
    }

    public static STATUS startService(String serviceName, OPERATING_SYSTEM_TYPE osType) throws InterruptedException {
        STATUS result = STATUS.INCONCLUSIVE;

        switch(osType){
            case WINDOWS:
                String[] startScript = { "cmd.exe", "/c", "sc", "start", serviceName};
                execute(startScript);
                // The service gets three seconds to change state before it is queried, so a slower
                // start reports FAIL.
                Thread.sleep(3000);
                if(getServiceStatus(serviceName,osType) == SERVICE_STATUS.ON){
                    result = STATUS.PASS;
                    break;
                } else {
                    result = STATUS.FAIL;
                    break;
                }
            default:
                break;
        }
        return result;
    }

    public static STATUS stopService(String serviceName, OPERATING_SYSTEM_TYPE osType) throws InterruptedException {
        STATUS result = STATUS.INCONCLUSIVE;

        switch(osType){
            case WINDOWS:
                String[] stopScript = { "cmd.exe", "/c", "sc", "stop", serviceName};
                execute(stopScript);
                Thread.sleep(3000);
                // A service still stopping after the three-second wait is not OFF, so the result
                // is FAIL.
                if(getServiceStatus(serviceName,osType) == SERVICE_STATUS.OFF){
                    result = STATUS.PASS;
                    break;
                } else {
                    result = STATUS.FAIL;
                    break;
                }
            default:
                break;
        }
        return result;
    }

    private static String execute(String[] command){
        String result = null;
        try{
            // Merging stderr into stdout lets a single reader drain all output, and reading to the
            // end before waitFor keeps the child process from blocking on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader (inputStream);
            BufferedReader bufferedReader = new BufferedReader (inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Only the last line is kept, which for a find /C command is the count; a command
                // with no output leaves null.
                result = line;
            }
            process.waitFor();
        } catch(Exception ex){
            // Failures go to standard output rather than the class logger, and the method then
            // returns null or the last line read before the failure.
            System.out.println("Exception : " + ex);
        }

       return result;
    }
}
