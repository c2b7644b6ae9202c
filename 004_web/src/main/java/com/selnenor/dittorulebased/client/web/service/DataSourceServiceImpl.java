/*
 * Loads, connection-tests and saves the MySQL data source that a project keeps for each phase
 * type. Loading falls back to an unsaved default. Testing opens a direct MySQL connection with the
 * decrypted password, and saving encrypts the password under a fresh salt before inserting or
 * updating. getPlainPassword joins these paths: it yields plain text whether the password was
 * typed into the form or came encrypted from the database. Each method opens and closes its own
 * connection and logs failures instead of throwing.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.User;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.ConnectionResultModel;
import com.selnenor.security.EncryptionSalt;
import com.selnenor.logger.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceServiceImpl implements DataSourceService {

    static Logger logger = LogManager.getLogger(DataSourceServiceImpl.class.getName());

    /**
     * Used only to split the context user name into the userName and type that find the acting
     * user.
     */
    @Autowired
    private UserServiceImpl userServiceImpl = new UserServiceImpl();

    @Override
    public DataSource getDataSourceByProjectId(String phaseType, String projectId) {

        DataSource dataSource = null;
        Connection conn = ConnectModel.getConnection();
        try {
            Map<String, Object> condition = new HashMap<String, Object>();
            condition.put("phaseType", phaseType);
            condition.put("projectId", projectId);

            // The pair of phase type and project id selects one stored row. On failure dataSource
            // stays null, and the default below is returned instead.
            dataSource = DataSource.selectObjectByCondition(condition, conn);
        } catch (Exception e) {
            logger.error("getDataSourceByProjectId_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }

        // A new project's data source comes into being when it is first saved
        if (dataSource == null) {
            // The default has no id, which is what later makes updateDataSource insert it rather
            // than update it; its type is fixed to a MySQL database.
            dataSource = new DataSource();
            dataSource.setProjectId(projectId);
            dataSource.setPhaseType(phaseType);
            dataSource.setType(DataSource.TYPE_DB);
            dataSource.setSubType(DataSource.SUBTYPE_MYSQL);
        }
        return dataSource;
    }

    @Override
    public ConnectionResultModel getDataSourceConnection(DataSource dataSource) {

        ConnectionResultModel connectionResult = new ConnectionResultModel();
        Connection connection = null;
        try {
            // Connects straight to the host given in the data source, not through ConnectModel, so
            // a wrong host or credentials show up as a logged exception and an unset status.
            connection = MySQL.openConnection(MySQL.DRIVER, "mysql", dataSource.getDbHost(), dataSource.getDbPort(),
                    dataSource.getDbName(), dataSource.getDbUsername(), getPlainPassword(dataSource));

            if (connection != null) {
                // Status becomes true only after both the row count and the column-name query
                // succeed. The names are joined with a comma and a space, for example "id, amount,
                // country".
                connectionResult.setTotalRecords(MySQL.selectAllCount(dataSource.getDbTableName(), connection).toString());
                connectionResult.setFieldNames(String.join(", ", MySQL.selectColumnNames(dataSource.getDbTableName(), connection)));
                connectionResult.setStatus(true);
            }
        } catch (Exception e) {
            logger.error("getDataSourceConnection_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {}
            }
        }
        return connectionResult;
    }

    // The password is stored encrypted with its salt; the project page puts the typed (plain) one
    private String getPlainPassword(DataSource dataSource) {
        String password = null;
        if (dataSource.getDbSalt() != null) {
            password = EncryptionSalt.decrypt(dataSource.getDbPassword(), dataSource.getDbSalt());
        }
        // With no salt, or when decryption yields null, the stored value is taken as already
        // plain, as for a password just typed into a new form.
        return password != null ? password : dataSource.getDbPassword();
    }

    @Override
    public Activity.STATUS updateDataSource(DataSource dataSource, String contextUserName) {

        Connection conn = ConnectModel.getConnection();
        // Stays ERROR if anything throws before the insert or update returns its own status.
        Activity.STATUS status = Activity.STATUS.ERROR;
        try {
            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUserName);

            Map<String, Object> condition = new HashMap<String, Object>();
            condition.put("userName", contextMap.get("userName"));
            condition.put("type", contextMap.get("type"));

            User authorizedUser = User.selectObjectByCondition(condition, conn);

            // A fresh salt is drawn on every save, so the stored ciphertext changes even when the
            // password does not. The plain text is recovered first so that an already encrypted
            // value is not encrypted a second time.
            String salt = EncryptionSalt.generateRandomSalt();
            dataSource.setDbPassword(EncryptionSalt.encrypt(getPlainPassword(dataSource), salt));
            dataSource.setDbSalt(salt);
            // Type, subtype and status are forced to fixed values whatever the form sent.
            dataSource.setType(DataSource.TYPE_DB);
            dataSource.setSubType(DataSource.SUBTYPE_MYSQL);
            dataSource.setStatus(DataSource.DEFAULT_STATUS);
            dataSource.setLastUpdatedUserId(authorizedUser.getId());
            dataSource.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));

            // A missing id means the row was never stored. Only then are the created fields set
            // and an insert run; otherwise the existing row is updated.
            if (dataSource.getId() == null) {
                dataSource.setCreatedUserId(authorizedUser.getId());
                dataSource.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
                status = DataSource.insertObject(dataSource, conn);
            } else {
                status = DataSource.updateObject(dataSource, conn);
            }
        } catch (Exception e) {
            logger.error("updateDataSource_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return status;
    }

}
