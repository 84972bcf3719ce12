package org.obleria.pkidm.form;

import org.obleria.pkidm.json.JSONByteString;

/**
 * File upload; the file arrives as Base64 string.
 */
public class FileUpload extends ValueField<JSONByteString> {

	public static String TYPE = "file";

	public FileUpload(String id, String label, boolean editable, boolean required) {
		super(id, label, TYPE, editable, null, required);
	}
}
