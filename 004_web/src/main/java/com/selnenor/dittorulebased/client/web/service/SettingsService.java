/*
 * Declares operations for reading a server log file as lines of text and for loading client
 * activity records by log file name.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.logger.ClientActivity;

import java.io.File;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface SettingsService {

    List<String> convertServerLogFileToStringList(File logFile);

    List<ClientActivity> getClientLog(String logFileName);
}
