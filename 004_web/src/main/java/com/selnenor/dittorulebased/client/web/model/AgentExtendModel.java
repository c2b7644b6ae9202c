/*
 * Holds a list of Agent objects as one bean property, agents, which is read and replaced through
 * its getter and setter. The list is stored as given, not copied.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.Agent;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentExtendModel {
    static Logger logger = LogManager.getLogger(AgentExtendModel.class.getName());
    private List<Agent> agents;

    public List<Agent> getAgents() {
        return agents;
    }

    public void setAgents(List<Agent> agents) {
        this.agents = agents;
    }
}
