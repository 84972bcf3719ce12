package org.obleria.pkidm.subject;

/**
 * Full content of a subject: commit stores it whole.
 */
public interface SubjectContent extends SubjectContentView {

}
