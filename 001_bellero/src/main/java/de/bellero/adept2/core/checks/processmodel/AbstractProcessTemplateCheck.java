package de.bellero.adept2.core.checks.processmodel;

import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for process template checks which collects the worst result type of the report entries added
 * during a check run.
 */
public abstract class AbstractProcessTemplateCheck implements ProcessTemplateCheck {

    /** The logger instance for this check. */
	protected final Logger logger;
    
    /**
     * The worst result type reported so far, stored per thread.
     */
    private final ThreadLocal<ResultType> result = new ThreadLocal<ResultType>();

    /**
     * The check report of the current check run, stored per thread.
     */
    private final ThreadLocal<CheckReport> checkReport = new ThreadLocal<CheckReport>();
    
    private final String id;
    
    /**
     * 
     * @param id The ID of this check used for the report entries.
     */
    protected AbstractProcessTemplateCheck(String id) {
    	// All subclasses log under the logger of the ProcessTemplateCheck interface, not under
    	// their own class.
    	this.logger = LoggerTools.getLogger(ProcessTemplateCheck.class);
        this.id = id;
    }
    
    @Override
    public final boolean performCheck( Template pt, NodeRelations relations, CheckReport cr ) {
        ArgChecks.notNull( pt, "template" );
        ArgChecks.notNull( cr, "checkReport" );
        
        try {
            // Result and report are kept per thread, so one check instance can run on several
            // templates concurrently without mixing their worst results. Each run starts from OK.
            this.result.set( ResultType.OK );
            this.checkReport.set( cr );
            performCheckSpi( pt, relations, cr );
            // This relies on the declaration order of ResultType: any entry whose type has an
            // ordinal at or above WARNING makes the check fail.
            return result.get().ordinal() < ResultType.WARNING.ordinal();
        } finally {
            // The slots are cleared even if the check throws, so a pooled thread does not keep the
            // report or a stale result. Outside a run, the result slot is unset.
            this.checkReport.remove();
            this.result.remove();
        }
    }
    
    /**
     * Performs the actual check. Findings are to be reported via
     * {@link #addReportEntry(ResultType, Object[], String, String, LocalisedString...)} which determines the
     * return value of {@link #performCheck(Template, NodeRelations, CheckReport)}.
     * 
     * @param pt
     * @param relations
     * @param cr
     */
    protected abstract void performCheckSpi( Template pt, NodeRelations relations, CheckReport cr );
    
    /**
	 * Adds an entry to the {@link de.bellero.adept2.util.CheckReport CheckReport} of the current check run
	 * using the specified elements and message key and logs the message localised for the root locale. If there
	 * is no check report, the message is logged with a higher level.
	 * 
	 * @param resultType
	 * @param affectedElement
	 * @param msgKey
	 * @param bundlePath
	 * @param optionalObjects
	 */
	protected final void addReportEntry(ResultType resultType, Object[] affectedElement,
			String msgKey, String bundlePath, LocalisedString... optionalObjects) {
        // The report is null only when called outside performCheck on this thread. The entry is
        // then only logged.
        CheckReport cr = checkReport.get();
        
        Class<?> cls = this.getClass();
        // The message is built for the root locale for logging only. The report entry is localised
        // separately below.
        String msg = LocalisedCheckReport.getLocalisedMessage(msgKey, bundlePath, Locale.ROOT, cls, cr, optionalObjects);
        
        if ( logger.isLoggable(Level.FINER) )
		{
			logger.finer(msg);
		}
        
		Level l;
        if( null != cr ) {
        	// Elements that are neither DataElement nor Node end up as null slots in the URI
        	// array.
        	URI[] elementIDs = getURIsForElement( cr.getBase(), affectedElement );

			LocalisedCheckReport.addLocalisedReportEntry(cr, id, resultType, elementIDs, msgKey, bundlePath, cls, optionalObjects);
			
        	// The finding is kept in the report, so logging stays at fine levels. OK entries are
        	// not logged.
        	switch( resultType ) {
        	
        		case FAILURE:
        			l = Level.FINE;
        			break;
        		
        		case WARNING:
        			l = Level.FINER;
        			break;
        			
        		case INFO:
        			l = Level.FINEST;
        			break;
        			
        		default:
        			// do not log
        			l = null;
        			break;
    		}
        } else {
	        // determine the log level of the message
	        switch (resultType)
	        {
	        	// Without a report the log is the only trace, so each type is logged one level
	        	// higher.
	        	case FAILURE:
	        		l = Level.WARNING;
	        		break;
	        	
	        	case WARNING:
	        		l = Level.INFO;
	        		break;
	        		
	        	case INFO:
	        		l = Level.FINE;
	        		break;
	        		
	        	default:
	        		l = Level.FINER;
	        		break;
	        }
        }
        
        // log message
        if ( (null != l) && logger.isLoggable(l) )
        {
        	logger.log(l, msg);
        }

        // update result
        ResultType current = this.result.get();
        if ( null != current && current.ordinal() < resultType.ordinal() )
        {
        	// Keep the worst type by ordinal. For example, WARNING followed by INFO stays WARNING.
        	this.result.set(resultType);
        }
	}
    
	/**
	 * The result has the same length as element. A null element array gives an empty array.
	 */
	private URI[] getURIsForElement( URI base, Object[] element ) {
		URI[] res;
		if( null != element ) {
			res = new URI[ element.length ];
			for( int i = 0; i < res.length; ++i ) {
				if( element[ i ] instanceof DataElement ) {
					res[ i ] = ProcessElementIdentifierTools.getDataElementIdentifier( base, ( DataElement ) element[ i ] );
				} else if( element[ i ] instanceof Node ) {
					res[ i ] = ProcessElementIdentifierTools.getNodeIdentifier( base, ( Node ) element[ i ] );
				}
			}
		} else {
			res = new URI[ 0 ];
		}
		return res;
	}
	
}
