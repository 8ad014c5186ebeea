package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QaInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdInitialRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsInitialRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScInitialRemoteIteratorData;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class of all sub classes containing the first fraction of data for a remote iterator
 */
@XmlType(name = "InitialRemoteIteratorData")
@XmlSeeAlso({QaInitialRemoteIteratorData.class, AsInitialRemoteIteratorData.class, NsInitialRemoteIteratorData.class, ScInitialRemoteIteratorData.class,
    ErrorDataInitialRemoteIteratorData.class, ExecHistEntryInitialRemoteIteratorData.class, WorkHistEntryInitialRemoteIteratorData.class,
    InstIdInitialRemoteIteratorData.class, TemplIdInitialRemoteIteratorData.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value = { @JsonSubTypes.Type(value = QaInitialRemoteIteratorData.class), @JsonSubTypes.Type(value = AsInitialRemoteIteratorData.class),
    @JsonSubTypes.Type(value = NsInitialRemoteIteratorData.class), @JsonSubTypes.Type(value = ScInitialRemoteIteratorData.class),
    @JsonSubTypes.Type(value = ErrorDataInitialRemoteIteratorData.class), @JsonSubTypes.Type(value = ExecHistEntryInitialRemoteIteratorData.class),
    @JsonSubTypes.Type(value = WorkHistEntryInitialRemoteIteratorData.class), @JsonSubTypes.Type(value = InstIdInitialRemoteIteratorData.class),
    @JsonSubTypes.Type(value = TemplIdInitialRemoteIteratorData.class) })
public abstract class InitialRemoteIteratorData<T> extends RemoteIteratorData<T> {

  // Jackson picks the concrete subclass from the existing "subClass" property. With Id.NAME and no
  // explicit names, each subtype's id is its unqualified class name, which is exactly what
  // RemoteIteratorData puts in subClass. A new subclass must therefore be listed both in
  // @XmlSeeAlso, for JAXB, and in @JsonSubTypes, for Jackson, and its simple name must differ from
  // every other listed subtype. snapshot and forwardOnly are copied from the underlying iterator
  // once, when the iterator is first created.
  private static final long serialVersionUID = 1L;

  /**
   * TRUE if the remote iterator is a snapshot.
   *
   * <p>
   * When receiving this instance in a client e.g. adept², the method {@link de.bellero.adept2.model.common.collection.RemoteIterator#isSnapshot()} of the generated
   * instance of {@link de.bellero.adept2.model.common.collection.RemoteIterator} shall give the same result.
   * </p>
   */
  @XmlElement(required = true)
  @NotNull
  public Boolean snapshot;

  /**
   * TRUE if the remote iterator is forward only.
   *
   * <p>
   * When receiving this instance in a client e.g. adept², the method {@link de.bellero.adept2.model.common.collection.RemoteIterator#isForwardOnly()} of the
   * generated instance of {@link de.bellero.adept2.model.common.collection.RemoteIterator} shall give the same result.
   * </p>
   */
  @XmlElement(required = true)
  @NotNull
  public Boolean forwardOnly;

}
