/*
 * Serves the system users page: it checks that the caller is signed in and holds VIEW_USERS, then
 * fills the view with permission flags, an admin flag, the caller's name and two paged tables of
 * internal and external users with their role matchings. The controller is session scoped, so its
 * fields (filters, user lists, role models, modelView, isAdminAccess) live across all requests of
 * one session. The two filter POSTs each replace one table's stored filter and re-render the page
 * using the other table's stored filter. onCheckAdminRole must run before setUsers, because
 * innitUserRoleModel reads isAdminAccess to lock ADMINISTRATOR entries. The remaining POSTs
 * synchronize users or save role mappings, then redirect back to /users.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.KeyValueModel;
import com.selnenor.dittorulebased.client.web.model.RoleExtendModel;
import com.selnenor.dittorulebased.client.web.model.TableFilterModel;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.logger.Activity;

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
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.context.annotation.SessionScope;
import org.springframework.web.servlet.ModelAndView;

/* 
	This controller handle 
		- The mapping and UI of System Users 
		- Synchronize users 
		- Alter Users roles: Administrator
*/

@Controller
@SessionScope
public class UsersController {

	/**
	 * Shared by all sessions; every catch block in this controller logs the full stack trace
	 * through it and then carries on instead of rethrowing.
	 */
	static Logger logger = LogManager.getLogger(UsersController.class.getName());

	/**
	 * Rows of the current page for each table, replaced on every render by setUsers.
	 */
	private List<UserExtendModel> internalUsers = new ArrayList<UserExtendModel>();
	private List<UserExtendModel> externalUsers = new ArrayList<UserExtendModel>();
	/**
	 * Held as a field so each handler builds it and setUsers fills it. When an exception is
	 * caught, the handler returns whatever this field holds at that point.
	 */
	private ModelAndView modelView = null;
	/**
	 * Filters are kept per session so that paging or sorting one table keeps the other table's
	 * current state.
	 */
	private TableFilterModel tableInternalFilter = new TableFilterModel();
	private List<String> tableInternalHeader = new ArrayList<String>();
	private TableFilterModel tableExternalFilter = new TableFilterModel();
	private List<String> tableExternalHeader = new ArrayList<String>();
	/**
	 * Bound back by the role-update POSTs under the same attribute names that setUsers puts in the
	 * model.
	 */
	private UsersRolesModel usersInternalRolesModel = new UsersRolesModel();
	private UsersRolesModel usersExternalRolesModel = new UsersRolesModel();

	@Autowired
	private UserService userService;
	@Autowired
	private RoleService roleService;
	@Autowired
	private InjectionValidator injectionValidator;

	/**
	 * Written by onCheckAdminRole and read by innitUserRoleModel. It starts false, so
	 * ADMINISTRATOR entries are disabled when the admin check has not run or has failed.
	 */
	Boolean isAdminAccess = false;

