/*
 * Manages user accounts for the web layer. It covers self-registration and admin-driven creation
 * and editing, soft delete and recovery, password checks, changes and resets, and failed-login
 * counters. It also lists internal and external users with role flags and imports directory users
 * found over LDAP. Acting users arrive as a context name of the form name, carriage return, type;
 * getContextUserNameMap splits it into a condition that loads the acting user, whose id stamps the
 * audit columns. Failures are caught and logged, and methods then fall back to defaults such as an
 * ERROR status, an empty User or list, false, or 0.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.LDAP;
import com.selnenor.configuration.Log;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.data.database.MySQL;
import com.selnenor.data.protocol.LDAPProtocol;
import com.selnenor.data.protocol.LDAPSync;
import com.selnenor.dittorulebased.client.web.model.ChangePasswordModel;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.dittorulebased.client.web.model.LDAPUserFilterModel;
import com.selnenor.dittorulebased.client.web.model.RoleExtendModel;
import com.selnenor.dittorulebased.client.web.model.TableFilterModel;
import com.selnenor.dittorulebased.client.web.model.UserExtendModel;
import com.selnenor.dittorulebased.client.web.model.UserRoleMatchingModel;
import com.selnenor.dittorulebased.client.web.model.UsersRolesModel;
import com.selnenor.logger.Activity;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The service keeps no per-request state; its only field is the shared logger. Each database
 * method takes its own connection from ConnectModel, runs every lookup and write on it, and closes
 * it in finally, ignoring close failures everywhere except synchronizeUsers.
 */
@Service
public class UserServiceImpl implements UserService {

	/**
	 * Each method's main catch block writes two entries here: the method name joined to the
	 * exception text by an underscore, then the full trace from Log.getAllStackTraces.
	 */
	static Logger logger = LogManager.getLogger(UserServiceImpl.class.getName());
	
    /**
     * Builds a new DittoPasswordEncoder on every call; all encoding and matching in this class
     * goes through this method, so stored hashes and later matches use one scheme.
     */
    public PasswordEncoder passwordEncoder() {
        return new DittoPasswordEncoder();
    }
	
	/**
	 * Self-registration path: the raw password is encoded before storage. The row is written with
	 * status "I" (the value deleteUserById also writes), type "I" (the type getInternalUsers
	 * lists), empty country code and phone, and both timestamps set to now. Failures are only
	 * logged, so the caller gets no signal.
	 */
	@Override
	public void registerUser(User user) {
		Connection conn = ConnectModel.getConnection();
		try {
			String securedPassword = passwordEncoder().encode(user.getPassword());
			user.setPassword(securedPassword);
			user.setStatus("I");
			user.setCountryCode("");
			user.setMobilePhone("");
			user.setType("I");
			user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
			user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			
			User.insertObject(user, conn);
		} catch (Exception e) {
			logger.error("registerUser_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Admin creation differs from registerUser in writing status "A", a last-activity time, and
	 * the acting user's id as both creator and last updater.
	 */
	@Override
	public User createUser(User user, String contextUserName) {
		Connection conn = ConnectModel.getConnection();
		try {
			// The parsed name and type load the acting user; if that lookup returns null, getId
			// throws and the catch turns the result into an empty User.
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);

			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));

			User authorizedUser = User.selectObjectByCondition(condition, conn);

			String securedPassword = passwordEncoder().encode(user.getPassword());
			user.setPassword(securedPassword);
			user.setStatus("A");
			user.setCountryCode("");
			user.setMobilePhone("");
			user.setType("I");
			user.setCreatedUserId(authorizedUser.getId());
			user.setLastUpdatedUserId(authorizedUser.getId());
			user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
			user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			user.setLastActivityTimestamp(new Timestamp(System.currentTimeMillis()));
			
			User.insertObject(user, conn);
			
			// After the insert, the new id is read back from the user table through
			// selectLastIdByConditions, filtered by this creator's id, and set on the returned
			// object.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("createdUserId", authorizedUser.getId());
			user.setId(MySQL.selectLastIdByConditions("user", map, conn));
		} catch (Exception e) {
			logger.error("createUser_" + e);
			logger.error(Log.getAllStackTraces(e));
			
			// Callers get an empty User rather than null when anything fails, so they must check
			// fields such as the id to detect failure.
			user = new User();
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return user;
	}
	
	/**
	 * Encodes whatever password the incoming object holds, so callers must put the raw password
	 * there; an already encoded value would be encoded a second time. Only the last-updated id and
	 * timestamp are stamped here, and every other column comes from the caller's object through
	 * updateObject.
	 */
	@Override
	public void editUser(User user, String contextUserName) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);

			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			User authorizedUser = User.selectObjectByCondition(condition, conn);
			
