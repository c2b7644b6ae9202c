/*
 * Serves project records to the web layer; each method takes its own connection from ConnectModel
 * and closes it in a finally block. Reads only return rows whose status is "A", and delete sets
 * the status to "I", so deleted projects drop out of every status-filtered read. Create, update
 * and delete resolve the acting user from contextUserName through userServiceImpl and stamp that
 * user's id and the current time on the row. The list methods attach creator and last-updater
 * names from the full user table held in memory. Failures are logged and turned into empty or
 * blank results instead of exceptions.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Log;
import com.selnenor.core.Model;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.data.database.MySQL;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.ProjectCompareModel;
import com.selnenor.dittorulebased.client.web.model.ProjectExtendModel;
import com.selnenor.logger.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectServiceImpl implements ProjectService{
	
	static Logger logger = LogManager.getLogger(ProjectServiceImpl.class.getName());    
	
	/**
	 * Spring's field injection runs after construction and replaces this inline instance, so the
	 * inline default only matters when the class is built with new outside the container.
	 */
	@Autowired
	private UserServiceImpl userServiceImpl = new UserServiceImpl();
	
	@Autowired
	private ModelServiceImpl modelServiceImpl = new ModelServiceImpl();
	
	@Override
	public List<ProjectExtendModel> getProjects() {
		
		List<ProjectExtendModel> projectsExt = new ArrayList<>();

		Connection conn = ConnectModel.getConnection();
		
		try {			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("status", "A");
			
			List<Project> projects = Project.selectObjectsByCondition(conditions, conn);
			// Users are loaded once, and each project's two names are looked up in this list
			// instead of querying per project.
			List<User> allusers = User.selectAllObjects(conn);
			
			for (Project project : projects) {
				ProjectExtendModel projectExt = new ProjectExtendModel(project);
				projectExt.setCreatedUserName(this.userServiceImpl.findUserNameFromUsers(allusers, project.getCreatedUserId()));
				projectExt.setLastUpdatedUserName(this.userServiceImpl.findUserNameFromUsers(allusers, project.getLastUpdatedUserId()));
				projectsExt.add(projectExt);
			}
		} catch(Exception e) {		
			logger.error("getProjects_"+e);
			logger.error(Log.getAllStackTraces(e));
			// A failure anywhere, even partway through the loop, drops any partly built entries
			// and returns an empty list.
			projectsExt = new ArrayList<>();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}

		return projectsExt;
	}

	@Override
	public Project getProjectByProjectId(String projectId) {

		Project project = null;
		
		Connection conn = ConnectModel.getConnection();
		
		try {			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("id", projectId);
			conditions.put("status", "A");
			
			project = Project.selectObjectByCondition(conditions, conn);
		} catch(Exception e) {		
			logger.error("getProjectByProjectId_"+e);
			logger.error(Log.getAllStackTraces(e));
			// On error the caller gets a blank Project rather than null.
			project = new Project();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}

		return project;
	}

	@Override
	public List<Project> getRecentProjectsByUserId(String userId) {

		List<Project> recentProjects = null;
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("createdUserId", userId);
			conditions.put("status", "A");

			List<Project> projects = Project.selectObjectsByCondition(conditions, conn);
			recentProjects = new ArrayList<Project>();
			// Keeps at most the first four projects, in the order the query returned them: six
			// matches give four and two give two. Null entries inside that window are skipped, so
			// fewer than four can come back.
			int size = 0;
			if(projects.size() >= 4) {
				size = 4;
			}
			else {
				size = projects.size();
			}
			for(int i =0; i < size; i++) {
				if(projects.get(i) != null) {
					recentProjects.add(projects.get(i));
				}
			}
		} catch(Exception e) {		
			logger.error("getRecentProjectsByUserId_"+e);
			logger.error(Log.getAllStackTraces(e));
			recentProjects = new ArrayList<>();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}

		return recentProjects;
	}

	@Override
	public void deleteProjectById(String contextUserName, String projectId) {
		
		Connection conn = ConnectModel.getConnection();
		
		try {								
			// getContextUserNameMap splits contextUserName into userName and type, and that pair
			// selects the acting user row.
			Map<String, String> userMap = this.userServiceImpl.getContextUserNameMap(contextUserName);					
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", userMap.get("userName"));
			condition.put("type", userMap.get("type"));						
			User user = User.selectObjectByCondition(condition, conn);
			
			// This lookup matches on id alone, without the status filter used by the reads.
			Project project = Project.selectObjectByCondition("id", projectId, conn);
			
			// The row is kept and only its status changes to "I".
			project.setStatus("I");
			project.setLastUpdatedUserId(user.getId());
			project.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			Project.updateObject(project, conn);
		} catch(Exception e) {		
			logger.error("deleteProjectById_"+e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}

	@Override
	public Project createProject(Project newProject, String contextUserName) {
		
		Project project = null;
		Connection conn = ConnectModel.getConnection();
		
		try {		
			
			Map<String, String> userMap = this.userServiceImpl.getContextUserNameMap(contextUserName);		
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", userMap.get("userName"));
			condition.put("type", userMap.get("type"));
			
			User user = User.selectObjectByCondition(condition, conn);
			
			// The caller's own object is stamped and returned, so the caller's object carries the
			// new fields.
			project = newProject;
			
			project.setName(newProject.getName());
			project.setDescription(newProject.getDescription());
			project.setStatus("A");
			project.setCreatedUserId(user.getId());
			project.setLastUpdatedUserId(user.getId());
			project.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
			project.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));;
			
			Project.insertObject(project, conn);
			
			// The id is fetched after the insert from MySQL.selectLastIdByConditions, using this
			// user's createdUserId as the condition.
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("createdUserId", user.getId());
			project.setId(MySQL.selectLastIdByConditions("project", conditions, conn));
				
		} catch(Exception e) {		
			logger.error("createProject_"+e);
			logger.error(Log.getAllStackTraces(e));
			// On failure a blank Project replaces the partly stamped input as the return value.
			project = new Project();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		
		return project;
	}

	@Override
	public Activity.STATUS updateProject(Project project, String contextUserName) {
		
		Connection conn = ConnectModel.getConnection();
		// Stays ERROR unless updateObject completes and its returned status replaces it.
		Activity.STATUS status = Activity.STATUS.ERROR;
		
		try {								
			Map<String, String> userMap = this.userServiceImpl.getContextUserNameMap(contextUserName);					
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", userMap.get("userName"));
			condition.put("type", userMap.get("type"));
			
			User user = User.selectObjectByCondition(condition, conn);
			
			project.setName(project.getName());
			project.setDescription(project.getDescription());
			project.setLastUpdatedUserId(user.getId());
			project.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			status = Project.updateObject(project, conn);
		} catch(Exception e) {		
			logger.error("updateProject_"+e);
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
	
	@Override
	public List<ProjectCompareModel> getProjectsCompare(String[] projectIds) {
		List<ProjectCompareModel> projectsExt = new ArrayList<>();

		Connection conn = ConnectModel.getConnection();
		
		try {			
			Map<String, Object> conditions = new HashMap<String, Object>();
			conditions.put("status", "A");
			
			// All active projects are fetched and then filtered in memory by containsId, so the
			// result follows the database order, not the order of projectIds.
			List<Project> projects = Project.selectObjectsByCondition(conditions, conn);
			List<User> allusers = User.selectAllObjects(conn);
			
			for (Project project : projects) {
				if(containsId(project.getId(), projectIds)) {
					// Each selected project costs one separate getModels call.
					List<Model> models = this.modelServiceImpl.getModels(project.getId());
					ProjectCompareModel projectExt = new ProjectCompareModel(project, models);
					projectExt.setCreatedUserName(this.userServiceImpl.findUserNameFromUsers(allusers, project.getCreatedUserId()));
					projectExt.setLastUpdatedUserName(this.userServiceImpl.findUserNameFromUsers(allusers, project.getLastUpdatedUserId()));
					projectsExt.add(projectExt);
				}
				
			}
		} catch(Exception e) {		
			logger.error("getProjectsCompare_"+e);
			logger.error(Log.getAllStackTraces(e));
			projectsExt = new ArrayList<>();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}

		return projectsExt;
	}

	
	/**
	 * Matches ids by exact string equality, and duplicates in projectIds make no difference. The
	 * set is rebuilt on every call, which getProjectsCompare makes once per active project.
	 */
	public boolean containsId(String id, String[] projectIds) {
	    Set<String> idSet = new HashSet<>(Arrays.asList(projectIds));
	    return idSet.contains(id);
	}
	


}
