/*
 * Subject of type System whose content view is null and whose setContent does nothing, so commit
 * neither replaces nor merges its content.
 */
package org.obleria.pkidm.subject;

import org.obleria.pkidb.dto.SubjectDTO;

public class SystemSubject extends SubjectBase {

    public final static String TYPE = "System";

    public SystemSubject(SubjectDTO dto) {
        super(dto);
    }

    @Override
    public SubjectContent getContent() {
        return null;
    }

    @Override
    public void setContent(SubjectContent content) {
    }
}
