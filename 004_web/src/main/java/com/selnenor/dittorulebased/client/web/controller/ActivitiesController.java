/*
 * Drives the activities page: listing agents and their statuses, saving status changes, start and
 * stop requests, mapping agents to projects, and starting or stopping an agent service by id.
 * Every handler reads the caller from the Spring Security context and skips the page or action
 * work for an anonymous caller. Handlers that take form or path input also require the injection
 * validator to accept it. Actions then check a named permission through the role service before
 * doing any work, and most of them record a ClientActivity with PASS, FAIL or ERROR through the
 * log service. Exceptions are caught and logged with full stack traces, and the ModelAndView built
 * so far is returned.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Log;
import com.selnenor.core.Agent;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.AgentExtendModel;
import com.selnenor.dittorulebased.client.web.model.AgentServiceModel;
import com.selnenor.dittorulebased.client.web.model.ProjectExtendModel;
import com.selnenor.dittorulebased.client.web.service.ActivityService;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.ProjectService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller: Activity Manager
 * Start / Stop
 * Update Activity Status
 * Agent / Project Mapping
 * Start / Stop Agent Service
 */

@Controller
public class ActivitiesController {
    static Logger logger = LogManager.getLogger(ActivitiesController.class.getName());
    private AgentExtendModel agentExtendModel = new AgentExtendModel();
    /**
     * Single Agent instance that every page load puts in the model as agentProjectForm, the
     * backing object of the mapping form.
     */
    private Agent agentProject = new Agent();
    private Boolean isStarted = false;
    private ModelAndView modelAndView = new ModelAndView();

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private UserService userService;

    @Autowired
    private LogService logService;

    @Autowired
    private InjectionValidator injectionValidator;

    ClientActivity activity = new ClientActivity();

    /**
     * Renders the activities page for a signed-in caller; for an anonymous one nothing is added
     * and the view name stays unset. The helpers fill monitoring data, mapping data, permission
     * flags and welcome names into the same Model.
     */
    @RequestMapping("/activities")
    public ModelAndView activities(Model model) {
        ModelAndView modelAndView = new ModelAndView();

        try {

            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                // This agent list feeds only the monitoring form; the mapping section loads its
                // own service and project lists.
                List<Agent> agents = activityService.getAgents();
                model.addAttribute("activeActivities", "active");
                modelAndView.setViewName("activities");
                innitAgentMonitoring(model, agents);
                innitAgentProjectMapping(model);
                onCheckPermissionUI(model, auth.getName());
                setWelcome(model, userService.getUserByContextUserName(auth.getName()));
            }

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return modelAndView;
    }


    /**
     * Wraps the agents in an AgentExtendModel so the template can bind the list as
     * agentExtendModelForm, the object the update handler receives back. The refresh interval
     * comes from getTimeInterval. isStarted is false here, and only the start handler sets it
     * true.
     */
    private void innitAgentMonitoring(Model model, List<Agent> agents) {
        AgentExtendModel agentExtendModel = new AgentExtendModel();
        agentExtendModel.setAgents(agents);
        model.addAttribute("agentExtendModelForm", agentExtendModel);
        model.addAttribute("agentIntervalTime", getTimeInterval());
        model.addAttribute("isStarted", false);
    }

    /**
     * Supplies the agent service list and the project list for the mapping section. It also adds
     * the agentProject field as the form object bound as agentProjectForm, the name updateMapping
     * reads from.
     */
    private void innitAgentProjectMapping(Model model) {
        List<AgentServiceModel> agentServiceList = activityService.getAgentServiceList();
        model.addAttribute("agentServiceList", agentServiceList);
        List<ProjectExtendModel> projects = projectService.getProjects();
        model.addAttribute("projectList", projects);
        model.addAttribute("agentProjectForm", agentProject);
    }

