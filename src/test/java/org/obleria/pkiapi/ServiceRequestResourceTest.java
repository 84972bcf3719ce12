/*
 * Exercises the /sr routes of the running API: creating, reading, listing and counting service
 * requests, their filters and ordering, the form view and the action endpoint. Requests are
 * created through createConnect, or inserted straight into the database for processes the API
 * cannot create. The third argument of send is the acting subject id, which decides what the
 * involved lists return and who runs an action.
 */
package org.obleria.pkiapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The routes of /api/sr through the started server.
 */
class ServiceRequestResourceTest extends ApiTestBase {

	@Test
	void listsNoRequestsOnEmptyDatabase() throws Exception {
		// With no requests the list is an empty JSON array, not a 404.
		HttpResponse<String> rsp = send("GET", "/sr", null, null);
		assertEquals(200, rsp.statusCode());
		assertEquals("[]", rsp.body());
	}

	@Test
	void createsConnectRequest() throws Exception {
		Long[] ids = trustCenterAndUser();
		HttpResponse<String> rsp = createConnect(ids[0], ids[1], "EJBCA1", EJBCA_URL);
		assertEquals(201, rsp.statusCode());
		long id = json(rsp).get("id").asLong();
		// The Location header holds the absolute URL built from BASE and the new id.
		assertEquals(BASE + "/sr/" + id, rsp.headers().firstValue("Location").get());

		JsonNode sr = json(send("GET", "/sr/" + id, null, null));
		assertEquals(CONNECT, sr.get("process").asText());
		assertEquals(ids[0].longValue(), sr.get("recipient").asLong());
		// Content comes back as a nested JSON object that can be walked field by field.
		assertEquals(EJBCA_URL, sr.get("content").get("url").asText());
	}

	@Test
	void refusesCreationWithReason() throws Exception {
		Long[] ids = trustCenterAndUser();
		// An unknown process name is refused with 400 and a reason in detail.
		HttpResponse<String> rsp = send("POST", "/sr", ids[1], Map.of("process", "Unknown", "recipient", ids[0]));
		assertEquals(400, rsp.statusCode());
		assertEquals("Service request Unknown not support by API", json(rsp).get("detail").asText());

		// The certificate process exists, but this generic route cannot create it.
		rsp = send("POST", "/sr", ids[1], Map.of("process", "EJBCACertificateServiceRequest", "recipient", ids[0]));
		assertEquals(400, rsp.statusCode());
		assertTrue(json(rsp).get("detail").asText().contains("does not support generic generation API"));

		// The recipient must be a trust center; here the user is passed as its own recipient.
		rsp = createConnect(ids[1], ids[1], "EJBCA1", EJBCA_URL);
		assertEquals(400, rsp.statusCode());
		assertEquals("Recipient " + ids[1] + " is not a trust center", json(rsp).get("detail").asText());

		// An empty url fails validation of the connect content.
		rsp = createConnect(ids[0], ids[1], "EJBCA1", "");
		assertEquals(400, rsp.statusCode());
		assertEquals("Name and url of the EJBCA instance are required", json(rsp).get("detail").asText());
		// None of the refused creations left a row, so the plain-text count is still 0.
		assertEquals("0", send("GET", "/sr/count", null, null).body());
	}

	@Test
	void listsAndCountsWithFilters() throws Exception {
		Long[] ids = trustCenterAndUser();
		Long other = subject("System", "other", null);
		createConnect(ids[0], ids[1], "A", EJBCA_URL);
		createConnect(ids[0], other, "B", EJBCA_URL);
		createConnect(ids[0], other, "C", EJBCA_URL);

		// The originator filter leaves B and C. Ordered by id, offset 1 skips B, so the limit of 5
		// returns only C.
		JsonNode list = json(send("GET", "/sr?originator=" + other + "&orderBy=id&offset=1&limit=5", null, null));
		assertEquals(1, list.size());
		assertEquals("C", list.get(0).get("content").get("name").asText());
		assertEquals("2", send("GET", "/sr/count?originator=" + other, null, null).body());
		// Filters combine with AND; all three requests share process and recipient.
		assertEquals("3", send("GET", "/sr/count?process=" + CONNECT + "&recipient=" + ids[0], null, null).body());
		// An unused lifecycle id gives 0, not an error.
		assertEquals("0", send("GET", "/sr/count?lifecycle=1", null, null).body());
	}

	@Test
	void refusesUnknownFilterAndOrder() throws Exception {
		// Each query uses a column outside the allowed filter or order set, a non-numeric id, or
		// an order expression with extra characters, and each gets 400.
		for (String query : new String[] { "/sr?content=x", "/sr?orderBy=content", "/sr/count?details=x", "/sr/involved?originator=abc",
				"/sr/involved?orderBy=x;drop" }) {
			assertEquals(400, send("GET", query, 1L, null).statusCode(), query);
		}
	}

