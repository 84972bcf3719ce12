/*
 * Drives the connect and certificate service requests through the HTTP API against the CA instance
 * at EJBCA_URL, then checks the rows they leave behind. importProfiles creates a connect request
 * and runs action.importprofiles, which creates the roles, holders, certificates and signers the
 * later steps use. certificateRequest then inserts a PKCS#10 request and a certificate service
 * request directly into the database, pointing at one of those signers. Approving a certificate
 * request therefore needs importProfiles to have run first.
 */
package org.obleria.pkiapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.jupiter.api.Test;

/**
 * Importing profiles from the stand-in EJBCA and requesting certificates, through the started
 * server with the stand-in token.
 */
class EJBCAConnectorTest extends ApiTestBase {

	/**
	 * Returns the connect request id, with ids[0] as recipient trust center and ids[1] as
	 * originator and acting user.
	 */
	long importProfiles(Long[] ids) throws Exception {
		long id = json(createConnect(ids[0], ids[1], "EJBCA1", EJBCA_URL)).get("id").asLong();
		JsonNode rsp = json(action(id, ids[1], "action.importprofiles", null));
		// The response body is the assertion message, so a failed import shows its detail.
		assertEquals("completed", rsp.get("message").asText(), rsp.toString());
		return id;
	}

	@Test
	void importsProfilesOnce() throws Exception {
		Long[] ids = trustCenterAndUser();
		long id = importProfiles(ids);

		// Each imported end entity profile becomes a role named after the instance, /eep/ and the
		// profile, assigned to the user who ran the import.
		assertEquals(List.of(Map.of("name", "EJBCA1/eep/TLSServerEEP", "subject_id", ids[1]), Map.of("name", "EJBCA1/eep/UserEEP", "subject_id", ids[1])),
				rows("SELECT r.name, a.subject_id FROM role r JOIN assigned_role a ON a.role_id = r.id ORDER BY r.name"));
		List<Map<String, Object>> ejbca = rows("SELECT id, managed_by_role_id, content FROM subject WHERE type = 'EJBCA'");
		assertEquals(1, ejbca.size());
		Long ejbcaId = (Long) ejbca.get(0).get("id");
		// The trust center's stored content is pretty-printed JSON. The regex therefore matches
		// the spaced form with the new CA subject's id inside ejbcaSubjectIds, and (?s) lets .*
		// span line breaks.
		assertTrue(rows("SELECT content FROM subject WHERE id = ?", ids[0]).get(0).get("content").toString().matches("(?s).*\"ejbcaSubjectIds\" : \\[ " + ejbcaId + " \\].*"));
		// Holders come back in insertion order. ManagementCA has no parent and no subject, shown
		// as 'none' and 0 by coalesce, while IssuingCA sits below it and belongs to the imported
		// subject.
		assertEquals(List.of(Map.of("name", "CN=ManagementCA,O=EJBCA Test", "parent", "none", "subject", 0L),
				Map.of("name", "CN=IssuingCA,O=EJBCA Test", "parent", "CN=ManagementCA,O=EJBCA Test", "subject", ejbcaId)),
				rows("SELECT h.name, coalesce(p.name, 'none') AS parent, coalesce(h.subject_id, 0) AS subject FROM holder h LEFT JOIN holder p ON p.id = h.parent_id ORDER BY h.id"));
		List<Map<String, Object>> signers = rows("SELECT name, content FROM signer ORDER BY id");
		// UserEEP yields two signers, one per certificate profile, so two profiles give three
		// signers.
		assertEquals(List.of("TLSServerEEP/SERVER", "UserEEP/SERVER", "UserEEP/ENDUSER"), signers.stream().map(s -> s.get("name")).toList());
		JsonNode enduser = om.readTree((String) signers.get(2).get("content"));
		// The ENDUSER signer's content lists the allowed key parameters: ECDSA on secp256r1 at 256
		// bits. refusesKeyThatProfileDoesNotAllow relies on them.
		assertEquals("[\"ECDSA\"]", enduser.get("availablekeyalgorithms").toString());
		assertEquals("[\"secp256r1\"]", enduser.get("availableeccurves").toString());
		assertEquals("[256]", enduser.get("availablebitlengths").toString());

		// A second import on the same request reports an update instead of a creation.
		JsonNode rsp = json(action(id, ids[1], "action.importprofiles", null));
		assertEquals("EJBCA Profile updated", rsp.get("detail").asText());
		// The counts after the repeated import show no duplicated role assignments, subjects,
		// holders, certificates or signers.
		assertEquals(List.of(Map.of("roles", 2L, "subjects", 3L, "holders", 2L, "certificates", 2L, "signers", 3L)),
				rows("SELECT (SELECT count(*) FROM assigned_role) AS roles, (SELECT count(*) FROM subject) AS subjects, (SELECT count(*) FROM holder) AS holders,"
						+ " (SELECT count(*) FROM certificate) AS certificates, (SELECT count(*) FROM signer) AS signers"));
	}

