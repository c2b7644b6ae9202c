/*
 * Serves a user's detail page and the actions an administrator can take on that user: changing
 * roles, unlocking, resetting the password, deleting and recovering. Each handler reads the
 * current Authentication, turns away anonymous callers (and, for the POST actions, any value the
 * injection validator rejects), then checks a named permission through roleService before calling
 * userService or roleService. Each outcome goes into the shared ClientActivity, which logService
 * writes under the caller's name. Because the controller is session scoped, modelAndView,
 * activity, isAdminAccess and userId carry over between requests. updateUserRole leaves STATUS and
 * userId behind for the redirected GET /users/{id} to show.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.RoleExtendModel;
import com.selnenor.dittorulebased.client.web.model.UserRoleMatchingModel;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.dittorulebased.client.web.validator.UserRoleValidator;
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
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.annotation.SessionScope;
import org.springframework.web.servlet.ModelAndView;

/**
 * Session scope gives each HTTP session its own instance, so the fields below keep their values
 * from one request to the next within that session.
 */
@Controller
@SessionScope
public class UserController {
	static Logger logger = LogManager.getLogger(UserController.class.getName());
	
	@Autowired
	private UserService userService;
	@Autowired
	private RoleService roleService;
	@Autowired
	private LogService logService;
	@Autowired
	private UserRoleValidator userRoleValidator;
	@Autowired
	private InjectionValidator injectionValidator;
	
	/**
	 * Replaced on every successful page view by innitUserDetail; it holds the last user shown.
	 */
	User user							= new User();
	UserRoleMatchingModel userRoleMatchingData 	= new UserRoleMatchingModel();
	
	/**
	 * A single ModelAndView is reused by every handler here that returns one. Objects added during
	 * one request stay on it for later requests until they are overwritten.
	 */
	ModelAndView modelAndView = new ModelAndView();
	
	/**
	 * Holds the last activity text and status set by any handler; writeClientLog sends whatever it
	 * holds at the moment it is called.
	 */
	ClientActivity activity = new ClientActivity(); 
	
	/**
	 * False until onCheckAdminRole succeeds; if that call throws, the value from the previous
	 * request stays.
	 */
	Boolean isAdminAccess = false;
	
	/**
	 * Id of the last user whose roles were posted to updateUserRole. Its empty starting value
	 * never equals a path id, so the first page view in a session clears STATUS.
	 */
	private String userId = "";
	
