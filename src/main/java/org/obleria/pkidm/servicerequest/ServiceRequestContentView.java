/*
 * Marker for a view of a service request's JSON content that can be merged into the stored
 * content.
 */
package org.obleria.pkidm.servicerequest;

public interface ServiceRequestContentView {
	
}
