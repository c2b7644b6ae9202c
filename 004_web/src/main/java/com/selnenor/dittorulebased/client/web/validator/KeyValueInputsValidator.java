/*
 * Validator requiring every key/value input on a ProjectEvaluationModel to have a non-empty key
 * and a non-empty value. A failure adds the global code keyValueInputsError.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.KeyValueModel;
import com.selnenor.dittorulebased.client.web.model.ProjectEvaluationModel;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class KeyValueInputsValidator implements Validator {
    static Logger logger = LogManager.getLogger(KeyValueInputsValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return KeyValueInputsValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {


            ProjectEvaluationModel projectEvaluationTestForm = (ProjectEvaluationModel) target;

            if (!isAllRequired(projectEvaluationTestForm.getKeyValueInputs())) {
                errors.reject("keyValueInputsError");
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * Returns false at the first pair with an empty key or value, and an empty list returns true.
     * Any exception, such as a null key, value or list, is logged and treated as passing.
     */
    private boolean isAllRequired(List<KeyValueModel> keyValueInputs) {
        try {
            for (int i = 0; i < keyValueInputs.size(); i++) {
                // isEmpty is length-based, so a value made of a single space counts as filled.
                if(keyValueInputs.get(i).getKey().isEmpty() || keyValueInputs.get(i).getValue().isEmpty()){
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            return true;
        }
    }

}
