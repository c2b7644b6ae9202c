/*
 * Contract for a project's models tab: listing models, reading one or the chosen one, saving edits
 * together with uploaded custom files, and storing which models are chosen.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.Model;
import com.selnenor.logger.Activity;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

public interface ModelService {

    /**
     * Implicitly public static final like every interface field, so implementers that declare no
     * logger of their own would log under this name.
     */
    static Logger logger = LogManager.getLogger(ModelService.class.getName());

    public List<Model> getAvailableModels(String projectId);
    public Activity.STATUS updateModels(List<Model> models, MultipartFile[] files);
    public Model getModel(String modelId);
    public Model getSelectedModel(String projectId);
    public void updateChossenModels(List<Model> models);

}
