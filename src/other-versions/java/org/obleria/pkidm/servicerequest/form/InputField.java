/*
 * A form input field holding a value of type T, plus a display size, optional integer min and max
 * bounds and an optional placeholder; the short constructor passes required false and null bounds
 * and placeholder to the full one.
 */
package org.obleria.pkidm.servicerequest.form;

public class InputField<T> extends Field<T> {

	/**
	 * Constructors take any type string; these constants are the named choices.
	 */
	public static String TYPE_TEXT = "text";
	public static String TYPE_NUMBER = "number";
	public static String TYPE_EMAIL = "email"; 
	public static String TYPE_DATE = "date";
	

	
	public int size;
	public Integer min = null;
	public Integer max = null;
	/**
	 * min, max and placeholder stay null unless given.
	 */
	public T placeholder = null;
	
	public InputField() {
		super();
	}
	
	/**
	 * Shorthand: not required, with no min, max or placeholder.
	 */
	public InputField(String id, String label, String type, int size, boolean editable, T value) {
		this(id,label,type,size,editable,value,false,null,null,null);
	}
	
	public InputField(String id, String label, String type, int size, boolean editable, T value, boolean required, Integer min, Integer max, T placeholder) {
		super(id,label,type,editable,value,required);
		this.size = size;
		this.min = min;
		this.max = max;
		this.placeholder = placeholder;
		
	}

}
