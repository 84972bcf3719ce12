/*
 * Message and detail sent back as the JSON result of an action; Jackson leaves out whichever of
 * the two is null.
 */
package org.obleria.pkidm.json;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JSONActionResult {

	public String message;
	public String detail;
	public JSONActionResult() {
		
	}
	public JSONActionResult(String message, String detail) {
		this.message = message;
		this.detail = detail;
	}
	
}
