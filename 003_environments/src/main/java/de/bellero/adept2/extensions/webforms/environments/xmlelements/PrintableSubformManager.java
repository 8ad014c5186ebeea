/*
 * Builds printable subforms from XML subform elements. Each one is stored in the inherited
 * subforms collection under its tab order. Its Control child elements are then built into it
 * through the control manager.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;

import org.w3c.dom.Element;

/**
 * The printable subform manager.
 *
 */
public class PrintableSubformManager extends SubformManager {

  /**
   * @param rc The runtime context.
   */
  public PrintableSubformManager(RuntimeContext rc) {
    super(rc);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.extensions.webforms.environments.xmlelements.SubformManager#createSubform
   * (org.w3c.dom.Element)
   */
  @Override
  public void createSubform(Element subformElement) {
    String subformID = subformElement.getAttribute("name");
    String subformTitle;
    // The title is the localised "name" attribute for the form locale, falling back to the ID.
    // Without a form locale, the ID is the title.
    if (rc.getFormLocale() != null) {
      subformTitle = XMLTools.getLocalisedString(subformElement, rc.getFormLocale(), "name",
          subformID);
    } else {
      subformTitle = subformID;
    }
    // The "tab" attribute must be an integer, or NumberFormatException is thrown. It becomes the
    // subform's key and its order.
    int subformOrder = Integer.parseInt(subformElement.getAttribute("tab"));

    Subform newSubform = new PrintableSubform(subformID, subformTitle, subformOrder);
    subforms.put(subformOrder, newSubform);
    // Only direct Control children are built, each one added to the new subform.
    Element[] controls = XMLTools.getChildElementsByTagName(subformElement, "Control");
    ControlManager cm = rc.getControlManager();
    for (int i = 0; i < controls.length; i++) {
      cm.buildControl(controls[i], newSubform, null);
    }
  }
}
