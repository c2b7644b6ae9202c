/*
 * Wraps an Agent together with a service status value, so the two can be carried as one object.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.Agent;
import com.selnenor.service.ServiceController;

public class AgentServiceModel extends Agent {
    private ServiceController.SERVICE_STATUS serviceStatus;

    public ServiceController.SERVICE_STATUS getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(ServiceController.SERVICE_STATUS serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    /**
     * Copies only the id and project id from the given agent. serviceStatus stays null until
     * setServiceStatus is called.
     */
    public AgentServiceModel(Agent agent) {
        this.setId(agent.getId());
        this.setProjectId(agent.getProjectId());
    }
}
