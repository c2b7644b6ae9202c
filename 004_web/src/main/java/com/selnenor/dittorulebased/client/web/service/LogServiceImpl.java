/*
 * Writes a client activity to the client log file. It first fills the activity with the user's id
 * and name, the request's remote address and the current time. It then passes the activity to
 * Activity.writeLogFileActivity, using the file name from the application configuration. Any
 * exception is caught and logged, so writeClientLog returns normally even when writing fails.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Log;
import com.selnenor.core.User;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import java.io.File;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class LogServiceImpl implements LogService {

    static Logger logger = LogManager.getLogger(LogServiceImpl.class.getName());

    @Autowired
    private UserServiceImpl userServiceImpl = new UserServiceImpl();

    @Override
    public void writeClientLog(ClientActivity activity, String contextUserName) {

        // A controller passes an activity without text or status when the form was refused by its validator:
        // nothing was done, and ClientActivity.readLogFileActivity cannot read a line with a null status
        if (activity.getActivityStatus() == null) {
            return;
        }

        try {
            User user = userServiceImpl.getUserByContextUserName(contextUserName);
            // An unknown user leaves the activity's user id and name as they came in, and the line
            // is still written.
            if (user != null) {
                activity.setUserId(user.getId());
                activity.setUserName(user.getUserName());
            }

            ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            // Outside a request-bound thread there are no request attributes, so the client
            // address is left unset instead of failing.
            if (requestAttributes != null) {
                activity.setClientIPAddress(requestAttributes.getRequest().getRemoteAddr());
            }
            // The timestamp is taken here, after the user lookup, not when the action itself
            // happened.
            activity.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));

            // The client log is kept in logs/ of the working directory
            new File(System.getProperty("user.dir"), "logs").mkdirs();

            Activity.writeLogFileActivity(Application.getApplicationConfiguration().get("CLIENT_LOG_FILE_NAME"), activity);
        }
        catch (Exception e) {
            logger.error("writeClientLog_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
    }

}
