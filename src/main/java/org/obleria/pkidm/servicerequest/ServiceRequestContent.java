/*
 * Marker for content that replaces a request's stored JSON in full, as opposed to a view that is
 * merged into it.
 */
package org.obleria.pkidm.servicerequest;

public interface ServiceRequestContent extends ServiceRequestContentView {

}
