/*
 * Bean for a service request row, wrapped by ServiceRequestBase. The content string is JSON that
 * ServiceRequestBase parses once and rewrites in setContent and updateContent. setStatusInfo
 * writes state, and lifecycle and assignedToRole back getLifeCycle and setRoleId. The whole DTO
 * goes to the DAO when a lifecycle transition is committed.
 */
package org.obleria.pkidb.dto;

/**
 * A service request (ticket) row; content holds the request's JSON.
 */
public class ServiceRequestDTO {

	private Long id;
	private String process;
	private Long originatorId;
	private Long recipientId;
	/**
	 * Free status text written by ServiceRequestBase.setStatusInfo.
	 */
	private String state;
	private int lifecycle;
	private Long assignedToRole;
	private String content;
	/**
	 * ServiceRequestBase.updateDetails writes details to the database without setting this field,
	 * so a DTO loaded earlier can hold an older value.
	 */
	private String details;

	public ServiceRequestDTO() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public Long getOriginatorId() {
		return originatorId;
	}

	public void setOriginatorId(Long originatorId) {
		this.originatorId = originatorId;
	}

	public Long getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Long recipientId) {
		this.recipientId = recipientId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getLifecycle() {
		return lifecycle;
	}

	public void setLifecycle(int lifecycle) {
		this.lifecycle = lifecycle;
	}

	public Long getAssignedToRole() {
		return assignedToRole;
	}

	public void setAssignedToRole(Long assignedToRole) {
		this.assignedToRole = assignedToRole;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
}
