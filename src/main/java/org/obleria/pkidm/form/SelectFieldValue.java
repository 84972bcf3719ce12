/*
 * Marker interface with no methods, implemented by OptionGroupValue among the shown types.
 */
package org.obleria.pkidm.form;

public interface SelectFieldValue {

}
