/*
 * Bean for a token row; TokenDAO returns a subject's tokens as a list of these, matched by
 * subjectId and sorted by id.
 */
package org.obleria.pkidb.dto;

/**
 * A token of a subject, known by its path.
 */
public class TokenDTO {

	private Long id;
	private String path;
	private Long subjectId;

	public TokenDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(Long subjectId) {
		this.subjectId = subjectId;
	}
}
