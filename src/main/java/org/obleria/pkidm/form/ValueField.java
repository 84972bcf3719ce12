package org.obleria.pkidm.form;

/**
 * A field whose value the user can set through the form.
 *
 * @param <T> value type
 */
public abstract class ValueField<T> extends Field<T> {

	public ValueField() {
		super();
	}

	public ValueField(String id, String label, String type, boolean editable, T value, boolean required) {
		super(id, label, type, editable, value, required);
	}

	/**
	 * A required field needs a value.
	 */
	public boolean isValid(T value) {
		return !required || value != null;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
