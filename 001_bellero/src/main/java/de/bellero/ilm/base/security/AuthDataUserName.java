package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

/** Authentication data naming the user name; its JSON form is named by {@link #subClass}. */
@XmlType(name = "AuthDataUserName")
public class AuthDataUserName extends AuthenticationData {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;
}