			String securedPassword = passwordEncoder().encode(user.getPassword());
			user.setPassword(securedPassword);
			user.setLastUpdatedUserId(authorizedUser.getId());
			user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			
			User.updateObject(user, conn);
		} catch (Exception e) {
			logger.error("editUser_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Returns the lookup's result as it stands, or an empty User when an exception occurs.
	 */
	@Override
	public User getUserByContextUserName(String contextUserName) {
		User result = null;
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			result = User.selectObjectByCondition(condition, conn);
		} catch (Exception e) {
			logger.error("getUserByContextUserName_" + e);
			logger.error(Log.getAllStackTraces(e));
			
			result = new User();
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return result;
	}
	
	/**
	 * Looks the user up by the id column alone, with no type filter; an exception yields an empty
	 * User.
	 */
	@Override
	public User getUserById(String id) {
		User result = null;
		Connection conn = ConnectModel.getConnection();
		try {
			result = User.selectObjectByCondition("id", id, conn);
		} catch (Exception e) {
			logger.error("getUserById_" + e);
			logger.error(Log.getAllStackTraces(e));
			
			result = new User();
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return result;
	}
	
	/**
	 * Lists one page of type "I" users for a table view. Each row is enriched with its role flags,
	 * the user names of its creator and last updater, and whether it holds the ADMINISTRATOR role.
	 */
	@Override
	public List<UserExtendModel> getInternalUsers(TableFilterModel tableFilter) {
		List<UserExtendModel> result = new ArrayList<UserExtendModel>();
		Connection conn = ConnectModel.getConnection();
		try {
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("type", "I");
			// The search term's key is used directly as a condition column next to the fixed type.
			// A HashMap keeps one value per key, so a key of "type" would replace the fixed "I".
			condition.put(tableFilter.getSearchTerm().getKey(), tableFilter.getSearchTerm().getValue());
			
			String orderColumn = tableFilter.getSort().getKey();
			// Any sort value containing "desc" selects descending order: ("userName", "desc")
			// sorts descending by userName, while "asc" or any other text sorts ascending.
			Boolean isDescendant = tableFilter.getSort().getValue().contains("desc")?true:false;
	        
	        Integer limit = tableFilter.getLimit();
	        Integer offset = tableFilter.getSkip();
	        
			List<User> users = User.selectObjectsByFilteredCondition(condition, orderColumn, isDescendant, limit, offset, conn);
			
			// Loading every user once lets findUserNameFromUsers resolve creator and updater ids
			// in memory for all rows of the page.
			List<User> allUsers = User.selectAllObjects(conn);
			
			for (User user : users) {
				UserExtendModel extendUser = new UserExtendModel(user);
				UserRoleMatchingModel userRoleMatchingModel = getUserRoleMatchings(extendUser.getId(), conn);
				if(userRoleMatchingModel!=null) {
					extendUser.setUserRoleMatchings(userRoleMatchingModel.getUserRoleMatchings());
				}
				extendUser.setCreatedUserName(findUserNameFromUsers(allUsers, user.getCreatedUserId()));
				extendUser.setLastUpdatedUserName(findUserNameFromUsers(allUsers, user.getLastUpdatedUserId()));
				
				// isAdminAccess reloads the user by name and type on the same connection, then
				// loads each of its mapped roles.
				extendUser.setIsAdminUser(isAdminAccess(extendUser.getUserName(), "I", conn));
				
				result.add(extendUser);
			}
			
		} catch (Exception e) {
			logger.error("getInternalUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
			
			// On any failure the whole page is dropped and an empty list is returned, never a
			// partial one.
			result = new ArrayList<UserExtendModel>();
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return result;
	}

	
	/**
	 * Same as getInternalUsers but with type "E"; the search key, sort direction, paging and
	 * per-row enrichment follow the same rules.
	 */
	@Override
	public List<UserExtendModel> getExternalUsers(TableFilterModel tableFilter) {
		List<UserExtendModel> result = new ArrayList<UserExtendModel>();
		Connection conn = ConnectModel.getConnection();
		try {
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("type", "E");
			condition.put(tableFilter.getSearchTerm().getKey(), tableFilter.getSearchTerm().getValue());
			
			String orderColumn = tableFilter.getSort().getKey();
			Boolean isDescendant = tableFilter.getSort().getValue().contains("desc")?true:false;
	        
	        Integer limit = tableFilter.getLimit();
	        Integer offset = tableFilter.getSkip();
	        
			List<User> users = User.selectObjectsByFilteredCondition(condition, orderColumn, isDescendant, limit, offset, conn);
			
			List<User> allUsers = User.selectAllObjects(conn);
			
			for (User user : users) {
				UserExtendModel extendUser = new UserExtendModel(user);
				
				UserRoleMatchingModel userRoleMatchingModel = getUserRoleMatchings(extendUser.getId(), conn);
				if(userRoleMatchingModel!=null) {
					extendUser.setUserRoleMatchings(userRoleMatchingModel.getUserRoleMatchings());
				}
				
				extendUser.setCreatedUserName(findUserNameFromUsers(allUsers, user.getCreatedUserId()));
				extendUser.setLastUpdatedUserName(findUserNameFromUsers(allUsers, user.getLastUpdatedUserId()));
				
				extendUser.setIsAdminUser(isAdminAccess(extendUser.getUserName(), "E", conn));
				result.add(extendUser);
			}
			
		} catch (Exception e) {
			logger.error("getExternalUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
			
			result = new ArrayList<UserExtendModel>();
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return result;
	}

	// on the caller's connection: the listings call it for each user they show
	public UserRoleMatchingModel getUserRoleMatchings(String userId, Connection conn) {
		// This object is returned even when the user is missing or a query fails; in those cases
		// no matching list is set on it.
		UserRoleMatchingModel userRoleMatchingData = new UserRoleMatchingModel();
		try {
			User user = User.selectObjectByCondition("id", userId, conn);
			if(user!=null) {
				List<RoleExtendModel> userRoleMatchings = new ArrayList<RoleExtendModel>();
				List<UserRoleMapping> userRoles = UserRoleMapping.selectObjectsByCondition("userId", user.getId(), conn);
				
				// Only roles with type "I" and status "A" are offered, whatever the user's own
				// type, so a mapping to any other role never shows up in the result.
				Map<String, Object> internalRoleCondition = new HashMap<String, Object>();
				internalRoleCondition.put("type", "I");
				internalRoleCondition.put("status", "A");
				
				List<Role> internalRoles = Role.selectObjectsByCondition(internalRoleCondition, conn);
				for (int i=0; i<internalRoles.size(); i++) {
					RoleExtendModel userRoleMatching = new RoleExtendModel();
					userRoleMatching.setId(internalRoles.get(i).getId());
					userRoleMatching.setName(internalRoles.get(i).getName());
					// Each role is compared against every mapping. With active roles R1 and R2 and
					// a single mapping to R2, R1 is never flagged and R2 is set true.
					for (int j=0; j<userRoles.size(); j++) {
						if(userRoles.get(j).getRoleId().equals(internalRoles.get(i).getId())) {
							userRoleMatching.setUserRoleMatching(true);
						}
					}
					userRoleMatchings.add(userRoleMatching);
				}
				userRoleMatchingData.setUserRoleMatchings(userRoleMatchings);
			}
		} catch (Exception e) {
			logger.error("getUserRoleMatchings_" + e);
			logger.error(Log.getAllStackTraces(e));
		}
		return userRoleMatchingData;
	}
	
	/**
	 * Soft delete: the row is kept and its status set to "I", recording the acting user and time;
	 * recoverUserById sets it back. If either lookup yields null, the resulting exception is
	 * logged and nothing is written.
	 */
	@Override
	public void deleteUserById(String contextUserName, String id) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			User loggedUser = User.selectObjectByCondition(condition, conn);
			User user = User.selectObjectByCondition("id", id, conn);
			
			user.setStatus("I");
			user.setLastUpdatedUserId(loggedUser.getId());
			user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
			User.updateObject(user, conn);
		} catch (Exception e) {
			logger.error("deleteUserById_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Sets status back to "A". For type "I" users, the password is also replaced by the encoded
	 * DEFAULT_RESET_USER_PASSWORD value from application configuration; other types keep theirs.
	 */
	@Override
	public void recoverUserById(String contextUserName, String id) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			User user = User.selectObjectByCondition("id", id, conn);
			user.setStatus("A");
			if("I".equals(user.getType())) {
				Map<String, String> configuration = Application.getApplicationConfiguration();
				String defaultPassword = configuration.get("DEFAULT_RESET_USER_PASSWORD");
				
				String securedPassword = passwordEncoder().encode(defaultPassword);
				user.setPassword(securedPassword);
			}
			
			// The acting user is loaded after the target has been changed in memory; both lookups
			// share this connection.
			User loggedUser = User.selectObjectByCondition(condition, conn);
			user.setLastUpdatedUserId(loggedUser.getId());
			user.setLastUpdatedTimestamp(new Timestamp (System.currentTimeMillis()));
			User.updateObject(user, conn);
		} catch (Exception e) {
			logger.error("recoverUserById_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * The incoming user name must carry the name, carriage return, type form, because it is parsed
	 * as a context name. Only first and last name are copied onto the stored row. The status stays
	 * ERROR unless a row is found, in which case updateObject's status is returned.
	 */
	@Override
	public Activity.STATUS updateUserSetting(User user) {
		Connection conn = ConnectModel.getConnection();
		Activity.STATUS status = Activity.STATUS.ERROR;

		try {
			Map<String, String> contextMap = getContextUserNameMap(user.getUserName());
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			User updatedUser = User.selectObjectByCondition(condition, conn);

			if(updatedUser != null) {
				updatedUser.setFirstName(user.getFirstName());
				updatedUser.setLastName(user.getLastName());
				updatedUser.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
				
				status = User.updateObject(updatedUser, conn);
			}
		} catch (Exception e) {
			logger.error("updateUserSetting_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return status;
	}

	/**
	 * Returns false when the user is not found or any step throws; otherwise the encoder compares
	 * the raw password with the stored hash.
	 */
	@Override
	public Boolean checkPasswordMatch(String rawPassword, String contextUserName) {
		Connection conn = ConnectModel.getConnection();

		Boolean isMatched = false;
		
		try {
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				isMatched = passwordEncoder().matches(rawPassword, user.getPassword());
			}
		} catch (Exception e) {
			logger.error("checkPasswordMatch_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {};
			}
		}
		
		return isMatched;
	}

	/**
	 * Stores the encoded new password for the user named in the model, with no check of the
	 * current password here. The last-updated user id is left as it was. The status is ERROR
	 * unless the user is found, in which case updateObject's status is returned.
	 */
	@Override
	public Activity.STATUS updateUserPassword(ChangePasswordModel passwordModel) {
		Connection conn = ConnectModel.getConnection();
		Activity.STATUS status = Activity.STATUS.ERROR;
		try {
			Map<String, String> contextMap = getContextUserNameMap(passwordModel.getContextUserName());
			
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				String securedPassword = passwordEncoder().encode(passwordModel.getNewPassword());
				user.setPassword(securedPassword);
				user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
				status = User.updateObject(user, conn);
			}
		} catch (Exception e) {
			logger.error("updateUserPassword_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return status;
	}
	
	/**
	 * Builds two query maps from the LDAP configuration, USER_BASE for users and ROLE_BASE for
	 * groups, and hands them with a connection to LDAPSync.synchronizeExternalUsers. This is the
	 * only method that logs a failure to close its connection.
	 */
	@Override
	public void synchronizeUsers() {
		Connection conn = ConnectModel.getConnection();
		Map<String, String> ldapConfiguration = LDAP.getLdapConfiguration();
		Map<String, String> userConditions = new HashMap<>();
		userConditions.put("query", ldapConfiguration.get("USER_BASE"));
		
		Map<String, String> groupConditions = new HashMap<>();
		groupConditions.put("query", ldapConfiguration.get("ROLE_BASE"));
		
		try {
			LDAPSync.synchronizeExternalUsers(userConditions, groupConditions, conn);
		} catch (Exception e) {
			logger.error("synchronizeUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(Log.getAllStackTraces(e));
				}
			}
		}
	}

	/**
	 * Starts from an empty User, so an exception still returns an object; on success the lookup's
	 * own result is returned in its place.
	 */
	@Override
	public User getInternalUser(String userName) {
		User user = new User();
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", userName);
			condition.put("type", "I");
			
			user = User.selectObjectByCondition(condition, conn);
		} catch (Exception e) {
			logger.error("getInternalUser_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return user;
	}
	
	/**
	 * Mirrors getInternalUser with type "E".
	 */
	@Override
	public User getExternalUser(String userName) {
		User user = new User();
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", userName);
			condition.put("type", "E");
			
			user = User.selectObjectByCondition(condition, conn);
		} catch (Exception e) {
			logger.error("getExternalUser_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return user;
	}
	
	/**
	 * Splits at the first carriage return (character 13) with Spring's StringUtils.split, which
	 * returns the text before and after it, or null when the character is absent or the input is
	 * null. Example: "u1", carriage return, "I" gives userName u1 and type I. Otherwise the map
	 * stays empty, and callers' lookups then run with null name and type.
	 */
	@Override
	public Map<String, String> getContextUserNameMap(String contextUserName){
		Map<String, String> map = new HashMap<String, String>();
		try {
			String[] usenameType = StringUtils.split(contextUserName, String.valueOf((char) 13));
			if(usenameType != null) {
				map.put("userName", usenameType[0]);
				map.put("type", usenameType[1]);
			}
		} catch (Exception e) {
			logger.error("getContextUserNameMap_" + e);
			logger.error(Log.getAllStackTraces(e));
		}
		return map;
	}
	
	/**
	 * A linear scan that stops at the first user whose id equals userId. It returns "" when
	 * nothing matches or userId is null, and also "" if the scan throws.
	 */
	@Override
	public String findUserNameFromUsers(List<User> users, String userId) {
		String userName = "";
		try {
			for (User user : users) {
				if(user.getId().equals(userId)) {
					userName = user.getUserName();
					break;
				}
			}
		} catch (Exception e) {
			logger.error("findUserNameFromUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
		}
		return userName;
	}
	
	/**
	 * Sets or clears the reset-password request flag of the type "I" user with this name. It
	 * returns PASS even when no such user exists and FAIL only on an exception; finally still
	 * closes the connection after the return value is chosen.
	 */
	@Override
	public Activity.STATUS updateRequestForgetPassword(String userName, Boolean request) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<>();
			condition.put("userName", userName);
			condition.put("type", "I");
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				user.setResetPassword(request);
				User.updateObject(user, conn);
			}
			return Activity.STATUS.PASS;
		} catch (Exception e) {
			logger.error("updateRequestForgetPassword_" + e);
			logger.error(Log.getAllStackTraces(e));
			return Activity.STATUS.FAIL;
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}

	/**
	 * Sets the failed-login counter to 0 and stamps the acting user; nothing is written unless
	 * both the target and the acting user are found.
	 */
	@Override
	public void unlockUser(String id, String contextUserName) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("id", id);
			
			User user = User.selectObjectByCondition(condition, conn);
			
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);
			
			Map<String, Object> contextCondition = new HashMap<String, Object>();
			contextCondition.put("userName", contextMap.get("userName"));
			contextCondition.put("type", contextMap.get("type"));
			
			User authorizedUser = User.selectObjectByCondition(contextCondition, conn);
			
			if(user != null && authorizedUser != null) {
				user.setMaximumAttemptedLogin(0);
				user.setLastUpdatedUserId(authorizedUser.getId());
				user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
				
				User.updateObject(user, conn);
			}
		} catch (Exception e) {
			logger.error("unlockUser_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}

	}

	/**
	 * Same reset to 0, but without touching the audit fields.
	 */
	@Override
	public void unlockUser(String id) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("id", id);
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				user.setMaximumAttemptedLogin(0);
				
				User.updateObject(user, conn);
			}
		} catch (Exception e) {
			logger.error("unlockUser_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Replaces the password with the encoded DEFAULT_RESET_USER_PASSWORD value and clears the flag
	 * that updateRequestForgetPassword sets. This happens only when both the target and the acting
	 * user are found.
	 */
	@Override
	public void resetUserPassword(String id, String contextUserName) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("id", id);
			
			User user = User.selectObjectByCondition(condition, conn);
			
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);
			
			Map<String, Object> contextCondition = new HashMap<String, Object>();
			contextCondition.put("userName", contextMap.get("userName"));
			contextCondition.put("type", contextMap.get("type"));
			
			User authorizedUser = User.selectObjectByCondition(contextCondition, conn);
			
			if(user != null && authorizedUser != null) {
				Map<String, String> configuration = Application.getApplicationConfiguration();
				String defaultPassword = configuration.get("DEFAULT_RESET_USER_PASSWORD");
				
				String securedPassword = passwordEncoder().encode(defaultPassword);
				user.setPassword(securedPassword);
				user.setResetPassword(false);
				user.setLastUpdatedUserId(authorizedUser.getId());
				user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
				
				User.updateObject(user, conn);
			}
		} catch (Exception e) {
			logger.error("resetUserPassword_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Writes toNumber as the counter of the user with exactly this name and type; the type is
	 * taken as given, not parsed from a context name.
	 */
	@Override
	public void updateMaximumAttemptLogin(String userName, String type, Integer toNumber) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", userName);
			condition.put("type", type);
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				user.setMaximumAttemptedLogin(toNumber);
				User.updateObject(user, conn);
			}
		} catch (Exception e) {
			logger.error("updateMaximumAttemptLogin_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}

	/**
	 * Stores the given timestamp unchanged as the last activity; nothing is written when no user
	 * has this id.
	 */
	@Override
	public void updateUserLastActivity(String id, Timestamp timestamp) {
		Connection conn = ConnectModel.getConnection();
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("id", id);
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				user.setLastActivityTimestamp(timestamp);
				User.updateObject(user, conn);
			}
		} catch (Exception e) {
			logger.error("updateUserLastActivity_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
	}
	
	/**
	 * Returns 0 on error, so 0 alone does not show that no external users exist.
	 */
	@Override
	public Integer getTotalExternalUsers() {
		Connection conn = ConnectModel.getConnection();
		Integer total = 0;
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("type", "E");
			
			total = User.getTotalUsersByConditions(condition, conn);
		} catch (Exception e) {
			logger.error("getTotalExternalUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return total;
	}
	
	/**
	 * Counts type "I" users, with the same 0 fallback on error.
	 */
	@Override
	public Integer getTotalInternalUsers() {
		Connection conn = ConnectModel.getConnection();
		Integer total = 0;
		try {
			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("type", "I");
			
			total = User.getTotalUsersByConditions(condition, conn);
		} catch (Exception e) {
			logger.error("getTotalInternalUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return total;
	}

	/**
	 * Searches the directory for person user entries whose userPrincipalName contains the search
	 * term, then drops those already stored as active external users with the same GUID. Entries
	 * matching a stored non-active user stay in the list, carrying that row's id from
	 * checkMatchingUserGUID.
	 */
	@Override
	public List<UserExtendModel> getLDAPUsers(LDAPUserFilterModel filter) {
		List<UserExtendModel> list = new ArrayList<UserExtendModel>();
		Connection conn = null;
		try {
			Map<String, String> condition = new HashMap<>();
			// Escaping makes filter syntax in the term match literally: the term a*b becomes
			// a\2ab. A null term comes back null, and string concatenation writes it into the
			// filter as the text null.
			String query = "(&(objectCategory=person)(objectClass=user)(userPrincipalName=*"+escapeLdapFilterValue(filter.getSearchTermValue())+"*))";
			condition.put("searchFilter", query);
			List<User> users = LDAPProtocol.getUsers(condition, null);
			
			Map<String, Object> externalUserCondition = new HashMap<String, Object>();
			externalUserCondition.put("type", "E");
			// The connection is opened only after the directory search returns, so a failing LDAP
			// call never opens one.
			conn = ConnectModel.getConnection();
			List<User> externalUsers = User.selectObjectsByCondition(externalUserCondition, conn);
			
			if (users != null) {
				for (int i=0; i< users.size(); i++) {
					Boolean matched = checkMatchingUserGUID(externalUsers, users.get(i));
					
					if(!matched) {
						list.add(new UserExtendModel(users.get(i)));
					}
				}
			}
		} catch (Exception e) {
			logger.error("getLDAPUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return list;
	}

	// Escapes the characters that carry meaning in an LDAP search filter (RFC 4515)
	private static String escapeLdapFilterValue(String value) {
		if(value == null) {
			return null;
		}
		// Example: x(y) becomes x\28y\29; characters outside the five listed cases are copied
		// unchanged.
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Stops at the first stored user with the same GUID. It returns true if that row's status is
	 * "A"; otherwise it copies the row's id onto the given user and returns false. With no GUID
	 * match it returns false and leaves the user untouched.
	 */
	private Boolean checkMatchingUserGUID(List<User> externalUsers, User user) {
		Boolean matched = false;
		for (int i=0; i<externalUsers.size(); i++) {
			if(externalUsers.get(i).getGuid().equals(user.getGuid())) {
				if(externalUsers.get(i).getStatus().equals("A")) {
					matched = true;
				} else {
					user.setId(externalUsers.get(i).getId());
					matched = false;
				}
				
				break;
			}
		}
		
		return matched;
	}
	
	/**
	 * Loads the user by name and type, then each mapped role by id, returning true on the first
	 * role named exactly "ADMINISTRATOR". It returns false when the user is missing, has no
	 * mappings, or a query throws.
	 */
	private Boolean isAdminAccess(String userName, String type, Connection conn) {
		Boolean isAdminAccess = false;
		try {
			Map<String, Object> condition = new HashMap<>();
			condition.put("userName", userName);
			condition.put("type", type);
			
			User user = User.selectObjectByCondition(condition, conn);
			if(user != null) {
				List<UserRoleMapping> userRoles = UserRoleMapping.selectObjectsByCondition("userId", user.getId(), conn);
				if(userRoles != null) {
					for (int i=0; i<userRoles.size(); i++) {
						Role role = Role.selectObjectByCondition("id", userRoles.get(i).getRoleId(), conn);
						if(role.getName().equals("ADMINISTRATOR")) {
							isAdminAccess = true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("isAdminAccess_" + e);
			logger.error(Log.getAllStackTraces(e));
		}
		return isAdminAccess;
	}
	
	/**
	 * Saves each listed user whose allow flag is set as an active type "E" user, with its
	 * directory attributes and the acting user in the audit columns. It returns PASS only after
	 * the whole list is processed. An exception at any user stops the loop and returns ERROR, and
	 * rows written before it are not undone here.
	 */
	@Override
	public Activity.STATUS addLDAPUsers(UsersRolesModel usersAddExternalRolesModel, String contextUserName) {
		Connection conn = ConnectModel.getConnection();
		Activity.STATUS status = Activity.STATUS.ERROR;
		try {
			Map<String, String> contextMap = getContextUserNameMap(contextUserName);

			Map<String, Object> condition = new HashMap<String, Object>();
			condition.put("userName", contextMap.get("userName"));
			condition.put("type", contextMap.get("type"));

			User authorizedUser = User.selectObjectByCondition(condition, conn);
			
			Map<String, Object> externalUserCondition = new HashMap<String, Object>();
			externalUserCondition.put("type", "E");
			List<User> externalUsers = User.selectObjectsByCondition(externalUserCondition, conn);
			
			for (int i=0; i<usersAddExternalRolesModel.getUsers().size(); i++) {
				UserExtendModel userExtendModel = usersAddExternalRolesModel.getUsers().get(i);
				if(userExtendModel.getAllowToAddUser()) {
					User user = new User();
					if(userExtendModel != null) {
						// No GUID match gives false, and the row takes the model's own id. A match
						// with a non-active stored row also gives false, and the row takes that
						// stored id. A match with an active stored row gives true, and the id
						// stays null.
						Boolean matched = checkMatchingUserGUID(externalUsers, userExtendModel);
						if(!matched) {
							user.setId(userExtendModel.getId());
						}
					}
					user.setStatus("A");
					user.setType("E");
					user.setUserName(userExtendModel.getUserName());
					user.setFirstName(userExtendModel.getFirstName());
					user.setLastName(userExtendModel.getLastName());
					user.setEmail(userExtendModel.getEmail());
					user.setDistinguishedName(userExtendModel.getDistinguishedName());
					user.setUserPrincipal(userExtendModel.getUserPrincipal());
					user.setCommonName(userExtendModel.getCommonName());
					user.setGuid(userExtendModel.getGuid());
					user.setCreatedUserId(authorizedUser.getId());
					user.setLastUpdatedUserId(authorizedUser.getId());
					user.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
					user.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
					user.setLastActivityTimestamp(new Timestamp(System.currentTimeMillis()));
					
					// A null id leads to an insert of a new row; any other id updates the row with
					// that id.
					if(user.getId()==null) {
						User.insertObject(user, conn);
					} else {
						User.updateObject(user, conn);
					}
				}
			}
			status = Activity.STATUS.PASS;
		} catch (Exception e) {
			status = Activity.STATUS.ERROR;
			logger.error("addLDAPUsers_" + e);
			logger.error(Log.getAllStackTraces(e));
		} finally {
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {}
			}
		}
		return status;
	}

	
}