	@RequestMapping(value = "/users/{id}", method = RequestMethod.GET)
	public ModelAndView user(Model model, @PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// For an anonymous caller only the ERROR activity is recorded, and the view name stays
			// as the last request left it.
			if (!(auth instanceof AnonymousAuthenticationToken)) { 
				Boolean isAllowToAccess = roleService.onCheckPermission("VIEW_USERS", auth.getName());
				if (isAllowToAccess) {
					if (!userId.equals(id)) {
						modelAndView.addObject("STATUS", null);
					}
					modelAndView.setViewName("user");
					
					model.addAttribute("activeUsers", "active");
					
					// Must run before innitUserRoleMatchingData, which reads isAdminAccess to
					// decide whether the ADMINISTRATOR role can be edited.
					onCheckAdminRole(auth.getName());
					innitUserDetail(model, id);
					innitUserRoleMatchingData(model, id);
					onCheckPermissionUI(model, auth.getName());
					setWelcome(model, userService.getUserByContextUserName(auth.getName()));
					
					activity.setActivity("isAllowToAccess=true => viewUser => URL=/users/" + id);
					activity.setActivityStatus(Activity.STATUS.PASS);
				} else {
					modelAndView.setViewName("redirect:/users");
					activity.setActivity("isAllowToAccess=false => viewUser => URL=/users/" + id);
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			} else {
				activity.setActivity("authenticated=false => viewUser => URL=/users/" + id);
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			// Reached from every branch. An exception in any earlier step skips the log write, and
			// the method returns modelAndView as it stands.
			logService.writeClientLog(activity, auth.getName());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return modelAndView;
	}
	
	/**
	 * Gives the template one boolean per action so it can show or hide controls. If one check
	 * throws, the checks after it are skipped and their attributes are missing.
	 */
	private void onCheckPermissionUI(Model model, String contextUserName) {
		try {
			model.addAttribute("EDIT_USER"		, roleService.onCheckPermission("EDIT_USER", contextUserName));
			model.addAttribute("VIEW_USERS"		, roleService.onCheckPermission("VIEW_USERS", contextUserName));
			model.addAttribute("ADD_PROJECT"	, roleService.onCheckPermission("ADD_PROJECT", contextUserName));
			model.addAttribute("RESET_PASSWORD"	, roleService.onCheckPermission("RESET_PASSWORD", contextUserName));
			model.addAttribute("UNLOCK_USER"	, roleService.onCheckPermission("UNLOCK_USER", contextUserName));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}
	
	private void onCheckAdminRole(String contextUserName) {
		try {
			isAdminAccess = roleService.isAdminAccess(contextUserName);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}
	
	/**
	 * A null user throws inside the try, so the page renders without the first and last name.
	 */
	private void setWelcome(Model model, User user)
	 {
		try {
			model.addAttribute("firstName", user.getFirstName());
			model.addAttribute("lastName", user.getLastName());	
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	 }
	
	/**
	 * Has no try of its own; any exception goes to the catch in user(), which skips the remaining
	 * setup steps.
	 */
	public void innitUserDetail(Model model,  String userId) {
		user = userService.getUserById(userId);
		model.addAttribute("user", user);
	}
	
	/**
	 * Loads the role list for the user being viewed and marks only the entry named exactly
	 * ADMINISTRATOR as disabled. The other roles keep whatever disabled flag the service returned.
	 */
	public void innitUserRoleMatchingData(Model model,  String userId) {
		userRoleMatchingData = roleService.getUserRoleMatchings(userId);
		for (int i=0; i<userRoleMatchingData.getUserRoleMatchings().size(); i++) {
			RoleExtendModel roleExtendModel = userRoleMatchingData.getUserRoleMatchings().get(i);
			// only administrators may change the administrator role
			if (roleExtendModel.getName().equals("ADMINISTRATOR") && !isAdminAccess) {
				roleExtendModel.setIsDisabled(true);
			}
		}
		
		model.addAttribute("userRoleMatchingData", userRoleMatchingData);
	}
	
	/**
	 * Requires EDIT_USER. Runs userRoleValidator, saves the mapping only when there are no binding
	 * errors, and always redirects to the user page. The error flag and STATUS stay on the shared
	 * modelAndView so the following GET can display them.
	 */
	@PostMapping("/users/{id}/role")
    public ModelAndView updateUserRole(@ModelAttribute("userRoleMatchingData") UserRoleMatchingModel userRoleMatchingData, BindingResult bindingResult,
    		Model model, @PathVariable("id") String id) {
		try {

	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();  
	    	// The || stops at the first true test, so the validator only sees requests from
	    	// authenticated callers.
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(id) || !injectionValidator.isValidInjection(userRoleMatchingData)) {
	    		modelAndView.setViewName("redirect:/input-error");
	    	} else {
	    		Boolean isAllowToAccess = roleService.onCheckPermission("EDIT_USER", auth.getName());
				if (isAllowToAccess) {
			    	userRoleValidator.validate(userRoleMatchingData, bindingResult);
			    	// Set before the check below, so on a failed save the redirected page sees
			    	// true and no new STATUS.
			    	modelAndView.addObject("userRoleMatchingDataError", bindingResult.hasErrors());
			    	
			        if (!bindingResult.hasErrors()) {
			        	Activity.STATUS status = roleService.updateUserRoleMapping(userRoleMatchingData, id, auth.getName());
			        	modelAndView.addObject("STATUS", status);
			        	
			        	activity.setActivity("isAllowToAccess=true => updateUserRole => URL=/users/" + id + "/role");
			        	activity.setActivityStatus(status);
			        }
			        
			        // Recorded even when validation failed, so the next GET of this user keeps the
			        // flags set above.
			        userId = id;
			    	modelAndView.setViewName("redirect:/users/" + id);
				} else {
					modelAndView.setViewName("redirect:/users");
					activity.setActivity("isAllowToAccess=false => updateUserRole => URL=/users/" + id + "/role");
					activity.setActivityStatus(Activity.STATUS.ERROR);
				}
	    	}
	    	logService.writeClientLog(activity, auth.getName());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
        return modelAndView;
    }
	
	/**
	 * Requires UNLOCK_USER. Success returns to the user's page; a denial goes to the user list.
	 * The "authenticated=false" label also covers an id the injection validator rejects.
	 */
	@RequestMapping(value = "/users/{id}/unlock", method = RequestMethod.POST)
	public ModelAndView unlockUser(@PathVariable("id") String id) {
		try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication(); 
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(id)) {
	    		modelAndView.setViewName("redirect:/input-error");
	    		activity.setActivity("authenticated=false => unlockUser => URL=/users/" + id + "/unlock");
				activity.setActivityStatus(Activity.STATUS.ERROR);
	    	} else {
	    		Boolean isAllowToAccess = roleService.onCheckPermission("UNLOCK_USER", auth.getName());
				if (isAllowToAccess) {
		    		userService.unlockUser(id, auth.getName());
		    		activity.setActivity("isAllowToAccess=true => unlockUser => URL=/users/" + id + "/unlock");
					activity.setActivityStatus(Activity.STATUS.PASS);
		    		modelAndView.setViewName("redirect:/users/" + id);	    		
				} else {
					activity.setActivity("isAllowToAccess=false => unlockUser => URL=/users/" + id + "/unlock");
					activity.setActivityStatus(Activity.STATUS.FAIL);
					modelAndView.setViewName("redirect:/users");
				}
	    	}
	    	logService.writeClientLog(activity, auth.getName());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
        return modelAndView;
	}
	
	/**
	 * Same shape as unlockUser, but checks RESET_PASSWORD and calls resetUserPassword.
	 */
	@RequestMapping(value = "/users/{id}/reset-password", method = RequestMethod.POST)
	public ModelAndView resetPasswordUser(@PathVariable("id") String id) {
		try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();  
	    	
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(id)) {
	    		modelAndView.setViewName("redirect:/input-error");
	    		activity.setActivity("authenticated=false => resetPasswordUser => URL=/users/" + id + "/reset-password");
				activity.setActivityStatus(Activity.STATUS.ERROR);
	    	} else {
				Boolean isAllowToAccess = roleService.onCheckPermission("RESET_PASSWORD", auth.getName());
				if (isAllowToAccess) {
			    	userService.resetUserPassword(id, auth.getName());
			    	activity.setActivity("isAllowToAccess=true => resetPasswordUser => URL=/users/" + id + "/reset-password");
					activity.setActivityStatus(Activity.STATUS.PASS);
			    	modelAndView.setViewName("redirect:/users/" + id);	    		
				} else {
					activity.setActivity("isAllowToAccess=false => resetPasswordUser => URL=/users/" + id + "/reset-password");
					activity.setActivityStatus(Activity.STATUS.FAIL);
					modelAndView.setViewName("redirect:/users");
				}
			}
	    	logService.writeClientLog(activity, auth.getName());
		} catch(Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
        return modelAndView;
	}
	
	/**
	 * Returns a view name rather than the shared modelAndView. It returns null if an exception
	 * occurs before result is assigned. deleteUserById takes the caller's name first and the
	 * target id second.
	 */
	@RequestMapping(value = "/users/delete/{id}", method = RequestMethod.POST)
	public String deleteUser(@PathVariable("id") String id) {
		String result = null;
		
		try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();  
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(id)) {
	    		result = "redirect:/input-error";
	    		activity.setActivity("authenticated=false => deleteUser => URL=/users/delete/" + id);
				activity.setActivityStatus(Activity.STATUS.ERROR);
	    	} else {
	    		Boolean isAllowToAccess = roleService.onCheckPermission("DELETE_USER", auth.getName());
				if (isAllowToAccess) {
			    	userService.deleteUserById(auth.getName(), id);
			    	activity.setActivity("isAllowToAccess=true => deleteUser => URL=/users/delete/" + id);
					activity.setActivityStatus(Activity.STATUS.PASS);
					result = "redirect:/users";
					
				} else {
					activity.setActivity("isAllowToAccess=false => deleteUser => URL=/users/delete/" + id);
					activity.setActivityStatus(Activity.STATUS.FAIL);
			    	result = "redirect:/users";
				}
	    	}
	    	logService.writeClientLog(activity, auth.getName());
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
	
	/**
	 * Guarded by the DELETE_USER permission, the same one deleteUser checks. Allowed and denied
	 * requests both redirect to /users, and only the logged status tells them apart.
	 */
	@RequestMapping(value = "/users/recover/{id}", method = RequestMethod.POST)
	public String recoverUser(@PathVariable("id") String id) {
		String result = null;
		
		try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();  
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(id)) {
	    		result = "redirect:/input-error";
	    		activity.setActivity("authenticated=false => recoverUser => URL=/users/recover/" + id);
				activity.setActivityStatus(Activity.STATUS.ERROR);
	    	} else {
	    		Boolean isAllowToAccess = roleService.onCheckPermission("DELETE_USER", auth.getName());
				if (isAllowToAccess) {
			    	userService.recoverUserById(auth.getName(), id);
			    	activity.setActivity("isAllowToAccess=true => recoverUser => URL=/users/recover/" + id);
					activity.setActivityStatus(Activity.STATUS.PASS);
			    	result = "redirect:/users";
				} else {
					activity.setActivity("isAllowToAccess=false => recoverUser => URL=/users/recover/" + id);
					activity.setActivityStatus(Activity.STATUS.FAIL);
			    	result = "redirect:/users";
				}
	    	}
	    	logService.writeClientLog(activity, auth.getName());
			
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
}
