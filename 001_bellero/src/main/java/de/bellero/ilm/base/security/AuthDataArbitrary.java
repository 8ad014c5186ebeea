package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

/** Authentication data naming arbitrary attributes; its JSON form is named by {@link #subClass}. */
@XmlType(name = "AuthDataArbitrary")
public class AuthDataArbitrary extends AuthenticationData {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;
}
