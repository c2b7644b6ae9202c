/*
 * Validator requiring every model in a TrainingModel to have a non-blank name. A failure adds the
 * global code trainingModelError.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.core.Model;
import com.selnenor.dittorulebased.client.web.model.TrainingModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class ProjectModelsValidator implements Validator {
    static Logger logger = LogManager.getLogger(ProjectModelsValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return ProjectModelsValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {


            TrainingModel traningModel = (TrainingModel) target;

            if (!isAllNameProvided(traningModel)) {
                errors.reject("trainingModelError");
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * Returns false at the first name that is empty or whitespace-only, and an empty model list
     * returns true. Any exception, such as a null name or list, is logged and treated as passing.
     */
    private Boolean isAllNameProvided(TrainingModel traningModel) {
        try {
            for (int i = 0; i < traningModel.getModels().size(); i++) {
                Model model = traningModel.getModels().get(i);
                // String.isBlank needs Java 11 or later. A name made only of spaces or tabs, such
                // as "  ", fails here.
                if (model.getName().isBlank() || model.getName().isEmpty()) {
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
