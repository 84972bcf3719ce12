package org.obleria.pkidm.form;

/**
 * Text input. min and max bound the length of the text.
 */
public class StringInputField extends InputField<String> {

	public StringInputField(String id, String label, String type, int size, boolean editable, String value) {
		super(id, label, type, size, editable, value);
	}

	public StringInputField(String id, String label, String type, int size, boolean editable, String value, boolean required,
			Integer min, Integer max, String placeholder) {
		super(id, label, type, size, editable, value, required, min, max, placeholder);
	}

	/**
	 * An empty text is valid unless the field is required.
	 */
	@Override
	public boolean isValid(String value) {
		if (value == null || value.isEmpty()) {
			return !required;
		}
		return (min == null || value.length() >= min) && (max == null || value.length() <= max);
	}
}
