package de.bellero.ilm.base.security;

import javax.xml.bind.annotation.XmlType;

/** Authentication data naming a list of organisational positions; its JSON form is named by {@link #subClass}. */
@XmlType(name = "AuthDataOrgPosList")
public class AuthDataOrgPosList extends AuthenticationData {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;
}
