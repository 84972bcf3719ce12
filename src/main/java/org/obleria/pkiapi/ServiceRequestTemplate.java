package org.obleria.pkiapi;

import com.fasterxml.jackson.databind.JsonNode;

import org.obleria.pkidb.dto.ServiceRequestDTO;

/**
 * A new service request as posted to the API.
 */
public class ServiceRequestTemplate {

	public String process;
	public Long originator;
	public Long recipient;
	public JsonNode content;
	public String details;

	/**
	 * A request without content starts with an empty JSON object.
	 */
	public ServiceRequestDTO asDTO() {
		ServiceRequestDTO dto = new ServiceRequestDTO();
		dto.setProcess(process);
		dto.setOriginatorId(originator);
		dto.setRecipientId(recipient);
		dto.setContent(content == null ? "{}" : content.toString());
		dto.setDetails(details);
		return dto;
	}
}
