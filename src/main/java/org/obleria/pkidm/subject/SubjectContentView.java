package org.obleria.pkidm.subject;

/**
 * Partial view of a subject's content: commit merges its fields into the stored JSON.
 */
public interface SubjectContentView {

}
