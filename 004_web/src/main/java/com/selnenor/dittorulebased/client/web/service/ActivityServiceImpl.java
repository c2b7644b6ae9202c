/*
 * Serves the activities pages: it lists agents, reads the state of each agent's Windows service,
 * changes agent status and project, and starts or stops agent services. Every database method
 * takes its own connection from ConnectModel and works through the static Agent and User helpers.
 * It closes the connection in a finally block and swallows any error from the close. Failures
 * never reach the caller: they are logged with the full stack trace and turn into an empty list, a
 * partial list or Activity.STATUS.ERROR. Start and stop share one private routine that differs
 * only in a boolean flag.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.Agent;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.AgentServiceModel;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.logger.Activity;
import com.selnenor.service.ServiceController;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ActivityServiceImpl implements ActivityService {

    static Logger logger = LogManager.getLogger(ActivityServiceImpl.class.getName());

    // The agents run as Windows services (sc); ServiceController implements only WINDOWS
    static ServiceController.OPERATING_SYSTEM_TYPE osType = ServiceController.OPERATING_SYSTEM_TYPE.WINDOWS;

    /**
     * Used here only to split the context user name into the userName and type that identify the
     * acting user.
     */
    @Autowired
    private UserServiceImpl userServiceImpl = new UserServiceImpl();

    @Override
    public List<Agent> getAgents() {

        // Starts empty so the method returns a list, never null, even when the query throws; the
        // catch resets it to an empty list for the same reason.
        List<Agent> agents = new ArrayList<>();
        Connection conn = ConnectModel.getConnection();
        try {
            agents = Agent.selectAllObjects(conn);
        } catch (Exception e) {
            logger.error("getAgents_" + e);
            logger.error(Log.getAllStackTraces(e));
            agents = new ArrayList<>();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return agents;
    }

    @Override
    public List<Agent> getRecentAgentsByUserId(String userId) {

        List<Agent> recentAgents = null;
        Connection conn = ConnectModel.getConnection();
        try {
            Map<String, Object> conditions = new HashMap<String, Object>();
            // Only agents created by the given user and with status "A" match.
            conditions.put("createdUserId", userId);
            conditions.put("status", "A");

            List<Agent> agents = Agent.selectObjectsByCondition(conditions, conn);
            // Keeps at most the first four matches in the order the query returns them: six
            // matching agents give the first four, two give both. Copying the subList into a new
            // ArrayList detaches the result from the full query list.
            recentAgents = new ArrayList<Agent>(agents.subList(0, Math.min(4, agents.size())));
        } catch (Exception e) {
            logger.error("getRecentAgentsByUserId_" + e);
            logger.error(Log.getAllStackTraces(e));
            recentAgents = new ArrayList<>();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return recentAgents;
    }

    @Override
    public List<AgentServiceModel> getAgentServiceList() {

        List<AgentServiceModel> agentServiceList = new ArrayList<>();
        try {
            // getAgents already turns database errors into an empty list, so this loop then adds
            // nothing. An exception from a service lookup ends the loop, and the agents processed
            // before it are still returned.
            for (Agent agent : getAgents()) {
                AgentServiceModel agentService = new AgentServiceModel(agent);
                // The service name is DEFAULT_SERVICE_NAME followed by the agent id, the same name
                // ActivitiesJobsTest starts and stops directly.
                agentService.setServiceStatus(ServiceController.getServiceStatus(Agent.DEFAULT_SERVICE_NAME + agent.getId(), osType));
                agentServiceList.add(agentService);
            }
        } catch (Exception e) {
            logger.error("getAgentServiceList_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        return agentServiceList;
    }

    @Override
    public void updateAgentsStatus(List<Agent> agents) {

        Connection conn = ConnectModel.getConnection();
        try {
            // Only the status is taken from each form entry, and entries whose id matches no agent
            // are skipped. An exception stops the remaining entries, and the caller gets no sign
            // of it because the method returns nothing.
            for (Agent agentForm : agents) {
                Agent agent = Agent.selectObjectByCondition("id", agentForm.getId(), conn);
                if (agent != null) {
                    agent.setStatus(agentForm.getStatus());
                    // The update goes through updateObjectInOperation with the OS type.
                    // ActivitiesJobsTest expects the status to stay unchanged while the agent's
                    // service is running.
                    Agent.updateObjectInOperation(agent, osType, conn);
                }
            }
        } catch (Exception e) {
            logger.error("updateAgentsStatus_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
    }

    @Override
    public Activity.STATUS agentProjectMapping(Agent agentProjectForm, String contextUserName) {

        Activity.STATUS status = Activity.STATUS.ERROR;
        Connection conn = ConnectModel.getConnection();
        try {
            // The acting user is looked up by the userName and type parts of the context name. If
            // no user or no agent matches, a call on null below throws and the method returns
            // ERROR.
            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> condition = new HashMap<String, Object>();
            condition.put("userName", contextMap.get("userName"));
            condition.put("type", contextMap.get("type"));

            User authorizedUser = User.selectObjectByCondition(condition, conn);

            Agent agent = Agent.selectObjectByCondition("id", agentProjectForm.getId(), conn);
            // Only the project link and the audit fields change; the rest of the stored agent row
            // is kept as loaded.
            agent.setProjectId(agentProjectForm.getProjectId());
            agent.setLastUpdatedUserId(authorizedUser.getId());
            agent.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));

            status = Agent.updateObjectInOperation(agent, osType, conn);
        } catch (Exception e) {
            logger.error("agentProjectMapping_" + e);
            logger.error(Log.getAllStackTraces(e));
            status = Activity.STATUS.ERROR;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return status;
    }

    @Override
    public Activity.STATUS startService(String agentId) {
        return runAgentService(agentId, true);
    }

    @Override
    public Activity.STATUS stopService(String agentId) {
        return runAgentService(agentId, false);
    }

    /**
     * Loads the agent by id and hands it to the start or stop helper chosen by isStart. It returns
     * that helper's status, or ERROR when anything throws.
     */
    private Activity.STATUS runAgentService(String agentId, Boolean isStart) {

        Activity.STATUS status = Activity.STATUS.ERROR;
        Connection conn = ConnectModel.getConnection();
        try {
            Agent agent = Agent.selectObjectByCondition("id", agentId, conn);
            if (isStart) {
                status = Agent.startAgentServices(agent, osType, conn);
            } else {
                status = Agent.stopAgentServices(agent, osType, conn);
            }
        } catch (Exception e) {
            logger.error("runAgentService_" + e);
            logger.error(Log.getAllStackTraces(e));
            status = Activity.STATUS.ERROR;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return status;
    }

}
