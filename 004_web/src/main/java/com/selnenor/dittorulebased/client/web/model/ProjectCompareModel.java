/*
 * Adds a list of Model objects to a project view. The two-argument constructor copies the
 * project's fields through ProjectExtendModel and stores the list as given. The no-argument
 * constructor leaves models null.
 */
package com.selnenor.dittorulebased.client.web.model;

import com.selnenor.core.Model;
import com.selnenor.core.Project;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectCompareModel extends ProjectExtendModel {
    static Logger logger = LogManager.getLogger(ProjectCompareModel.class.getName());
    private List<Model> models;

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        this.models = models;
    }

    public ProjectCompareModel(){}

    public ProjectCompareModel(Project project, List<Model> models){
        super(project);
        this.models = models;
    }
}
