package org.obleria.pkidm.servicerequest;

/**
 * State recorded as JSON with a lifecycle transition.
 */
public interface ServiceRequestStateContent {

}
