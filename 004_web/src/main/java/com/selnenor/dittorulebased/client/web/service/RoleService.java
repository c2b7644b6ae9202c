/*
 * Declares the role operations the web layer calls: roles for the caller named by contextUserName,
 * reading and saving user-to-role mappings one at a time or in bulk, and permission and admin
 * checks. Updates report an Activity.STATUS, and the checks return boxed Boolean values.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.core.Role;
import com.selnenor.dittorulebased.client.web.model.UserRoleMatchingModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.logger.Activity;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public interface RoleService {
	
	public List<Role> getRolesByContextUserName(String contextUserName);
		
	public UserRoleMatchingModel getUserRoleMatchings(String userId);
	
	public Activity.STATUS updateUserRoleMapping(UserRoleMatchingModel userRoleMatching, String userId, String contextUserName);
	
	public Activity.STATUS updateUserRoleMappings(UsersRolesModel usersRolesModel, String contextUserName);
	
	public Boolean onCheckPermission(String permissionName, String contextUserName); 
	
	public Boolean isAdminAccess(String contextUserName); 
	
}
