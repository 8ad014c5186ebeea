package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

/** Authentication data naming the organisational position; its JSON form is named by {@link #subClass}. */
@XmlType(name = "AuthDataOrgPos")
public class AuthDataOrgPos extends AuthenticationData {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;
}