	@RequestMapping(value = "/users", method = RequestMethod.GET)
	public ModelAndView users(Model model) {

		try {
			// A new view is built per GET, so the model attributes from an earlier request do not
			// carry over.
			modelView = new ModelAndView("users");
			model.addAttribute("activeUsers", "active");

			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			// Only signed-in callers get data. A caller without VIEW_USERS is sent to the root
			// page.
			if (!(auth instanceof AnonymousAuthenticationToken)) {
				// Centralized Permission Allowance
				Boolean isAllowPermission = roleService.onCheckPermission("VIEW_USERS", auth.getName());

				if (isAllowPermission) {
					// On Check Current user is Admin Role
					onCheckAdminRole(model, auth.getName());
					
					// Both filters are reset on every GET, so the page always opens on the first
					// page of each table, even if a filter was posted earlier in the session.
					tableInternalFilter = innitTableFilterData();
					tableExternalFilter = innitTableFilterData();
					// On Check Permission to enable or disable menu in front end
					onCheckPermissionUI(model, auth.getName());
					// Welcome Setting
					setWelcome(model, userService.getUserByContextUserName(auth.getName()));
					// Init Users
					setUsers(modelView, tableInternalFilter, tableExternalFilter, model);
				} else {
					// The view name is changed on the view that was already built, so the
					// attributes added above are simply unused by the redirect.
					modelView.setViewName("redirect:/");
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return modelView;
	}

	/**
	 * Internal tables get 8 columns. External tables add 4 directory fields after email, for 12
	 * columns in total.
	 */
	private List<String> initTableHeader(Boolean isExternalUser) {
		List<String> tableHeader = new ArrayList<String>();

		tableHeader.add("userName");
		tableHeader.add("firstName");
		tableHeader.add("lastName");
		tableHeader.add("email");

		if (isExternalUser) {
			tableHeader.add("distinguishedName");
			tableHeader.add("userPrincipal");
			tableHeader.add("commonName");
			tableHeader.add("guid");
		}

		tableHeader.add("createdUserId");
		tableHeader.add("lastUpdatedUserId");
		tableHeader.add("createdTimestamp");
		tableHeader.add("lastUpdatedTimestamp");

		return tableHeader;
	}

	/**
	 * The default filter asks for the first page of ten rows, sorted by userName ascending, with
	 * an empty simple search on userName and advanced search turned off.
	 */
	private TableFilterModel innitTableFilterData() {

		KeyValueModel searchTerm = new KeyValueModel();
		searchTerm.setKey("userName");
		searchTerm.setValue("");

		Integer skip = 0;
		Integer limit = 10;

		KeyValueModel sort = new KeyValueModel();
		sort.setKey("userName");
		sort.setValue("asc");

		Boolean isAdvancedSearch = false;
		List<KeyValueModel> searchTerms = new ArrayList<KeyValueModel>();
		String searchTermsCondition = "";

		return new TableFilterModel(searchTerm, skip, limit, sort, isAdvancedSearch, searchTerms, searchTermsCondition);
	}

	/**
	 * Each flag is a separate permission lookup for the same user. If one lookup throws, the flags
	 * after it are not added.
	 */
	private void onCheckPermissionUI(Model model, String contextUserName) {

		try {

			model.addAttribute("ADD_USER", roleService.onCheckPermission("ADD_USER", contextUserName));
			model.addAttribute("EDIT_USER", roleService.onCheckPermission("EDIT_USER", contextUserName));
			model.addAttribute("DELETE_USER", roleService.onCheckPermission("DELETE_USER", contextUserName));
			model.addAttribute("VIEW_USERS", roleService.onCheckPermission("VIEW_USERS", contextUserName));
			model.addAttribute("ADD_PROJECT", roleService.onCheckPermission("ADD_PROJECT", contextUserName));
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}

	private void onCheckAdminRole(Model model, String contextUserName) {

		try {

			// Stored in the field as well as the model, because innitUserRoleModel later reads the
			// field rather than the model.
			isAdminAccess = roleService.isAdminAccess(contextUserName);
			model.addAttribute("isAdminAccess", isAdminAccess);
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}

	/**
	 * A null user ends up in the catch, so the welcome names are simply missing from the page.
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
	 * Each table is loaded the same way: fetch the filtered page, read its total count for
	 * pagination, build its headers, then attach its role model. An exception in the internal part
	 * skips the whole external part.
	 */
	private void setUsers(ModelAndView modelView, TableFilterModel tableInternalFilter,
			TableFilterModel tableExternalFilter, Model model) {

		try {
			modelView.addObject("tableInternalFilter", tableInternalFilter);
			modelView.addObject("tableExternalFilter", tableExternalFilter);

			internalUsers.clear();
			// The service result replaces the list, so the clear only empties the previous page's
			// list object.
			internalUsers = userService.getInternalUsers(tableInternalFilter);

			// This is the total number of internal users, not the page size, so the front end can
			// work out the page count; for example, 25 users with a limit of 10 gives 3 pages.
			modelView.addObject("internalFilterObjectSize", userService.getTotalInternalUsers());
			
			modelView.addObject("internalUsers", internalUsers);

			tableInternalHeader = initTableHeader(false);
			modelView.addObject("tableInternalHeader", tableInternalHeader);

			usersInternalRolesModel.setUsers(internalUsers);
			// Runs after the users are set on the role model, and changes the role entries in
			// place on this same list.
			innitUserRoleModel(internalUsers);
			model.addAttribute("usersInternalRolesModel", usersInternalRolesModel);

			externalUsers.clear();

			externalUsers = userService.getExternalUsers(tableExternalFilter);

			modelView.addObject("externalFilterObjectSize", userService.getTotalExternalUsers());

			modelView.addObject("externalUsers", externalUsers);

			tableExternalHeader = initTableHeader(true);
			modelView.addObject("tableExternalHeader", tableExternalHeader);

			usersExternalRolesModel.setUsers(externalUsers);
			innitUserRoleModel(externalUsers);
			model.addAttribute("usersExternalRolesModel", usersExternalRolesModel);

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}
	}
	
	// Disables the ADMINISTRATOR role entries when the current user has no admin access
	public void innitUserRoleModel(List<UserExtendModel> users) {
		
		// For example, with isAdminAccess false, a user matched to ADMINISTRATOR and one other
		// role gets only the ADMINISTRATOR entry disabled. With isAdminAccess true, nothing is
		// changed.
		for (int i = 0; i < users.size(); i++) {
			
			for (int j = 0; j < users.get(i).getUserRoleMatchings().size(); j++) {
				
				RoleExtendModel roleExtendModel = users.get(i).getUserRoleMatchings().get(j);
				
				if (roleExtendModel.getName().equals("ADMINISTRATOR") && !isAdminAccess) {
					roleExtendModel.setIsDisabled(true);
				}
			}
		}
	}

	@PostMapping("/users/internal/filter")
	public ModelAndView tableInternalFilter(@ModelAttribute("tableInternalFilter") TableFilterModel tableInternalFilterModel,
			BindingResult bindingResult, Model model) {

		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			// Centralized Permission Allowance
			if (auth instanceof AnonymousAuthenticationToken
					|| !injectionValidator.isValidInjection(tableInternalFilterModel)) {
				modelView = new ModelAndView("redirect:/input-error");
			} else {
				Boolean isAllowPermission = roleService.onCheckPermission("VIEW_USERS", auth.getName());

				if (isAllowPermission) {
					if (bindingResult.hasErrors()) {
						// Returned directly without being stored in the modelView field.
						return new ModelAndView("redirect:/input-error");
					} else {
						modelView = new ModelAndView("users");
						model.addAttribute("activeUsers", "active");

						onCheckAdminRole(model, auth.getName());
						// On Check Permission to enable or disable menu in front end
						onCheckPermissionUI(model, auth.getName());
						setWelcome(model, userService.getUserByContextUserName(auth.getName()));
						// Stored so that later external-filter posts and re-renders keep this
						// table's page, sort and search.
						this.tableInternalFilter = tableInternalFilterModel;
						// The external table is re-rendered with its stored filter, so its current
						// page stays in place.
						setUsers(modelView, this.tableInternalFilter, tableExternalFilter, model);
					}
				} else {
					modelView = new ModelAndView("redirect:/");
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return modelView;
	}

	@PostMapping("/users/external/filter")
	public ModelAndView tableExternalFilter(@ModelAttribute("tableExternalFilter") TableFilterModel tableExternalFilterModel,
			BindingResult bindingResult, Model model) {

		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			// Centralized Permission Allowance
			if (auth instanceof AnonymousAuthenticationToken
					|| !injectionValidator.isValidInjection(tableExternalFilterModel)) {
				modelView = new ModelAndView("redirect:/input-error");
			} else {
				Boolean isAllowPermission = roleService.onCheckPermission("VIEW_USERS", auth.getName());

				if (isAllowPermission) {
					if (bindingResult.hasErrors()) {
						return new ModelAndView("redirect:/input-error");
					} else {
						modelView = new ModelAndView("users");
						model.addAttribute("activeUsers", "active");

						onCheckAdminRole(model, auth.getName());
						// On Check Permission to enable or disable menu in front end
						onCheckPermissionUI(model, auth.getName());
						setWelcome(model, userService.getUserByContextUserName(auth.getName()));
						// Only the external filter is replaced. The internal table keeps the
						// filter stored earlier in this session.
						this.tableExternalFilter = tableExternalFilterModel;
						setUsers(modelView, tableInternalFilter, this.tableExternalFilter, model);
					}
				} else {
					modelView = new ModelAndView("redirect:/");
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return modelView;
	}

	/**
	 * Synchronization needs ADD_USER, not a separate permission. A caller without it is redirected
	 * to /users with nothing done.
	 */
	@RequestMapping(value = "/users/synchronize", method = RequestMethod.POST)
	public String synchronizeUsers() {

		// Stays null when the caller is anonymous or when an exception is caught, since only the
		// permission branches assign it.
		String result = null;

		try {

			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			if (!(auth instanceof AnonymousAuthenticationToken)) {
				// Centralized Permission Allowance
				Boolean isAllowToAccess = roleService.onCheckPermission("ADD_USER", auth.getName());

				if (isAllowToAccess) {
					userService.synchronizeUsers();
					result = "redirect:/users";
				} else {
					result = "redirect:/users";
				}
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));

		}

		return result;
	}

	@PostMapping("/users/internal/roles")
	public String usersInternalRolesUpdate(@ModelAttribute("usersInternalRolesModel") UsersRolesModel usersInternalRolesModel,
			BindingResult bindingResult, Model model) {

		// Every outcome except a failed EDIT_USER check returns to /users. This includes anonymous
		// callers and input rejected by the injection validator.
		String result = "redirect:/users";

		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			if ((!(auth instanceof AnonymousAuthenticationToken))
					&& injectionValidator.isValidInjection(usersInternalRolesModel)) {
				// Centralized Permission Allowance
				Boolean isAllowToAccess = roleService.onCheckPermission("EDIT_USER", auth.getName());

				if (isAllowToAccess) {

					// On Update User Role Mappings
					Activity.STATUS status = roleService.updateUserRoleMappings(usersInternalRolesModel, auth.getName());
					model.addAttribute("STATUS", status);

				} else {
					result = "redirect:/input-error";
				}
			}

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}

	@PostMapping("/users/external/roles")
	public String usersExternalRolesUpdate(@ModelAttribute("usersExternalRolesModel") UsersRolesModel usersExternalRolesModel,
			BindingResult bindingResult, Model model) {

		// Here a failed authentication or injection check goes to the input-error page. A failed
		// EDIT_USER check keeps the /users redirect.
		String result = "redirect:/users";

		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();

			if ((!(auth instanceof AnonymousAuthenticationToken))
					&& injectionValidator.isValidInjection(usersExternalRolesModel)) {
				// Centralized Permission Allowance
				Boolean isAllowToAccess = roleService.onCheckPermission("EDIT_USER", auth.getName());

				if (isAllowToAccess) {

					// On Update External User Role Mappings
					Activity.STATUS status = roleService.updateUserRoleMappings(usersExternalRolesModel, auth.getName());
					model.addAttribute("STATUS", status);
				}
			} else {
				result = "redirect:/input-error";
			}

		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


}
