/*
 * Supplies Spring Security with the account for a login name. The context user name is split into
 * a userName and a type, both are encrypted and used to find the stored user, and a Spring User is
 * built from that user's stored password, with the names of its roles as authorities. A user that
 * is missing, is not in status A, has reached the configured MAXIMUM_ATEMPT_LOGIN count or has no
 * roles produces null instead of an account.
 */
package com.selnenor.dittorulebased.client.web.service;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Log;
import com.selnenor.core.Role;
import com.selnenor.core.UserRoleMapping;
import com.selnenor.dittorulebased.client.web.model.ConnectModel;
import com.selnenor.security.Encryption;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserDetailsServiceImpl implements UserDetailsService{

    static Logger logger = LogManager.getLogger(UserDetailsServiceImpl.class.getName());
    
    static Connection conn;

    /**
     * Holds the name most recently passed to loadUserByUsername; because it is static, one value
     * is shared by all callers.
     */
    public static String contextUsername;

    /**
     * Built directly rather than injected, and used only to split the login name into userName and
     * type.
     */
    private UserServiceImpl userServiceImpl = new UserServiceImpl();

    /**
     * Returns null rather than throwing UsernameNotFoundException when no account can be built,
     * including when any step throws.
     */
    @Transactional(readOnly=true)
    public UserDetails loadUserByUsername(String contextUsername) throws UsernameNotFoundException {

        User result = null;

        Connection conn = ConnectModel.getConnection();

        try{

            // Recorded before any lookup, so it changes even when the login then fails.
            UserDetailsServiceImpl.contextUsername = contextUsername;

            Map<String, String> contextMap = userServiceImpl.getContextUserNameMap(contextUsername);

            Map<String, Object> condition = new HashMap<String, Object>();

            // The lookup compares encrypted values, so userName and type are each encrypted with
            // the same second argument before they go into the condition, and
            // selectUserByConditionWithEncryption is used in place of the plain select.
            byte[] encryptedUserName = Encryption.encrypt(contextMap.get("userName"), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwaZyGiqtOqusrdKDWe2nTugzbCJVvArZfPtLY8DUCK6O5l321N2VoQ1MvYCMTPZEXdHQL5Kk+wUDdlfS9MJAX3MoswRT4+fSVgwIJXcJrPc1FKNWLLm4rOxybg7U5mMUg0OaTEl7dJcl5u0G6koNzzbruyV850aMDAXkC6toaGq4mUAHWRzPaEItMg2gK1qT+tjOze//Q8eonPkILrynCXCTgRIs+I/2Mc+uojGBuBiGph1EzKdqsHHPUwCPeTrQ3CTxw2QsNsPXL6DLmFXN/1/vvylvQAsjoK83cmjvLEVKDhvIGvmUBjFIG27u1Hd5OLav6FqzYLgBVMrux9W7uwIDAQAB");
            
            byte[] encryptedType = Encryption.encrypt(contextMap.get("type"), "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwaZyGiqtOqusrdKDWe2nTugzbCJVvArZfPtLY8DUCK6O5l321N2VoQ1MvYCMTPZEXdHQL5Kk+wUDdlfS9MJAX3MoswRT4+fSVgwIJXcJrPc1FKNWLLm4rOxybg7U5mMUg0OaTEl7dJcl5u0G6koNzzbruyV850aMDAXkC6toaGq4mUAHWRzPaEItMg2gK1qT+tjOze//Q8eonPkILrynCXCTgRIs+I/2Mc+uojGBuBiGph1EzKdqsHHPUwCPeTrQ3CTxw2QsNsPXL6DLmFXN/1/vvylvQAsjoK83cmjvLEVKDhvIGvmUBjFIG27u1Hd5OLav6FqzYLgBVMrux9W7uwIDAQAB");

            condition.put("userName", encryptedUserName);

            condition.put("type", encryptedType);

            com.selnenor.core.User user = com.selnenor.core.User.selectUserByConditionWithEncryption(condition, conn);

            Map<String, String> configuration = Application.getApplicationConfiguration();

            // The limit is read from configuration on every call; a missing or non-numeric value
            // makes parseInt throw, which the catch turns into a null result.
            Integer MAXIMUM_ATEMPT_LOGIN = Integer.parseInt(configuration.get("MAXIMUM_ATEMPT_LOGIN"));

            if(user != null){

                // Accepted only with status A and a getMaximumAttemptedLogin value strictly below
                // the limit: with a limit of 3, counts 0 to 2 pass and 3 is refused.
                if(user.getStatus().equals("A") && user.getMaximumAttemptedLogin() < MAXIMUM_ATEMPT_LOGIN){

                    List<UserRoleMapping> userRoles = UserRoleMapping.selectObjectsByCondition("userId", user.getId(), conn);

                    if(userRoles != null){

                        // An empty list falls through with no log message, so the result stays
                        // null.
                        if(userRoles.size() > 0){

                            // Because this is a set, two mappings to roles with the same name
                            // yield a single authority.
                            Set<GrantedAuthority> grantedAuthorities = new HashSet<>();  
                            
                            for (UserRoleMapping userRole : userRoles) {
                                
                                Role role = Role.selectObjectByCondition("id", userRole.getRoleId(), conn);
                                grantedAuthorities.add(new SimpleGrantedAuthority(role.getName()));
                            }
                             
                            // The principal keeps the name as it was passed in and the password as
                            // stored, and Spring compares that password against the submitted one.
                            result = new User(contextUsername, user.getPassword(), grantedAuthorities);
                            
                        }

                    }
                    else{

                        logger.debug("This User with username " + contextUsername + " does not have roles.");

                    }

                }

            }
            else{

                logger.debug("User is NULL for this username " + contextUsername + ".");
                
            }
   
        }
        catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }
        finally {
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
        }

        return result;

    }

}
