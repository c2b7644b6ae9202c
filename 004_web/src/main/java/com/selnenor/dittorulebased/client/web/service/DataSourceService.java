/*
 * Contract for reading, connection-testing and saving a project's data source for a given phase
 * type; save results come back as Activity.STATUS.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.DataSource;
import com.selnenor.logger.Activity;
import com.selnenor.dittorulebased.client.web.model.ConnectionResultModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface DataSourceService {

    /**
     * Interface fields are implicitly public static final, so implementers see this logger unless
     * they declare their own, as DataSourceServiceImpl does.
     */
    static Logger logger = LogManager.getLogger(DataSourceService.class.getName());

    public DataSource getDataSourceByProjectId(String phaseType, String projectId);
    public ConnectionResultModel getDataSourceConnection(DataSource dataSource);
    public Activity.STATUS updateDataSource(DataSource dataSource, String contextUserName);

}
