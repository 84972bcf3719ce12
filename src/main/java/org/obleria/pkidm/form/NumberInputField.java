/*
 * Integer input of type number whose isValid replaces the base check with a range check.
 */
package org.obleria.pkidm.form;

/**
 * Number input. min and max bound the value.
 */
public class NumberInputField extends InputField<Integer> {

	public NumberInputField(String id, String label, int size, boolean editable, Integer value) {
		super(id, label, TYPE_NUMBER, size, editable, value);
	}

	@Override
	public boolean isValid(Integer value) {
		// A missing value passes only when the field is not required.
		if (value == null) {
			return !required;
		}
		// Both bounds are inclusive, and each is skipped when null; with min 1 and max 10, 10
		// passes and 11 fails.
		return (min == null || value >= min) && (max == null || value <= max);
	}
}
