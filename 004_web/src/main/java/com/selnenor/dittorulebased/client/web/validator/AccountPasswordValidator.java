/*
 * Spring validator for a password-change form. It casts the target to ChangePasswordModel and
 * flags blank old, new and repeated password fields. It then adds the global code
 * accountPasswordFormError in three cases: the old password does not match the stored one for the
 * context user, the new password length falls outside 8 to 32, or the repeat differs from the new
 * password.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.dittorulebased.client.web.model.ChangePasswordModel;
import com.selnenor.dittorulebased.client.web.service.UserService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class AccountPasswordValidator implements Validator {
    static Logger logger = LogManager.getLogger(AccountPasswordValidator.class.getName());
    @Autowired
    private UserService userService;

    public boolean supports(Class<?> clazz) {
        return AccountPasswordValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        ChangePasswordModel passwordModel = (ChangePasswordModel) target;
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "oldPassword", "NotEmpty");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "newPassword", "NotEmpty");
        ValidationUtils.rejectIfEmptyOrWhitespace(errors, "rePassword", "NotEmpty");

        // rejectIfEmptyOrWhitespace only records errors, so this check and the ones below still
        // run on blank input. The old password is checked through UserService using the context
        // user name.
        if (!userService.checkPasswordMatch(passwordModel.getOldPassword(), passwordModel.getContextUserName())) {
            errors.reject("accountPasswordFormError");
        }

        // The length bounds are inclusive, so 8 and 32 characters pass while 7 or 33 fail. All
        // three checks add the same global code, so the form cannot tell them apart.
        if (passwordModel.getNewPassword().length() < 8 ||
                passwordModel.getNewPassword().length() > 32)
            errors.reject("accountPasswordFormError");

        if (!passwordModel.getRePassword().equals(passwordModel.getNewPassword()))
            errors.reject("accountPasswordFormError");
    }

}
