/*
 * Shows directory (LDAP) users that match a filter kept in the session, and lets a caller with
 * ADD_USER add the users they select. The GET renders the page with the current filter. The search
 * POST swaps in the posted filter and renders the same view again. The add POST flattens every
 * posted user's fields into string lists for the injection validator, passes the posted model to
 * addLDAPUsers, and redirects back to the GET. Since the filter is a session field, a later GET
 * repeats the last search.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.LDAPUserFilterModel;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.logger.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.annotation.SessionScope;
import org.springframework.web.servlet.ModelAndView;

@Controller
@SessionScope
public class UserExternalCreateController {
	static Logger logger = LogManager.getLogger(UserExternalCreateController.class.getName());
	
	/**
	 * Replaced with a new ModelAndView on each request that reaches a view here; null until the
	 * first one.
	 */
	private ModelAndView modelView 			= null;
	/**
	 * Holds the result of the last directory query run by setUsers.
	 */
	private List<UserExtendModel> ldapUsers = new ArrayList<UserExtendModel>();
	
	/**
	 * Reused across requests; setUsers replaces its user list each time a query runs.
	 */
	private UsersRolesModel usersAddExternalRolesModel  		= new UsersRolesModel();
	/**
	 * Starts as an empty filter and is replaced only by a search that passes validation and
	 * permission checks.
	 */
	private LDAPUserFilterModel userSearchExternalFormModel    = new LDAPUserFilterModel();
	
	@Autowired
    private UserService userService;
	@Autowired
	private RoleService roleService;
	@Autowired
	private InjectionValidator injectionValidator;
	
	@RequestMapping(value = "/user/external/create", method = RequestMethod.GET)
	public ModelAndView userExternalCreate(Model model) {
		try {
			modelView = new ModelAndView("user-external-create");
			model.addAttribute("activeUsers","active");
			
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (!(auth instanceof AnonymousAuthenticationToken)) {
				Boolean isAllowPermission = roleService.onCheckPermission("VIEW_USERS", auth.getName());
				if (isAllowPermission) {
					onCheckPermissionUI(model, auth.getName());
	    		    setWelcome(model, userService.getUserByContextUserName(auth.getName()));
	    		    setUsers(modelView, model);
				} else {
					modelView.setViewName("redirect:/users");
				} 
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return modelView;
	}
	
	private void onCheckPermissionUI(Model model, String contextUserName) {
		try {
			model.addAttribute("ADD_USER"		, roleService.onCheckPermission("ADD_USER", contextUserName));
			model.addAttribute("VIEW_USERS"		, roleService.onCheckPermission("VIEW_USERS", contextUserName));
			model.addAttribute("ADD_PROJECT"	, roleService.onCheckPermission("ADD_PROJECT", contextUserName));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}
	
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
	 * Runs the directory query with the session's filter and returns the results through the form
	 * model the add POST binds to. If the query throws, neither attribute is added.
	 */
	private void setUsers(ModelAndView modelView, Model model) {
		try {
			ldapUsers = userService.getLDAPUsers(userSearchExternalFormModel);
			usersAddExternalRolesModel.setUsers(ldapUsers);
			
			modelView.addObject("usersAddExternalRolesModel", 	usersAddExternalRolesModel);
			model.addAttribute("userSearchExternalFormModel",	userSearchExternalFormModel);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}
	
	@PostMapping("/user/external/create/search")
    public ModelAndView userExternalCreateSearch(@ModelAttribute("userSearchExternalFormModel") LDAPUserFilterModel userSearchExternalFormModel, BindingResult bindingResult,
    		Model model) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(userSearchExternalFormModel)) {
				modelView = new ModelAndView("redirect:/input-error");
			} else {
				Boolean isAllowPermission = roleService.onCheckPermission("VIEW_USERS", auth.getName());
				if (isAllowPermission) {
					// Returns a fresh redirect without touching modelView, so the session's filter
					// and results stay as they were.
					if (bindingResult.hasErrors()) {
			            return new ModelAndView("redirect:/input-error");
			        }
			
					modelView = new ModelAndView("user-external-create");
					model.addAttribute("activeUsers","active");
			        
			        onCheckPermissionUI(model, auth.getName());
	    		    setWelcome(model, userService.getUserByContextUserName(auth.getName()));
	    		    
	    		    // Has to happen before setUsers, which reads this field rather than the
	    		    // parameter.
	    		    this.userSearchExternalFormModel = userSearchExternalFormModel;
					setUsers(modelView, model);
				} else {
					modelView = new ModelAndView("redirect:/users");
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
        return modelView;
    }
	
	@PostMapping("/user/external/create/add")
    public String userExternalCreateAdd(@ModelAttribute("usersAddExternalRolesModel") UsersRolesModel usersAddExternalRolesModel, BindingResult bindingResult,
    		Model model) {
		// Kept unless validation fails. A denied ADD_USER check also ends here, with STATUS left
		// unset.
		String result = "redirect:/user/external/create";
		try {
	    	Authentication auth = SecurityContextHolder.getContext().getAuthentication();
	    	// the posted users as addLDAPUsers stores them; a distinguished name is made of name=value pairs
	    	List<List<String>> users = new ArrayList<List<String>>();
	    	for (UserExtendModel user : usersAddExternalRolesModel.getUsers()) {
	    		// String.valueOf turns a null distinguished name into the text "null", so replace
	    		// never sees null. Example: "CN=a,OU=b" becomes "CNa,OUb".
	    		users.add(Arrays.asList(user.getId(), user.getUserName(), user.getFirstName(), user.getLastName(), user.getEmail(),
	    				String.valueOf(user.getDistinguishedName()).replace("=", ""), user.getUserPrincipal(), user.getCommonName(), user.getGuid()));
	    	}
	    	// The lists built above are used only for this check; addLDAPUsers receives the posted
	    	// model itself.
	    	if (auth instanceof AnonymousAuthenticationToken || !injectionValidator.isValidInjection(users)) {
	    		result = "redirect:/input-error";
	    	} else {
	    		Boolean isAllowToAccess = roleService.onCheckPermission("ADD_USER", auth.getName());
				if (isAllowToAccess) {
					Activity.STATUS status = userService.addLDAPUsers(usersAddExternalRolesModel, auth.getName());
					model.addAttribute("STATUS", status);
				}
	    	}
	    	
			
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
		
		return result;
	}
}
