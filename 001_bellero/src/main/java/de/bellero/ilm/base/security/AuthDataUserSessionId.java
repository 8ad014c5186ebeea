package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

/** Authentication data naming the ID of a user session; its JSON form is named by {@link #subClass}. */
@XmlType(name = "AuthDataUserSessionId")
public class AuthDataUserSessionId extends AuthenticationData {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;
}
