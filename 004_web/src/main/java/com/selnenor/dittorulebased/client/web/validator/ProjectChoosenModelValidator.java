/*
 * Validator ensuring that exactly one model in a TrainingModel is marked as selected. Otherwise it
 * adds the global code choosenTrainingModelError.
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
public class ProjectChoosenModelValidator implements Validator {
    static Logger logger = LogManager.getLogger(ProjectChoosenModelValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return ProjectChoosenModelValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {


            TrainingModel traningModel = (TrainingModel) target;

            if (!isOnlyOneSelectedModel(traningModel)) {
                errors.reject("choosenTrainingModelError");
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * Counts selected models across the whole list without stopping early. With selections true,
     * false, true the count is 2 and the result is false. An empty list gives a count of 0 and
     * also false.
     */
    private Boolean isOnlyOneSelectedModel(TrainingModel traningModel) {
        try {
            int count = 0;
            for (int i = 0; i < traningModel.getModels().size(); i++) {
                Model model = traningModel.getModels().get(i);
                if(model.getIsSelectedModel()){
                    count++;
                }
            }

            if(count == 1){
                return true;
            }

            return false;
        } catch (Exception e) {
            // Unlike the other list checks here, an exception such as a null models list fails the
            // check, so validate still rejects the form.
            logger.error(Log.getAllStackTraces(e));

            return false;
        }
    }

}
