/*
 * Contract for the project pages. It lists projects with extra view data, reads one project or a
 * user's recent ones, and creates, updates or deletes a project on behalf of the logged-in user.
 * It also builds comparison rows for several projects at once.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.Project;
import com.selnenor.logger.Activity;
import com.selnenor.dittorulebased.client.web.model.ProjectCompareModel;
import com.selnenor.dittorulebased.client.web.model.ProjectExtendModel;

import java.util.List;

public interface ProjectService {

	public List<ProjectExtendModel> getProjects();

	public Project getProjectByProjectId(String projectId);

	public List<Project> getRecentProjectsByUserId(String userId);

	/**
	 * Takes the context user name as its first argument, while createProject and updateProject
	 * take it last.
	 */
	public void deleteProjectById(String contextUserName, String projectId);

	public Project createProject(Project newProject, String contextUserName);

	public Activity.STATUS updateProject(Project project, String contextUserName);

	public List<ProjectCompareModel> getProjectsCompare(String[] projectIds);

}
