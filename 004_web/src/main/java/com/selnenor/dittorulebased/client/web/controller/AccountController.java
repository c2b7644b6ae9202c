/*
 * Serves the signed-in user's account page and handles its two forms, profile settings and
 * password change. The GET handler loads the user and roles by the security-context name, puts
 * both forms, permission flags and welcome names into the model, and stamps last activity. Each
 * POST handler accepts work only from a non-anonymous caller whose form passes the injection
 * check. It then runs the form's validator into the BindingResult, calls the user service only
 * when there are no binding errors, and redirects back to /account with an error flag. Both POST
 * handlers refresh last activity for signed-in callers and write a client activity entry to the
 * database log.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.ChangePasswordModel;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.AccountPasswordValidator;
import com.selnenor.dittorulebased.client.web.validator.AccountSettingValidator;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import java.sql.Timestamp;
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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AccountController {
    static Logger logger = LogManager.getLogger(AccountController.class.getName());

    @Autowired
    private UserService userService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private LogService logService;

    @Autowired
    private AccountSettingValidator accountSettingValidator;

    @Autowired
    private AccountPasswordValidator accountPasswordValidator;

    @Autowired
    private InjectionValidator injectionValidator;

    /**
     * The handlers declare local variables with these names, so each request builds and uses its
     * own user, roles and ModelAndView instead of these fields.
     */
    User user = new User();

    List<Role> roles = new ArrayList<>();

    ModelAndView modelAndView = new ModelAndView();
    ClientActivity activity = new ClientActivity();

    /**
     * Builds the account page. For an anonymous caller nothing is added and the view name stays
     * unset. Any exception is logged, and the partly filled ModelAndView is still returned.
     */
    @RequestMapping(value = "/account", method = RequestMethod.GET)
    public ModelAndView myAccount(Model model) {
        ModelAndView modelAndView = new ModelAndView();
        try {
            modelAndView.setViewName("account");
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                // Get USER
                User user = userService.getUserByContextUserName(auth.getName());
                model.addAttribute("user",user);

                // Set User for each form
                model.addAttribute("accountSettingForm", user);
                // The settings form is bound to the same User shown as "user", so its fields start
                // prefilled, while the password form starts from a new ChangePasswordModel.
                model.addAttribute("accountPasswordForm", new ChangePasswordModel());

                // Set Roles
                List<Role> roles = roleService.getRolesByContextUserName(auth.getName());
                model.addAttribute("roles",roles);

                // Adds one Boolean attribute per permission name, which the account view can read
                // by that name.
                onCheckPermissionUI(model, auth.getName());

                // Update last activity
                user = userService.getUserByContextUserName(auth.getName());
                // The user is looked up again by context name, and its id keys the last-activity
                // update, stamped with the current server time.
                userService.updateUserLastActivity(user.getId(), new Timestamp(System.currentTimeMillis()));

                setWelcome(model, user);

            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        return modelAndView;
    }

    /**
     * Each attribute carries the name of the permission it checks. If the role service throws, the
     * error is logged and any later flag is left unset rather than failing the page.
     */
    private void onCheckPermissionUI(Model model, String contextUserName) {
        try {
            model.addAttribute("VIEW_USERS", roleService.onCheckPermission("VIEW_USERS", contextUserName));
            model.addAttribute("ADD_PROJECT", roleService.onCheckPermission("ADD_PROJECT", contextUserName));

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * A failure here, such as a null user, is logged and leaves firstName and lastName unset
     * instead of aborting the caller.
     */
    private void setWelcome(Model model, User user) {
        try {
            model.addAttribute("firstName",user.getFirstName());
            model.addAttribute("lastName",user.getLastName());
        } catch (Exception e){
            logger.error(Log.getAllStackTraces(e));
        }

    }


    /**
     * Handles the settings form. An anonymous caller, or a form the injection validator rejects,
     * is redirected to /input-error with an ERROR activity; otherwise the response redirects back
     * to /account.
     */
    @RequestMapping(value = "/account/setting", method = RequestMethod.POST)
    public ModelAndView myAccountSetting(@ModelAttribute("accountSettingForm") User accountSettingForm, BindingResult bindingResult, Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {
            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(accountSettingForm)) {
                modelAndView.setViewName("redirect:/account");
                accountSettingValidator.validate(accountSettingForm, bindingResult);
                // The error flag is first set from validation and, when validation passed,
                // overwritten with the update result. So true means either invalid input or a
                // status other than PASS.
                modelAndView.addObject("accountSettingFormError", bindingResult.hasErrors());
                if (!bindingResult.hasErrors()) {
                    // The user name comes from the security context, not the submitted form, so
                    // the form cannot choose which user name the update receives.
                    accountSettingForm.setUserName(auth.getName());
                    Activity.STATUS status = userService.updateUserSetting(accountSettingForm);
                    modelAndView.addObject("accountSettingFormError", status != Activity.STATUS.PASS);
                    activity.setActivity("authenticated=true => myAccountSetting => URL=/account/setting");
                    activity.setActivityStatus(status);
                }
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => myAccountSetting => URL=/account/setting");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }

            // Update last activity
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                // Runs for any signed-in caller even when the form was rejected, so a failed
                // submission still refreshes last activity.
                User user = userService.getUserByContextUserName(auth.getName());
                userService.updateUserLastActivity(user.getId(), new Timestamp(System.currentTimeMillis()));
            }

            // Write Log to database
            logService.writeClientLog(activity,auth.getName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            // An exception anywhere above, including in the log write, turns the error flag on for
            // the redirect.
            modelAndView.addObject("accountSettingFormError", true);
        }

        return modelAndView;
    }

    /**
     * Same flow as the settings handler, for the password form. The context user name is set on
     * the form before validation, so both the validator and updateUserPassword receive it.
     */
    @RequestMapping(value = "/account/password", method = RequestMethod.POST)
    public ModelAndView myAccountPassword(@ModelAttribute("accountPasswordForm") ChangePasswordModel accountPasswordForm, BindingResult bindingResult, Model model) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {
            // Authentication
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            if (!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(accountPasswordForm)) {
                modelAndView.setViewName("redirect:/account");
                accountPasswordForm.setContextUserName(auth.getName());
                accountPasswordValidator.validate(accountPasswordForm, bindingResult);
                modelAndView.addObject("accountPasswordFormError", bindingResult.hasErrors());
                if (!bindingResult.hasErrors()) {

                    Activity.STATUS status = userService.updateUserPassword(accountPasswordForm);
                    // Again true for validation errors or for any status other than PASS from the
                    // service.
                    modelAndView.addObject("accountPasswordFormError", status != Activity.STATUS.PASS);
                    activity.setActivity("authenticated=true => myAccountPassword => URL=/account/password");
                    activity.setActivityStatus(status);
                }
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => myAccountPassword => URL=/account/password");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }

            // Update last activity
            if (!(auth instanceof AnonymousAuthenticationToken)) {
                User user = userService.getUserByContextUserName(auth.getName());
                userService.updateUserLastActivity(user.getId(), new Timestamp(System.currentTimeMillis()));
            }

            // Write Log to database
            logService.writeClientLog(activity,auth.getName());
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            modelAndView.addObject("accountPasswordFormError", true);
        }
        return modelAndView;
    }


}
