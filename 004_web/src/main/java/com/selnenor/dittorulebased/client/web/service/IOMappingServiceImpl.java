/*
 * Reads and replaces the input/output column mappings of a project's training data source. Each
 * method looks up the data source through the application connection from ConnectModel.
 * getDataSourceIOMapping also connects to the data source's own MySQL database, decrypting the
 * stored password with its salt, to list the columns. updateDataSourceIOMapping deletes the saved
 * mappings, inserts the checked input and output keys and builds default models in one
 * transaction. Read failures are logged and turned into empty results; a failed update returns
 * ERROR.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.database.Util;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.DataSourceIOMappingExtend;
import com.selnenor.dittorulebased.client.web.model.ProjectIOMappingModel;
import com.selnenor.dittorulebased.core.Training;
import com.selnenor.logger.Activity;
import com.selnenor.security.EncryptionSalt;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class IOMappingServiceImpl implements IOMappingService {

    static Logger logger = LogManager.getLogger(IOMappingServiceImpl.class.getName());

    /**
     * Returns a map with two entries: dataSourceIOMappingList, holding the saved mappings or one
     * unmapped entry per column, and isMapped, which is true only when saved mappings exist.
     */
    @Override
    public HashMap<String, Object> getDataSourceIOMapping(String projectId) {

        HashMap<String, Object> hashmap = null;

        // Open database connection
        Connection conn = ConnectModel.getConnection();
        // conn reaches the application database; connection reaches the training data source's
        // database and is needed only to read its column names.
        Connection connection = null;

        try {
            Boolean isMapped = true;

            Map<String, Object> condition = new HashMap<>();
            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);

            // Select training data source from the database
            DataSource dataSource = DataSource.selectObjectByCondition(condition, conn);
            String salt = dataSource.getDbSalt();
            String encryptPassword = dataSource.getDbPassword();
            // The stored password is kept encrypted with a per-data-source salt and must be
            // decrypted before the connection string is built.
            String decryptPassword = EncryptionSalt.decrypt(encryptPassword, salt);
            String connectionString = Util.buildConnectionString("mysql", dataSource.getDbHost(),
                    dataSource.getDbPort(), dataSource.getDbName(), dataSource.getDbUsername(), decryptPassword);
            connection = MySQL.openConnection("com.mysql.cj.jdbc.Driver", connectionString);

            // "id" is passed as the column to leave out, so it never appears as a mappable key.
            List<String> columnNames = MySQL.selectColumnNamesByWithoutConditions(dataSource.getDbTableName(), new String[] { "id" }, connection);

            List<DataSourceIOMapping> dataSourceIOMappingList = new ArrayList<DataSourceIOMapping>();
            // The empty list created above is replaced by whatever getAllMappings returns.
            dataSourceIOMappingList = DataSourceIOMapping.getAllMappings(dataSource, conn);

            if (dataSourceIOMappingList.isEmpty()) {
                isMapped = false;
                // No saved mappings yet: offer every column except id as an unmapped key
                for (int i = 0 ; i < columnNames.size(); i++) {
                    DataSourceIOMapping dataSourceIOMapping = new DataSourceIOMapping();
                    dataSourceIOMapping.setDataSourceId(dataSource.getId());
                    dataSourceIOMapping.setKey(columnNames.get(i));
                    dataSourceIOMappingList.add(dataSourceIOMapping);
                }
            }

            // Set result to hashmap
            hashmap = new HashMap<>();
            hashmap.put("dataSourceIOMappingList", dataSourceIOMappingList);
            hashmap.put("isMapped", isMapped);
        }
        catch(Exception e) {
            logger.error("getDataSourceIOMapping_" + e);
            logger.error(Log.getAllStackTraces(e));

            // Set result to hashmap
            hashmap = new HashMap<>();
            hashmap.put("dataSourceIOMappingList", new ArrayList<DataSourceIOMappingExtend>());
            hashmap.put("isMapped", false);
        }
        finally {
            // Close the training data source's connection
            if(connection != null) {
                try {
                    connection.close();
                }
                catch (SQLException throwables) {}
            }
            // Close database connection
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }

        return hashmap;

    }

    /**
     * Replaces all mappings of the project's training data source with the entries whose status is
     * set. It returns PASS only when the inserts and default model creation both succeed and are
     * committed; otherwise it returns ERROR.
     */
    @Override
    public Activity.STATUS updateDataSourceIOMapping(ProjectIOMappingModel projectIOMappingList, String projectId) {

        Activity.STATUS status = Activity.STATUS.ERROR;
        // Open database connection
        Connection conn = ConnectModel.getConnection();

        try {

            List<DataSourceIOMapping> dataSourceIOMappingList = new ArrayList<DataSourceIOMapping>();

            Map<String, Object> condition = new HashMap<>();
            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);

            // Select training data source from the database
            DataSource dataSource = DataSource.selectObjectByCondition(condition, conn);

            // This lookup runs before auto-commit is turned off; it only decides whether a delete
            // is needed.
            dataSourceIOMappingList = DataSourceIOMapping.selectObjectsByCondition("dataSourceId", dataSource.getId(), conn);
            // The old mappings are replaced in one transaction: if saving the new ones fails, the old ones stay
            conn.setAutoCommit(false);
            if (!dataSourceIOMappingList.isEmpty()) {
                DataSourceIOMapping.deleteObjectsByCondition("dataSourceId", dataSource.getId(), conn);
                // The list of old mappings is cleared and reused to collect the new ones.
                dataSourceIOMappingList.clear();
            }

            // Inputs and outputs keep separate index counters, and unchecked entries do not
            // consume an index. For example, inputs a (checked), b (unchecked) and c (checked) get
            // indexes 0 and 1, and the first checked output starts again at 0.
            int inputIndex = 0;
            int outputIndex = 0;

            for (int i  = 0; i < projectIOMappingList.getDataSourceInputMappingList().size(); i++) {

                DataSourceIOMappingExtend dataSourceInputMapping = projectIOMappingList.getDataSourceInputMappingList().get(i);

                if (dataSourceInputMapping.getStatus()) {
                    DataSourceIOMapping dataSourceIOMapping = new DataSourceIOMapping();
                    dataSourceIOMapping.setDataSourceId(dataSource.getId());
                    dataSourceIOMapping.setKey(dataSourceInputMapping.getKey());
                    dataSourceIOMapping.setKeyIndex(inputIndex);
                    // Type "I" marks an input key and "O" an output key.
                    dataSourceIOMapping.setType("I");
                    inputIndex++;
                    dataSourceIOMappingList.add(dataSourceIOMapping);
                }
            }

            for (int i  = 0; i < projectIOMappingList.getDataSourceOutputMappingList().size(); i++) {

                DataSourceIOMappingExtend dataSourceOutputMapping = projectIOMappingList.getDataSourceOutputMappingList().get(i);

                if (dataSourceOutputMapping.getStatus()) {
                    DataSourceIOMapping dataSourceIOMapping = new DataSourceIOMapping();
                    dataSourceIOMapping.setDataSourceId(dataSource.getId());
                    dataSourceIOMapping.setKey(dataSourceOutputMapping.getKey());
                    dataSourceIOMapping.setKeyIndex(outputIndex);
                    dataSourceIOMapping.setType("O");
                    outputIndex++;
                    dataSourceIOMappingList.add(dataSourceIOMapping);
                }
            }

            Activity.STATUS inserted = DataSourceIOMapping.insertObjects(dataSourceIOMappingList, conn);

            // Create default models
            if (inserted != Activity.STATUS.ERROR && Training.constructAndSaveDefaultModels(dataSource, conn) != Activity.STATUS.ERROR) {
                conn.commit();
                status = Activity.STATUS.PASS;
            }

        }
        catch(Exception e) {
            logger.error("updateDataSourceIOMapping_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            // Close database connection, undoing what was not committed
            if(conn != null) {
                try {
                    // Auto-commit is still off here after a commit or after any failure past
                    // setAutoCommit(false). The rollback undoes uncommitted deletes and inserts
                    // and does nothing after a commit, and auto-commit is restored before closing.
                    if (!conn.getAutoCommit()) {
                        conn.rollback();
                        conn.setAutoCommit(true);
                    }
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }
        return status;
    }

    /**
     * Looks up the project's TRAINING data source and returns its input mappings; any exception
     * yields an empty list.
     */
    @Override
    public List<DataSourceIOMapping> getInputMappings(String projectId) {

        List<DataSourceIOMapping> result = null;

        // Open database connection
        Connection conn = ConnectModel.getConnection();

        try {
            Map<String, Object> condition = new HashMap<>();
            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);

            // Select training data source from the database
            DataSource traningDataSource = DataSource.selectObjectByCondition(condition, conn);
            result = DataSourceIOMapping.getInputMappings(traningDataSource, conn);

        }
        catch(Exception e) {
            logger.error("getInputMappings_" + e);
            logger.error(Log.getAllStackTraces(e));
            result = new ArrayList<DataSourceIOMapping>();
        }
        finally {
            // Close database connection
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }
        return result;
    }

    /**
     * Unlike getInputMappings, this takes a data source id and selects that data source directly
     * by id, whatever its phase. Any exception yields an empty list.
     */
    @Override
    public List<DataSourceIOMapping> getOutputMappings(String dataSourceId) {

        List<DataSourceIOMapping> result = null;

        // Open database connection
        Connection conn = ConnectModel.getConnection();

        try {
            // Select the data source by id from the database
            DataSource traningDataSource = DataSource.selectObjectByCondition("id", dataSourceId, conn);
            result = DataSourceIOMapping.getOutputMappings(traningDataSource, conn);
        }
        catch(Exception e) {
            logger.error("getOutputMappings_" + e);
            logger.error(Log.getAllStackTraces(e));
            result = new ArrayList<DataSourceIOMapping>();
        }
        finally {
            // Close database connection
            if(conn != null) {
                try {
                    conn.close();
                }
                catch (SQLException throwables) {}
            }
        }
        return result;
    }

}
