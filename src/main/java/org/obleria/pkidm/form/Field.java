/*
 * Abstract base for a form field. It holds an id, a label, a type string, editable and required
 * flags, and a value whose type the subclass fixes. The five-argument constructor leaves required
 * false.
 */
package org.obleria.pkidm.form;

public abstract class Field<T> {

	public static String TYPE_SELECT = "select";
	
	public String id;
	public String label;
	public String type;
	public boolean editable;
	public boolean required = false;
	
	public T value;

	
	public Field() {

	}
	
	public Field(String id, String label, String type, boolean editable,  T value) {
		this(id, label, type, editable, value, false);
	}
	
	public Field(String id, String label, String type, boolean editable,  T value, boolean required) {
		this.id = id;
		this.label = label;
		this.type = type;
		this.editable = editable;
		this.value = value;
		this.required = required;
		
	}

	
	

}
