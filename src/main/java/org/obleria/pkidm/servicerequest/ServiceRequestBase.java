/*
 * Wraps a service request DTO and manages its JSON content field and the saving of lifecycle
 * changes. The content is parsed on first use into a cached Jackson tree. setContent replaces that
 * tree and the DTO string, while updateContent merges a partial view into the cached tree and
 * serializes it again. Subclasses supply the current content through getContent. commit writes
 * that content into the DTO before it records a lifecycle transition, with a serialized state,
 * through the DAO. Detail updates skip this path and go straight to the database.
 */
package org.obleria.pkidm.servicerequest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.json.JSONAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for {@link ServiceRequestDTO} for common venue and behavior we need in all types of
 * ticket behavior
 * 
 *
 */
public abstract class ServiceRequestBase implements ServiceRequest {
    final Logger logger = LoggerFactory.getLogger(ServiceRequestBase.class);
    /**
     * Shared mapper used only for reading and tree conversion; the writing methods build their own
     * mapper with INDENT_OUTPUT, so stored JSON is indented without changing this shared instance.
     */
    static final ObjectMapper om = new ObjectMapper();
    
    protected ServiceRequestDTO dto;
    /**
     * Acting user passed by commit(state) to the lifecycle transition; stays null unless setUserId
     * is called.
     */
    protected Long userId;
    protected Long roleId;
    /**
     * Held only in this object, not in the DTO, so commit does not store it.
     */
    protected String actionInfo;

    /**
     * Copy of the DTO content, parsed on first use. setContent overwrites it and updateContent
     * mutates it in place. Once it is cached, a change to the DTO content made by other code is
     * not seen here.
     */
    private JsonNode contentTree;

    protected ServiceRequestBase(ServiceRequestDTO dto) {
        this.dto = dto;
    }

    /**
     * shortcut method: return ticket ID
     * @see {@link ServiceRequestDTO#getId()}
     * @return
     */
    public Long getId() {
        return dto.getId();
    }

    /**
     * return the DTO (for persistence)
     * 
     * @return
     */
    public ServiceRequestDTO getDTO() {
        return dto;
    }
    
    public void setUserId(Long userId) {
        this.userId = userId;
    }
    
    @Override
    public JsonNode getContentTree() {
        // Parses only on the first call; later calls return the same tree instance, so a caller
        // that modifies it changes the cached content.
        if (contentTree == null) {
            try {
                contentTree = om.readTree(dto.getContent());
            } catch (JsonProcessingException e) {
                logger.error("Failed to parse content field", e);
                throw new RuntimeException("Failed to parse content field", e);
            }
        }
        return contentTree;        
    }
    
    /**
     * Converts the cached tree into a new object of the requested type on each call; changes to
     * that object reach the DTO only through setContent, updateContent or commit.
     */
    protected <T extends ServiceRequestContent> T getContentView(Class<T> clazz) {
        try {
            JsonNode ct = getContentTree();
            return om.treeToValue(ct, clazz);
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse content field", e);
            throw new RuntimeException("Failed to parse content field", e);
        }
    }
    
    /**
     * Replaces the whole content: the cached tree becomes the tree of the given object and the DTO
     * receives its indented JSON. Only the DTO in memory changes.
     */
    public void setContent(ServiceRequestContent content) {

        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonstr;
        try {
            contentTree = om.valueToTree(content);
            jsonstr = om.writeValueAsString(contentTree);
        } catch (JsonProcessingException e) {
            logger.error("Error setting content", e);
            throw new RuntimeException("Error setting content", e);
        }
        
        dto.setContent(jsonstr);
    }

    /**
     * Merges a partial view into the existing content. A key already present is replaced even when
     * the new value is null; a key not yet present is added only when its value is not null. For
     * content {"a":1} and a view serializing to {"a":null,"b":null,"c":2}, the result is
     * {"a":null,"c":2}.
     */
    public void updateContent(ServiceRequestContentView view) {

        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonstr;
        try {
            JsonNode update = om.valueToTree(view);
            // Same instance as the cached field, so the merge updates the cache as well as the
            // string written to the DTO.
            JsonNode contentTree = getContentTree();
            Iterator<Map.Entry<String, JsonNode>> fields = update.fields();
            while(fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // The casts need the top-level content to be a JSON object.
                if (contentTree.has(field.getKey())) {
                    ((ObjectNode)contentTree).replace(field.getKey(), field.getValue());
                } else if(!field.getValue().isNull()) {
                    ((ObjectNode)contentTree).set(field.getKey(), field.getValue());
                }
                    
            }
            jsonstr = om.writeValueAsString(contentTree);
        } catch (JsonProcessingException e) {
            logger.error("Error setting content", e);
            throw new RuntimeException("Error setting content", e);
        }
        
        dto.setContent(jsonstr);
    }

    public abstract ServiceRequestContent getContent();

    @Override
    public void setStatusInfo(String info) {
        // Status info is kept in the DTO's state field.
        dto.setState(info);
    }     

    @Override
    public void updateDetails(String details) {
        // Writes the details column directly through its own handle, apart from the DTO and from
        // commit, so no lifecycle transition is recorded.
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            dao.updateDetails(details, getId());
        }        
    }

    @Override
    public int getLifeCycle() {
        return dto.getLifecycle();
    }

    @Override
    public void setLifeCycle(int state) {
        dto.setLifecycle(state);
    }

    @Override
    public void setRoleId(Long roleId) {
        // The role ID is stored as the DTO's assigned role.
        dto.setAssignedToRole(roleId);
    }

    @Override
    public Long getOriginatorId() {
        return dto.getOriginatorId();
    }

    @Override
    public Long getRecipientId() {
        return dto.getRecipientId();
    }

    @Override
    public ServiceRequestAction getActionFor(JSONAction action) {
        // Default: no action matches; subclasses that have actions override this.
        return null;
    }

    public void setActionInfo(String info) {
        this.actionInfo = info;
    }

    public String getActionInfo() {
        return actionInfo;
    }

    /**
     * Serializes the state to indented JSON, or uses an empty object when it is null. It then
     * writes the subclass's current content into the DTO, and only after that records the
     * transition, so the DTO handed to the DAO carries the updated content.
     */
    public void commit(Long user, ServiceRequestStateContent state) {
        String jsonstr;

        if (state != null) {
            ObjectMapper om = new ObjectMapper();
            om.enable(SerializationFeature.INDENT_OUTPUT);
            try {
                jsonstr = om.writeValueAsString(state);
            } catch (JsonProcessingException e) {
                logger.error("Error setting content", e);
                throw new RuntimeException("Error setting content", e);
            }        
        } else {
            jsonstr = "{}";
        }
        
        ServiceRequestContent cv = getContent(); 
        // A view is merged and keeps the keys it does not carry; any other content replaces the
        // stored content completely.
        if (cv instanceof ServiceRequestContentView) {
            updateContent(cv);
        } else {
            setContent(cv);
        }
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
            dao.addLifeCycleTransition(dto, user, jsonstr);
        }
    }

    @Override
    public void commit(ServiceRequestStateContent state) {
        // Uses the user set by setUserId, which may be null.
        commit(userId, state);
    }

}
