/*
 * Builds the home page at "/" for the signed-in user. Permission flags and the user's first and
 * last name go into the request Model. Lists of recent projects and recent agents go onto the
 * returned "dashboard" view. Each helper catches and logs its own exceptions, so a failing lookup
 * leaves only that helper's attributes unset. Anonymous visitors get the bare view.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.Agent;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.service.ActivityService;
import com.selnenor.dittorulebased.client.web.service.ProjectService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class DashboardController {
    static Logger logger = LogManager.getLogger(DashboardController.class.getName());

    private User user = new User();

    private List<Project> recentProjects = new ArrayList<>();

    private List<Agent> recentActivities = new ArrayList<>();


    @Autowired
    private UserService userService;

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private RoleService roleService;


    @RequestMapping(value={"/"}, method = RequestMethod.GET)
    public ModelAndView dashboard(Model model) {
        ModelAndView modelView = null;
        try {
            modelView = new ModelAndView("dashboard");
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // Anonymous visitors skip every lookup and get the view with none of these attributes,
            // so the template must tolerate their absence.
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                onCheckPermissionUI(model, auth.getName());
                // Looked up by the authenticated name; if the service returns null, setWelcome's
                // getter call throws inside its own try, so only the names are left out.
                User user = userService.getUserByContextUserName(auth.getName());
                setWelcome(model, user);
                setRecentProjects(modelView);
                setRecentActivities(modelView);
            }


        } catch (Exception e) {
            // Reached when no Authentication is set: null fails the instanceof check, so
            // auth.getName() throws here, and the view is still returned without attributes.
            logger.error(Log.getAllStackTraces(e));
        }
        return modelView;
    }

    /**
     * Adds both permission flags to the Model under their permission names; if the first check
     * throws, the second flag is never added.
     */
    private void onCheckPermissionUI(Model model, String contextUserName) {
        try  {
            model.addAttribute("VIEW_USERS", roleService.onCheckPermission("VIEW_USERS", contextUserName));
            model.addAttribute("ADD_PROJECT", roleService.onCheckPermission("ADD_PROJECT", contextUserName));

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    private void setWelcome(Model model, User user) {
        try {
            model.addAttribute("firstName",user.getFirstName());
            model.addAttribute("lastName",user.getLastName());
        } catch (Exception e){
            logger.error(Log.getAllStackTraces(e));
        }

    }


    private void setRecentProjects(ModelAndView modelView) {
        try {
            // Resolves the user again from the security context rather than taking it as a
            // parameter, so each dashboard request performs three separate user lookups.
            User user = userService.getUserByContextUserName(SecurityContextHolder.getContext().getAuthentication().getName());
            List<Project> recentProjects = projectService.getRecentProjectsByUserId(user.getId());
            modelView.addObject("recentProjects", recentProjects);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    private void setRecentActivities(ModelAndView modelView) {
        try {
            User user = userService.getUserByContextUserName(SecurityContextHolder.getContext().getAuthentication().getName());
            // Stored under "recentActivities" though the service returns Agent objects; a null
            // user makes getId() throw, and the list is left off the view.
            List<Agent> recentActivities = activityService.getRecentAgentsByUserId(user.getId());
            modelView.addObject("recentActivities", recentActivities);
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }
}
