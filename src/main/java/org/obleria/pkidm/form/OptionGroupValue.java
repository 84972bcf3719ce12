/*
 * Groups SelectValue entries under one label for a select field, with optgroup set to true by
 * default.
 */
package org.obleria.pkidm.form;

import java.util.LinkedList;

public class OptionGroupValue implements SelectFieldValue {

	public boolean optgroup = true;
	public String label;
	public LinkedList<SelectValue> value;
	
	public OptionGroupValue() {
		value = new LinkedList<SelectValue>();
	}
	
}
