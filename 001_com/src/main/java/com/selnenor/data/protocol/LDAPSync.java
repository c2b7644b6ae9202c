/*
 * Mirrors directory users and groups into the SQL user, role and user-role tables.
 * synchronizeExternalUsers opens one LDAP connection and reads users and groups through
 * LDAPProtocol. It keeps only users who belong to one of the fetched groups. Four SQL stages then
 * run in order: deactivate missing users, update or insert users, deactivate missing roles, and
 * update or insert roles. Each stage has its own try block, so a failure is logged and later
 * stages still run. A last pass reconciles each active external user's role mappings with that
 * user's current group memberships.
 */
package com.selnenor.data.protocol;

import com.selnenor.configuration.LDAP;
import com.selnenor.configuration.Log;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.core.UserRoleMapping;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPSync {

    /**
     * Registered under LDAPProtocol's class name, so entries from this class appear under that
     * logger's name.
     */
    static Logger logger = LogManager.getLogger(LDAPProtocol.class.getName());

    /**
     * Read once at class initialisation; only DOMAIN_NAME is used here, to build the
     * Administrators group's DN.
     */
    static Map<String, String> ldapConfiguration = LDAP.getLdapConfiguration();
    /**
     * Shared query map reused by each single-group and membership search below; every use clears
     * it first so keys from an earlier query don't carry into the next.
     */
    static Map<String, String> conditions = new HashMap<>();

    /**
     * Returns true once an authenticated LDAP connection is obtained, and false only if getting it
     * throws a NamingException; errors in the SQL stages are logged and don't change the result.
     * userConditions and groupConditions go unchanged to LDAPProtocol.getUsers and getGroups.
     */
    public static Boolean synchronizeExternalUsers(Map<String, String> userConditions, Map<String, String> groupConditions, Connection sqlConnection) {
        Boolean result = false;
        List<User> ldapUsers = null;
        List<Role> ldapRoles = null;
        List<String> ldapUserGuids = null;
        List<String> ldapRoleGuids = null;
        LdapContext ldapConnection = null;

        if (ldapConnection == null) {
            try {
                ldapConnection = LDAPProtocol.getAuthConnection();
                result = true;
            } catch (NamingException e) {
                logger.error(Log.getAllStackTraces(e));
                // Without a connection nothing is read or written, so the method stops here with
                // false.
                return result;
            }
        }

        ldapUsers = LDAPProtocol.getUsers(userConditions, ldapConnection);

        ldapRoles = LDAPProtocol.getGroups(groupConditions, ldapConnection);

        // adds admin group manually
        conditions.clear();
        // The Administrators group under the Builtin container is appended whatever
        // groupConditions selects, so its members are kept and it is synchronised as a role; the
        // DN suffix comes from LDAPProtocol.toDC of the configured domain name.
        conditions.put("query", "CN=Administrators,CN=Builtin," + LDAPProtocol.toDC(ldapConfiguration.get("DOMAIN_NAME")));
        ldapRoles.add(LDAPProtocol.getGroup(conditions, ldapConnection));

        List<User> tempUsersWithoutRole = new ArrayList<>();
        for (User ldapUser : ldapUsers) {

            Role usermappingRole = null;

            conditions.clear();
            // Looks up the groups the user is a member of; the DN is passed through
            // escapeFilterValue so a ( or * inside it can't alter the filter.
            conditions.put("searchFilter", "(member:1.2.840.113556.1.4.1941:=" + escapeFilterValue(ldapUser.getDistinguishedName()) + ")");

            List<Role> userMemberships = LDAPProtocol.getGroups(conditions, ldapConnection);

            // A user is kept if any of their groups has the same DN as a group in ldapRoles; only
            // whether a match was found is used afterwards.
            for (Role userMembership : userMemberships) {
                for (Role ldapRole : ldapRoles) {
                    if (ldapRole.getDistinguishedName().equals(userMembership.getDistinguishedName())) {
                        usermappingRole = userMembership;
                    }
                }
            }

            if (usermappingRole == null) {
                tempUsersWithoutRole.add(ldapUser);
            } else {
                // Matched users are marked A here, before the SQL stages read their status.
                ldapUser.setStatus("A");
            }
        }
        // Users with no matching group are dropped now, so the deactivation stage treats them like
        // users missing from the directory.
        ldapUsers.removeAll(tempUsersWithoutRole);

        try {
            // deactivates users
            List<User> sqlUsers = User.selectAllObjects(sqlConnection);
            ldapUserGuids = new ArrayList<>();
            for (User ldapUser : ldapUsers) {
                ldapUserGuids.add(ldapUser.getGuid());
            }
            List<User> tempExistingUsers = new ArrayList<>();
            for (User sqlUser : sqlUsers) {
                // Only active rows with a non-empty guid are touched; rows without a guid are
                // never deactivated here. Example: SQL holds g1 and g2 as A, the filtered
                // directory list holds only g1, so g2 is set to D.
                if (sqlUser.getStatus().equals("A") && sqlUser.getGuid() != null && !sqlUser.getGuid().isEmpty() && !ldapUserGuids.contains(sqlUser.getGuid())) {
                    sqlUser.setStatus("D");
                    sqlUser.setLastUpdatedUserId("1");
                    sqlUser.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    tempExistingUsers.add(sqlUser);
                }
            }
            if (tempExistingUsers.size() > 0) {
                User.updateObjects(tempExistingUsers, sqlConnection);
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        try {
            List<User> tempExistingUsers = new ArrayList<>();
            List<User> tempNewUsers = new ArrayList<>();
            for (User ldapUser : ldapUsers) {
                // Matching is by guid, one query per user; a match reuses the row's id so
                // updateObjects writes over that row.
                User matchedSqlUser = User.selectObjectByCondition("guid", ldapUser.getGuid(), sqlConnection);
                if (matchedSqlUser != null) {
                    ldapUser.setId(matchedSqlUser.getId());
                    if (ldapUser.getStatus() == null) {
                        ldapUser.setStatus(matchedSqlUser.getStatus());
                    }
                    // Type and the remembered flag come from the SQL row, so the sync keeps them.
                    ldapUser.setType(matchedSqlUser.getType());
                    ldapUser.setIsRemembered(matchedSqlUser.getIsRemembered());
                    ldapUser.setLastUpdatedUserId("1");
                    ldapUser.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    tempExistingUsers.add(ldapUser);
                } else {
                    // A user with no SQL row is inserted as A with type E, the type the mapping
                    // pass later selects on.
                    ldapUser.setStatus("A");
                    ldapUser.setType("E");
                    ldapUser.setCreatedUserId("1");
                    ldapUser.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    ldapUser.setLastUpdatedUserId("1");
                    ldapUser.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    ldapUser.setLastActivityTimestamp(new Timestamp(System.currentTimeMillis()));
                    tempNewUsers.add(ldapUser);
                }

            }
            if (tempExistingUsers.size() > 0) {
                User.updateObjects(tempExistingUsers, sqlConnection);
            }
            if (tempNewUsers.size() > 0) {
                User.insertObjects(tempNewUsers, sqlConnection);
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        try {
            // deactivates roles
            List<Role> sqlRoles = Role.selectAllObjects(sqlConnection);
            ldapRoleGuids = new ArrayList<>();
            for (Role ldapRole : ldapRoles) {
                ldapRoleGuids.add(ldapRole.getGuid());
            }
            List<Role> tempExistingRoles = new ArrayList<>();
            for (Role sqlRole : sqlRoles) {
                // Same rule as for users: an active role with a non-empty guid that no fetched
                // group has, the Administrators group included, is set to D.
                if (sqlRole.getStatus().equals("A") && sqlRole.getGuid() != null && !sqlRole.getGuid().isEmpty() && !ldapRoleGuids.contains(sqlRole.getGuid())) {
                    sqlRole.setStatus("D");
                    sqlRole.setLastUpdatedUserId("1");
                    sqlRole.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    tempExistingRoles.add(sqlRole);
                }
            }
            if (tempExistingRoles.size() > 0) {
                Role.updateObjects(tempExistingRoles, sqlConnection);
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        try {
            List<Role> tempExistingRoles = new ArrayList<>();
            List<Role> tempNewRoles = new ArrayList<>();
            for (Role ldapRole : ldapRoles) {
                Role matchedSqlRole = Role.selectObjectByCondition("guid", ldapRole.getGuid(), sqlConnection);
                if (matchedSqlRole != null) {
                    ldapRole.setId(matchedSqlRole.getId());
                    // Status and type are taken from the SQL row, so a role already set to D stays
                    // D even when its group is fetched again.
                    ldapRole.setStatus(matchedSqlRole.getStatus());
                    ldapRole.setType(matchedSqlRole.getType());
                    ldapRole.setLastUpdatedUserId("1");
                    ldapRole.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    tempExistingRoles.add(ldapRole);
                } else {
                    ldapRole.setStatus("A");
                    ldapRole.setType("E");
                    ldapRole.setCreatedUserId("1");
                    ldapRole.setCreatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    ldapRole.setLastUpdatedUserId("1");
                    ldapRole.setLastUpdatedTimestamp(new Timestamp(System.currentTimeMillis()));
                    tempNewRoles.add(ldapRole);
                }
            }
            if (tempExistingRoles.size() > 0) {
                Role.updateObjects(tempExistingRoles, sqlConnection);
            }
            if (tempNewRoles.size() > 0) {
                Role.insertObjects(tempNewRoles, sqlConnection);
            }
        } catch (Exception e) {
            logger.error(Log.getAllStackTraces(e));
        }

        // Reads all type E users after the inserts above; only those with status A get their
        // mappings reconciled.
        List<User> externalUsers = User.selectObjectsByCondition("type", "E", sqlConnection);
        for (User externalUser : externalUsers) {
            if (externalUser.getStatus().equals("A")) {
                conditions.clear();
                conditions.put("searchFilter", "(member:1.2.840.113556.1.4.1941:=" + escapeFilterValue(externalUser.getDistinguishedName()) + ")");
                // Unlike the first pass, this membership list is not filtered against ldapRoles; a
                // group only counts if a type E role with the same DN exists in SQL.
                List<Role> memberOfs = LDAPProtocol.getGroups(conditions, ldapConnection);
                List<UserRoleMapping> tempExistingUserRoles = new ArrayList<>();
                List<UserRoleMapping> tempNewUserRoles = new ArrayList<>();

                // add
                for (Role memberOf : memberOfs) {

                    // Double-brace map: an anonymous HashMap subclass whose initializer puts both
                    // conditions, so the role must have type E and the group's DN.
                    Role externalRole = Role.selectObjectByCondition(
                            new HashMap<String, Object>() {
                                {
                                    put("type", "E");
                                    put("distinguishedName", memberOf.getDistinguishedName());
                                }
                            }, sqlConnection);

                    if (externalRole != null) {
                        UserRoleMapping externalURMapping = UserRoleMapping.selectObjectByCondition(new HashMap<String, Object>() {
                            {
                                put("userId", externalUser.getId());
                                put("roleId", externalRole.getId());
                            }
                        }, sqlConnection);

                        // A missing mapping is queued for insert; an existing one is queued for
                        // update with its fields unchanged.
                        if (externalURMapping == null) {
                            UserRoleMapping urMapping = new UserRoleMapping();
                            urMapping.setUserId(externalUser.getId());
                            urMapping.setRoleId(externalRole.getId());
                            tempNewUserRoles.add(urMapping);
                        } else {
                            tempExistingUserRoles.add(externalURMapping);
                        }

                    }
                }
                if (tempExistingUserRoles.size() > 0) {
                    UserRoleMapping.updateObjects(tempExistingUserRoles, sqlConnection);
                }
                if (tempNewUserRoles.size() > 0) {
                    UserRoleMapping.insertObjects(tempNewUserRoles, sqlConnection);
                }

                // remove
                List<UserRoleMapping> externalURMappings = UserRoleMapping.getExternalRoleMappings(externalUser, sqlConnection);
                // A mapping whose role's DN is no longer among memberOfs is deleted, one call
                // each; a mapping whose role row is gone is left alone. Example: the user was in
                // groups X and Y and is now only in X, so the Y mapping is deleted.
                for (UserRoleMapping externalURMapping : externalURMappings) {
                    Role externalRole = Role.selectObjectByCondition("id", externalURMapping.getRoleId(), sqlConnection);
                    if (externalRole != null) {
                        boolean isStillMember = false;
                        for (Role memberOf : memberOfs) {
                            if (memberOf.getDistinguishedName().equals(externalRole.getDistinguishedName())) {
                                isStillMember = true;
                            }
                        }
                        if (!isStillMember) {
                            UserRoleMapping.deleteObject(externalURMapping, sqlConnection);
                        }
                    }
                }

            }
        }

        return result;
    }

    // A value inside a search filter: \ * ( ) and NUL are written as \XX (RFC 4515)
    private static String escapeFilterValue(String value) {
        // Backslash is replaced first so the backslashes added by the later replacements are not
        // escaped again. Example: a*b(c) becomes a\2ab\28c\29.
        return value.replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29").replace("\0", "\\00");
    }

}
