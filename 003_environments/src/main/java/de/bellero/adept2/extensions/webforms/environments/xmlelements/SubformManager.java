package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The SubformManager contains all subforms of a layout and takes care of the
 * different views of each form.
 * 
 */
public class SubformManager {

    /** Containing all Subforms of this form by their number */
    protected Map<Integer, Subform> subforms;

    /** The context for this run */
    protected RuntimeContext rc;

    /**
     * Creates a new SubformManager.
     *
     * @param runtimeContext the context for this run
     */
    public SubformManager(RuntimeContext runtimeContext) {
        this.rc = runtimeContext;
        subforms = new HashMap<>();
    }

    /**
     * @return number of subforms
     */
    public int getNumberOfSubforms() {
        return subforms.size();
    }
    
    /**
     * Prints all subforms to a stringbuilder respecting the order of the
     * subforms.
     *
     * @param subformString the stringbuilder to append the subforms to
     */
    public void drawSubforms(StringBuilder subformString) {
        // Precondition: tab numbers are exactly 0..n-1. With a gap, get returns null and the draw
        // call throws.
        for (int i = 0; i < subforms.size(); i++) {
            subforms.get(i).draw(subformString);
        }
    }

    /**
     * Creates a new Subform from the given node and adds it to the internal
     * list.
     *
     * @param subformElement the node to create the subform from
     */
    public void createSubform(Element subformElement) {
        // id of subform
        String subformID = subformElement.getAttribute("name");

        // title of subform
        String subformTitle;
        // Without a form locale, the title falls back to the name attribute.
        if (rc.getFormLocale() != null) {
            subformTitle = XMLTools.getLocalisedString(subformElement, rc.getFormLocale(), "name",
                    subformID);
        } else {
            subformTitle = subformID;
        }
        // order of subform
        int subformOrder = Integer.parseInt(subformElement.getAttribute("tab"));

        Subform newSubform = new Subform(subformID, subformTitle, subformOrder);
        // A later subform with the same tab number replaces the earlier one in the map. The
        // controls of the earlier one were already built.
        subforms.put(subformOrder, newSubform);

        Element[] controlElements = XMLTools.getChildElementsByTagName(subformElement, "Control");

        for (int i = 0; i < controlElements.length; i++) {
            // The subform is registered first and passed in as the container for each control
            // built here.
            rc.getControlManager().buildControl(controlElements[i], newSubform, null);
        }
    }

    /**
     * Creates the div-element for the tab representation.
     *
     * @return the subform-panel 
     */
    public String createTabHeader() {
        StringBuilder subformPanelString = new StringBuilder();

        if (this.subforms.size() > 0) {			
            // open tabHeader
            subformPanelString.append("<div id=\"tabHeader\">");

            // This local list shadows the field. It is filled in tab order 0..n-1, under the same
            // gap-free precondition as drawSubforms.
            List<Subform> subforms = new ArrayList<>();

            for (int i = 0; i < this.subforms.size(); i++) {
                subforms.add(this.subforms.get(i));
            }

            // one table cell per tab, only if there is more than one subform
            if (subforms.size() > 1) {
                subformPanelString.append("<table><tr>");

                for (int i = 0; i < subforms.size(); i++) {

                    Subform subform = subforms.get(i);
                    String subformLabel = subform.getTitle();
                    String subformID = subform.getID();

                    // Cells are numbered by tab position (tab0, tab1, ...). Clicking a cell
                    // activates the subform by its id.
                    subformPanelString.append("<td id=\"tab" + i + "\" name=\"tab" + i
                            + "\" class=\"tabItem\" align=\"center\" tab_content=\"" + subformID
                            + "\" " + "onmouseover=\"if(!this.isSelected) this.style.backgroundColor='#CFECEC';\" " + "onmouseout=\"if(!this.isSelected) this.style.backgroundColor='#E0E0E0';\" "
                            + "onclick=\"af_activateSubform('" + subformID + "');\">&nbsp;"
                            + subformLabel + "&nbsp</td>");
                }
                subformPanelString.append("</tr></table>");
            }
		
            // close tabHeader
            subformPanelString.append("</div>");
        }
        return subformPanelString.toString();
    }
        
    /**
     * Returns the JavaScript function call to activate the first tab.
     *
     * @return the JavaScript function call
     */
    public String getJavaScriptForTabBrowsing() {
        String javaScriptString = "";
        if (subforms.size() > 0) {
            // Emitted only when at least one subform exists.
            javaScriptString = "<script type='text/javascript'>af_activateSubform(0);</script>";
        }
        return javaScriptString;
    }

    public Map<Integer, Subform> getSubforms() {
        return subforms;
    }
}
