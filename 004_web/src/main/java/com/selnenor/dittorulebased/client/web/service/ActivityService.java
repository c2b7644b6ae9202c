/*
 * Contract for agent operations, from reading lists of agents and agent services to changing agent
 * state. The calls that map an agent to a project, or start or stop a service by agent id, report
 * their outcome as an Activity.STATUS.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.Agent;
import com.selnenor.dittorulebased.client.web.model.AgentServiceModel;
import com.selnenor.logger.Activity;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public interface ActivityService {

    static Logger logger = LogManager.getLogger(ActivityService.class.getName());

    public List<Agent> getAgents();
    public List<Agent> getRecentAgentsByUserId(String userId);
    public List<AgentServiceModel> getAgentServiceList();
    public void updateAgentsStatus(List<Agent> agents);
    public Activity.STATUS agentProjectMapping(Agent agent, String contextUserName);
    public Activity.STATUS startService(String agentId);
    public Activity.STATUS stopService(String agentId);

}
