/*
 * Finds the newest released template for a process type. A comparison filter on the template's
 * process type and an AND of four status conditions are handed together to
 * TemplateManager.findTemplates, and the matches are then ordered by version string to pick the
 * highest one. The class has only static members and a private constructor, so it is used without
 * an instance.
 */
package de.bellero.adept2.core.processmanager;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.util.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ProcessManagerTools
{
  /**
   * Private so the class cannot be instantiated.
   */
  private ProcessManagerTools() {
  }

  /**
   * Returns null when no template matches both filters. The processType is matched with EQUALS
   * only, and TemplateManager and FilterFactory are supplied by the caller.
   */
  public static TemplateReference getLatestTemplateVersion( SessionToken session,
                                                            String processType,
                                                            TemplateManager templMgr,
                                                            FilterFactory filtFactory )
  {
    TemplateReference ret = null;
    AttributeFactory templateAF = filtFactory.createAttributeFactory( Template.class );
    Filter templateFilter = filtFactory.createComparisonFilter( templateAF.selectAttribute( "getProcessType" ),
                                                                ComparisonOperator.EQUALS, processType );
    // Status conditions are built on TemplateStatus, separately from the Template filter, because
    // findTemplates takes the template filter and the status filter as two arguments.
    AttributeFactory statusAF = filtFactory.createAttributeFactory( TemplateStatus.class );
    List<Filter> filterList = new ArrayList<>( 4 );
    // A template must meet all four conditions: usable at top level, not outdated, instantiable,
    // and in build-time state RELEASED.
    Attribute attr = statusAF.selectAttribute( "isTopLevelUsable" );
    filterList.add( filtFactory.createComparisonFilter( attr, ComparisonOperator.EQUALS, true ) );
    attr = statusAF.selectAttribute( "isOutdated", false );
    filterList.add( filtFactory.createComparisonFilter( attr, ComparisonOperator.EQUALS, false ) );
    attr = statusAF.selectAttribute( "isInstantiable", false );
    filterList.add( filtFactory.createComparisonFilter( attr, ComparisonOperator.EQUALS, true ) );
    attr = statusAF.selectAttribute( "getBuildtimeState" );
    filterList.add( filtFactory.createComparisonFilter( attr, ComparisonOperator.EQUALS,
                                                        ProcessConstants.TemplateBuildtimeState.RELEASED ) );
    Filter[] filters = filterList.toArray( new Filter[ filterList.size() ] );
    Filter templateStatusFilter = filtFactory.createAndFilter( filters );
    Set<TemplateReference> templates = templMgr.findTemplates( session, templateFilter, templateStatusFilter );
    // The empty check is required because TreeMap.lastKey throws NoSuchElementException on an
    // empty map.
    if ( templates.size() != 0 ) {
      SortedMap<String, TemplateReference> sortedTemplates;
      // Keys are ordered by Version's version-string comparator, so lastKey() yields the highest
      // version under that comparator.
      sortedTemplates = new TreeMap<>(Version.getVersionStringComparatorInstance() );
      for ( TemplateReference ref : templates ) {
        // Two references with the same version string share one key, and the one visited later in
        // the set's iteration replaces the earlier one.
        sortedTemplates.put( ref.getVersion(), ref );
      }
      ret = sortedTemplates.get( sortedTemplates.lastKey() );
    }
    return ret;
  }
}
