/*
 * Handles the project list page and the create, delete and compare actions on it. Each handler
 * reads the current Authentication from the security context, treats an anonymous token as not
 * logged in and checks its input with InjectionValidator. Create and delete also check a
 * RoleService permission named after the action. innitProjects fills the model shared by the list
 * and compare views: the project list, an empty create form, three permission flags and the user's
 * name. Each action writes a client activity entry under the principal name when it completes, and
 * exceptions are logged without reaching the caller.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.ProjectService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ValidationUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/*
	This controller handle
		- The list of projects
		- Create, delete and compare projects
*/

@Controller
public class ProjectsController {
    static Logger logger = LogManager.getLogger(ProjectsController.class.getName());

    @Autowired
    private ProjectService projectService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private UserService userService;

    @Autowired
    private LogService logService;

    @Autowired
    private InjectionValidator injectionValidator;

    @GetMapping("/projects")
    public ModelAndView projects(Model model) {
        // The log-in redirect stays the answer for an anonymous caller or when reading the context
        // fails.
        ModelAndView modelAndView = new ModelAndView("redirect:/login");
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                modelAndView.setViewName("projects");
                // auth.getName() is the joined user name and type, the same key that every service
                // call below takes.
                innitProjects(model, auth.getName());
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    /**
     * Attributes are added in order and a failure stops the rest, so a page may get the list
     * without the welcome names; the two helpers catch their own errors, so they cannot cut it
     * short.
     */
    private void innitProjects(Model model, String contextUserName) {
        try {
            model.addAttribute("activeProjects", "active");
            model.addAttribute("projects", projectService.getProjects());
            // An empty Project backs the create form bound as projectCreateForm.
            model.addAttribute("projectCreateForm", new Project());
            onCheckPermissionUI(model, contextUserName);
            setWelcome(model, userService.getUserByContextUserName(contextUserName));
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * The view gets one flag per right, but create and delete check ADD_PROJECT and DELETE_PROJECT
     * again themselves, so these flags decide nothing on the server.
     */
    private void onCheckPermissionUI(Model model, String contextUserName) {
        try {
            model.addAttribute("ADD_PROJECT", roleService.onCheckPermission("ADD_PROJECT", contextUserName));
            model.addAttribute("DELETE_PROJECT", roleService.onCheckPermission("DELETE_PROJECT", contextUserName));
            model.addAttribute("VIEW_USERS", roleService.onCheckPermission("VIEW_USERS", contextUserName));
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * A null user makes the first getter throw; the error is logged and neither name is set.
     */
    private void setWelcome(Model model, User user) {
        try {
            model.addAttribute("firstName", user.getFirstName());
            model.addAttribute("lastName", user.getLastName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    @PostMapping("/projects/create")
    public ModelAndView create(@ModelAttribute("projectCreateForm") Project projectCreateForm, BindingResult bindingResult) {
        ModelAndView modelAndView = new ModelAndView("redirect:/projects");
        ClientActivity activity = new ClientActivity();
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // Either an anonymous caller or a form rejected by the injection check lands in the
            // else branch, which redirects to /input-error and logs authenticated=false with
            // ERROR.
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(projectCreateForm)) {
                // A missing or blank name records the error code NotEmpty on the field name; the
                // permission check still runs either way.
                ValidationUtils.rejectIfEmptyOrWhitespace(bindingResult, "name", "NotEmpty");
                modelAndView.addObject("projectCreateFormError", bindingResult.hasErrors());
                Boolean isAllowToAccess = roleService.onCheckPermission("ADD_PROJECT", auth.getName());
                // Without ADD_PROJECT, or with a blank name, nothing is created and FAIL is logged
                // with the permission result in the text.
                if (isAllowToAccess && !bindingResult.hasErrors()) {
                    Project project = projectService.createProject(projectCreateForm, auth.getName());
                    // A project without an id counts as not created. With an id, the fresh
                    // ModelAndView sends the user to the new project's page and drops the error
                    // flag set above.
                    if (project.getId() != null) {
                        modelAndView = new ModelAndView("redirect:/projects/" + project.getId());
                    } else {
                        modelAndView.addObject("projectCreateFormError", true);
                    }
                    // PASS is logged whenever the permission and name checks passed, even if no id
                    // came back.
                    activity.setActivity("isAllowToAccess=true => createProject => URL=/projects/create");
                    activity.setActivityStatus(Activity.STATUS.PASS);
                } else {
                    activity.setActivity("isAllowToAccess=" + isAllowToAccess + " => createProject => URL=/projects/create");
                    activity.setActivityStatus(Activity.STATUS.FAIL);
                }
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => createProject => URL=/projects/create");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }
            // Write Log to database
            logService.writeClientLog(activity, auth.getName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            // A thrown error keeps whichever redirect was current and flags the form error.
            modelAndView.addObject("projectCreateFormError", true);
        }
        return modelAndView;
    }

    @PostMapping("/projects/delete/{id}")
    public ModelAndView delete(@PathVariable("id") String id) {
        ModelAndView modelAndView = new ModelAndView("redirect:/projects");
        ClientActivity activity = new ClientActivity();
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // The path id goes through the injection check before it reaches the permission check
            // or the service.
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)) {
                Boolean isAllowToAccess = roleService.onCheckPermission("DELETE_PROJECT", auth.getName());
                if (isAllowToAccess) {
                    // The delete receives the caller's name along with the id and is logged as
                    // PASS once the call returns.
                    projectService.deleteProjectById(auth.getName(), id);
                    activity.setActivity("isAllowToAccess=true => deleteProject => URL=/projects/delete/" + id);
                    activity.setActivityStatus(Activity.STATUS.PASS);
                } else {
                    activity.setActivity("isAllowToAccess=false => deleteProject => URL=/projects/delete/" + id);
                    activity.setActivityStatus(Activity.STATUS.FAIL);
                }
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => deleteProject => URL=/projects/delete/" + id);
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }
            // Write Log to database
            logService.writeClientLog(activity, auth.getName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

    @GetMapping("/projects/compare")
    public ModelAndView compare(@RequestParam(value = "projectIds", required = false) String[] projectIds, Model model) {
        ModelAndView modelAndView = new ModelAndView("redirect:/projects");
        ClientActivity activity = new ClientActivity();
        try {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(projectIds)) {
                // Without projectIds, the redirect to /projects is kept, yet the request is still
                // logged as PASS below.
                if (projectIds != null) {
                    modelAndView.setViewName("projects");
                    // The compare view is the projects page itself, refilled through
                    // innitProjects, with projectsCompare added for the selected ids.
                    innitProjects(model, auth.getName());
                    model.addAttribute("projectsCompare", projectService.getProjectsCompare(projectIds));
                }
                activity.setActivity("authenticated=true => compareProjects => URL=/projects/compare");
                activity.setActivityStatus(Activity.STATUS.PASS);
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => compareProjects => URL=/projects/compare");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }
            // Write Log to database
            logService.writeClientLog(activity, auth.getName());
        } catch (Exception e) {
            // Errors are only logged, and the caller gets whichever view was set before the
            // failure.
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

}
