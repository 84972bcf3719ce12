/*
 * A value field for typed text-style inputs; the type constants name the input kinds, and size,
 * min, max and placeholder go with the value. The short constructor delegates to the full one with
 * required false and no bounds or placeholder, while the full one passes id, label, type,
 * editable, value and required to ValueField.
 */
package org.obleria.pkidm.form;

public class InputField<T> extends ValueField<T> {

	public static String TYPE_TEXT = "text";
	public static String TYPE_NUMBER = "number";
	public static String TYPE_EMAIL = "email";
	public static String TYPE_DATE = "date";
	public static String TYPE_DATETIME = "datetime";
	

	public int size;
	public Integer min = null;
	public Integer max = null;
	public T placeholder = null;
	public String message = null;

	public InputField() {
		super();
	}

	public InputField(String id, String label, String type, int size, boolean editable, T value) {
		this(id, label, type, size, editable, value, false, null, null, null);
	}

	public InputField(String id, String label, String type, int size, boolean editable, T value, boolean required,
			Integer min, Integer max, T placeholder) {
		super(id, label, type, editable, value, required);
		this.size = size;
		this.min = min;
		this.max = max;
		this.placeholder = placeholder;
	}
}
