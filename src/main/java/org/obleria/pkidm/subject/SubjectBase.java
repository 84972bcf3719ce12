package org.obleria.pkidm.subject;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SubjectDAO;
import org.obleria.pkidb.dto.SubjectDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all subject objects. A subject can be a virtual
 * representative like a role, a organization unit or a device like Smartcard.
 * This base class provides access to generic fields.
 */
public abstract class SubjectBase implements Subject {
    final Logger           logger = LoggerFactory.getLogger(SubjectFactoryBase.class);

    static final ObjectMapper om     = new ObjectMapper();
    protected SubjectDTO   dto;

    private JsonNode contentTree;

    protected SubjectBase(SubjectDTO dto) {
        this.dto = dto;
    }

    public Long getId() {
        return dto.getId();
    }

    public String getName() {
        return dto.getName();
    }

    public Long getManagedByRoleId() {
        return dto.getManagedByRoleId();
    }

    /**
     * Parses the stored content once and caches the tree. Later edits through setContent or
     * updateContent replace the cache, so reads never reparse the DTO. Parse errors are rethrown
     * unchecked.
     */
    protected JsonNode getContentTree() {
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
     * Each call builds a fresh view from the cached tree, so changes to a view reach the stored
     * content only through updateContent or commit.
     */
    protected <T extends SubjectContentView> T getContentView(Class<T> clazz) {
        try {
            JsonNode ct = getContentTree();
            return om.treeToValue(ct, clazz);
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse content field", e);
            throw new RuntimeException("Failed to parse content field", e);
        }
    }

    /**
     * Parses the content field and returns a content object.
     *
     * @param clazz specifies a subclass of SubjectContent.class.
     * @return content object
     * @deprecated when possible use getContentTree to only access a certian field of the content
     */
    @Deprecated
    protected <T extends SubjectContent> T parseContent(Class<T> clazz) {
        try {
            return om.readValue(dto.getContent(), clazz);
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse content field", e);
            throw new RuntimeException("Failed to parse content field", e);
        }
    }

    /**
     * Updates the content from a given subject object. The stored data is replaced
     * by the serialized version of content object.
     *
     * @param content
     */
    public void setContent(SubjectContent content) {
        // This uses a separate mapper so the stored JSON is indented without changing the
        // configuration of the shared reading mapper.
        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonstr;
        try {
            // The tree is kept so that a later updateContent merges into this content rather than
            // into the old one.
            contentTree = om.valueToTree(content);
            jsonstr = om.writeValueAsString(contentTree);
        } catch (JsonProcessingException e) {
            logger.error("Error setting content", e);
            throw new RuntimeException("Error setting content", e);
        }
        dto.setContent(jsonstr);
    }

    /**
     * Updates the content from a given SubjectContentView. Existing fields are replaced,
     * new fields are only added if their value is not null.
     *
     * @param view
     */
    public void updateContent(SubjectContentView view) {
        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonstr;
        try {
            JsonNode update = om.valueToTree(view);
            JsonNode contentTree = getContentTree();

            Iterator<Map.Entry<String, JsonNode>> fields = update.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                // Keys already present are overwritten, even by null. Absent keys are added only
                // when non-null. Keys missing from the view stay untouched. For example,
                // {"a":1,"d":4} merged with {"a":null,"b":null,"c":2} gives
                // {"a":null,"d":4,"c":2}. The stored content must be a JSON object.
                if (contentTree.has(field.getKey())) {
                    ((ObjectNode) contentTree).replace(field.getKey(), field.getValue());
                } else if (!field.getValue().isNull()) {
                    ((ObjectNode) contentTree).set(field.getKey(), field.getValue());
                }
            }
            jsonstr = om.writeValueAsString(contentTree);
        } catch (JsonProcessingException e) {
            logger.error("Error setting content", e);
            throw new RuntimeException("Error setting content", e);
        }
        dto.setContent(jsonstr);
    }

    /**
     * Returns the content view which can be modified to fit the needs.
     *
     * @return content view
     */
    public abstract SubjectContentView getContent();

    /**
     * Stores the content field in the DB
     */
    public void commit() {
        // A SubjectContent replaces the stored content completely, while any other view is merged
        // field by field. A subject without content view (null) keeps its stored content.
        Jdbi jdbi = PKIDMContext.getJDBI();
        SubjectContentView cv = getContent();
        if (cv instanceof SubjectContent) {
            setContent((SubjectContent) cv); // calling set only if cv-type is SubjectContent
        } else if (cv != null) {
            updateContent(cv);
        }
        // The DTO content must be set before this update, so that the row receives the new JSON.
        try (Handle handle = jdbi.open()) {
            SubjectDAO dao = handle.attach(SubjectDAO.class);
            dao.update(dto);
        }
    }
}
