/*
 * Validator for a project's input and output mappings. It keeps only mappings whose status is
 * true, then requires at least one active input, exactly one active output, and an output key that
 * matches no active input key. A failed check adds the global code ioMappingError. Exceptions
 * inside validate are only logged, while exceptions inside the uniqueness check count as passing.
 */
package com.selnenor.dittorulebased.client.web.validator;

import com.selnenor.configuration.Log;
import com.selnenor.dittorulebased.client.web.model.DataSourceIOMappingExtend;
import com.selnenor.dittorulebased.client.web.model.ProjectIOMappingModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
public class IOMappingValidator implements Validator {
    static Logger logger = LogManager.getLogger(IOMappingValidator.class.getName());


    public boolean supports(Class<?> clazz) {
        return IOMappingValidator.class.equals(clazz);
    }

    public void validate(Object target, Errors errors) {
        try {


            ProjectIOMappingModel projectIOMappingList = (ProjectIOMappingModel) target;


            if (!isIOUnique(
                    projectIOMappingList.getDataSourceInputMappingList(),
                    projectIOMappingList.getDataSourceOutputMappingList()
            )) {
                errors.reject("ioMappingError");

            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
    }

    /**
     * Worked example: active inputs with keys a and b plus one active output with key c return
     * true. An output key of a returns false, and so do zero active inputs or two active outputs.
     */
    private boolean isIOUnique(
            List<DataSourceIOMappingExtend> dataSourceInputMappingList,
            List<DataSourceIOMappingExtend> dataSourceOutputMappingList
    ) {
        try {

            List<DataSourceIOMappingExtend> activeInput = new ArrayList<>();
            List<DataSourceIOMappingExtend> activeOutput = new ArrayList<>();

            // Status filtering runs separately on each list, so inactive rows never affect the
            // counts or the key comparison below.
            for (int i = 0; i < dataSourceInputMappingList.size(); i++) {
                if(dataSourceInputMappingList.get(i).getStatus()){
                    activeInput.add(dataSourceInputMappingList.get(i));
                }
            }
            for (int i = 0; i < dataSourceOutputMappingList.size(); i++) {
                if(dataSourceOutputMappingList.get(i).getStatus()){
                    activeOutput.add(dataSourceOutputMappingList.get(i));
                }
            }

            if (activeInput.size()>=1 && activeOutput.size()==1) {
                for (int i = 0; i < activeInput.size(); i++) {
                    // Keys are compared by calling equals on the output key, so a null output key
                    // throws. The catch then returns true.
                    if (activeOutput.get(0).getKey().equals(activeInput.get(i).getKey())) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
            return true;
        }
    }



}
