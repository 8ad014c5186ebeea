package de.bellero.ilm.model.common.collection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.bellero.ilm.base.sessionmanagement.QaRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ErrorDataRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.ExecHistEntryRemoteIteratorData;
import de.bellero.ilm.core.logmanager.logs.WorkHistEntryRemoteIteratorData;
import de.bellero.ilm.model.processmodel.InstIdRemoteIteratorData;
import de.bellero.ilm.model.processmodel.TemplIdRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.AsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.NsRemoteIteratorData;
import de.bellero.ilm.model.runtimeenvironment.ScRemoteIteratorData;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Base class of all sub classes containing the following fractions of data for a remote iterator
 */
@XmlType(name = "RemoteIteratorData")
@XmlSeeAlso({InitialRemoteIteratorData.class, QaRemoteIteratorData.class, AsRemoteIteratorData.class, NsRemoteIteratorData.class, ScRemoteIteratorData.class,
    ErrorDataRemoteIteratorData.class, ExecHistEntryRemoteIteratorData.class, WorkHistEntryRemoteIteratorData.class, InstIdRemoteIteratorData.class,
    TemplIdRemoteIteratorData.class })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "subClass", visible = true)
@JsonSubTypes(value = { @JsonSubTypes.Type(value = InitialRemoteIteratorData.class), @JsonSubTypes.Type(value = QaRemoteIteratorData.class),
    @JsonSubTypes.Type(value = AsRemoteIteratorData.class), @JsonSubTypes.Type(value = NsRemoteIteratorData.class),
    @JsonSubTypes.Type(value = ScRemoteIteratorData.class), @JsonSubTypes.Type(value = ErrorDataRemoteIteratorData.class),
    @JsonSubTypes.Type(value = ExecHistEntryRemoteIteratorData.class), @JsonSubTypes.Type(value = WorkHistEntryRemoteIteratorData.class),
    @JsonSubTypes.Type(value = InstIdRemoteIteratorData.class), @JsonSubTypes.Type(value = TemplIdRemoteIteratorData.class) })
public abstract class RemoteIteratorData<T> implements Serializable {

  // subClass is set from getClass() while the object is built, so it always holds the runtime
  // subclass's simple name. That name is the Jackson type id. Because the type info uses
  // visible=true, deserialisation also writes the id back into this field. The handler keeps these
  // fields consistent with each other: when dropped is TRUE, remAliveTime is 0 and iteratorId
  // stays unset. When dropped is FALSE, iteratorId is set and remAliveTime is the extended alive
  // time. Content may be null, for example when a forward-only iterator has nothing left, so a
  // receiver must check dropped and not rely on content being present.
  private static final long serialVersionUID = 1L;

  /**
   * Subclass for marshalling
   */
  @XmlElement(required = true)
  @NotBlank
  public String subClass = getClass().getSimpleName();

  /**
   * The iterator's identifier. It is null if the iterator has been dropped.
   */
  public UUID iteratorId;

  /**
   * The iterator's remaining alive time in milliseconds
   */
  @XmlElement(required = true)
  @NotNull
  public Long remAliveTime;

  /**
   * If this iterator has been dropped, {@link #remAliveTime} is zero, and clients do not need to drop the iterator.
   *
   * <p>
   * If an iterator's content size is smaller than the requested size, the iterator will be dropped just after sending back the content and this flag is set to
   * TRUE.
   * </p>
   * <p>
   * If the content size of a forwardOnly iterator is equal to the requested size {@link #dropped} is set to FALSE but one more iteration may be necessary for
   * having a valid last {@link #remAliveTime}. In this last iteration the iterator will be dropped and {@link #dropped} is set to TRUE. Due to this reason the
   * client has always to drop a returned iterator if its iteration is over.
   * </p>
   */
  @XmlElement(required = true)
  @NotNull
  public Boolean dropped;

  /**
   * @return the content of this data instance
   */
  @XmlTransient
  @JsonIgnore
  public abstract List<@Valid T> getContentAbstract();

  /**
   * Sets the given list as content for this data instance
   *
   * @param contentAbstract
   *          the new content to set
   */
  @XmlTransient
  @JsonIgnore
  public abstract void setContentAbstract(List<@Valid T> contentAbstract);

}
