package de.bellero.adept2.core.checks.processmodel;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A facade executing {@link ProcessTemplateCheck ProcessTemplateCheck}s
 */
public class ProcessTemplateCheckRunner
{
	/** Array holding the ProcessTemplateChecks. */
	private final ProcessTemplateCheck[] checks;

	/** The logger instance for the ProcessTemplateCheckRunner. */
	protected final Logger logger;
	
	private final boolean stopOnError;
	
	/** Check ID of the report entries created by the runner itself. */
	public static final String RECURSIVE_CHECK_ID = "Recursive check";
	
	private static final String BUNDLE = "de.bellero.adept2.core.checks.processmodel.PMCBundle";

	/**
	 * @param stopOnError Whether to skip the following checks on the template as soon as one check fails.
	 * @param checks Array holding the ProcessTemplateChecks to be executed by the ProcessTemplateCheckRunner.
	 */
	public ProcessTemplateCheckRunner( boolean stopOnError, ProcessTemplateCheck[] checks ) {
		this.stopOnError = stopOnError;
		if( null != checks ) {
			// Copied so later changes to the caller's array do not affect this runner.
			this.checks = checks.clone();
		} else {
			this.checks = null;
		}
		this.logger = LoggerTools.getLogger( this );
	}

	/**
	 * Delegates to {@link #ProcessTemplateCheckRunner(boolean, ProcessTemplateCheck[])} with stopOnError being <code>true</code>.
	 *
	 * @param checks Array holding the ProcessTemplateChecks to be executed by the ProcessTemplateCheckRunner.
	 */
	public ProcessTemplateCheckRunner( ProcessTemplateCheck... checks ) {
		this( true, checks );
	}

	/**
	 * Runs the configured checks one after another on the specified process template and afterwards on all
	 * (nested) embedded templates. If a check on the template fails and stopOnError is set, the following
	 * checks are not executed. For embedded templates, a summarising entry per result type is added to the
	 * check report for the node containing the embedded process.
	 *
	 * @param template The template that is checked.
	 * @param relations The node relations of the template.
	 * @param cr Optional {@link de.bellero.adept2.util.CheckReport CheckReport} in which the result of the checks is
	 *           noted.
	 * @return <code>true</code> if all checks were performed successful (CheckReport is ok) else <code>false</code>
	 */
	public boolean performCheck( Template template, NodeRelations relations, CheckReport cr )
	{
		boolean allOK = true;
		
		// Without a report, the log is the only record of an exception, hence the higher level.
		Level l = cr==null? Level.WARNING : Level.FINE;

		// Keyed by template: a template embedded at several nodes is checked once and attributed
		// to the last node put.
		Map< Template, Node > embeddedTemplates = new HashMap< Template, Node >();
		
		// run checks
		for( ProcessTemplateCheck check : checks ) {

			logger.finer( String.format( "Running check: %s", check.getClass().getSimpleName() ) );

			boolean checkOK;
			try {
				checkOK = check.performCheck( template, relations, cr );
			} catch( RuntimeException e ) {
				allOK = false;
				String msg = "ExceptionOccurred";
				
				if( null != cr ) {
					URI[] affectedElement = new URI[]{ ProcessElementIdentifierTools.getTemplateIdentifier( template, cr.getBase().getAuthority() ) };
					LocalisedCheckReport.addLocalisedReportEntry( cr, RECURSIVE_CHECK_ID, ResultType.FAILURE, affectedElement, msg, BUNDLE, ProcessTemplateCheckRunner.class, template );
				}
				msg = LocalisedCheckReport.getLocalisedMessage( msg, BUNDLE, Locale.ROOT, ProcessTemplateCheckRunner.class, cr, template );
				logger.log( l, msg, e );
				break;
			}
			if( !checkOK ) {
				allOK = false;
				logger.fine( "Check '" + check.getClass().getSimpleName() + "' failed, skipping following checks." );
				if(stopOnError) {					
					// Returning here also skips every embedded template.
					return false;
				}
			}
		}
		
		// collect embedded templates
		for( Node node : template.getNodes() ) {
			ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
			
			if(ebp instanceof VariableParallelismEBP) {
				// The lightweight process of a variable parallelism may itself be an embedded
				// process.
				ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
			}
			
			if( ebp instanceof EmbeddedProcess ) {
				EmbeddedProcess embedded = (EmbeddedProcess) ebp;
				embeddedTemplates.put( embedded.getTemplate(), node );
			}
		}
		
		// Shared by all embedded templates: each non-OK type is summarised at most once in the
		// main report, at the node of the first template that reports it.
		Set<ResultType> resultTypesToProcess = new HashSet<>(Arrays.asList(ResultType.values()));
		resultTypesToProcess.remove(ResultType.OK);
		
		while(!embeddedTemplates.isEmpty()) {
			// The order of the HashMap decides which embedded template is checked first.
			Template embeddedTemplate = embeddedTemplates.keySet().iterator().next();
			Node containingNode = embeddedTemplates.remove(embeddedTemplate);
			
			CheckReport embeddedReport = null;
			
			if( null != cr ){
				
				// A separate report with the same base keeps embedded entries out of the main
				// report; only summaries are copied.
				embeddedReport = new CheckReport(cr.getBase());
				
			}
		
			// run checks
			for( ProcessTemplateCheck check : checks ) {
									
				// Node relations are rebuilt for every check call.
				boolean checkOK = check.performCheck(embeddedTemplate, new NodeRelations(embeddedTemplate), embeddedReport);
				
				if( null != cr && null != embeddedReport){
					// check embedded report for messages of a varying type that have not already been added to the
					// "main" report
					for(ReportEntry entry : embeddedReport.getReportEntries()){
						
						if(resultTypesToProcess.contains(entry.getReportEntryType())){

							resultTypesToProcess.remove(entry.getReportEntryType());

							String msg = "EmbeddedContainsMessages";
							URI[] affectedElement = new URI[]{ ProcessElementIdentifierTools.getNodeIdentifier( cr.getBase(), containingNode ) };
							LocalisedCheckReport.addLocalisedReportEntry( 
									cr, 
									RECURSIVE_CHECK_ID, 
									entry.getReportEntryType(), 
									affectedElement,
									msg,
									BUNDLE, ProcessTemplateCheckRunner.class, 
									nonLoc( entry.getReportEntryType() ) );
							
							// all result types have been reported
							if( resultTypesToProcess.size() == 0 ) {
								// Once every non-OK type is summarised, the remaining checks and
								// embedded templates are not run.
								return allOK && checkOK;
							}
							
						}
						
					}
					
				}
				
				// A failing check on an embedded template always stops its further checks,
				// independent of stopOnError. Nested embedded templates are still collected.
				if(!checkOK) {
					allOK = false;
					break;
				}
			}
			
			// check for embedded processes
			for( Node node : embeddedTemplate.getNodes() ) {
				ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
				
				if(ebp instanceof VariableParallelismEBP) {
					ebp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				}
				
				if( ebp instanceof EmbeddedProcess ) {
					EmbeddedProcess embedded = (EmbeddedProcess) ebp;
					// since embedded templates can be embedded in each other, point the new template(s) to the parent template's containing embedded node
					embeddedTemplates.put( embedded.getTemplate(), containingNode );
				}
			}

		}
		
		return allOK;
	}
}
