package de.bellero.adept2.core;

/**
 * This class contains the predefined component types for the BPM suite.
 */
public class ComponentTypes
{
  /**
   * This private constructor is the only one, so the class can be neither instantiated nor
   * subclassed from outside. The constants below are compile-time String constants, which the Java
   * compiler copies into every class that uses them. After a value changes, all using classes must
   * be recompiled, or they keep the old text. Renaming a constant does not change the type
   * identifier it stands for.
   */
  private ComponentTypes()
  {
    // utility class: no public constructor
  }

  // COMPONENT TYPES (backend)
  /**
   * The {@code ActivityRepository} component type provides activity templates
   * to the implementation of an executable component. The activity templates
   * orchestrate the mapping of external services to an executable
   * {@link ProcessType}.
   */
  public static final String COMPONENT_TYPE_ACTIVITY_REPOSITORY = "ActivityRepository";

  /**
   * The {@code ProcessRepository} component type allows to manage process
   * templates.
   */
  public static final String COMPONENT_TYPE_PROCESS_REPOSITORY = "ProcessRepository";

  /**
   * The {@code ProcessManager} component type allows to manage process
   * instances.
   */
  public static final String COMPONENT_TYPE_PROCESS_MANAGER = "ProcessManager";

  /** Support for HTTP requests. */
  public static final String COMPONENT_TYPE_HTTP_SERVICE = "HTTPService";

  /**
   * Support for the Simple Mail Transfer Protocol (SMTP).
   */
  public static final String COMPONENT_TYPE_MAIL_SERVICE = "MailService";

  /**
   * The {@code WorklistManager} component type allows to manage worklists and
   * worklist items.
   */
  public static final String COMPONENT_TYPE_WORKLIST_MANAGER = "WorklistManager";

  /**
   * The {@code ExecutionManager} component type provides methods to manage the
   * execution of {@link ExecutionType}s.
   */
  public static final String COMPONENT_TYPE_EXECUTION_MANAGER = "ExecutionManager";

  /**
   * The {@code InstanceStateListener} component type listens to updates of
   * process instance objects.
   */
  public static final String COMPONENT_TYPE_INSTANCE_STATE_LISTENER = "InstanceStateListener";

  /**
   * The {@code RuntimeManager} component type provides methods to manage
   * instances for implementations of {@link ExecutionType}s at runtime.
   */
  public static final String COMPONENT_TYPE_RUNTIME_MANAGER = "RuntimeManager";

  /**
   * The {@code ActivityStateListener} component type listens to updates of state
   * events on activities.
   */
  public static final String COMPONENT_TYPE_ACTIVITY_STATE_LISTENER = "ActivityStateListener";

  /**
   * The {@code ExecutionMessageListener} component type listens to announcements of how
   * the execution of a certain set of processes is distributed to the available
   * nodes.
   */
  public static final String COMPONENT_TYPE_EXEC_MESSAGE_STATE_LISTENER = "ExecutionMessageListener";

  /**
   * The {@code RuntimeService} component type provides support at runtime.
   */
  public static final String COMPONENT_TYPE_RUNTIME_SERVICE = "RuntimeService";

  // COMPONENT TYPES (process layer)
  /**
   * The {@code SubprocessManager} component type allows to reference a complete
   * process at runtime which access can be accessed via the
   * {@link IASubprocessManager}.
   */
  public static final String COMPONENT_TYPE_SUBPROCESS_MANAGER = "SubprocessManager";

  /**
   * The {@code DataManager} component allows to access data values associated
   * to a process instance and to register the storage strategy of the data
   * values.
   */
  public static final String COMPONENT_TYPE_DATA_MANAGER = "DataManager";

  /**
   * The {@code ProcessChecks} component type allows to check process templates,
   * process changes, and process instances.
   */
  public static final String COMPONENT_TYPE_PROCESS_CHECKS = "ProcessChecks";

  /**
   * The {@code OrgModelManager} component type allows to manage organisational
   * models, e.g for the resource allocation of work items.
   */
  public static final String COMPONENT_TYPE_ORG_MODEL_MANAGER = "OrgModelManager";

  /** Management of loggable data. */
  public static final String COMPONENT_TYPE_LOG_MANAGER = "LogManager";

  /**
   * The {@code UpdateManager} component type provides methods for the update
   * of the BPM suite.
   */
  public static final String COMPONENT_TYPE_UPDATE_MANAGER = "UpdateManager";

  // COMPONENT TYPES (frontend)
  /**
   * The {@code GUIManager} component type provides methods to manage
   * GUI implementations, without bindings to e.g. object managers.
   */
  public static final String COMPONENT_TYPE_GUI_MANAGER = "GUIManager";

  /**
   * A remote interface to manage GUIs. This type is a variant of the generic
   * component type "GUIManager" and finer grained with respect to the
   * transmission of content.
   */
  public static final String COMPONENT_TYPE_REMOTE_GUI_MANAGER = "RemoteGUIManager";

  /**
   * A generic component type to initialise frontend components like GUI clients.
   */
  public static final String COMPONENT_TYPE_INIT_TAB = "InitTab";

  /**
   * The {@code GlobalProvider} component type provides static services.
   */
  public static final String COMPONENT_TYPE_GLOBAL_PROVIDER = "GlobalProvider";

  /**
   * The {@code GlobalTransactionManager} component is used to provide methods to
   * manage transactions between components.
   */
  public static final String COMPONENT_TYPE_GLOBAL_TRANSACTION_MANAGER = "GlobalTransactionManager";

  /**
   * The {@code ProcessImageRenderer} component type provides methods to render
   * images of process instances and/or templates.
   */
  public static final String COMPONENT_TYPE_PROCESS_IMAGE_RENDERER = "ProcessImageRenderer";

  /**
   * The {@code ClientService} component type provides method services for
   * clients wanting to interact with a BPM suite server.
   */
  public static final String COMPONENT_TYPE_CLIENT_SERVICE = "ClientService";

  /**
   * The {@code ClusterService} component type provides method services for
   * the nodes of a BPM cluster.
   */
  public static final String COMPONENT_TYPE_CLUSTER_SERVICE = "ClusterService";
}
