/*
 * Trains and saves the models linked to a project's training data source over one JDBC connection
 * per call. The method builds a two-key condition, loads the matching data source and its models,
 * and passes them to Training. Any exception is logged rather than rethrown, and the connection is
 * closed in the finally block.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.Model;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.core.Training;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class TrainingServiceImpl implements TrainingService {

    static Logger logger = LogManager.getLogger(TrainingServiceImpl.class.getName());

    static Connection conn;

    @Override
    public void trainAndSaveAllModels(String projectId) {
        
        // Opened before the try so that the finally block can close it.
        Connection conn = ConnectModel.getConnection();

        try{

            Map<String, Object> condition = new HashMap<String, Object>();

            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);


            DataSource dataSource = DataSource.selectObjectByCondition(condition, conn);

            // Models are loaded without their binary content, and Training reuses the same
            // connection.
            List<Model> models = Model.selectObjectsByConditionWithoutBinary("dataSourceId", dataSource.getId(), conn);
            Training.trainAndSaveAllModels(models, conn);

        }
        catch (Exception e) {
            // Callers get no signal of failure, because the error is only logged.
            logger.error("trainAndSaveAllModels_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }
        
    }

}
