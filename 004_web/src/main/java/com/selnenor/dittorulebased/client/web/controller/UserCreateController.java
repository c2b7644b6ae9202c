/*
 * Serves the form for creating a user and handles its submission. The GET handler checks that the
 * caller is not anonymous and holds ADD_USER, then fills the model with a blank form, page
 * permission flags and the caller's name, and logs the outcome through LogService. The POST
 * handler rejects anonymous callers or input failing the injection check, runs form validation and
 * the permission check, then creates the user and redirects to its page. Both handlers catch any
 * Exception and log its stack traces.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.dittorulebased.client.web.validator.UserCreateValidator;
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
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class UserCreateController {
	static Logger logger = LogManager.getLogger(UserCreateController.class.getName());

	@Autowired
    private UserService userService;
	@Autowired
	private RoleService roleService;
	@Autowired
	private LogService logService;
	@Autowired
	private InjectionValidator injectionValidator;
	
	/**
	 * A single field reused by GET requests; its activity text and status are overwritten on each
	 * call before being written to the client log.
	 */
	ClientActivity activity = new ClientActivity(); 
	
    @GetMapping("/user/create")
    public ModelAndView userCreate(Model model) {
    	// Stays null when the caller is anonymous or an exception is thrown before a view is
    	// chosen.
    	ModelAndView result = null;

    	try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication(); 
	    	if (!(auth instanceof AnonymousAuthenticationToken)) {
		    	model.addAttribute("activeUsers","active");
		    	model.addAttribute("userCreateForm", new UserExtendModel());
		    	
				// The form and active-menu attributes are already in the model at this point, even
				// when this check sends the caller away.
				Boolean isAllowToAccess = roleService.onCheckPermission("ADD_USER", auth.getName());
				if (isAllowToAccess) {
	    		    result = new ModelAndView("user-create");
	    		    
	    		    onCheckPermissionUI(model, auth.getName());
	    		    setWelcome(model, userService.getUserByContextUserName(auth.getName()));
	    		    
	    		    activity.setActivity("isAllowToAccess=true => userCreate => URL=/users/create");
	    		    activity.setActivityStatus(Activity.STATUS.PASS);
				} else {
					// Callers without ADD_USER go back to the user list, and the attempt is logged
					// with FAIL status.
					result = new ModelAndView("redirect:/users");
					activity.setActivity("isAllowToAccess=false => userCreate => URL=/users/create");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
	    	} else {
	    		activity.setActivity("authenticated=false => userCreate => URL=/users/create");
				activity.setActivityStatus(Activity.STATUS.ERROR);
	    	}
	    	// Reached for all three outcomes (PASS, FAIL, ERROR), so every GET that doesn't throw
	    	// leaves one log entry.
	    	logService.writeClientLog(activity, auth.getName());
    	} catch (Exception e) {
    		logger.error(Log.getAllStackTraces(e));
		}
        return result;
    }
    
	/**
	 * All three checks share one try block, so a failure in one skips the flags after it while
	 * keeping those already added.
	 */
	private void onCheckPermissionUI(Model model, String contextUserName) {
		try {
			model.addAttribute("ADD_USER"		, roleService.onCheckPermission("ADD_USER", contextUserName));
			model.addAttribute("VIEW_USERS"		, roleService.onCheckPermission("VIEW_USERS", contextUserName));
			model.addAttribute("ADD_PROJECT"	, roleService.onCheckPermission("ADD_PROJECT", contextUserName));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}

    /**
     * A null user throws inside the try, so the names are simply left out of the model.
     */
    private void setWelcome(Model model, User user) {
		try {
			model.addAttribute("firstName", user.getFirstName());
			model.addAttribute("lastName", user.getLastName());	
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	 }
	
    @Autowired
    private UserCreateValidator userCreateValidator;
	
    @PostMapping("/user/create")
    public String register(@ModelAttribute("userCreateForm") UserExtendModel userCreateForm, BindingResult bindingResult) {
		try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication(); ;
	    	
	    	// The injection check runs before the validator, so rejected input never reaches
	    	// validation or user creation.
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(userCreateForm)) {
	    		return "redirect:/input-error";
	    	} else {
	            userCreateValidator.validate(userCreateForm, bindingResult);
	            
	            Boolean isAllowToAccess = roleService.onCheckPermission("ADD_USER", auth.getName());
		        // Unlike the GET handler, a missing permission re-renders the form instead of
		        // redirecting.
		        if (bindingResult.hasErrors() || !isAllowToAccess) {
		            return "user-create";
		        }
		        
		        User user = userService.createUser(userCreateForm, auth.getName());
		        // A user without an id is treated as not stored, so the caller lands on the list
		        // rather than a detail page.
		        if (user.getId() == null) {
		        	return "redirect:/users";
		        }
		        return "redirect:/users/"+user.getId();
	    	}
	    	
        } catch (Exception e) {
        	logger.error(Log.getAllStackTraces(e));
		}
        
        // Only reached when an exception was caught above.
        return "redirect:/users";
    }
    
}
