/*
 * Checks Form.setFields, which hands each field its entry from a JSON object keyed by field id and
 * returns false if any field rejects its input. Depending on the field type, a rejected value is
 * either still stored or leaves the old value in place. Select fields keep their options' selected
 * flags in line with the value. Forms are built directly from fields, with no database or server.
 */
package org.obleria.pkidm.form;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.obleria.pkidm.json.JSONByteString;

/**
 * Rules of Form.setFields: how each field type takes or rejects the web form's input.
 */
class FormTest {

	private static final ObjectMapper om = new ObjectMapper();

	/** A form with one section per array of fields. */
	@SuppressWarnings("rawtypes")
	private static Form form(Field[]... sections) {
		Form f = new Form();
		for (Field[] fields : sections) {
			Section s = new Section();
			s.fields.addAll(List.of(fields));
			f.sections.add(s);
		}
		return f;
	}

	/** Applies the input, written with ' for ". */
	private static boolean set(Form f, String json) throws Exception {
		// Single quotes let the JSON be written without escapes; no test value contains an
		// apostrophe.
		return f.setFields(om.readTree(json.replace('\'', '"')));
	}

	private static OptionGroupValue group(SelectValue... values) {
		OptionGroupValue g = new OptionGroupValue();
		g.value.addAll(List.of(values));
		return g;
	}

	@Test
	void stringInput() throws Exception {
		StringInputField s = new StringInputField("s", "S", InputField.TYPE_TEXT, 10, true, "old", true, null, 3, null);
		StringInputField ro = new StringInputField("ro", "RO", InputField.TYPE_TEXT, 10, false, "keep");
		Form f = form(new Field[] { s, ro });

		assertTrue(set(f, "{'s':'abc'}"));
		assertEquals("abc", s.value);
		// Rejected strings are still stored: the value becomes the empty string and then abcd,
		// while setFields returns false.
		assertFalse(set(f, "{'s':''}"));
		assertEquals("", s.value);
		assertFalse(set(f, "{'s':'abcd'}"));
		assertEquals("abcd", s.value);

		// ro keeps its value despite new input, and s, which is missing from the input, stays
		// abcd.
		assertTrue(set(f, "{'ro':'new'}"));
		assertEquals("keep", ro.value);
		assertEquals("abcd", s.value);
	}

	@Test
	void numberInput() throws Exception {
		// The bounds 1 to 10 are set after construction.
		NumberInputField n = new NumberInputField("n", "N", 5, true, 7);
		n.min = 1;
		n.max = 10;
		Form f = form(new Field[] { n });

		assertTrue(set(f, "{'n':5}"));
		assertEquals(5, n.value);
		// Non-numeric text is rejected and the old value is kept.
		assertFalse(set(f, "{'n':'x'}"));
		assertEquals(5, n.value);
		// 11 is above max: the input is rejected yet stored.
		assertFalse(set(f, "{'n':11}"));
		assertEquals(11, n.value);

		// An empty string on an optional number is accepted and leaves the value alone. Once
		// required is set, the same input fails.
		assertTrue(set(f, "{'n':''}"));
		assertEquals(11, n.value);
		n.required = true;
		assertFalse(set(f, "{'n':''}"));
		assertEquals(11, n.value);
	}

	@Test
	void select() throws Exception {
		// a starts selected, while b and c sit inside a group, so lookups must search nested
		// options.
		SelectValue a = new SelectValue(1, "a", true), b = new SelectValue(2, "b"), c = new SelectValue(3, "c");
		SelectField sel = new SelectField("c", "C", true, false);
		sel.add(a);
		sel.add(group(b, c));
		Form f = form(new Field[] { sel });

		assertTrue(set(f, "{'c':3}"));
		assertEquals(3L, sel.value);
		// Selecting by id stores that id as a Long and moves the selected flag from a to c.
		assertFalse(a.selected);
		assertTrue(c.selected);
		assertTrue(set(f, "{'c':1}"));
		assertEquals(1L, sel.value);
		assertTrue(a.selected);
		assertFalse(c.selected);

		// An unknown id fails and leaves both the value and the flags as they were.
		assertFalse(set(f, "{'c':9}"));
		assertEquals(1L, sel.value);
		assertTrue(a.selected);
	}

