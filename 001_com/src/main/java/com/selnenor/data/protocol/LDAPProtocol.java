/*
 * Reads users and groups from a directory over JNDI. getAuthConnection binds with the service
 * account from LDAP.getLdapConfiguration. getUsers, getGroups and getGroup each run the private
 * search with their own default filter and scope, then map each entry's attributes onto User or
 * Role objects. search uses the caller's context when one is given; otherwise it opens its own
 * context and closes it afterwards. The public lookups log failures and return null. An empty
 * search gives an empty list, or null for getGroup.
 */
package com.selnenor.data.protocol;

import com.selnenor.configuration.LDAP;
import com.selnenor.configuration.Log;
import com.selnenor.core.Role;
import com.selnenor.core.User;
import com.selnenor.security.EncryptionSalt;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPProtocol {

	static Logger logger = LogManager.getLogger(LDAPProtocol.class.getName());

	/**
	 * Matches entries that are both in the person category and of the user class. A searchFilter
	 * condition replaces this filter entirely rather than being combined with it.
	 */
	public final static String DEFAULT_USER_FILTER 	= "(&(objectCategory=person)(objectClass=user))";
	public final static String DEFAULT_GROUP_FILTER = "(objectClass=group)";


	// Binds with the service account of ldap.properties
	public static LdapContext getAuthConnection() throws NamingException {
		Map<String, String> configuration = LDAP.getLdapConfiguration();

		String providerUrl = configuration.get("PROVIDER_URL");

		if (providerUrl != null && !providerUrl.contains("://")) {
			providerUrl = "ldap://" + providerUrl;
		}

		// Hashtable rejects null values, so a missing PROVIDER_URL or SECURITY_PRINCIPAL setting
		// makes put throw NullPointerException before any bind is attempted.
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, configuration.getOrDefault("INITIAL_CONTEXT_FACTORY", "com.sun.jndi.ldap.LdapCtxFactory"));
		environment.put(Context.SECURITY_AUTHENTICATION, configuration.getOrDefault("SECURITY_AUTHENTICATION", "simple"));
		environment.put(Context.PROVIDER_URL, providerUrl);
		environment.put(Context.SECURITY_PRINCIPAL, configuration.get("SECURITY_PRINCIPAL"));
		// The bind password is the result of EncryptionSalt.decrypt applied to
		// SECURITY_CREDENTIALS with SECOND_CREDENTIALS, not the raw setting.
		environment.put(Context.SECURITY_CREDENTIALS, EncryptionSalt.decrypt(configuration.get("SECURITY_CREDENTIALS"), configuration.get("SECOND_CREDENTIALS")));
		// Declaring objectGUID as binary makes JNDI return it as byte[] instead of a decoded
		// String. getGuid hex-encodes those bytes.
		environment.put("java.naming.ldap.attributes.binary", "objectGUID");

		// With simple authentication, the bind happens when the context is created, so wrong
		// credentials throw NamingException here.
		return new InitialLdapContext(environment, null);
	}


	// Conditions: "query" is the base DN (the domain by default), "searchFilter" the LDAP filter
	public static List<User> getUsers(Map<String, String> conditions, LdapContext connection) {
		List<User> results = null;

		try {
			List<SearchResult> entries = search(conditions, DEFAULT_USER_FILTER, SearchControls.SUBTREE_SCOPE, connection);
			results = new ArrayList<User>();

			for (SearchResult entry : entries) {
				Attributes attributes = entry.getAttributes();
				User user = new User();
				// An attribute missing from the entry becomes a null field rather than skipping
				// the user.
				user.setGuid(getGuid(attributes));
				user.setDistinguishedName(entry.getNameInNamespace());
				user.setUserName(getValue(attributes, "sAMAccountName"));
				user.setFirstName(getValue(attributes, "givenName"));
				user.setLastName(getValue(attributes, "sn"));
				user.setEmail(getValue(attributes, "mail"));
				user.setUserPrincipal(getValue(attributes, "userPrincipalName"));
				user.setCommonName(getValue(attributes, "cn"));
				results.add(user);
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return results;
	}


	public static List<Role> getGroups(Map<String, String> conditions, LdapContext connection) {
		List<Role> results = null;

		try {
			List<SearchResult> entries = search(conditions, DEFAULT_GROUP_FILTER, SearchControls.SUBTREE_SCOPE, connection);
			results = new ArrayList<Role>();

			for (SearchResult entry : entries) {
				results.add(convertEntryToRole(entry));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return results;
	}


	// Reads the one group whose DN is the "query" condition
	public static Role getGroup(Map<String, String> conditions, LdapContext connection) {
		Role result = null;

		try {
			// Object scope reads only the base entry itself, so the query condition has to be the
			// group's full DN. Without a query, the domain root entry is read and converted
			// instead.
			List<SearchResult> entries = search(conditions, "(objectClass=*)", SearchControls.OBJECT_SCOPE, connection);

			if (entries.size() > 0) {
				result = convertEntryToRole(entries.get(0));
			}
		} catch (Exception e) {
			logger.error(Log.getAllStackTraces(e));
		}

		return result;
	}


	// corp.example -> DC=corp,DC=example
	public static String toDC(String domainName) {
		// Example: corp.example splits on dots into corp and example, giving DC=corp,DC=example. A
		// null domain name throws NullPointerException.
		return "DC=" + String.join(",DC=", domainName.split("\\."));
	}


	private static List<SearchResult> search(Map<String, String> conditions, String defaultFilter, int scope, LdapContext connection) throws NamingException {
		List<SearchResult> results = new ArrayList<SearchResult>();
		// A context passed in is left open for the caller to reuse. A context opened here is
		// closed in the finally block, even when the search throws.
		LdapContext context = connection != null ? connection : getAuthConnection();

		try {
			String base = conditions.get("query") != null ? conditions.get("query") : toDC(LDAP.getLdapConfiguration().get("DOMAIN_NAME"));
			String filter = conditions.get("searchFilter") != null ? conditions.get("searchFilter") : defaultFilter;

			SearchControls controls = new SearchControls();
			controls.setSearchScope(scope);

			NamingEnumeration<SearchResult> answer = context.search(base, filter, controls);

			// The whole answer is drained into the list before the finally block may close the
			// context the enumeration reads from.
			while (answer.hasMore()) {
				results.add(answer.next());
			}
		} finally {
			if (connection == null) {
				context.close();
			}
		}

		return results;
	}


	private static Role convertEntryToRole(SearchResult entry) throws NamingException {
		Attributes attributes = entry.getAttributes();
		Role result = new Role();
		result.setGuid(getGuid(attributes));
		result.setDistinguishedName(entry.getNameInNamespace());
		result.setName(getValue(attributes, "cn"));
		result.setDescription(getValue(attributes, "description"));

		return result;
	}


	private static String getValue(Attributes attributes, String name) throws NamingException {
		Attribute attribute = attributes.get(name);

		// Only the first value of a multi-valued attribute is returned, converted with toString.
		return attribute != null ? attribute.get().toString() : null;
	}


	// objectGUID is binary: kept as its hex string
	private static String getGuid(Attributes attributes) throws NamingException {
		Attribute attribute = attributes.get("objectGUID");

		if (attribute == null) {
			return null;
		}

		Object value = attribute.get();

		// Example: the 16 GUID bytes become a 32-character lowercase hex string in stored byte
		// order, not the dashed GUID form. A non-binary value is used through toString.
		return value instanceof byte[] ? Hex.encodeHexString((byte[]) value) : value.toString();
	}

}
