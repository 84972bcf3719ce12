/*
 * A form field of type "select" whose value is a list of selectable entries, with single selection
 * by default.
 */
package org.obleria.pkidm.servicerequest.form;

import java.util.LinkedList;
import java.util.List;

public class SelectField extends Field<List<SelectFieldValue>>{

	/**
	 * Same string as Field.TYPE_SELECT.
	 */
	public static String TYPE = "select";

	/**
	 * Holds the same list object passed to the superclass constructor; the no-argument constructor
	 * starts it as an empty LinkedList.
	 */
	public List<SelectFieldValue> value;
	/**
	 * Single selection unless set otherwise.
	 */
	public boolean multiSelect = false;
	
	public SelectField() {
		this(null, null, false, false);
	}
	
	public SelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, new LinkedList<SelectFieldValue>(), required);
	}
	
	public SelectField(String id, String label, boolean editable, List<SelectFieldValue> value, boolean required) {
		super(id, label, TYPE, editable, value, required);
		this.value = value;
	}
	
	
}