	@Test
	void stringSelect() throws Exception {
		SelectValue one = new SelectValue(1, "one"), two = new SelectValue(2, "two");
		StringSelectField ss = new StringSelectField("t", "T", true, false);
		ss.add(one);
		ss.add(group(two));
		Form f = form(new Field[] { ss });

		assertTrue(set(f, "{'t':2}"));
		// StringSelectField stores the option's text, not its id.
		assertEquals("two", ss.value);
		assertTrue(two.selected);

		// No match: the value stays, but every flag is cleared.
		assertFalse(set(f, "{'t':9}"));
		assertEquals("two", ss.value);
		assertFalse(two.selected);

		// Built with a value: its own option may come preselected, another one may not.
		StringSelectField valued = new StringSelectField("v", "V", true, true);
		valued.value = "two";
		valued.add(new SelectValue(2, "two", true));
		// A second preselected option whose text differs from value throws. The fourth constructor
		// argument true ends up in required.
		assertThrows(RuntimeException.class, () -> valued.add(new SelectValue(1, "one", true)));
		assertTrue(valued.required);
	}

	@Test
	void multiSelect() throws Exception {
		SelectValue a = new SelectValue(1, "a"), b = new SelectValue(2, "b"), c = new SelectValue(3, "c");
		MultiSelectField m = new MultiSelectField("m", "M", true, false);
		m.add(a);
		m.add(group(b, c));
		Form f = form(new Field[] { m });

		// Ids arrive as one comma-separated string and are stored as Longs; the matching options
		// are flagged.
		assertTrue(set(f, "{'m':'1,3'}"));
		assertEquals(List.of(1L, 3L), m.value);
		assertTrue(a.selected && c.selected);
		assertFalse(b.selected);

		// One unknown id rejects the whole input, so the value and flags stay as they were and b
		// remains unselected.
		assertFalse(set(f, "{'m':'2,9'}"));
		assertEquals(List.of(1L, 3L), m.value);
		assertFalse(b.selected);
		assertTrue(new MultiSelectField("r", "R", true, true).required);
	}

	@Test
	void stringMultiSelect() throws Exception {
		SelectValue b = new SelectValue(2, "b");
		StringMultiSelectField sm = new StringMultiSelectField("sm", "SM", true, false);
		sm.add(new SelectValue(1, "a"));
		sm.add(group(b, new SelectValue(3, "c")));
		Form f = form(new Field[] { sm });

		assertTrue(set(f, "{'sm':'3,1'}"));
		// The input 3,1 gives a then c, following option order rather than input order.
		assertEquals(List.of("a", "c"), sm.value);

		// Unknown ids are dropped, not rejected.
		assertTrue(set(f, "{'sm':'2,9'}"));
		assertEquals(List.of("b"), sm.value);
		// b is found inside the group and flagged selected.
		assertTrue(b.selected);

		// Options already in the value may come preselected.
		StringMultiSelectField valued = new StringMultiSelectField("v", "V", true, true);
		valued.value = new java.util.ArrayList<>(List.of("a"));
		// Adding a preselected option that is already in value does not add it a second time.
		valued.add(new SelectValue(1, "a", true));
		assertEquals(List.of("a"), valued.value);
		assertTrue(valued.required);
	}

	@Test
	void fileUpload() throws Exception {
		FileUpload fu = new FileUpload("f", "F", true, false);
		Form f = form(new Field[] { fu });

		// The Base64 input is decoded into a JSONByteString.
		assertTrue(set(f, "{'f':'AQID'}"));
		JSONByteString file = fu.value;
		assertArrayEquals(new byte[] { 1, 2, 3 }, file.asByteArray());

		// An empty string is accepted and keeps the same byte string object.
		assertTrue(set(f, "{'f':''}"));
		assertSame(file, fu.value);

		// A non-string node is rejected and leaves the value alone.
		assertFalse(set(f, "{'f':{}}"));
		assertSame(file, fu.value);
	}

	@Test
	void continuesPastFailure() throws Exception {
		NumberInputField n = new NumberInputField("n", "N", 5, true, 7);
		StringInputField s = new StringInputField("s", "S", InputField.TYPE_TEXT, 10, true, "old");
		Form f = form(new Field[] { n }, new Field[] { s });

		// setFields reports the failure of n, which keeps 7, but still applies s from the next
		// section.
		assertFalse(set(f, "{'n':'x','s':'new'}"));
		assertEquals(7, n.value);
		assertEquals("new", s.value);
	}
}
