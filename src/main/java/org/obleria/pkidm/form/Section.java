package org.obleria.pkidm.form;

import java.util.LinkedList;
import java.util.List;

/**
 * A group of fields shown together in a form.
 */
public class Section {

	@SuppressWarnings("rawtypes")
	public List<Field> fields = new LinkedList<Field>();

}
