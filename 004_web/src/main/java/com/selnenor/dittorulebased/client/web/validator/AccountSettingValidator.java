/*
 * Validator that rejects an empty firstName or lastName with one shared error code. Any exception
 * is logged rather than propagated. The class also offers an integer-parsing check.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class AccountSettingValidator implements Validator {
    static Logger logger = LogManager.getLogger(AccountSettingValidator.class.getName());

    public boolean supports(Class<?> clazz) {
        return AccountSettingValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {
            // rejectIfEmpty treats only null or the empty string as missing, so whitespace-only
            // names pass.
            ValidationUtils.rejectIfEmpty(errors, "firstName", "accountSettingFormError");
            ValidationUtils.rejectIfEmpty(errors, "lastName", "accountSettingFormError");
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * Returns true when Integer.parseInt accepts the text, for example "42" or "-7". Inputs such
     * as "4.2", "" or null make parseInt throw, so the exception is logged and false is returned.
     */
    public boolean isStringInteger(String number) {
        try {
            Integer.parseInt(number);
            return true;
        } catch (Exception ex) {
            logger.error("isStringInteger_"+ex);
            return false;
        }
    }
}
