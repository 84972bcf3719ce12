package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

/**
 * Single select field whose value is the id of the selected option. Elements are either
 * SelectValue or a grouped OptionGroupValue.
 */
public class SelectField extends ValueField<Long> {

	public static String TYPE = "select";

	public List<SelectFieldValue> options = new LinkedList<SelectFieldValue>();

	public SelectField(String id, String label, boolean editable, boolean required) {
		super(id, label, TYPE, editable, null, required);
	}

	/**
	 * Add another select option; a preselected option becomes the value.
	 */
	public void add(SelectFieldValue sfv) {
		for (SelectValue sv : values(sfv)) {
			if (sv.selected) {
				value = sv.id;
			}
		}
		this.options.add(sfv);
	}

	/**
	 * True if an option has this id.
	 */
	@Override
	public boolean isValid(Long value) {
		if (value == null) {
			return !required;
		}
		for (SelectFieldValue option : options) {
			for (SelectValue sv : values(option)) {
				if (sv.id == value) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Selects the option with this id and clears all others.
	 */
	@Override
	public void setValue(Long value) {
		this.value = value;
		for (SelectFieldValue option : options) {
			for (SelectValue sv : values(option)) {
				sv.selected = value != null && sv.id == value;
			}
		}
	}

	private static List<SelectValue> values(SelectFieldValue option) {
		if (option instanceof OptionGroupValue) {
			return ((OptionGroupValue) option).value;
		}
		return List.of((SelectValue) option);
	}
}
