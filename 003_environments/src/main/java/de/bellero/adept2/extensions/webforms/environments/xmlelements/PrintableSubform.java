/*
 * Draws a subform for printing as one fixed-size block that ends in a page break. The block is
 * sized to hold every control.
 */
package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.controls.Control;

public class PrintableSubform extends Subform {

  public PrintableSubform(String id, String title, int order) {
    super(id, title, order);

  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * de.bellero.adept2.extensions.webforms.environments.xmlelements.Subform#draw(java.lang.StringBuilder
   * )
   */
  @Override
  public void draw(StringBuilder layoutContent) {


    // Each size is the largest far edge of any control plus a 20px margin. A control at top 100
    // with height 30 needs a height of 150. With no controls, both sizes stay 0.
    int reqTotalWidth = 0;
    int reqTotalHeight = 0;

    /* Calculate required size of the subform. */
    Control[] subformControls = getAllControls();
    for (Control control : subformControls) {
      // An attribute value that is not an integer throws NumberFormatException.
      int top = Integer.parseInt(control.getAttribute("top"));
      int height = Integer.parseInt(control.getAttribute("height"));
      reqTotalHeight = Math.max(reqTotalHeight, top + height + 20);

      int left = Integer.parseInt(control.getAttribute("left"));
      int width = Integer.parseInt(control.getAttribute("width"));
      reqTotalWidth = Math.max(reqTotalWidth, left + width + 20);

    }

    // page-break-after: always puts each subform on its own printed page. The subform ID is used
    // as both id and name.
    layoutContent.append("<div id=\"" + getID() + "\" name=\"" + getID()
        + "\" style=\"padding: 10px; position:relative; " + "width:" + reqTotalWidth + "px; "
        + "height:" + reqTotalHeight + "px; " + "display:; page-break-after: always; " + "\">");

    for (Control control : subformControls)
      control.draw(layoutContent);

    layoutContent.append("</div>");

  }
}
