package org.obleria.ejbca.connector.pkidm.subject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.subject.SubjectContentView;
import org.obleria.pkidm.subject.TrustCenter;

/**
 * A trust center that keeps the EJBCA subjects connected to it in its content.
 */
public class EJBCATrustCenter extends TrustCenter {

	private Content content;

	public EJBCATrustCenter(SubjectDTO dto) {
		super(dto);
	}

	@Override
	public Content getContent() {
		if (content == null) {
			content = getContentView(Content.class);
		}
		return content;
	}

	/**
	 * The ids of the connected EJBCA subjects; changes are stored by commit.
	 */
	public List<Long> getEjbcaSubjectIds() {
		if (getContent().ejbcaSubjectIds == null) {
			content.ejbcaSubjectIds = new ArrayList<Long>();
		}
		return content.ejbcaSubjectIds;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Content implements SubjectContentView {
		public List<Long> ejbcaSubjectIds;
	}
}
