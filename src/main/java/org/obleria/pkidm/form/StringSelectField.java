package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

/**
 * The input field has an array of SelectFieldValue objects. On web side the
 * value of the field is a Long value. The value is incoming as JSON Long
 * string. All select field values are compared to the value and are set
 * selected, if the id is equal to the value.
 *
 * Elements are either SelectValue or a grouped OptionGroup.
 *
 */
public class StringSelectField extends ValueField<String> {

	public static String TYPE = "select";

	/**
	 * Holds SelectValue or OptionGroupValue entries. Any other SelectFieldValue fails the cast in
	 * the selection methods.
	 */
	public List<SelectFieldValue> options = new LinkedList<SelectFieldValue>();

	public boolean postOnChange;

	/**
	 * Construct field. Required for JSON mapping only.
	 */
	public StringSelectField() {
		this(null, null, false, false);
	}

	/**
	 * Construct a select field
	 *
	 * @param id         select field id
	 * @param label      select field label
	 * @param editable   true if field shall be editable
	 * @param required   true if field must have a valid value
	 */
	public StringSelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, null, required);
	}

	/**
	 * Construct a select field with a selected value
	 *
	 * @param id          select field id
	 * @param label       select field label
	 * @param editable    true if field shall be editable
	 * @param value       label with selected element or null if none selected
	 * @param required    true if field must have a valid value
	 */
	public StringSelectField(String id, String label, boolean editable, String value, boolean required) {
		super(id, label, TYPE, editable, value, required);
	}

	/**
	 * While no value is set, a preselected option becomes the value. Once a value exists, each
	 * added option's flag follows whether its string equals that value.
	 */
	private void updateSelection(SelectValue sv) {
		if (value == null) {
			if (sv.selected) {
				value = sv.value;
			}
		} else {
			if (sv.selected && sv.value.equals(value) == false) {
				throw new RuntimeException("Double selected option in single select field");
			}

			sv.selected = sv.value.equals(value);
		}
	}

	/**
	 * Add another select option
	 *
	 * @param sfv select field value to add
	 */
	public void add(SelectFieldValue sfv) {
		if (sfv instanceof OptionGroupValue) {
			OptionGroupValue opt = (OptionGroupValue) sfv;
			for (SelectValue sv : opt.value) {
				updateSelection(sv);
			}
		} else {
			updateSelection((SelectValue) sfv);
		}
		this.options.add(sfv);
	}

	/**
	 * Set value to indicated selection of present in field options
	 *
	 * @param value id to set
	 */
	public boolean setValueFromId(Long value) {
		// Every option with a matching id is flagged, and the last match supplies the value. With
		// no match, all flags are cleared but the previous value is kept, and false is returned.
		boolean result = false;
		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = sv.id == value;
				if (sv.selected) {
					this.value = sv.value;
					result = true;
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					sv.selected = sv.id == value;
					if (sv.selected) {
						this.value = sv.value;
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Return true if select option value exists in current options list
	 *
	 * @param value to check
	 */
	@Override
	public boolean isValid(String value) {
		// Null is invalid. Otherwise the value is valid when it equals the string of any option,
		// grouped or not.
		boolean result = false;

		if (value == null) {
			return false;
		}

		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				if (sv.value.equals(value)) {
					result = true;
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					if (sv.value.equals(value)) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Set selected value based on it's string representation
	 *
	 * @param value to set
	 */
	@Override
	public void setValue(String value) {

		// Null leaves both the value and the flags unchanged. A string matching no option clears
		// every flag but keeps the previous value.
		if (value == null) {
			return;
		}

		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = sv.value.equals(value);
				if (sv.selected) {
					this.value = value;
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					sv.selected = sv.value.equals(value);
					if (sv.selected) {
						this.value = value;
					}
				}
			}
		}
	}
}
