package org.obleria.pkidm.form;

/**
 * One option of a select field: the id the web side sends and the text it shows.
 */
public class SelectValue implements SelectFieldValue {

	public long id;
	public String value;
	public boolean selected;

	public SelectValue(long id, String value) {
		this(id, value, false);
	}

	public SelectValue(long id, String value, boolean selected) {
		this.id = id;
		this.value = value;
		this.selected = selected;
	}
}
