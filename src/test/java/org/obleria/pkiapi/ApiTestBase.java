/*
 * Base for API tests that call a locally started server over HTTP and set up rows directly through
 * the server's Jdbi. startServer starts the server on a daemon thread when no Jdbi is set yet,
 * then polls until it answers, and each test then begins from emptied tables. Helpers send JSON
 * requests with an optional user header, run SQL, and create a trust center with an operator user.
 */
package org.obleria.pkiapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.obleria.pkidm.PKIDMContext;

/**
 * Starts the server once for all tests and empties the database before each test.
 */
public abstract class ApiTestBase {

	static final String BASE = "http://localhost:8080/api";
	static final ObjectMapper om = new ObjectMapper();
	static final String CONNECT = "ConnectTrustCenterWithEJBCAServiceRequest";
	static final String EJBCA_URL = "https://ejbca.localhost/ejbca";

	/**
	 * Each test instance has its own client, whose cookie manager keeps cookies across that
	 * instance's requests.
	 */
	protected HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void startServer() throws Exception {
		// A set Jdbi is taken to mean the server already runs in this JVM, so it is not started
		// twice.
		if (PKIDMContext.getJDBI() == null) {
			Thread server = new Thread(() -> PKIAPIServer.main(new String[0]));
			server.setDaemon(true);
			server.start();
		}
		// Up to 300 polls 100 ms apart, about 30 seconds; an IOException means nothing listens
		// yet, and a non-200 status also keeps polling.
		for (int i = 0; i < 300; i++) {
			try {
				if (HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/sr/count")).build(),
						HttpResponse.BodyHandlers.ofString()).statusCode() == 200) {
					return;
				}
			} catch (java.io.IOException e) {
				// not listening yet
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("server did not start");
	}

	@BeforeEach
	void emptyDatabase() {
		// RESTART IDENTITY resets the id sequences, so ids start from 1 again in each test.
		execute("TRUNCATE lifecycle_transition, service_request, signer, certificate, holder, request, token, assigned_role, subject, role RESTART IDENTITY CASCADE");
	}

	protected HttpResponse<String> send(String method, String path, Long userId, Object body) throws Exception {
		// A String body is sent as is, any other non-null body is serialized to JSON, and null
		// sends no body.
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : om.writeValueAsString(body)));
		if (userId != null) {
			rb.header("UserId", userId.toString());
		}
		return client.send(rb.build(), HttpResponse.BodyHandlers.ofString());
	}

	protected JsonNode json(HttpResponse<String> rsp) throws Exception {
		return om.readTree(rsp.body());
	}

	protected static void execute(String sql, Object... args) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			handle.execute(sql, args);
		}
	}

	protected static Long insert(String sql, Object... args) {
		// Appends RETURNING id and takes the first row's id, so the statement must return a row.
		return (Long) rows(sql + " RETURNING id", args).get(0).get("id");
	}

	protected static List<Map<String, Object>> rows(String sql, Object... args) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			Query query = handle.createQuery(sql);
			for (int i = 0; i < args.length; i++) {
				query.bind(i, args[i]);
			}
			return query.mapToMap().list();
		}
	}

	protected static Long subject(String type, String name, Long managedByRoleId) {
		return insert("INSERT INTO subject (type, name, content, managed_by_role_id) VALUES (?, ?, '{}', ?)", type, name, managedByRoleId);
	}

	/**
	 * A trust center managed by an operator role, with a user holding the connected stand-in token.
	 */
	protected Long[] trustCenterAndUser() {
		// The role manages the trust center and the user owns the token at /token1; returns the
		// trust center id, then the user id.
		Long role = insert("INSERT INTO role (name) VALUES ('TC operators')");
		Long tc = subject("TrustCenter", "TC", role);
		Long user = subject("System", "operator", null);
		execute("INSERT INTO token (path, subject_id) VALUES ('/token1', ?)", user);
		return new Long[] { tc, user };
	}

	protected HttpResponse<String> createConnect(Long tc, Long user, String name, String url) throws Exception {
		// The user is the originator and the trust center the recipient, with name and url in the
		// content.
		return send("POST", "/sr", user, om.createObjectNode().put("process", CONNECT).put("originator", user).put("recipient", tc)
				.set("content", om.createObjectNode().put("name", name).put("url", url)));
	}

	protected HttpResponse<String> action(long srId, Long user, String action, Object args) throws Exception {
		com.fasterxml.jackson.databind.node.ObjectNode a = om.createObjectNode().put("action", action).put("user", user);
		if (args != null) {
			a.set("args", om.valueToTree(args));
		}
		return send("POST", "/sr/" + srId + "/action", user, a);
	}
}
