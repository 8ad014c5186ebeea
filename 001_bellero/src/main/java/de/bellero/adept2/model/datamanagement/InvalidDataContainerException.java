package de.bellero.adept2.model.datamanagement;

import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * Raised when a container lacks a parameter, holds a value of the wrong type or value, or belongs
 * to another process instance or node than expected. Instance ID, node ID and iteration are filled
 * only when the static type of the container is DataContainer, or when they are passed in
 * explicitly.
 */
public class InvalidDataContainerException extends Exception {
  private static final long serialVersionUID = -1458224991755631807L;

  /**
   * Reference to the data container that raised the exception.
   */
  protected final InputDataContainer invalidDataContainer;

  /**
   * The name of the parameter within the data container, that does not fit to the prescribed parameter for the data
   * object.
   */
  protected final String invalidParameterName;

  /**
   * The ID of the process instance, the data belongs to.
   */
  protected final UUID instanceID;

  /**
   * The ID of the node, the data belongs to.
   */
  protected final int nodeID;

  /**
   * The iteration counter of the node, the data belongs to.
   */
  protected final int nodeIteration;

  /**
   * Constructor with a {@link DataContainer}.
   *
   * @param invalidDataContainer
   *          the invalid data object, never <code>null</code>
   * @param cause
   *          the actual cause of this exception, may be <code>null</code>
   */
  public InvalidDataContainerException(DataContainer invalidDataContainer, Throwable cause) {
    this(cause == null ? null : cause.toString(), cause, invalidDataContainer);
  }

  /**
   * Constructor with a {@link DataContainer}.
   *
   * @param message
   *          an explanatory message
   * @param invalidDataContainer
   *          the invalid data object, never <code>null</code>
   */
  public InvalidDataContainerException(String message, DataContainer invalidDataContainer) {
    super(message);
    // ArgChecks.notNull returns its argument, so it is checked before the getter calls below
    // dereference it.
    this.invalidDataContainer = ArgChecks.notNull(invalidDataContainer, "invalidDataContainer");
    // This form names no parameter, so getInvalidParameterName returns null.
    this.invalidParameterName = null;
    this.instanceID = invalidDataContainer.getInstanceID();
    this.nodeID = invalidDataContainer.getNodeID();
    this.nodeIteration = invalidDataContainer.getNodeIteration();
  }

  /**
   * Constructor with a {@link DataContainer}.
   *
   * @param message
   *          an explanatory message
   * @param cause
   *          the actual cause of this exception
   * @param invalidDataContainer
   *          the invalid data object, never <code>null</code>
   */
  public InvalidDataContainerException(String message, Throwable cause, DataContainer invalidDataContainer) {
    super(message, cause);
    this.invalidDataContainer = ArgChecks.notNull(invalidDataContainer, "invalidDataContainer");
    this.invalidParameterName = null;
    this.instanceID = invalidDataContainer.getInstanceID();
    this.nodeID = invalidDataContainer.getNodeID();
    this.nodeIteration = invalidDataContainer.getNodeIteration();
  }

