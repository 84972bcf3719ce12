/*
 * Checks that writing a typed content view back into a service request or a subject merges it into
 * the stored JSON instead of replacing it. It also checks that committing a SystemSubject keeps
 * content it has no view for. The first test works on bare DTOs in memory. The second goes through
 * the inherited database helpers and the subject factory registry.
 */
package org.obleria.pkiapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.obleria.ejbca.connector.pkidm.servicerequest.ConnectTrustCenterWithEJBCAServiceRequest;
import org.obleria.ejbca.connector.pkidm.servicerequest.ConnectTrustCenterWithEJBCAServiceRequestContent;
import org.obleria.ejbca.connector.pkidm.subject.EJBCATrustCenter;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.subject.SystemSubject;

/**
 * Storing the content of service requests and subjects that have not read their content yet.
 */
class ContentCommitTest extends ApiTestBase {

	@Test
	void mergesViewIntoUnreadContent() throws Exception {
		ServiceRequestDTO request = new ServiceRequestDTO();
		request.setContent("{\"name\":\"A\",\"url\":\"u\",\"other\":1}");
		ConnectTrustCenterWithEJBCAServiceRequestContent requestView = new ConnectTrustCenterWithEJBCAServiceRequestContent();
		requestView.name = "B";
		new ConnectTrustCenterWithEJBCAServiceRequest(request).updateContent(requestView);
		// Keys known to the view come from the view: name is overwritten, and url is written as
		// null because the view left it unset. The unknown key other survives from the stored
		// JSON. Reparsing with readTree makes the comparison ignore formatting.
		assertEquals("{\"name\":\"B\",\"url\":null,\"other\":1}", om.readTree(request.getContent()).toString());

		SubjectDTO subject = new SubjectDTO();
		subject.setContent("{\"other\":1}");
		EJBCATrustCenter.Content subjectView = new EJBCATrustCenter.Content();
		subjectView.ejbcaSubjectIds = List.of(5L);
		new EJBCATrustCenter(subject).updateContent(subjectView);
		// The view's list is appended after the existing key, so the order of the stored keys is
		// kept.
		assertEquals("{\"other\":1,\"ejbcaSubjectIds\":[5]}", om.readTree(subject.getContent()).toString());
	}

	@Test
	void commitsSystemSubjectWithoutContent() {
		Long user = subject("System", "operator", null);
		// Content is written straight into the row, bypassing the subject's own code, so the
		// commit below has to keep data it did not produce.
		execute("UPDATE subject SET content = '{\"a\":1}' WHERE id = ?", user);
		SystemSubject system = PKIDMContext.getSubjectFactoryRegistry().getById(user, SystemSubject.class);
		system.commit();
		assertEquals("{\"a\":1}", rows("SELECT content FROM subject WHERE id = ?", user).get(0).get("content"));
	}
}
