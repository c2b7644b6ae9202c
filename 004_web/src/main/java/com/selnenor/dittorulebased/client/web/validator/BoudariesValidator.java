/*
 * Validator for the boundary pair on a ProjectEvaluationModel. Both values must be non-blank and
 * non-negative, and lower must not exceed upper. Every failure, including any thrown exception, is
 * reported as the single global code boundariesError.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.ProjectEvaluationModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class BoudariesValidator implements Validator {
    static Logger logger = LogManager.getLogger(BoudariesValidator.class.getName());

    public boolean supports(Class<?> clazz) {
        return BoudariesValidator.class.equals(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        try {
            ProjectEvaluationModel projectEvaluationManualForm = (ProjectEvaluationModel) target;
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "lowerBoundary", "NotEmpty");
            ValidationUtils.rejectIfEmptyOrWhitespace(errors, "upperBoundary", "NotEmpty");

            // The getters return Integer, so a null boundary makes the comparisons below throw on
            // unboxing. The catch then records boundariesError, so missing values still fail
            // validation.
            Integer lowerBoundary = projectEvaluationManualForm.getLowerBoundary();
            Integer upperBoundary = projectEvaluationManualForm.getUpperBoundary();

            if (lowerBoundary<0 || upperBoundary<0) errors.reject("boundariesError");
            // Equal bounds pass: lower 5 with upper 5 adds no error, while lower 6 with upper 5
            // does.
            if (lowerBoundary>upperBoundary) errors.reject("boundariesError");

        }catch (Exception e){
            errors.reject("boundariesError");
            logger.error(Log.getAllStackTraces(e));
        }
    }

}
