/*
 * Contract for reading and replacing the input/output column mappings of a project's data sources,
 * keyed either by project id or by data source id.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.dittorulebased.client.web.model.ProjectIOMappingModel;
import com.selnenor.logger.Activity;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface IOMappingService {

    /**
     * Interface fields are implicitly public static final, so this is a shared constant, separate
     * from the logger the implementation declares.
     */
    Logger logger = LogManager.getLogger(IOMappingService.class.getName());

    public HashMap<String, Object> getDataSourceIOMapping(String projectId);
    public Activity.STATUS updateDataSourceIOMapping(ProjectIOMappingModel projectIOMappingList, String projectId);
    public List<DataSourceIOMapping> getInputMappings(String projectId);
    public List<DataSourceIOMapping> getOutputMappings(String dataSourceId);

}
