/*
 * Copies a stored service request into public fields for JSON output, parsing its stored content
 * text into a tree.
 */
package org.obleria.pkiapi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.servicerequest.ServiceRequest;

/**
 * A service request as the API shows it.
 */
public class ServiceRequestResponse {

	/**
	 * One mapper is shared by all instances and is used only for reading.
	 */
	static final ObjectMapper om = new ObjectMapper();

	public Long id;
	public String process;
	public Long originator;
	public Long recipient;
	public String state;
	public int lifecycle;
	public Long assignedToRole;
	public String details;
	public JsonNode content;

	public ServiceRequestResponse(ServiceRequestDTO dto) {
		this.id = dto.getId();
		this.process = dto.getProcess();
		this.originator = dto.getOriginatorId();
		this.recipient = dto.getRecipientId();
		this.state = dto.getState();
		this.lifecycle = dto.getLifecycle();
		this.assignedToRole = dto.getAssignedToRole();
		this.details = dto.getDetails();
		try {
			// Parsed so that the content serializes as nested JSON rather than a quoted string.
			// Null content stays null, and malformed content throws.
			this.content = dto.getContent() == null ? null : om.readTree(dto.getContent());
		} catch (JsonProcessingException e) {
			throw new RuntimeException("Failed to parse content field", e);
		}
	}

	public ServiceRequestResponse(ServiceRequest sr) {
		// FormProcessingResult uses this for requests without a form, and the form-carrying
		// subclass otherwise.
		this(sr.getDTO());
	}
}