	@Test
	void failsWithoutTokenOrInstance() throws Exception {
		Long[] ids = trustCenterAndUser();
		// A System subject with no connected token acts as originator, so the import fails with a
		// message naming its id.
		Long other = subject("System", "no token", null);
		long id = json(createConnect(ids[0], other, "EJBCA1", EJBCA_URL)).get("id").asLong();
		JsonNode rsp = json(action(id, other, "action.importprofiles", null));
		assertEquals("failed", rsp.get("message").asText());
		assertEquals("No connected token for user " + other, rsp.get("detail").asText());
		JsonNode status = json(send("GET", "/sr/" + id + "/action", null, null));
		assertEquals("FAILED", status.get("state").asText());
		// The failure shows both in the action status route and as a pretty-printed error entry in
		// the request's lifecycle transition.
		assertEquals(List.of(Map.of("content", "{\n  \"error\" : \"No connected token for user " + other + "\"\n}")),
				rows("SELECT content FROM lifecycle_transition WHERE service_request_id = ?", id));

		// A URL where nothing answers makes the import fail with a reachability message, and no
		// roles for that instance are created.
		long unserved = json(createConnect(ids[0], ids[1], "EJBCA2", "https://unknown.localhost/ejbca")).get("id").asLong();
		rsp = json(action(unserved, ids[1], "action.importprofiles", null));
		assertEquals("failed", rsp.get("message").asText());
		assertTrue(rsp.get("detail").asText().startsWith("EJBCA web service not reachable at https://unknown.localhost/ejbca"), rsp.toString());
		assertEquals(0, rows("SELECT id FROM role WHERE name LIKE 'EJBCA2%'").size());
	}

	/**
	 * Builds a PKCS#10 request for a fresh key pair and stores its DER bytes in the request table.
	 * It then inserts a certificate service request from ids[1] to ids[0] whose content points at
	 * that request row and at the named signer, and returns the new service request id. If the
	 * signer does not exist yet, get(0) throws.
	 */
	Long certificateRequest(Long[] ids, String keyAlgorithm, String signerName) throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlgorithm);
		if (keyAlgorithm.equals("EC")) {
			// EC keys are fixed to secp256r1, the curve UserEEP/ENDUSER allows; RSA keys use the
			// provider's default size.
			kpg.initialize(new ECGenParameterSpec("secp256r1"));
		}
		KeyPair kp = kpg.generateKeyPair();
		// The signature algorithm follows the key type. The issued certificate's DN comes from
		// subjectDN in the content, not from the CN=web1 in the PKCS#10 request.
		byte[] p10 = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=web1"), kp.getPublic())
				.build(new JcaContentSignerBuilder(keyAlgorithm.equals("EC") ? "SHA256withECDSA" : "SHA256withRSA").build(kp.getPrivate())).getEncoded();
		Long request = insert("INSERT INTO request (bytes) VALUES (?)", p10);
		Long signer = (Long) rows("SELECT id FROM signer WHERE name = ?", signerName).get(0).get("id");
		String content = om.createObjectNode().put("commonName", "web1").put("subjectDN", "CN=web1,O=Obleria Test").put("email", "web1@example.org")
				.put("subjectAltName", "dNSName=web1.example.org").put("requestId", request).put("signerProfileId", signer).toString();
		// Inserted straight into the table because the API refuses to create this process through
		// the generic route (see refusesCreationWithReason).
		return insert("INSERT INTO service_request (process, originator_id, recipient_id, content) VALUES ('EJBCACertificateServiceRequest', ?, ?, ?)", ids[1], ids[0], content);
	}

	@Test
	void issuesCertificateBelowItsCA() throws Exception {
		Long[] ids = trustCenterAndUser();
		importProfiles(ids);
		Long id = certificateRequest(ids, "EC", "UserEEP/ENDUSER");

		JsonNode rsp = json(action(id, ids[1], "action.approve", null));
		assertEquals("completed", rsp.get("message").asText(), rsp.toString());
		// The detail names the serial in lowercase hex, the issuing CA and the subject DN, and the
		// same text becomes the request's state.
		assertTrue(rsp.get("detail").asText().matches("Certificate [0-9a-f]+ issued by IssuingCA for CN=web1,O=Obleria Test"));
		assertEquals(rsp.get("detail").asText(), json(send("GET", "/sr/" + id, null, null)).get("state").asText());
		// The new holder hangs below IssuingCA, and its current certificate records the service
		// request that produced it.
		assertEquals(List.of(Map.of("parent", "CN=IssuingCA,O=EJBCA Test", "sr", id)),
				rows("SELECT p.name AS parent, c.service_request_id AS sr FROM holder h JOIN holder p ON p.id = h.parent_id"
						+ " JOIN certificate c ON c.id = h.current_certificate_id WHERE h.name = 'CN=web1,O=Obleria Test'"));
	}

	@Test
	void refusesKeyThatProfileDoesNotAllow() throws Exception {
		Long[] ids = trustCenterAndUser();
		importProfiles(ids);
		// An RSA key against a signer whose profile allows only ECDSA on secp256r1.
		Long id = certificateRequest(ids, "RSA", "UserEEP/ENDUSER");

		JsonNode rsp = json(action(id, ids[1], "action.approve", null));
		assertEquals("failed", rsp.get("message").asText());
		// The failure detail starts with the action name and the request id. No holder is created
		// and exactly one error transition is logged.
		assertTrue(rsp.get("detail").asText().startsWith("EJBCACertificateRequestAction failed (SR-ID: " + id + "): "), rsp.toString());
		assertEquals(0, rows("SELECT id FROM holder WHERE name = 'CN=web1,O=Obleria Test'").size());
		assertEquals(1, rows("SELECT id FROM lifecycle_transition WHERE service_request_id = ? AND content LIKE '%error%'", id).size());
	}
}
