/*
 * String field sized by rows and cols, with an optional size that stays null unless set.
 */
package org.obleria.pkidm.form;

public class TextAreaField extends Field<String> {

	public int rows;
	public int cols;
	public Integer size = null;
	
}
