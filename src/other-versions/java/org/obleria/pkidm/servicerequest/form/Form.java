/*
 * Form with an id, a legend and an ordered list of fields that starts out empty.
 */
package org.obleria.pkidm.servicerequest.form;

import java.util.LinkedList;
import java.util.List;

public class Form {
	public String id;
	public String legend;
	public List<Field> fields;
	public Form() {
		fields = new LinkedList<Field>();
	}
	
}
