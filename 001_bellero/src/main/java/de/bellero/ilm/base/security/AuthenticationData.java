package de.bellero.ilm.base.security;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The base class for all authentication data that can be used for authentication in a new "session".
 */
@XmlType(name = "AuthenticationData")
@XmlSeeAlso({
    AuthDataArbitrary.class,
    AuthDataAppName.class,
    AuthDataUserName.class,
    AuthDataOrgPos.class,
    AuthDataOrgPosList.class,
    AuthDataPassword.class,
    AuthDataUserSessionId.class
})
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes({
    @JsonSubTypes.Type(value = AuthDataArbitrary.class),
    @JsonSubTypes.Type(value = AuthDataAppName.class),
    @JsonSubTypes.Type(value = AuthDataUserName.class),
    @JsonSubTypes.Type(value = AuthDataOrgPos.class),
    @JsonSubTypes.Type(value = AuthDataOrgPosList.class),
    @JsonSubTypes.Type(value = AuthDataPassword.class),
    @JsonSubTypes.Type(value = AuthDataUserSessionId.class)
})
public abstract class AuthenticationData implements Serializable {
    /** Prevents warnings when (de)serializing. */
    private static final long serialVersionUID = 1L;


    /**
     * The simple name of the concrete object class of this authentication data. Needed for the JSON serialization.
     */
    @NotBlank
    @XmlElement(required = true)
    public String subClass;


    /** Creates a new authentication data object and sets the {@link #subClass} field. */
    public AuthenticationData() {
        subClass = getClass().getSimpleName();
    }
}
