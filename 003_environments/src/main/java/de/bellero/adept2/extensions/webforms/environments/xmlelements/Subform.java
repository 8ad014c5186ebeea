package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.controls.Control;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One tab of a form. It holds its controls by id and renders them inside a single tabContent div.
 */
public class Subform {
    /** The internal form path (name) */
    private String id;

    /** The title of this subform */
    private String title;

    /** The controls which are part of this subform */
    private Map<String, Control> controls;

    /**
     * Tab position taken from the "tab" attribute. SubformManager uses it as the map key and as
     * the header cell index.
     */
    private int order;

    public Subform(String id, String title, int order) {
        this.id = id;
        this.title = title;
        controls = new HashMap<>();
        this.order = order;
    }

    public String getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Add a control to this subform
     *
     * @param id
     *        the control id
     * @param control
     *        the control object
     */
    public void addControl(String id, Control control) {
        // The first control added under an id wins. Duplicates are ignored.
        if (!controls.containsKey(id)) {
            controls.put(id, control);
        }
    }

    /**
     * Get a control
     * 
     * @param id
     *        the control id
     * @return the control object
     */
    public Control getControl(String id) {
        return controls.containsKey(id) ? controls.get(id) : null;
    }

    /**
     * Get all controls
     * @return the controls
     */
    public Control[] getAllControls() {
        // Controls come out in HashMap iteration order, not in insertion or document order. draw
        // uses this order.
        Control[] returnControls = new Control[controls.size()];

        int i = 0;
        for (Iterator<Control> it = controls.values().iterator(); it.hasNext(); i++) {
            returnControls[i] = it.next();
        }
        return returnControls;
    }

    public void draw(StringBuilder layoutContent) {
        // The div id is the subform id, which the header cells reference through tab_content and
        // af_activateSubform.
        layoutContent.append("<div class=\"tabContent\" id=\"" + this.getID() + "\">");

        Control[] layoutControls = getAllControls();
        for (int i = 0; i < layoutControls.length; i++) {
            layoutControls[i].draw(layoutContent);
        }

        layoutContent.append("</div>");
    }
}
