package org.obleria.pkidm.servicerequest;

import org.obleria.pkidm.form.Form;

/**
 * base class to provided default form behavior handling
 * 
 * @param <S> concrete ticket type to work with
 */
public abstract class ServiceRequestFormBase<S extends ServiceRequest> extends Form {

    /**
     * The ticket this form reads and updates, typed by S.
     */
    protected S sr;
    
}