	@Test
	void listsInvolvedRequests() throws Exception {
		Long[] ids = trustCenterAndUser();
		Long other = subject("System", "other", null);
		Long third = subject("System", "third", null);
		createConnect(ids[0], ids[1], "A", EJBCA_URL);
		long assigned = json(createConnect(ids[0], other, "B", EJBCA_URL)).get("id").asLong();
		Long role = insert("INSERT INTO role (name) VALUES ('reviewers')");
		// Request B is assigned to a role held by the third subject, which is neither originator
		// nor recipient.
		execute("UPDATE service_request SET assigned_to_role = ? WHERE id = ?", role, assigned);
		execute("INSERT INTO assigned_role (role_id, subject_id) VALUES (?, ?)", role, third);

		// The user originated only A, while the trust center is recipient of both requests.
		assertEquals("1", send("GET", "/sr/involved/count", ids[1], null).body());
		assertEquals("2", send("GET", "/sr/involved/count", ids[0], null).body());
		// The third subject sees only the request assigned to its role.
		JsonNode list = json(send("GET", "/sr/involved", third, null));
		assertEquals(1, list.size());
		assertEquals(assigned, list.get(0).get("id").asLong());
		// Filters also narrow the involved list.
		assertEquals(0, json(send("GET", "/sr/involved?process=Other", ids[0], null)).size());
	}

	@Test
	void answersUnknownAndUnsupportedRequests() throws Exception {
		// An unknown id gives 404. A stored process the API does not support gives 400, and the
		// certificate process has no form view.
		assertEquals(404, send("GET", "/sr/99", null, null).statusCode());
		Long other = insert("INSERT INTO service_request (process, content) VALUES ('Other', '{}')");
		assertEquals(400, send("GET", "/sr/" + other, null, null).statusCode());
		Long cert = insert("INSERT INTO service_request (process, content) VALUES ('EJBCACertificateServiceRequest', '{}')");
		assertEquals(400, send("GET", "/sr/" + cert + "/form", null, null).statusCode());
	}

	@Test
	void showsForm() throws Exception {
		Long[] ids = trustCenterAndUser();
		long id = json(createConnect(ids[0], ids[1], "EJBCA1", EJBCA_URL)).get("id").asLong();
		JsonNode rsp = json(send("GET", "/sr/" + id + "/form", ids[1], null));
		// The first section lists the content fields in order, name then url, filled from the
		// stored content.
		JsonNode fields = rsp.get("form").get(0).get("fields");
		assertEquals("name", fields.get(0).get("id").asText());
		assertEquals("EJBCA1", fields.get(0).get("value").asText());
		assertEquals(EJBCA_URL, fields.get(1).get("value").asText());
		// Only the import action is offered for a new connect request.
		assertEquals("[\"action.importprofiles\"]", rsp.get("actions").toString());
	}

	@Test
	void appliesFormArgumentsBeforeAction() throws Exception {
		Long[] ids = trustCenterAndUser();
		long id = json(createConnect(ids[0], ids[1], "EJBCA1", EJBCA_URL)).get("id").asLong();

		// An empty name fails form validation. The action stops there and no field is written, not
		// even the valid url.
		JsonNode rsp = json(action(id, ids[1], "action.importprofiles", Map.of("name", "", "url", "https://other")));
		assertEquals("failed", rsp.get("message").asText());
		assertEquals("Input field validation", rsp.get("detail").asText());
		JsonNode sr = json(send("GET", "/sr/" + id, null, null));
		assertEquals("EJBCA1", sr.get("content").get("name").asText());
		assertEquals(EJBCA_URL, sr.get("content").get("url").asText());

		// Arguments without a failing field are applied before the action runs, and the renamed
		// content is stored.
		rsp = json(action(id, ids[1], "action.importprofiles", Map.of("name", "EJBCA2")));
		assertEquals("completed", rsp.get("message").asText());
		assertEquals("EJBCA2", json(send("GET", "/sr/" + id, null, null)).get("content").get("name").asText());
	}

	@Test
	void answersSaveAndUnknownActions() throws Exception {
		Long[] ids = trustCenterAndUser();
		long id = json(createConnect(ids[0], ids[1], "EJBCA1", EJBCA_URL)).get("id").asLong();
		JsonNode rsp = json(action(id, ids[1], "action.save", Map.of("name", "X")));
		assertEquals("completed", rsp.get("message").asText());
		assertEquals("Save action ignored", rsp.get("detail").asText());
		// An unknown action fails with a message naming it.
		rsp = json(action(id, ids[1], "action.other", null));
		assertEquals("failed", rsp.get("message").asText());
		assertEquals("Action action.other is not supported or currently not possible", rsp.get("detail").asText());
		// The failure response carries the request, which still has the name EJBCA1: the X sent
		// with action.save was not stored.
		assertEquals("EJBCA1", rsp.get("serviceRequest").get("content").get("name").asText());
	}

	@Test
	void answersCardActionStatusFromSession() throws Exception {
		Long[] ids = trustCenterAndUser();
		long id = json(createConnect(ids[0], ids[1], "EJBCA1", EJBCA_URL)).get("id").asLong();
		// Before any action has run, the status route answers 404.
		assertEquals(404, send("GET", "/sr/" + id + "/action", null, null).statusCode());
		action(id, ids[1], "action.importprofiles", null);
		JsonNode status = json(send("GET", "/sr/" + id + "/action", null, null));
		assertEquals("OK", status.get("state").asText());
		// After an action, the status route reports that action's outcome.
		assertEquals("EJBCA Profile created", status.get("message").asText());
	}
}
