package org.obleria.pkidm.form;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The input field has an array of selectable string based values. The value of
 * the field is the list of selected strings. The selection is a subset of the
 * element values
 *
 * Elements are either SelectValue or a grouped OptionGroup.
 *
 * On web side the selection is given as a list of element ids.
 */
public class StringMultiSelectField extends ValueField<List<String>> {

	public static String TYPE = "select";

	/**
	 * Holds SelectValue or OptionGroupValue entries. Any other SelectFieldValue fails the cast in
	 * setValueFromIds and setValue.
	 */
	public List<SelectFieldValue> options = new LinkedList<SelectFieldValue>();
	public boolean multiselect = true;
	public String onchange;

	/**
	 * Construct field. Required for JSON mapping only.
	 */
	public StringMultiSelectField() {
		this(null, null, false, false);
	}

	/**
	 * Construct an empty select field
	 *
	 * @param id       input id
	 * @param label    input label
	 * @param editable true if field can be modified
	 * @param required true if field must have a valid value
	 */
	public StringMultiSelectField(String id, String label, boolean editable, boolean required) {
		this(id, label, editable, null, required);
	}

	/**
	 * Construct a select field with a selected value
	 *
	 * @param id       input id
	 * @param label    input label
	 * @param editable true if field can be modified
	 * @param value    label with selected element if any
	 * @param required true if field must have a valid value
	 */
	public StringMultiSelectField(String id, String label, boolean editable, List<String> value, boolean required) {
		super(id, label, TYPE, editable, value, required);
	}

	/**
	 * The first option added creates the value list and contributes its own flag. Later options
	 * take their flag from whether their string is already in the list.
	 */
	public void updateSelection(SelectValue sv) {
		if (value == null) {
			value = new LinkedList<String>();
			if (sv.selected) {
				value.add(sv.value);
			}
		} else {
			if (multiselect == false && sv.selected && value.contains(sv.value) == false) {
				throw new RuntimeException("Double selected option in single select field");
			}

			sv.selected = value.contains(sv.value);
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
	 * @param values ids to set
	 */
	public void setValueFromIds(List<Long> values) {

		// The web side sends ids, while the value stores the matching option strings in option
		// order. Ids with no matching option are ignored.
		value = new ArrayList<String>();

		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = values.contains(sv.id);
				if (sv.selected) {
					value.add(sv.value);
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					sv.selected = values.contains(sv.id);
					if (sv.selected) {
						value.add(sv.value);
					}
				}
			}
		}
	}

	/**
	 * Set value to indicated selection of present in field options
	 *
	 * @param valueList to set
	 */
	@Override
	public void setValue(List<String> valueList) {

		// Matches by option string rather than id. Strings not among the options are dropped, and
		// the value is rebuilt in option order.
		value = new ArrayList<String>();

		for (SelectFieldValue option : options) {
			if (option instanceof SelectValue) {
				SelectValue sv = (SelectValue) option;
				sv.selected = valueList.contains(sv.value);
				if (sv.selected) {
					value.add(sv.value);
				}
			} else {
				OptionGroupValue og = (OptionGroupValue)option;
				for (SelectValue sv : og.value) {
					sv.selected = valueList.contains(sv.value);
					if (sv.selected) {
						value.add(sv.value);
					}
				}
			}
		}
	}
}
