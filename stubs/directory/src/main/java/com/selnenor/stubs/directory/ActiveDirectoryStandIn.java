/*
 * Stand-in for the Active Directory that configuration/ldap.properties names and LDAPProtocol / LDAPSync talk to:
 * UnboundID's in-memory directory server loaded with corp.example.ldif (DC=corp,DC=example). Over plain LDAP it
 * serves what AD serves and the in-memory server lacks: binds by user@domain (userPrincipalName) and the
 * transitive-membership filter (member:1.2.840.113556.1.4.1941:=DN). AD's schema is not loaded: no schema checks.
 *
 * A person starts it with: mvn -q -pl stubs/directory compile exec:java [-Dexec.args=PORT]   (port 10389 by default)
 * Tests start it in their JVM with start(port) and stop it with shutDown(true) on the server returned.
 */
package com.selnenor.stubs.directory;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

public class ActiveDirectoryStandIn extends InMemoryOperationInterceptor {

	public static final String BASE_DN = "DC=corp,DC=example";
	public static final int DEFAULT_PORT = 10389;

	// AD's LDAP_MATCHING_RULE_IN_CHAIN
	static final String IN_CHAIN = "1.2.840.113556.1.4.1941";

	private InMemoryDirectoryServer server;

	public static InMemoryDirectoryServer start(int port) throws Exception {
		ActiveDirectoryStandIn interceptor = new ActiveDirectoryStandIn();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getLoopbackAddress(), port, null));
		config.addInMemoryOperationInterceptor(interceptor);

		interceptor.server = new InMemoryDirectoryServer(config);
		try (InputStream ldif = ActiveDirectoryStandIn.class.getResourceAsStream("/corp.example.ldif")) {
			interceptor.server.importFromLDIF(true, new LDIFReader(ldif));
		}
		interceptor.server.startListening();

		return interceptor.server;
	}

	public static void main(String[] args) throws Exception {
		InMemoryDirectoryServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Active Directory stand-in for " + BASE_DN + " on ldap://127.0.0.1:" + server.getListenPort() + " (Ctrl-C stops it)");
	}

	// AD takes user@domain (the userPrincipalName) as bind name as well as the DN
	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
		SimpleBindRequest bind = request.getRequest();

		if (bind.getBindDN().contains("@") && !DN.isValidDN(bind.getBindDN())) {
			SearchResultEntry entry = server.searchForEntry(BASE_DN, SearchScope.SUB, Filter.createEqualityFilter("userPrincipalName", bind.getBindDN()));

			if (entry == null) {
				throw new LDAPException(ResultCode.INVALID_CREDENTIALS);
			}
			request.setRequest(new SimpleBindRequest(entry.getDN(), bind.getPassword().getValue(), bind.getControls()));
		}
	}

	@Override
	public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
		SearchRequest search = request.getRequest().duplicate();
		search.setFilter(resolveInChain(search.getFilter()));
		request.setRequest(search);
	}

	// (member:1.2.840.113556.1.4.1941:=X) becomes (|(member=X)(member=G1)...(member=Gn)), G1..Gn being every
	// entry that holds X in member directly or through nesting, so it matches exactly those entries
	private Filter resolveInChain(Filter filter) throws LDAPException {
		Filter[] components = filter.getComponents().clone();
		for (int i = 0; i < components.length; i++) {
			components[i] = resolveInChain(components[i]);
		}

		switch (filter.getFilterType()) {
			case Filter.FILTER_TYPE_AND:
				return Filter.createANDFilter(components);
			case Filter.FILTER_TYPE_OR:
				return Filter.createORFilter(components);
			case Filter.FILTER_TYPE_NOT:
				return Filter.createNOTFilter(resolveInChain(filter.getNOTComponent()));
			case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
				if (!IN_CHAIN.equals(filter.getMatchingRuleID())) {
					return filter;
				}
				List<Filter> holders = new ArrayList<Filter>();
				Set<String> seen = new HashSet<String>();
				Deque<String> next = new ArrayDeque<String>(List.of(filter.getAssertionValue()));

				while (!next.isEmpty()) {
					Filter holdsValue = Filter.createEqualityFilter(filter.getAttributeName(), next.pop());
					holders.add(holdsValue);
					for (SearchResultEntry holder : server.search(BASE_DN, SearchScope.SUB, holdsValue).getSearchEntries()) {
						if (seen.add(holder.getParsedDN().toNormalizedString())) {
							next.push(holder.getDN());
						}
					}
				}
				return Filter.createORFilter(holders);
			default:
				return filter;
		}
	}

}