    /**
     * Adds five Boolean flags, each named after the permission it checks. The first three match
     * the server-side checks made by the update, start/stop and mapping/service handlers. The last
     * two are the same flags the account page uses. If the role service throws, later flags stay
     * unset and the error is logged.
     */
    private void onCheckPermissionUI(Model model, String contextUserName) {
        try {
            model.addAttribute("UPDATE_ACTIVITY_STATUS", roleService.onCheckPermission("UPDATE_ACTIVITY_STATUS", contextUserName));
            model.addAttribute("RUN_ACTIVITY", roleService.onCheckPermission("RUN_ACTIVITY", contextUserName));
            model.addAttribute("AGENT_PROJECT_MAPPING", roleService.onCheckPermission("AGENT_PROJECT_MAPPING", contextUserName));
            model.addAttribute("VIEW_USERS", roleService.onCheckPermission("VIEW_USERS", contextUserName));
            model.addAttribute("ADD_PROJECT", roleService.onCheckPermission("ADD_PROJECT", contextUserName));

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * A failure here, such as a null user, is logged and leaves the welcome names unset instead of
     * aborting the page.
     */
    private void setWelcome(Model model, User user) {
        try {
            model.addAttribute("firstName", user.getFirstName());
            model.addAttribute("lastName", user.getLastName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

    }

    /**
     * Saves agent statuses posted from the monitoring form. Anonymous or injection-rejected input
     * redirects to /input-error with an ERROR entry. A caller lacking UPDATE_ACTIVITY_STATUS is
     * redirected back to the page with nothing changed and a FAIL entry.
     */
    @PostMapping("/activities/update")
    public ModelAndView update(@ModelAttribute("agentExtendModelForm") AgentExtendModel agentExtendModelForm,
                               Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {

            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(agentExtendModelForm)) {
                // Check permission
                Boolean isAllowToAccess = roleService.onCheckPermission("UPDATE_ACTIVITY_STATUS", auth.getName());
                if (isAllowToAccess) {
                    // The whole submitted agent list goes to the service in one call, and the
                    // entry is marked PASS once that call returns without throwing.
                    activityService.updateAgentsStatus(agentExtendModelForm.getAgents());
                    activity.setActivity("isAllowToAccess=true => updateActivities => URL=/activities/update");
                    activity.setActivityStatus(Activity.STATUS.PASS);
                } else {
                    activity.setActivity("isAllowToAccess=false => updateActivities => URL=/activities/update");
                    activity.setActivityStatus(Activity.STATUS.FAIL);
                }
                modelAndView.setViewName("redirect:/activities/");
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => updateActivities => URL=/activities/update");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }
            // Write Log to database
            logService.writeClientLog(activity, auth.getName());

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    /**
     * Re-renders the activities view directly rather than redirecting, with isStarted true and a
     * fresh agent list, but only for a signed-in caller holding RUN_ACTIVITY. The interval,
     * mapping lists and welcome names are not added here. Unlike the other actions, no activity
     * entry is written.
     */
    @RequestMapping(value = "/activities/start", method = RequestMethod.POST)
    @ResponseBody
    public ModelAndView start(Model model) {
        ModelAndView modelAndView = new ModelAndView("activities");
        try {

            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken)) {

                // Check permission
                Boolean isAllowToAccess = roleService.onCheckPermission("RUN_ACTIVITY", auth.getName());
                if (isAllowToAccess) {
                    model.addAttribute("isStarted", true);
                    List<Agent> agents = activityService.getAgents();
                    AgentExtendModel agentExtendModel = new AgentExtendModel();
                    agentExtendModel.setAgents(agents);
                    model.addAttribute("agentExtendModelForm", agentExtendModel);
                    onCheckPermissionUI(model, auth.getName());
                }
            }

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    /**
     * Makes no agent or service call. A permitted caller is redirected to the page with a PASS
     * entry. A caller lacking RUN_ACTIVITY gets FAIL and an anonymous one gets ERROR, both with no
     * view name set. The entry is written in every case that reaches the end of the try.
     */
    @PostMapping("/activities/stop")
    public ModelAndView stop(Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {
            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                // Check permission
                Boolean isAllowToAccess = roleService.onCheckPermission("RUN_ACTIVITY", auth.getName());
                if (isAllowToAccess) {
                    modelAndView.setViewName("redirect:/activities/");
                    activity.setActivity("isAllowToAccess=true => stopActivities => URL=/activities/stop");
                    activity.setActivityStatus(Activity.STATUS.PASS);
                } else {
                    activity.setActivity("isAllowToAccess=false => stopActivities => URL=/activities/stop");
                    activity.setActivityStatus(Activity.STATUS.FAIL);
                }

            } else {
                activity.setActivity("authenticated=false => stopActivities => URL=/activities/stop");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }
            // Write Log to database
            logService.writeClientLog(activity, auth.getName());

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    /**
     * Parses AGENT_ACTIVITY_REFRESH_TIME from the application configuration. Any failure is logged
     * and replaced by 3000. A missing key makes parseInt receive null and throw
     * NumberFormatException, and a value like "3s" throws the same way, while "5000" returns 5000.
     */
    public Integer getTimeInterval() {
        try {
            Map<String, String> configuration = Application.getApplicationConfiguration();
            String refreshTime = configuration.get("AGENT_ACTIVITY_REFRESH_TIME");
            return Integer.parseInt(refreshTime);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            return 3000;
        }
    }

    /**
     * Saves an agent-to-project assignment for a caller holding AGENT_PROJECT_MAPPING; a denied
     * caller gets STATUS FAIL and a FAIL entry. Input that is anonymous or fails the injection
     * check redirects to /input-error. Here the log write sits inside the accepted branch, so no
     * entry is written for that input.
     */
    @PostMapping("/activities/mapping/update")
    public ModelAndView updateMapping(@ModelAttribute("agentProjectForm") Agent agentProjectForm, Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {
            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(agentProjectForm)) {

                modelAndView.setViewName("redirect:/activities");
                // Check permission
                Boolean isAllowToAccess = roleService.onCheckPermission("AGENT_PROJECT_MAPPING", auth.getName());
                if (isAllowToAccess) {
                    // The caller's name is passed along, and the service's STATUS is both added to
                    // the ModelAndView and copied into the activity entry.
                    Activity.STATUS status = activityService.agentProjectMapping(agentProjectForm, auth.getName());
                    modelAndView.addObject("STATUS", status);
                    activity.setActivity("isAllowToAccess=true => updateMapping => URL=/activities/mapping/update");
                    activity.setActivityStatus(status);


                } else {
                    modelAndView.addObject("STATUS", Activity.STATUS.FAIL);
                    activity.setActivity("isAllowToAccess=false => updateMapping => URL=/activities/mapping/update");
                    activity.setActivityStatus(Activity.STATUS.FAIL);
                }
                // Write Log to database
                logService.writeClientLog(activity, auth.getName());
            } else {
                modelAndView.setViewName("redirect:/input-error");
            }

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    /**
     * Starts the agent service named by the path id, and the id string itself is what the
     * injection validator checks. Permission is AGENT_PROJECT_MAPPING. The activity text embeds
     * the id, so id 7 is logged as URL=/activities/service/start/7. As in updateMapping, rejected
     * input writes no entry.
     */
    @PostMapping("/activities/service/start/{id}")
    public ModelAndView startService(@PathVariable("id") String id, Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {
            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)) {

                modelAndView.setViewName("redirect:/activities");
                // Check permission
                Boolean isAllowToAccess = roleService.onCheckPermission("AGENT_PROJECT_MAPPING", auth.getName());
                if (isAllowToAccess) {
                    Activity.STATUS status = activityService.startService(id);
                    modelAndView.addObject("STATUS", status);
                    activity.setActivity("isAllowToAccess=true => startService => URL=/activities/service/start/" + id);
                    activity.setActivityStatus(status);

                } else {
                    modelAndView.addObject("STATUS", Activity.STATUS.FAIL);
                    activity.setActivity("isAllowToAccess=false => startService => URL=/activities/service/start/" + id);
                    activity.setActivityStatus(Activity.STATUS.FAIL);

                }
                // Write Log to database
                logService.writeClientLog(activity, auth.getName());

            } else {
                modelAndView.setViewName("redirect:/input-error");
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    /**
     * Mirror of startService that calls stopService. Here the log write follows the whole if/else,
     * so rejected input also reaches writeClientLog, with the ClientActivity left as constructed.
     */
    @PostMapping("/activities/service/stop/{id}")
    public ModelAndView stopService(@PathVariable("id") String id, Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {

            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)) {
                modelAndView.setViewName("redirect:/activities");
                // Check permission
                Boolean isAllowToAccess = roleService.onCheckPermission("AGENT_PROJECT_MAPPING", auth.getName());
                if (isAllowToAccess) {
                    Activity.STATUS status = activityService.stopService(id);
                    modelAndView.addObject("STATUS", status);
                    activity.setActivity("isAllowToAccess=true => stopService => URL=/activities/service/stop/" + id);
                    activity.setActivityStatus(status);

                } else {
                    modelAndView.addObject("STATUS", Activity.STATUS.FAIL);
                    activity.setActivity("isAllowToAccess=false => stopService => URL=/activities/service/stop/" + id);
                    activity.setActivityStatus(Activity.STATUS.FAIL);

                }
            } else {
                modelAndView.setViewName("redirect:/input-error");
            }
            // Write Log to database
            logService.writeClientLog(activity, auth.getName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }


}
