/*
 * Validator for a project data source form. It always requires name, dataSourceType, tname and
 * ename. When the type is exactly the string mysql, it also requires host, port, user name,
 * password, database name and table name for both the tdb-prefixed and edb-prefixed fields. All
 * rejections use the NotEmpty code on their field, and exceptions are logged while leaving earlier
 * errors in place.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.ProjectDataSourceModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;

@Component
public class ProjectDataSourceValidator implements Validator {
    static Logger logger = LogManager.getLogger(ProjectDataSourceValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return  ProjectDataSourceModel.class.equals(clazz);
    }
    public void validate(Object target, Errors errors) {
        try {


            ProjectDataSourceModel projectDataSource = (ProjectDataSourceModel) target;

            // rejectIfEmpty flags only null or empty values, so whitespace-only entries pass.
            ValidationUtils.rejectIfEmpty(errors, "name", "NotEmpty");
            ValidationUtils.rejectIfEmpty(errors, "dataSourceType", "NotEmpty");
            ValidationUtils.rejectIfEmpty(errors, "tname", "NotEmpty");
            ValidationUtils.rejectIfEmpty(errors, "ename", "NotEmpty");


            // Switching on a null type throws NullPointerException, which the catch logs, so a
            // missing type yields only the NotEmpty error recorded above. Matching is
            // case-sensitive: "MySQL" adds no connection checks, and any other type adds none
            // either.
            switch (projectDataSource.getDataSourceType()){
                case "mysql":
                    ValidationUtils.rejectIfEmpty(errors, "tdbHost", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "tdbPort", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "tdbUsername", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "tdbPassword", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "tdbName", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "tdbTableName", "NotEmpty");

                    ValidationUtils.rejectIfEmpty(errors, "edbHost", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "edbPort", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "edbUsername", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "edbPassword", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "edbName", "NotEmpty");
                    ValidationUtils.rejectIfEmpty(errors, "edbTableName", "NotEmpty");
                    break;


            }


        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

}
