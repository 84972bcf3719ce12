/*
 * Adds form handling and action lookup to a service request. processForm fills the form from the
 * request arguments and commits it only when the form accepts them. Subclass actions are listed by
 * contextual key and looked up by plain key.
 */
package org.obleria.pkidm.servicerequest;

import java.util.ArrayList;
import java.util.List;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.form.Form;
import org.obleria.pkidm.json.JSONAction;

/**
 * base class to provided default form behavior handling
 */
public abstract class ServiceRequestWithFormBase extends ServiceRequestBase implements ServiceRequestForm, ActionList {

    protected Form form;
    
    protected ServiceRequestWithFormBase(ServiceRequestDTO dto) {
        super(dto);
    }
    

    public boolean processForm(JSONAction data) {
        Form form = this.getForm();
        // When the form rejects the fields, processForm returns false without calling commitForm.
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

    @Override
    public ServiceRequestAction getActionFor(JSONAction action) {
        // getActions is queried on each call. The first action whose getKey equals the requested
        // action wins, and null means no match. Matching uses getKey, not the getKeyWithContext
        // strings that getActionList returns.
        List<ServiceRequestAction> list = getActions();
        for (ServiceRequestAction a : list) {
            if (a.getKey().equals(action.action)) {
                return a;
            }
        }
        return null;
    }    

    public String getActionInfo() {
        return actionInfo;
    }
    
    public abstract void commitForm();
}
