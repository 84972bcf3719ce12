package org.obleria.ejbca.connector.pkidm.subject;

import org.obleria.pkidm.subject.SubjectContent;

/**
 * Content of an EJBCA subject: the base url of the instance.
 */
public class EJBCASubjectContent implements SubjectContent {

	public String url;

}