  /**
   * Constructor with an {@link DataContainer}.
   *
   * @param invalidDataContainer
   *          the invalid data object, must not be <code>null</code>
   * @param invalidParameterName
   *          the parameter names, that does not fit to the prescribed parameter for the data object, must not be
   *          <code>null</code>
   * @param cause
   *          the actual cause of this exception
   */
  public InvalidDataContainerException(DataContainer invalidDataContainer, String invalidParameterName, Throwable cause) {
    // Overload resolution picks the DataContainer createMessage because of the static argument
    // type, so the message includes instance, node and iteration. The checks sit inside the super
    // call because no statement may precede it.
    super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"), ArgChecks.notNull(invalidParameterName,
        "invalidParameterName")), cause);
    this.invalidDataContainer = invalidDataContainer;
    this.invalidParameterName = invalidParameterName;
    this.instanceID = invalidDataContainer.getInstanceID();
    this.nodeID = invalidDataContainer.getNodeID();
    this.nodeIteration = invalidDataContainer.getNodeIteration();
  }

  /**
   * Example output fragment: "... process instance '<uuid>', node ID 5, node iteration 0 does not
   * know the parameter 'amount' ...".
   */
  private static String createMessage(DataContainer dc, String param) {
    String ret = "The data container for process instance '%s', node ID %d, node iteration %d does not know the parameter '%s', the parameter has an unexpected data type or it has an unexpected value.";
    ret = String.format(ret, dc.getInstanceID(), dc.getNodeID(), dc.getNodeIteration(), param);
    return ret;
  }

  /**
   * Constructor with an {@link InputDataContainer}.
   *
   * @param invalidDataContainer
   *          the invalid data object, must not be <code>null</code>
   * @param invalidParameterName
   *          the parameter names, that does not fit to the prescribed parameter for the data object, must not be
   *          <code>null</code>
   * @param cause
   *          the actual cause of this exception
   */
  public InvalidDataContainerException(InputDataContainer invalidDataContainer, String invalidParameterName, Throwable cause) {
    // A DataContainer passed through a variable typed InputDataContainer lands here, not in the
    // overload above, and loses its instance and node data.
    super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"), ArgChecks.notNull(invalidParameterName,
        "invalidParameterName")), cause);
    this.invalidDataContainer = invalidDataContainer;
    this.invalidParameterName = invalidParameterName;
    // An InputDataContainer cannot report these, so null and Integer.MIN_VALUE mark them as
    // unknown to callers of the getters.
    this.instanceID = null;
    this.nodeID = Integer.MIN_VALUE;
    this.nodeIteration = Integer.MIN_VALUE;
  }

  /**
   * Constructor with an {@link InputDataContainer}.
   *
   * @param invalidDataContainer
   *          the invalid data object, must not be <code>null</code>
   * @param invalidParameterName
   *          the parameter names, that does not fit to the prescribed parameter for the data object, must not be
   *          <code>null</code>
   */
  public InvalidDataContainerException(InputDataContainer invalidDataContainer, String invalidParameterName) {
    super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"), ArgChecks.notNull(invalidParameterName,
        "invalidParameterName")));
    this.invalidDataContainer = invalidDataContainer;
    this.invalidParameterName = invalidParameterName;
    this.instanceID = null;
    this.nodeID = Integer.MIN_VALUE;
    this.nodeIteration = Integer.MIN_VALUE;
  }

  private static String createMessage(InputDataContainer idc, String param) {
    String ret = "The input data container '%s' does not know the parameter '%s', the parameter has an unexpected data type or it has an unexpected value.";
    // The container is formatted by its toString, the only identification an InputDataContainer
    // offers here.
    ret = String.format(ret, idc, param);
    return ret;
  }

  /**
   * Constructor with an {@link InputDataContainer}.
   *
   * @param invalidDataContainer
   *          the invalid data object, must not be <code>null</code>
   * @param instanceID
   *          the UUID of the process instance, that does not conform to the expected one, must not be <code>null</code>
   * @param nodeID
   *          the ID of the node, that does not conform to the expected one
   * @param nodeIteration
   *          the node iteration, that does not conform to the expected one
   */
  public InvalidDataContainerException(InputDataContainer invalidDataContainer, UUID instanceID, int nodeID, int nodeIteration) {
    // Here the expected instance ID is required, while nodeID and nodeIteration are taken as
    // given, with no range check.
    super(createMessage(ArgChecks.notNull(invalidDataContainer, "invalidDataContainer"), ArgChecks.notNull(instanceID, "instanceID"),
        nodeID, nodeIteration));
    this.invalidDataContainer = invalidDataContainer;
    this.invalidParameterName = null;
    this.instanceID = instanceID;
    this.nodeID = nodeID;
    this.nodeIteration = nodeIteration;
  }

  private static String createMessage(InputDataContainer idc, UUID instId, int nodeId, int nodeIteration) {
    String ret = "The input data container '%s' does not conform to the data container expected for process instance '%s', node ID %d, node iteration %d.";
    ret = String.format(ret, idc, instId, nodeId, nodeIteration);
    return ret;
  }

  /**
   * @return the invalidDataContainer
   */
  public InputDataContainer getInvalidDataContainer() {
    return invalidDataContainer;
  }

  /**
   * @return the invalidParameterName
   */
  public String getInvalidParameterName() {
    return invalidParameterName;
  }

  /**
   * @return the instanceID
   */
  public UUID getInstanceID() {
    return instanceID;
  }

  /**
   * @return the nodeID
   */
  public int getNodeID() {
    return nodeID;
  }

  /**
   * @return the nodeIteration
   */
  public int getNodeIteration() {
    return nodeIteration;
  }

}
