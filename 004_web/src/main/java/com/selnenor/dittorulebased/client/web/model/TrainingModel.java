/*
 * Holds what a training request carries: a list of Model objects and the uploaded files as Spring
 * MultipartFile objects. Both are stored and returned as given, with no check that their counts
 * agree.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.Model;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

public class TrainingModel {
    static Logger logger = LogManager.getLogger(TrainingModel.class.getName());
    private List<Model> models;
    private MultipartFile[] files;

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        this.models = models;
    }

    public MultipartFile[] getFiles() {
        return files;
    }

    public void setFiles(MultipartFile[] files) {
        this.files = files;
    }
}
