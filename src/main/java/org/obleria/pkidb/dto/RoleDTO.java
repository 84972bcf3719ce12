/*
 * Bean with a role's id and name, filled through the no-argument constructor and setters.
 */
package org.obleria.pkidb.dto;

/**
 * A role row.
 */
public class RoleDTO {

	private Long id;
	private String name;

	public RoleDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
