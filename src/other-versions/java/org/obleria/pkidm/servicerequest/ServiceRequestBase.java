/*
 * Service request backed by a ServiceRequestDTO whose content holds JSON. That JSON is parsed once
 * into a cached tree. setContent replaces both the tree and the DTO text with a full content
 * object, while updateContent merges a view into the tree. Subclasses supply getContent, and
 * commit writes that content back to the DTO before storing a lifecycle transition through JDBI.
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

public abstract  class ServiceRequestBase implements ServiceRequest {

	final Logger logger = LoggerFactory.getLogger(ServiceRequestBase.class);
	/**
	 * The shared mapper is used only for reading; each write uses a local mapper with indented
	 * output.
	 */
	final static ObjectMapper om = new ObjectMapper();
	protected ServiceRequestDTO dto;
	
	/**
	 * Filled lazily by getContentTree and replaced by setContent; updateContent edits it in place.
	 */
	private JsonNode contentTree;

	
	protected ServiceRequestBase(ServiceRequestDTO dto) {
		this.dto = dto;
	}
	
	
	/**
	 * The DTO text is parsed only while no tree is cached, so later text changes are not seen
	 * unless setContent replaces the tree.
	 */
	protected JsonNode getContentTree () {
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
	 * Reads the cached tree rather than the DTO text, so merges made by updateContent are visible
	 * here.
	 */
	protected <T extends ServiceRequestContentView> T getContentView(Class<T> clazz) {
		try {
			JsonNode ct = getContentTree();
			return om.treeToValue(ct, clazz);
		} catch (JsonProcessingException e) {
			logger.error("Failed to parse content field", e);
			throw new RuntimeException("Failed to parse content field", e);
		}
	}
	
	
	
	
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
	 * Merges the view into the cached tree and rewrites the DTO content. Keys missing from the
	 * view are kept. The stored content is parsed first when it has not been read yet.
	 */
	public void updateContent(ServiceRequestContentView view) {
		ObjectMapper om = new ObjectMapper();
		om.enable(SerializationFeature.INDENT_OUTPUT);
		String jsonstr;
		try {
			JsonNode update = om.valueToTree(view);
			// This local shadows the field but points to the same cached tree, so the edits below
			// change the cache itself.
			JsonNode contentTree = getContentTree();
			// Existing keys are replaced, new keys are only added if not null
			Iterator<Map.Entry<String, JsonNode>> it = update.fields();
			// With stored {a:1,b:2} and view {a:null,c:null,d:3}, the result is {a:null,b:2,d:3}.
			while (it.hasNext()) {
				Map.Entry<String, JsonNode> field = it.next();
				if (contentTree.has(field.getKey())) {
					((ObjectNode)contentTree).replace(field.getKey(), field.getValue());
				} else {
					if (!field.getValue().isNull()) {
						((ObjectNode)contentTree).set(field.getKey(), field.getValue());
					}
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
	 * Subclasses return their current content; commit uses its runtime type to choose between full
	 * replacement and a merge.
	 */
	public  abstract ServiceRequestContentView getContent();
	
	@Override
	public Long getId() {
		return dto.getId();
	}
	
	
	@Override
	public void setStatusInfo(String info) {
		dto.setState(info);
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

		return null;
	}	
	
	@Override
	public void commit(Long subjectId, ServiceRequestStateContent content) {
		String jsonstr;
		// With no state content, the transition is stored with "{}".
		if (content != null) {
			ObjectMapper om = new ObjectMapper();
			om.enable(SerializationFeature.INDENT_OUTPUT);
			try {
				jsonstr = om.writeValueAsString(content);
			} catch (JsonProcessingException e) {
				logger.error("Error setting content", e);
				throw new RuntimeException("Error setting content", e);
			}
		} else {
			jsonstr = "{}";
		}
		// now update content if needed
		ServiceRequestContentView cv = getContent();
		// A full content object replaces the stored JSON, and any other view is merged, keeping
		// keys it does not carry.
		if (cv instanceof ServiceRequestContent) {
			setContent((ServiceRequestContent)cv);
		} else {
			updateContent(cv);
		}
		
		// Uses the JDBI from PKIDMContext; the handle closes when the DAO call returns or throws.
		Jdbi jdbi = PKIDMContext.getJDBI();
		try (Handle handle = jdbi.open()) {
			ServiceRequestDAO dao = handle.attach(ServiceRequestDAO.class);
			dao.addLifeCycleTransition(dto, subjectId, jsonstr);
		}		

		
		
	}
	
	
}
