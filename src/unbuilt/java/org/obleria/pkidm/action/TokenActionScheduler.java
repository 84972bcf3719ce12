/*
 * Returns the id of the token action that links a token to a service request. It reuses an
 * existing action for that pair and creates a new one only when none of the token's actions names
 * the request.
 */
package org.obleria.pkidm.action;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.TokenActionDAO;
import org.obleria.pkidb.dto.TokenActionDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Schedules a token action for a service request, reusing an already registered one
 */
public class TokenActionScheduler {
    
    public static Long schedule(Long serviceRequestId, Long tokenId) {
        Long id = null;
        try(Handle handle = PKIDMContext.getJDBI().open()) {
            TokenActionDAO tokenActionDAO = handle.attach(TokenActionDAO.class);
            List<TokenActionDTO> dtos = tokenActionDAO.getTokenActionList(tokenId);
            boolean pending = false;
            for(TokenActionDTO dto : dtos) {
                // The first action with a matching request id wins, so repeated calls for the same
                // pair return one id instead of adding duplicates.
                if(dto.getServiceRequestId().equals(serviceRequestId)) {
                    pending = true;
                    id = dto.getId();
                    break;
                }
            }
            if(!pending) {
                TokenActionDTO dto = new TokenActionDTO(tokenId, serviceRequestId);
                // The new id comes from the DAO's create call on the same handle, which closes
                // when the try block ends.
                id = tokenActionDAO.create(dto);
            }
        }
        return id;
    }

}
