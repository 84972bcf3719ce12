package org.obleria.pkiapi;

import java.util.List;

import org.obleria.pkidm.form.Section;
import org.obleria.pkidm.servicerequest.ActionList;
import org.obleria.pkidm.servicerequest.ServiceRequest;
import org.obleria.pkidm.servicerequest.ServiceRequestForm;

public class ServiceRequestResponseWithForm extends ServiceRequestResponse {
    public List<String> actions; // names of supported actions
    public String actionInfo; // information text related to action list
    public List<Section> form; // displayed form if the service request supports forms

    public ServiceRequestResponseWithForm(ServiceRequest sr) {
        super(sr);

        if (sr instanceof ServiceRequestForm) {
            this.form = ((ServiceRequestForm) sr).getForm().getSections();
        }
        if (sr instanceof ActionList) {
            this.actions = ((ActionList) sr).getActionList();
            this.actionInfo = ((ActionList) sr).getActionInfo();
        }
    }
}
