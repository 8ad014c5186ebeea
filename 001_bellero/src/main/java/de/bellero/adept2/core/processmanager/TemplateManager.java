package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.DataConsistencyException;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.SerialisablePair;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Gives access to persisted process templates and their status. getTemplate and
 * getTemplateReference return null for an unknown ID. Both filters of findTemplates may be null,
 * meaning no conditions. Each *Iterator method yields the same results as its collection-returning
 * counterpart, delivered as a RemoteIterator of lists. storeNewTemplates expects both arrays in
 * the same order and rolls back every template it stored if one fails.
 */
@ProxyAllow
public interface TemplateManager
{
  /**
   * All template kinds.
   */
  public enum TemplateKind {
    
    /** normal template kind (top-level processes which are instantiated for themselves) */
    NORMAL( 32 ),
    /** embedded template kind (instantiable processes which are instantiated as part of other processes) */
    EMBEDDED( 1 ),
    /** instance specific template kind (top-level processes which are only instantiable through their instance) */ 
    INSTANCE_SPECIFIC( 2 ),
    /** embedded instance specific template kind (instance specific processes; only instantiable together with parent process) */
    EMBEDDED_INSTANCE_SPECIFIC( 4 ),
    /** embedded modified template kind (embedded templates temporarily created to perform a temporal change) */
    EMBEDDED_MODIFIED( 8 );
    
    /**
     * Each mask is a single distinct bit (1, 2, 4, 8, 32), so the masks of several kinds can be
     * ORed into one int and tested without ambiguity. For example, EMBEDDED |
     * EMBEDDED_INSTANCE_SPECIFIC gives 5, and 5 & 2 (INSTANCE_SPECIFIC) is 0. The field is
     * assigned only in the constructor. Enum constants are shared by every user in the JVM, so it
     * must not change afterwards.
     */
    private int mask;
    
    /**
     * Enum constructors are implicitly private, so the masks come only from the constant
     * declarations above.
     */
    TemplateKind(int mask) {
      this.mask = mask;
    }
    
    /**
     * Returns this kind's bit for combining several kinds into one int. A combined value contains
     * a kind when (combined & kind.getMask()) != 0.
     */
    public int getMask() {
      return mask;
    }
  }

  /**
   * Returns the template object for a given identifier of a template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          the requested template id
   * @return The template object for a given identifier of a template or null if the identifier is no valid template id.
   */
  public Template getTemplate( SessionToken sessionToken, UUID templateID );

  /**
   * This method returns the {@link TemplateReference} for a given identifier of a template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          id of template
   * @return the corresponding {@link TemplateReference} for the given identifier of a template or null if invalid
   */
  public TemplateReference getTemplateReference( SessionToken sessionToken, UUID templateID );

  /**
   * This method returns the {@link TemplateKind} for a given identifier of a template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          id of template
   * @return the kind of the template with the given identifier
   */
  public TemplateKind getTemplateKind( SessionToken sessionToken, UUID templateID );

  /**
   * Returns all template references of the currently persisted process templates.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @return set of stored template references
   */
  public Set<TemplateReference> getAllTemplateReferences( SessionToken sessionToken );

  /**
   * See {@link #getAllTemplateReferences(SessionToken)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<TemplateReference>> getAllTemplateReferencesIterator( SessionToken sessionToken );

  /**
   * Returns all template ids of the currently persisted process templates.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @return set of stored template ids
   */
  public Set<UUID> getAllTemplateIDs( SessionToken sessionToken );

  /**
   * Returns all template ids of the currently persisted process templates.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param kind
   *          the template kind to consider
   * @return set of stored template ids
   */
  public Set<UUID> getAllTemplateIDs( SessionToken sessionToken, TemplateKind kind );

