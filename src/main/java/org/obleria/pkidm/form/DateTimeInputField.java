/*
 * A string input field of datetime type, 20 wide, with no value, bounds or placeholder.
 */
package org.obleria.pkidm.form;

public class DateTimeInputField extends StringInputField {
	
	public DateTimeInputField(String id, String label, boolean editable) {
		super(id, label, TYPE_DATETIME, 20, editable, null, false, null, null, null);
	}
}
