/*
 * Spring validator that requires at least one user-role matching entry to be switched on. It
 * rejects the target with the global error code userRoleMatchingDataError when none is.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.UserRoleMatchingModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class UserRoleValidator implements Validator {
    static Logger logger = LogManager.getLogger(UserRoleValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return UserRoleValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {


            UserRoleMatchingModel userRoleMatchingData = (UserRoleMatchingModel) target;


            List<Boolean> activeList = new ArrayList<>();

            // Adds one marker per enabled entry, so the list's size counts enabled matchings. An
            // empty matching list leaves it empty and leads to rejection.
            for (int i = 0; i < userRoleMatchingData.getUserRoleMatchings().size(); i++) {
                if (userRoleMatchingData.getUserRoleMatchings().get(i).getUserRoleMatching()) {
                    activeList.add(true);
                }
            }


            if (activeList.size() <= 0 || activeList == null) {
                errors.reject("userRoleMatchingDataError");
            }
        } catch (Exception e) {
            // A null matching list or null flag throws before this point. It is only logged, so
            // errors stays unchanged.
            logger.error(Log.getAllStackTraces(e));
        }
    }

}
