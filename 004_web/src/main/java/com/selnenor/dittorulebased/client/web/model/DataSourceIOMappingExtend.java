/*
 * Adds a Boolean status flag to DataSourceIOMapping. The flag starts as false rather than null,
 * although setStatus can still set it to null.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.DataSourceIOMapping;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceIOMappingExtend extends DataSourceIOMapping {
    static Logger logger = LogManager.getLogger(DataSourceIOMappingExtend.class.getName());
    private Boolean status = false;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }
}
