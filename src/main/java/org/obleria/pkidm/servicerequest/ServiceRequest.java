package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.databind.JsonNode;

import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;

/**
 * Wrapper for {@link ServiceRequestDTO} for common venue and behavior we need in all types of
 * ticket behavior
 * 
 *
 */
public interface ServiceRequest {

    /**
     * shortcut method: return ticket ID
     * @see {@link ServiceRequestDTO#getId()}
     * @return
     */
    Long getId();

    /**
     * return the DTO (for persistence)
     * 
     * @return
     */
    ServiceRequestDTO getDTO();
    
    Long getOriginatorId();

    Long getRecipientId();

    /**
     * Returns the action whose key matches the request, or null when none matches.
     */
    ServiceRequestAction getActionFor(JSONAction action);

    JsonNode getContentTree();

    /**
     * Merges the view into the stored content instead of replacing it.
     */
    void updateContent(ServiceRequestContentView view);
    
    /**
     * allow ticket to update the details field.
     * typically in (web) forms where the details field can be directly updated
     * in this call there is no lifecycle update.
     * 
     * @param details new content
     */
    void updateDetails(String details);
    /**
     * The text is stored in the DTO state field.
     */
    void setStatusInfo(String info);
    void setActionInfo(String info);
    String getActionInfo();
    /**
     * Role the ticket is assigned to, stored in the DTO.
     */
    void setRoleId(Long roleId);

    int getLifeCycle();
    void setLifeCycle(int lifecycle);

    /**
     * User recorded with the lifecycle transition when commit(state) is called.
     */
    void setUserId(Long userId);

    /**
     * called by service request operations to commit the processing result. The content is
     * stored and a lifecycle transition is recorded together with the state as json.
     * 
     * @param state optional state of the ticket, can be null. will be set as state context.
     */
    void commit(ServiceRequestStateContent state);    
}
