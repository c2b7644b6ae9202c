/*
 * Pairs two lists of data source mappings, one for inputs and one for outputs, so both sides of a
 * project's mapping travel together. Neither list has a default, so either may be null. The
 * setters store the given list reference rather than a copy, so later changes to that list show
 * through the getters.
 */
package com.selnenor.dittorulebased.client.web.model;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectIOMappingModel {
    static Logger logger = LogManager.getLogger(ProjectIOMappingModel.class.getName());
    private List<DataSourceIOMappingExtend> dataSourceInputMappingList;
    private List<DataSourceIOMappingExtend> dataSourceOutputMappingList;

    public List<DataSourceIOMappingExtend> getDataSourceInputMappingList() {
        return dataSourceInputMappingList;
    }

    public void setDataSourceInputMappingList(List<DataSourceIOMappingExtend> dataSourceInputMappingList) {
        this.dataSourceInputMappingList = dataSourceInputMappingList;
    }

    public List<DataSourceIOMappingExtend> getDataSourceOutputMappingList() {
        return dataSourceOutputMappingList;
    }

    public void setDataSourceOutputMappingList(List<DataSourceIOMappingExtend> dataSourceOutputMappingList) {
        this.dataSourceOutputMappingList = dataSourceOutputMappingList;
    }
}
