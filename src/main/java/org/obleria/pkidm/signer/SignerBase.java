/*
 * Wraps a signer DTO and manages its JSON content field. Changes stay in the DTO until commit
 * writes the whole DTO through the signer DAO. Content is read from the DTO string on each call,
 * and missing content is treated as an empty JSON object. setContent replaces the content and
 * updateContent merges a partial object into it.
 */
package org.obleria.pkidm.signer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Iterator;
import java.util.Map;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.SignerDAO;
import org.obleria.pkidb.dto.SignerDTO;
import org.obleria.pkidm.PKIDMContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerBase implements Signer {
    final Logger logger = LoggerFactory.getLogger(SignerBase.class);
    /**
     * Shared mapper used only by parseContent; the writing methods create their own indenting
     * mapper.
     */
    static final ObjectMapper om = new ObjectMapper();

    protected SignerDTO dto;
    
    public SignerBase(SignerDTO dto) {
        this.dto = dto;
    }
    
    public Long getId() {
        return dto.getId();
    }

    @Override
    public String getName() {
        return dto.getName();
    }
    
    @Override
    public byte[] getKeyDomain() {
        return dto.getKeyDomain();
    }
    @Override
    public byte[] getKeyId() {
        return dto.getKeyId();
    }
    
    /**
     * A null content field parses as "{}", giving an object whose fields keep their defaults
     * instead of raising an error.
     */
    protected <T extends SignerContent> T parseContent(Class<T> clazz) {
        try {
            String content=dto.getContent();
            if (content == null) {
                content = "{}";
            }
            return om.readValue(content, clazz);
        } catch (JsonProcessingException e) {
            logger.error("Failed to parse content field", e);
            throw new RuntimeException("Failed to parse content field", e);
        }
    }
    
    /**
     * Replaces the stored content completely with indented JSON of the given object.
     */
    public void setContent(SignerContent content) {

        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonstr;
        try {
            jsonstr = om.writeValueAsString(content);
        } catch (JsonProcessingException e) {
            logger.error("Error setting content", e);
            throw new RuntimeException("Error setting content", e);
        }
        
        dto.setContent(jsonstr);
    }

    /**
     * An existing key is replaced even by a null value, and a new key is added only when its value
     * is not null. For {"a":1} and an update of {"a":null,"b":2,"c":null}, the result is
     * {"a":null,"b":2}. The top-level content must be a JSON object for the casts to succeed.
     */
    public void updateContent(SignerContent view) {

        ObjectMapper om = new ObjectMapper();
        om.enable(SerializationFeature.INDENT_OUTPUT);
        try {
            String content=dto.getContent();
            if (content == null) {
                content = "{}";
            }
            JsonNode contentTree = om.readTree(content);
            JsonNode update = om.valueToTree(view);
            Iterator<Map.Entry<String, JsonNode>> fields = update.fields();
            while(fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (contentTree.has(field.getKey())) {
                    ((ObjectNode)contentTree).replace(field.getKey(), field.getValue());
                } else if(!field.getValue().isNull()) {
                    ((ObjectNode)contentTree).set(field.getKey(), field.getValue());
                }
                    
            }
            String jsonstr = om.writeValueAsString(contentTree);
            dto.setContent(jsonstr);            
        } catch (JsonProcessingException e) {
            logger.error("Error updating content", e);
            throw new RuntimeException("Error setting content", e);
        }        
    }

    
    /**
     * Stores the DTO as a whole, including content changes made since loading, through a handle
     * opened and closed here.
     */
    public void commit() {
        Jdbi jdbi = PKIDMContext.getJDBI();
        try (Handle handle = jdbi.open()) {
            SignerDAO dao = handle.attach(SignerDAO.class);
            dao.update(dto);
        }
    }
}
