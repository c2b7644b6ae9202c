/*
 * Validates a submitted ProjectEvaluationModel for Spring: four fields must be non-blank, and the
 * record count and skip count must not be negative, with every failure reported through the
 * caller's Errors object.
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
public class ViewEvaluationValidator implements Validator{

	static Logger logger = LogManager.getLogger(ViewEvaluationValidator.class.getName());

	@Override
	public boolean supports(Class<?> clazz) {
		// Matches the exact class only, so subclasses of the model are not accepted.
		return ProjectEvaluationModel.class.equals(clazz);
	}

	@Override
	public void validate(Object target, Errors errors) {
		try {
			ProjectEvaluationModel projectEvaluationViewForm = (ProjectEvaluationModel)target;
		
	        // Each failed check adds a field error with code NotEmpty, and the checks carry on, so
	        // every blank field is reported.
	        ValidationUtils.rejectIfEmptyOrWhitespace (errors, "numberOfRecords", "NotEmpty");
	        ValidationUtils.rejectIfEmptyOrWhitespace (errors, "numberOfSkipRecords", "NotEmpty");
	        ValidationUtils.rejectIfEmptyOrWhitespace (errors, "isDescendant", "NotEmpty");
	        ValidationUtils.rejectIfEmptyOrWhitespace (errors, "isNotEvaluatedOnly", "NotEmpty");
	
	        Integer numberOfRecords = projectEvaluationViewForm.getNumberOfRecords();
	        Integer numberOfSkipRecords = projectEvaluationViewForm.getNumberOfSkipRecords();
	        
	
	        // This is a global error, not tied to a field: -1 skipped records is rejected, while 0
	        // passes.
	        if(numberOfRecords < 0 || numberOfSkipRecords < 0) {
	        	 errors.reject("viewEvaluationError");
	        } 
		}catch(Exception e) {
			// A failed cast or a null count during unboxing lands here, giving the same global
			// error and a logged stack trace.
			errors.reject("viewEvaluationError");
			logger.error(Log.getAllStackTraces(e));
		}
	}
}
