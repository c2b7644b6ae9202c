/*
 * Spring validator that accepts a query string only when it is a single plain SELECT over the
 * named table. Otherwise it registers the global error code queryInputsError. validate unpacks the
 * query and table name from a map and hands them to isValidQuery, which returns false at the first
 * failing text check.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.QueryModel;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class QueryInputsValidator implements Validator {
    static Logger logger = LogManager.getLogger(QueryInputsValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return QueryInputsValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {


            // The unchecked cast expects a map holding a QueryModel under queryModel and a String
            // under tableName. A wrong target type, missing entry or null value throws, and the
            // catch below only logs, leaving errors unchanged.
            Map<String, Object> queryObject = (Map<String, Object>) target;
            QueryModel queryModel = (QueryModel) queryObject.get("queryModel");
            String tableName = (String) queryObject.get("tableName");

            if (!isValidQuery(queryModel.getQueryString(), tableName)) {
                errors.reject("queryInputsError");
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    private boolean isValidQuery(String queryString, String tableName) {
        if (queryString == null || queryString.isEmpty() || queryString.isBlank()){
            return false;
        }

        String lowerCaseQuery = queryString.toLowerCase();

        // Check for contains of table name
        if (!lowerCaseQuery.contains(tableName.toLowerCase())) {
            return false;
        }

        // One SELECT statement that reads the table alone: no other table, subquery, INTO or locking read
        if (!lowerCaseQuery.trim().matches("(?s)select\\s.+\\sfrom\\s+`?" + Pattern.quote(tableName.toLowerCase()) + "`?(\\s+(where|group|having|order|limit)\\s.*)?")
                || lowerCaseQuery.split("\\b(select|from|into|for|lock|table)\\b", -1).length != 3) {
            // The regex lets dot span newlines, takes the table name literally with optional
            // backticks, and allows only trailing where, group, having, order or limit clauses.
            // The whole-word split gives three pieces only when exactly two keywords occur. For
            // example, "select a from t where b = 1" yields "", " a " and " t where b = 1", while
            // a subquery or FOR UPDATE adds pieces.
            return false;
        }

        // Check for disallowed SQL operations or characters
        String[] disallowedPatterns = {
                "join", "union", ";", "--", "/*", "*/",
                "insert", "update", "delete", "drop", "alter"
        };

        // These are substring checks, so the words are refused anywhere in the text.
        for (String pattern : disallowedPatterns) {
            if (lowerCaseQuery.contains(pattern)) {
                return false;
            }
        }

        return true;
    }

}
