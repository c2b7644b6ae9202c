/*
 * Validator for a forgotten-password request. It looks up the stored user by the submitted user
 * name and rejects the userName field in two cases: no user exists, or a reset is already pending.
 * Exceptions are logged and add no error.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.service.UserService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class ForgetPasswordValidator implements Validator {
    static Logger logger = LogManager.getLogger(ForgetPasswordValidator.class.getName());
    @Autowired
    private UserService userService;

    public boolean supports(Class<?> clazz) {
        return UserExtendModel.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {
            User user = (User) target;
            // The lookup happens before the blank check, so a blank name is still passed to
            // getInternalUser. If nothing is found for it, the field receives both NotEmpty and
            // Empty.forgetPassword.userName.
            User internalUser = userService.getInternalUser(user.getUserName());
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "userName", "NotEmpty");

            if (internalUser == null)
                errors.rejectValue("userName", "Empty.forgetPassword.userName");
            else if (internalUser.getResetPassword())
                errors.rejectValue("userName", "Requested.forgetPassword.userName");

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

}
