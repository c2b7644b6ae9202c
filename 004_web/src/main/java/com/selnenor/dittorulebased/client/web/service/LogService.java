/*
 * Contract for writing a client activity to the log on behalf of the user named by
 * contextUserName.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.logger.ClientActivity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface LogService {

    static Logger logger = LogManager.getLogger(LogService.class.getName());

    public void writeClientLog(ClientActivity activity, String contextUserName);

}
