/*
 * Serves the log-in and input-error pages and handles the forget-password form posted from the
 * log-in page. A posted form must first pass the injection check, then ForgetPasswordValidator.
 * Only then does UserService flag the user as having requested a password reset. Every branch
 * records a client log entry and answers with a redirect.
 */
package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.ForgetPasswordValidator;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class LoginController {
    static Logger logger = LogManager.getLogger(LoginController.class.getName());

    @Autowired
    private UserService userService;

    @Autowired
    private LogService logService;

    @Autowired
    private ForgetPasswordValidator forgetPasswordValidator;

    @Autowired
    private InjectionValidator injectionValidator;

    @GetMapping("/login")
    public ModelAndView login() {
        return new ModelAndView("login");
    }

    @GetMapping("/input-error")
    public ModelAndView inputError() {
        return new ModelAndView("input-error");
    }

    @PostMapping("/forget-password")
    public ModelAndView forgetPassword(@ModelAttribute("forgetPasswordForm") UserExtendModel forgetPasswordForm, BindingResult bindingResult) {
        ModelAndView modelAndView = new ModelAndView();
        ClientActivity activity = new ClientActivity();
        try {
            // A form that the injection check rejects is sent to /input-error and logged as ERROR
            // without being validated.
            if (injectionValidator.isValidInjection(forgetPasswordForm)) {
                // Valid or not, a form that passes the injection check goes back to the log-in
                // page with the error flag, and on success also with the status.
                modelAndView.setViewName("redirect:/login");
                forgetPasswordValidator.validate(forgetPasswordForm, bindingResult);
                modelAndView.addObject("forgetPasswordFormError", bindingResult.hasErrors());
                if (!bindingResult.hasErrors()) {
                    // The status returned by the update is both exposed as STATUS and written as
                    // the log status, so the log entry matches what the page is given.
                    Activity.STATUS status = userService.updateRequestForgetPassword(forgetPasswordForm.getUserName(), true);
                    modelAndView.addObject("STATUS", status);
                    activity.setActivity("authenticated=false => forgetPassword => URL=/forget-password");
                    activity.setActivityStatus(status);
                } else {
                    activity.setActivity("authenticated=false => forgetPassword => URL=/forget-password");
                    activity.setActivityStatus(Activity.STATUS.FAIL);
                }
            } else {
                modelAndView.setViewName("redirect:/input-error");
                activity.setActivity("authenticated=false => forgetPassword => URL=/forget-password");
                activity.setActivityStatus(Activity.STATUS.ERROR);
            }

            // Write Log to database
            logService.writeClientLog(activity, forgetPasswordForm.getUserName() + String.valueOf((char) 13) + "I");
        } catch (Exception e) {
            // Any failure, including one from the log write, is only logged, and the view set so
            // far is returned; a failure before the first setViewName leaves the view name unset.
            logger.error(Log.getAllStackTraces(e));
        }
        return modelAndView;
    }

}
