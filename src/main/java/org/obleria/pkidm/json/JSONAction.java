package org.obleria.pkidm.json;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * An action posted for a service request: its key, the form arguments by field id and the acting
 * user.
 */
public class JSONAction {

	public String action;
	public JsonNode args;
	public Long user;

}
