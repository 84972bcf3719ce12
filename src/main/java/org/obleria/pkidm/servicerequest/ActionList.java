/*
 * Exposes a request's available action names and its action info.
 */
package org.obleria.pkidm.servicerequest;

import java.util.List;

public interface ActionList {
    List<String> getActionList();
    String getActionInfo();
}
