package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

/**
 * The input field has an array of SelectFieldValue objects. The value of the
 * field is a list of Long values. The value is incoming as comma separated list
 * and the element values are compared with the ids of each element. Elements
 * are either SelectValue or a grouped OptionGroup.
 *
 */
public class MultiSelectField extends ValueField<List<Long>> {

	public static String TYPE = "select";

	/**
	 * Holds SelectValue or OptionGroupValue entries. Any other SelectFieldValue fails the casts in
	 * isValid, setValue and getSelection.
	 */
	public List<SelectFieldValue> options = new LinkedList<SelectFieldValue>();
	public boolean multiselect = true;
	public boolean postOnChange;

	/**
	 * Construct field. Required for JSON mapping only.
	 */
	public MultiSelectField() {
		this(null, null, false, false);
	}

	/**
	 * Construct an empty select field
	 *
	 * @param id         input id
	 * @param label      input label
	 * @param editable   true if field can be modified
	 * @param required   true if field must have a valid value
	 */
	public MultiSelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, null, required);
	}

	/**
	 * Construct a select field with a selected value
	 *
	 * @param id         input id
	 * @param label      input label
	 * @param editable   true if field can be modified
	 * @param value      label with selected element if any
	 * @param required   true if field must have a valid value
	 */
	public MultiSelectField(String id, String label, boolean editable, List<Long> value, boolean required) {
		super(id, label, TYPE, editable, value, required);
	}

	/**
	 * The first option added creates the value list and contributes its own selected flag. From
	 * then on the list exists, so each later option's flag is overwritten from the list.
	 */
	private void updateSelection(SelectValue sv) {
		if (value == null) {
			value = new LinkedList<Long>();
			if (sv.selected) {
				value.add(sv.id);
			}
		} else {
			// In single-select mode, adding a preselected option whose id is not in the value
			// throws.
			if (multiselect == false) {
				if (sv.selected && value.contains(sv.id) == false) {
					throw new RuntimeException("Double selected option in single select field");
				}
			}

			sv.selected = value.contains(sv.id);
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
	 * Return true if all select option ids exist in current options list
	 *
	 * @param valueList to check
	 */
	@Override
	public boolean isValid(List<Long> valueList) {
		// Null is invalid and an empty list is valid. Each id must match some option, grouped or
		// not: with options 1 and 2, [1, 2] passes and [1, 3] fails.
		boolean result = false;

		if (valueList == null) {
			return false;
		}

		for (Long value : valueList) {
			for (SelectFieldValue option : options) {
				if (!(option instanceof SelectValue)) {
					OptionGroupValue og = (OptionGroupValue)option;
					for (SelectValue sv : og.value) {
						if (sv.id == value) {
							result = true;
							break;
						}
					}
				} else {
					SelectValue sv = (SelectValue) option;
					if (sv.id == value) {
						result = true;
						break;
					}
				}
			}
			if (result == false) {
				return false;
			}
			result = false;
		}

		return true;
	}

	/**
	 * Set value to indicated selection if present in field options
	 *
	 * @param values to set
	 */
	@Override
	public void setValue(List<Long> values) {
		// Ids with no matching option are dropped, and the value is rebuilt in option order. With
		// options 1, 2, 3, input [3, 9, 1] gives [1, 3]. Null gives an empty list and leaves all
		// flags as they were.
		this.value = new LinkedList<Long>();
		if (values == null) {
			return;
		}

		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = values.contains(sv.id);
				if (sv.selected) {
					value.add(sv.id);
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					sv.selected = values.contains(sv.id);
					if (sv.selected) {
						value.add(sv.id);
					}
				}
			}
		}
	}

	/**
	 * Returns the display strings of the selected options in option order.
	 */
	public List<String> getSelection() {

		LinkedList<String> selectedValues = new LinkedList<String>();

		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				if (sv.selected) {
					selectedValues.add(sv.value);
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					if (sv.selected) {
						selectedValues.add(sv.value);
					}
				}
			}
		}

		return selectedValues;
	}
}
