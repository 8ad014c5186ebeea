package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

/** Authentication data naming the name of the application; its JSON form is named by {@link #subClass}. */
@XmlType(name = "AuthDataAppName")
public class AuthDataAppName extends AuthenticationData {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;
}
