package de.bellero.adept2.core.processmanager.checks;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionFactory;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Compares the interface of the sub process used by an LWP with the reference defined by the LWP.
 *
 */
public class LWPReferenceCheck implements ProcessTemplateCheck
{

  /**
   * Entries of this check appear in the check report under this identifier.
   */
  public static final String CHECK_ID = "LWP Reference Consistency Check";
  protected final Logger logger = LoggerTools.getLogger( ProcessTemplateCheck.class );
  /** To retrieve referenced templates which are not part of the currently checked templates. */
  protected final TemplateManager templateManager;
  protected final SessionFactory sessionFactory;

  private final static String BUNDLE = "de.bellero.adept2.core.processmanager.checks.PTCBundle";

  /** The currently checked templates. */
  private final Template[] templates;
  /**
   * Used to obtain the session token for loading referenced templates from the template manager.
   */
  private final URI[] serviceURIs;

  /**
   * Creates a check, which can be used to validate the correspondence between a LWP's reference and the referenced process
   * template.
   * 
   * @param inTemplates
   *          The actual template list for this check run
   */
  public LWPReferenceCheck( TemplateManager templMgr, Template[] inTemplates, SessionFactory sessionFactory, URI[] serviceURIs ) {
    // Both arrays are cloned, so later reordering or replacing of elements in the caller's arrays
    // does not affect the check; the Template objects themselves are shared. The order of
    // inTemplates matters for how references are resolved in performCheck.
    this.templateManager = templMgr;
    this.serviceURIs = serviceURIs.clone();
    templates = inTemplates.clone();
    this.sessionFactory = sessionFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean performCheck( Template template, NodeRelations relations, CheckReport checkReport )
  {
    // Each node whose EBP is a lightweight process is handled here, including one wrapped in a
    // variable parallelism EBP. The referenced template is resolved and its parameters compared.
    // Embedded processes are skipped. Any other lightweight process type throws
    // IllegalArgumentException, which aborts the whole check.
    boolean allOK = true;
    Level l = (checkReport == null) ? Level.WARNING : Level.FINE;
    for ( Node node : template.getNodes() ) {
      ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
      // A variable parallelism EBP is checked through the lightweight process it wraps.
      if ( ebp instanceof VariableParallelismEBP ) {
        ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
      }
      if ( ebp != null && ebp instanceof LightWeightProcess ) {
        LightWeightProcess lwp = (LightWeightProcess) ebp;
        if ( lwp instanceof ReferencedProcess ) {
          UUID templateID = ((ReferencedProcess) lwp).getTemplateID();
          Template subProcess = null;
          // Only templates placed before the checked one in the constructor's array are searched;
          // the loop stops at the checked template itself, compared by identity. If several
          // earlier templates share the ID, the last of them wins. References to later templates
          // are loaded from the template manager instead.
          for ( Template otherTemplate : templates ) {
            if ( otherTemplate == template ) {
              break;
            }
            if ( otherTemplate.getID().equals( templateID ) ) {
              subProcess = otherTemplate;
            }
          }
          if ( subProcess == null ) {
            // Each exception type becomes a FAILURE entry carrying the template ID and the
            // exception, and is logged together with the exception. The node is then skipped.
            try {
              subProcess = templateManager.getTemplate( sessionFactory.getSessionToken( serviceURIs ), templateID );
            } catch ( InternalServiceException ise ) {
              allOK = false;
              String msg = "LWPReferenceInternalServiceException";
              if ( checkReport != null ) {
                URI affectedElements[] = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
                LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, LWPReferenceCheck.class, node, NonLocalisedString.nonLoc(templateID), NonLocalisedString.nonLoc(ise) );
              }
              msg = LocalisedCheckReport.getLocalisedMessage( msg, BUNDLE, Locale.ROOT, LWPReferenceCheck.class, checkReport, node, NonLocalisedString.nonLoc(templateID), NonLocalisedString.nonLoc(ise) );
              logger.log( l, msg, ise );
            } catch ( IllegalArgumentException iae ) {
              allOK = false;
              String msg = "LWPReferenceIllegalArgumentException";
              if ( checkReport != null ) {
                URI affectedElements[] = { ProcessElementIdentifierTools.getNodeIdentifier( checkReport.getBase(), node ) };
                LocalisedCheckReport.addLocalisedReportEntry( checkReport, CHECK_ID, CheckReport.ResultType.FAILURE, affectedElements, msg, BUNDLE, LWPReferenceCheck.class, node, NonLocalisedString.nonLoc(templateID), NonLocalisedString.nonLoc(iae) );
              }
              msg = LocalisedCheckReport.getLocalisedMessage( msg, BUNDLE, Locale.ROOT, LWPReferenceCheck.class, checkReport, node, NonLocalisedString.nonLoc(templateID), NonLocalisedString.nonLoc(iae) );
              logger.log( l, msg, iae );
            }
          }

          if ( subProcess == null ) {
            // problems were detected above; continue with next node
            continue;
          }

          // Parameters are compared for each activity-related access type. compareParameters
          // currently always returns true, so this loop never changes the result.
          for ( ActivityConstants.AccessType accessType : ActivityConstants.AccessType.activityRelatedValues() ) {
            if ( !compareParameters( lwp.getParameters( accessType ), subProcess.getParameters( accessType ), checkReport ) ) {
              allOK = false;
            }
          }
        } else if ( lwp instanceof EmbeddedProcess ) {
          // embedded processes are not checked here
        } else {
          throw new IllegalArgumentException( "The sub type of the given EBP is unknown!" );
        }
      }
    }
    if ( allOK ) {
      logger.finer( CHECK_ID + " ok." );
    } else {
      logger.fine( CHECK_ID + " not ok." );
    }
    return allOK;
  }

  /**
   * Compares the parameters of a LWP with the parameters of the associated process. Currently no parameters are compared, so
   * this always succeeds.
   * 
   * @param lwpParameters
   *          Parameters of a node regarding the relation to a data element as defined in the process template.
   * @param subProcessParameters
   *          parameters of an activity regarding the relation to a data element as stored in the database.
   * @param checkReport
   *          The check report where to enter consistency violations and descriptions; may be null
   * @return always true
   */
  protected boolean compareParameters( Collection<ProcessModelParameter> lwpParameters,
                                       Collection<ProcessModelParameter> subProcessParameters,
                                       CheckReport checkReport )
  {
    return true;
  }
}