  /**
   * See {@link #getAllTemplateIDs(SessionToken)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<UUID>> getAllTemplateIDsIterator( SessionToken sessionToken );

  /**
   * See {@link #getAllTemplateIDs(SessionToken, TemplateKind)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<UUID>> getAllTemplateIDsIterator( SessionToken sessionToken, TemplateKind kind );

  /**
   * Returns all template references that fulfills the given compliance criteria.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateFilter
   *          The filter conditions for the template. May be null if there aren't any conditions.
   * @param templateStatusFilter
   *          The filter conditions for the templates's status. May be null if there aren't any conditions.
   * @return set of matching template references
   */
  public Set<TemplateReference> findTemplates( SessionToken sessionToken,
                                               Filter templateFilter,
                                               Filter templateStatusFilter );

  /**
   * See {@link #findTemplates(SessionToken, Filter, Filter)}, but returns a {@link RemoteIterator} instead.
   */
  public RemoteIterator<List<TemplateReference>> findTemplatesIterator( SessionToken sessionToken,
                                                                        Filter templateFilter,
                                                                        Filter templateStatusFilter );

  /**
   * Stores the specified template with the specified template status in the DB.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param template
   *          the template to be stored
   * @param templateStatus
   *          the template status data of the template, may be null for default status
   * @param locales
   *          possible desired locales for the messages in the check report
   * @return report of possible checked failures
   */
  public CheckReport storeNewTemplate( SessionToken sessionToken, Template template, TemplateStatus templateStatus,
      Locale... locales );

  /**
   * Stores the specified list of templates in the DB and links them to the given list of template statuses. The lists must
   * correspond in their sequences.<br>
   * <br>
   * If storing a process template fails, all templates and template status which were saved by this operation are removed from the
   * database again (rollback), including those stored before the failed one (i.e. storeNewTemplate must not be called). Here, the
   * index of the failed template is written to the CheckReport (if any).
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templates
   *          the array of templates to be stored
   * @param templateStatuses
   *          the array of template status data of the templates, may be null for default status
   * @param locales
   *          possible desired locales for the messages in the check report
   * @return report of possible checked failures
   */
  public CheckReport storeNewTemplates( SessionToken sessionToken, Template[] templates, TemplateStatus[] templateStatuses,
      Locale... locales );

  /**
   * Returns the template status object for a given identifier of a template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          the requested template id
   * @return The template status for a template.
   */
  public TemplateStatus getTemplateStatus( SessionToken sessionToken, UUID templateID );

  /**
   * Returns the locked template status object for a given identifier of a template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          the requested template id
   * @return The template status for a template.
   * @throws LockException
   *           if the lock was already set or no template with the given id exists
   */
  public TemplateStatus getAndLockTemplateStatus( SessionToken sessionToken, UUID templateID ) throws LockException;

  /**
   * Merges an already locked status of a template. LockAttributes are not changed.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param newTemplateStatus
   *          map of template to update
   * @throws LockException
   *           if no previous lock is set when merging the changed status object
   * @throws InvalidTemplateStateException
   *           if the given newTemplateStatus has no ID set yet
   */
  public void setTemplateStatus( SessionToken sessionToken, TemplateStatus newTemplateStatus )
    throws LockException, InvalidTemplateStateException;

  /**
   * Unlocks an already locked template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          the id of the template
   * @throws LockException
   *           if no previous lock is set when trying to unlock the template
   */
  public void unlockTemplateStatus( SessionToken sessionToken, UUID templateID ) throws LockException;

  /**
   * Archives the given process template.
   * 
   * @param sessionToken
   *          necessary for authentication and authorisation
   * @param templateID
   *          the template's id
   * @return a {@link SerialisablePair} with the actually archived template IDs in its first relation and the necessary migrations
   *         in its second relation
   * @throws InvalidTemplateStateException
   *           if the template is in a state that does not allow archiving
   * @throws LockException
   *           some / one of the instances is locked
   * @throws DataConsistencyException
   *           if it detects data inconsistency during processing
   * @throws InvalidInstanceStateException
   *           if one of the instances is in an invalid state
   */
  public SerialisablePair<Collection<UUID>, Map<UUID, UUID>> archiveTemplate( SessionToken sessionToken, UUID templateID )
    throws InvalidTemplateStateException,
                       InvalidInstanceStateException,
                       LockException,
                       DataConsistencyException;

}
