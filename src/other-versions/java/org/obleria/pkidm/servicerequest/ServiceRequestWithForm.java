/*
 * Typed form-backed service request that keeps its content and form in generic fields. It offers
 * the same form processing and action lookup as the untyped form base. processForm fills the form
 * from the request arguments and commits it only when the form accepts them. Actions from
 * getActions are listed by contextual key and matched by plain key.
 */
package org.obleria.pkidm.servicerequest;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

/**
 * base class to provided default form behavior handling
 * 
 * @param <C> content type of the service request
 * @param <F> form type to work with
 */
public abstract class ServiceRequestWithForm<C extends ServiceRequestContent,F extends ServiceRequestFormBase<?>> extends ServiceRequestBase implements ServiceRequestForm, ActionList {

    protected C content;
    protected F form;
    
    protected ServiceRequestWithForm(ServiceRequestDTO dto) {
        super(dto);
    }
    

    public boolean processForm(JSONAction data) {
        // Called only for its effect: the next line reads the form field, so getForm must have
        // assigned it.
        this.getForm();
        if (!form.setFields(data.args)) {
            return false;
        }
        commitForm();
        return true;
    }

    
    
    protected abstract List<ServiceRequestAction> getActions();

    public List<String> getActionList() {
        ArrayList<String> actions = new ArrayList<String>();
        List<ServiceRequestAction> list = getActions(); 
        list.forEach(e -> actions.add(e.getKeyWithContext()));  
        return actions; 
    }

    public String getActionInfo() {
        return actionInfo;
    }
    
    @Override
    public ServiceRequestAction getActionFor(JSONAction action) {
        List<ServiceRequestAction> list = getActions();
        for (ServiceRequestAction a : list) {
            if (a.getKey().equals(action.action)) {
                return a;
            }
        }
        return null;
    }    

    public abstract void commitForm();
}
