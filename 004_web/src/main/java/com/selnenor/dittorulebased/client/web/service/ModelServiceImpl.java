/*
 * Backs the models tab of a project. A project's models are those attached to its TRAINING data
 * source, so listing models and finding the chosen one first resolve that data source and then
 * query Model rows without their binary columns. Saving copies the editable form fields onto the
 * stored row. For custom models, the uploaded files are written to a temporary directory, handed
 * to CustomModel to be copied into the model's folder, and then the temporary directory is
 * removed. Each database method opens and closes its own connection and logs failures rather than
 * throwing.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.Model;
import com.selnenor.dittocustommodel.core.CustomModel;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.logger.Activity;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ModelServiceImpl implements ModelService {

    static Logger logger = LogManager.getLogger(ModelServiceImpl.class.getName());

    /**
     * Public but not part of ModelService. Returns an empty list, never null, when the project has
     * no TRAINING data source or the query fails.
     */
    public List<Model> getModels(String projectId) {

        List<Model> models = new ArrayList<>();
        Connection conn = ConnectModel.getConnection();
        try {
            Map<String, Object> condition = new HashMap<String, Object>();
            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);

            // Select training data source from the database
            DataSource dataSource = DataSource.selectObjectByCondition(condition, conn);
            if (dataSource != null) {
                // Binary columns are left out, so callers get the model metadata only.
                models = Model.selectObjectsByConditionWithoutBinary("dataSourceId", dataSource.getId(), conn);
            }
        } catch (Exception e) {
            logger.error("getModels_" + e);
            logger.error(Log.getAllStackTraces(e));
            models = new ArrayList<>();
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return models;
    }

    @Override
    public List<Model> getAvailableModels(String projectId) {

        List<Model> availableModels = new ArrayList<>();
        try {
            for (Model model : getModels(projectId)) {
                // Keeps only rows with status "A"; calling equals on the literal also handles a
                // null status without throwing.
                if ("A".equals(model.getStatus())) {
                    availableModels.add(model);
                }
            }
        } catch (Exception e) {
            logger.error("getAvailableModels_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        return availableModels;
    }

    @Override
    public Model getModel(String modelId) {

        Model model = null;
        Connection conn = ConnectModel.getConnection();
        try {
            model = Model.selectObjectByCondition("id", modelId, conn);
        } catch (Exception e) {
            logger.error("getModel_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        // Callers get an empty Model rather than null when the id matches nothing or the lookup
        // fails.
        if (model == null) {
            model = new Model();
            model.setId("");
        }
        return model;
    }

    @Override
    public Model getSelectedModel(String projectId) {

        Model model = null;
        Connection conn = ConnectModel.getConnection();
        try {
            Map<String, Object> condition = new HashMap<String, Object>();
            condition.put("phaseType", "TRAINING");
            condition.put("projectId", projectId);

            DataSource dataSource = DataSource.selectObjectByCondition(condition, conn);
            // What comes back for a project without a TRAINING data source is left to
            // Model.getSelectedModel; on an exception this method returns null.
            model = Model.getSelectedModel(dataSource, conn);
        } catch (Exception e) {
            logger.error("getSelectedModel_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
        return model;
    }

    @Override
    public Activity.STATUS updateModels(List<Model> models, MultipartFile[] files) {

        Connection conn = ConnectModel.getConnection();
        // Starts at PASS and drops to ERROR on any failed plain update or on an exception. Ids
        // missing from the database are skipped without changing it.
        Activity.STATUS status = Activity.STATUS.PASS;
        try {
            for (Model modelForm : models) {
                Model model = Model.selectObjectByCondition("id", modelForm.getId(), conn);
                if (model == null) {
                    continue;
                }
                model.setName(modelForm.getName());
                model.setDescription(modelForm.getDescription());
                model.setStatus(modelForm.getStatus());
                model.setConfiguration(modelForm.getConfiguration());
                model.setTestingSize(modelForm.getTestingSize());
                model.setCustomFilePath(modelForm.getCustomFilePath());
                model.setCustomModuleName(modelForm.getCustomModuleName());
                model.setCustomMethodName(modelForm.getCustomMethodName());

                // Custom rows are saved through CustomModel.uploadCustomModelFile instead of
                // updateObjectWithoutBinaries. The same uploaded files are converted again for
                // each custom row, so each row gets its own temporary copies.
                if (CustomModel.CUSTOM_MODEL_SUBTYPE.equals(model.getSubType())) {
                    // The uploaded files are copied into the model's custom file path
                    File[] customFiles = convertMultipartFiles(files);
                    CustomModel.uploadCustomModelFile(new CustomModel(model), conn, customFiles);
                    // the uploaded files are copied into the model's folder: the temporary copies go
                    if (customFiles != null) {
                        // All converted files share one temporary directory, so the parent of the
                        // first file is that directory. When nothing was uploaded, the converter
                        // returns null and there is nothing to delete.
                        FileUtils.deleteDirectory(customFiles[0].getParentFile());
                    }
                } else if (Model.updateObjectWithoutBinaries(model, conn) != Activity.STATUS.PASS) {
                    status = Activity.STATUS.ERROR;
                }
            }
        } catch (Exception e) {
            status = Activity.STATUS.ERROR;
            logger.error("updateModels_" + e);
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

    private File[] convertMultipartFiles(MultipartFile[] files) {

        List<File> customFiles = new ArrayList<>();
        try {
            // Files.createTempDirectory makes a new uniquely named directory on each call, so
            // uploads from separate calls never mix.
            File directory = Files.createTempDirectory("custom-model").toFile();
            if (files != null) {
                for (MultipartFile file : files) {
                    if (file != null && !file.isEmpty()) {
                        // Only the last path segment of the client's file name is kept, so an
                        // upload named "dir/fraud_model.py" is written as fraud_model.py inside
                        // the temporary directory.
                        File customFile = new File(directory, new File(file.getOriginalFilename()).getName());
                        file.transferTo(customFile);
                        customFiles.add(customFile);
                    }
                }
            }
            // An empty directory is removed at once and null is returned, which updateModels reads
            // as no upload.
            if (customFiles.isEmpty()) {
                directory.delete();
            }
        } catch (Exception e) {
            logger.error("convertMultipartFiles_" + e);
            logger.error(Log.getAllStackTraces(e));
        }
        // If a transfer throws partway, the files written before it are still returned.
        return customFiles.isEmpty() ? null : customFiles.toArray(new File[0]);
    }

    @Override
    public void updateChossenModels(List<Model> models) {

        Connection conn = ConnectModel.getConnection();
        try {
            List<Model> choosenModels = new ArrayList<>();
            for (Model modelForm : models) {
                Model model = Model.selectObjectByCondition("id", modelForm.getId(), conn);
                if (model != null) {
                    // Anything but an explicit TRUE, including null, stores false. The loaded rows
                    // are then written together in one batch call.
                    model.setIsSelectedModel(Boolean.TRUE.equals(modelForm.getIsSelectedModel()));
                    choosenModels.add(model);
                }
            }
            Model.updateObjectsWithoutBinaries(choosenModels, conn);
        } catch (Exception e) {
            logger.error("updateChossenModels_" + e);
            logger.error(Log.getAllStackTraces(e));
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {}
            }
        }
    }

}
