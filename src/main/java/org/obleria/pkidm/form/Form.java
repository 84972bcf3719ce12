/*
 * Fills a web form's fields from a submitted JSON object and reports whether every submitted value
 * was accepted. A form holds sections, and each section holds fields. setFields walks them in
 * order and passes each editable value field whose id appears in the input to setField. setField
 * picks the conversion and validation by the field's concrete class. A rejected value marks the
 * whole result invalid, but the remaining fields are still processed.
 */
package org.obleria.pkidm.form;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.obleria.pkidm.json.JSONByteString;

/**
 * Generate entry/view forms which are used on web pages
 *
 */
public class Form {

	public String id;
	public String legend;

	public List<Section> sections = new LinkedList<>();

	public List<Section> getSections() {
		return sections;
	}

	/**
	 * Returns false when the JSON value cannot be converted or fails the field's check. The order
	 * of set and validate differs per branch, so a rejected value may or may not already be stored
	 * in the field.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private boolean setField(ValueField field, JsonNode n) {
		if (field instanceof StringInputField) {
			StringInputField f = (StringInputField) field;
			// For text fields, the value is stored before validation, so an invalid string stays
			// in the field after false is returned.
			String val = n.asText();
			f.setValue(val);
			if (!f.isValid(val))
				return false;
		} else if (field instanceof NumberInputField) {
			NumberInputField f = (NumberInputField) field;
			String val = n.asText();
			// An empty number leaves the field unchanged and is rejected only when the field is
			// required; text that does not parse, such as "12a", returns false before anything is
			// stored.
			if (!val.isEmpty()) {
				int value;
				try {
					value = Integer.parseInt(val);
				} catch (NumberFormatException e) {
					return false;
				}
				f.setValue(value);
				if (!f.isValid(value))
					return false;
			} else // empty number
			if (f.required)
				return false;
		} else if (field instanceof SelectField) {
			SelectField f = (SelectField) field;
			// asLong gives 0 for text that is not a number, and the value is checked against the
			// options before it is stored.
			Long val = n.asLong();
			if (!f.isValid(val))
				return false;
			f.setValue(val);
		} else if (field instanceof StringSelectField) {
			StringSelectField f = (StringSelectField) field;
			// setValueFromId returns false when no option, grouped or not, has the given id.
			if (!f.setValueFromId(n.asLong()))
				return false;
		} else if (field instanceof StringMultiSelectField) {
			StringMultiSelectField f = (StringMultiSelectField) field;
			TextNode tn = (TextNode) n;
			// The ids arrive as one comma-separated string, so "1,3" becomes the list [1, 3]
			// before the options with those ids are selected.
			String[] values = tn.asText().split(",");
			List<Long> valueList = Arrays.stream(values).map(Long::valueOf).collect(Collectors.toList());
			f.setValueFromIds(valueList);
		} else if (field instanceof MultiSelectField) {
			MultiSelectField f = (MultiSelectField) field;
			TextNode tn = (TextNode) n;
			String[] values = tn.asText().split(",");
			List<Long> valueList = Arrays.stream(values).map(Long::valueOf).collect(Collectors.toList());
			if (!f.isValid(valueList))
				return false;
			f.setValue(valueList);
		} else if (field instanceof FileUpload) {
			FileUpload f = (FileUpload) field;
			ObjectMapper om = new ObjectMapper();
			JSONByteString bs;
			try {
				bs = om.treeToValue(n, JSONByteString.class);
			} catch (Exception e) {
				return false;
			}
	        // An upload with zero bytes keeps whatever value the field already had.
	        if (bs.asByteArray().length > 0) {
	        	f.setValue(bs);
	        }
		}
		return true;
	}

	/**
	 * Input keys without a matching editable field are ignored, and fields whose id is absent from
	 * the input keep their current values.
	 */
	public boolean setFields(JsonNode input) {
		boolean isValid = true;

		for (Section section : this.sections) {
			for (Field field : section.fields) {
				if (field instanceof ValueField) {
					@SuppressWarnings({ "rawtypes", "unchecked" })
					ValueField<?> valueField = (ValueField) field;
					if (valueField.editable == true) {
						String id = field.id;
						JsonNode n = input.get(id);
						if (n != null) {
							if (!setField(valueField, n))
								isValid = false;
						}
					}
				}
			}
		}

		return isValid;
	}
}
