/*
 * Checks a user-creation form for Spring MVC, recording problems as message codes in errors rather
 * than throwing. The five listed fields must not be blank. The user name must not already be
 * returned by getInternalUser. The password must be 8 to 32 characters long and equal to its
 * confirmation. All checks run, so a form can collect several errors at once.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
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
public class UserCreateValidator implements Validator {
    static Logger logger = LogManager.getLogger(UserCreateValidator.class.getName());
    @Autowired
    private UserService userService;

    public boolean supports(Class<?> clazz) {
        // equals rather than isAssignableFrom, so subclasses of UserExtendModel are not supported.
        return UserExtendModel.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {
            UserExtendModel user = (UserExtendModel) target;
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "userName", "NotEmpty");
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "firstName", "NotEmpty");
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "lastName", "NotEmpty");
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "email", "NotEmpty");
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "password", "NotEmpty");

            // This runs even when userName was rejected as blank, so the lookup may be made with
            // an empty or null name.
            if (userService.getInternalUser(user.getUserName()) != null)
                errors.rejectValue("userName", "Duplicate.userCreateForm.userName");

            // Length counts UTF-16 chars: 8 and 32 pass, while 7 and 33 fail. A null password
            // throws here. The catch logs it and skips the confirmation check, leaving the
            // NotEmpty error already recorded.
            if (user.getPassword().length() < 8 || user.getPassword().length() > 32)
                errors.rejectValue("password", "Size.userCreateForm.password");

            if (!user.getPassword().equals(user.getPasswordConfirm()))
                errors.rejectValue("passwordConfirm", "Diff.userCreateForm.passwordConfirm");

        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

}
