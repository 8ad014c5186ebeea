package de.bellero.adept2.extensions.webforms.environments.xmlelements;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.extensions.webforms.environments.controls.Control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ScriptManager contains methods to handle js- and vb-scripts for form
 * view.
 * 
 */
public class ScriptManager {

    /** Contains the scripts for every single control. */
    private Map<String, Node> controlScripts;

    /** Javascript to be carried out for all forms. */
    private String mainJavaScripts;

    /** VBScript to be carried out for all forms. */
    private String mainVBScripts;

    /**
     * JavaScript declarations for the whole form. It starts as an empty globalDependentFields
     * object, and getJavaScripts adds one assignment for each reloaded control that has dependent
     * controls.
     */
    private String globalVariables;

    private final RuntimeContext rc;

    /**
     * Creates a new ScriptManager.
     *
     * @param rc
     *        the context for this run
     */
    public ScriptManager(RuntimeContext rc) {
        this.rc = rc;
        controlScripts = new HashMap<>();
        mainJavaScripts = "";
        mainVBScripts = "";
        globalVariables = "var globalDependentFields = {};\n";
    }

    /**
     * Set the JavaScript that will be added to this form.
     *
     * @param javaScripts
     *        the JavaScripts for this form
     */
    public void setMainJavaScripts(String javaScripts) {
        mainJavaScripts = javaScripts;
    }

    /**
     * @return The JavaScripts that will be added to this form.
     */
    public String getMainJavaScripts() {
        return mainJavaScripts;
    }

    /**
     * Set the VBScript that will be added to this form.
     *
     * @param vbScripts
     *        the VBScripts for this form
     */
    public void setMainVBScripts(String vbScripts) {
        mainVBScripts = vbScripts;
    }

    /**
     * @return the main VBScript
     */
    public String getMainVBScripts() {
        return mainVBScripts;
    }

    /**
     * @return the control scripts by control name.
     */
    public Map<String, Node> getControlScripts() {
        return controlScripts;
    }

    /**
     * Add scripts for a control.
     *
     * @param controlName
     *        name of the control
     * @param scriptNode
     *        node with scripts for the control
     */
    public void addControlScript(String controlName, Node scriptNode) {
        // The first script node registered under a control name is kept. Later calls with the same
        // name are ignored.
        if (!controlScripts.containsKey(controlName)) {
            controlScripts.put(controlName, scriptNode);
        }
    }

    /**
     * Determines the javascripts for this control. 
     * Supported events: onclick, ondblclick, onfocus, onblur, onchange, rowadd, rowdelete.
     *
     * @param scriptNode the root node for all scripts of this control
     * @return the javascripts for this control
     */
    public Map<String, String> getJavaScripts(Node scriptNode) {
        // All seven event keys are always present in the result. An event with no matching action
        // maps to "", never to null.
        Map<String, String> javaScripts = new HashMap<>();

        // getElementsByTagName searches all descendants, not only the direct children of
        // scriptNode.
        NodeList scripts = ((Element) scriptNode).getElementsByTagName("EventAction");

        String onClick = "";
        String onDblClick = "";
        String onFocus = "";
        String onBlur = "";
        String onChange = "";
        String onRowAdd = "";
        String onRowDelete = "";

        for (int i = 0; i < scripts.getLength(); i++) {
            Element eventActionElement = (Element) scripts.item(i);
            // getAttribute yields "" for a missing attribute, so an EventAction without a known
            // type or actiontype adds nothing.
            String type = eventActionElement.getAttribute("type");
            String actiontype = eventActionElement.getAttribute("actiontype");
            String action = eventActionElement.getAttribute("action");

            // Actions for the same event are concatenated in document order with no separator.
            // Each script action must therefore end its own statement.
            if (actiontype.equalsIgnoreCase("script")) {
                if (type.equalsIgnoreCase("onclick")) {
                    onClick += action;
                } else if (type.equalsIgnoreCase("ondblclick")) {
                    onDblClick += action;
                } else if (type.equalsIgnoreCase("onfocus")) {
                    onFocus += action;
                } else if (type.equalsIgnoreCase("onblur")) {
                    onBlur += action;
                } else if (type.equalsIgnoreCase("onchange")) {
                    onChange += action;
                } else if (type.equalsIgnoreCase("rowadd")) {
                    //FIXME: Row add+delete really needed?
                    onRowAdd += action;
                } else if (type.equalsIgnoreCase("rowdelete")) {
                    onRowDelete += action;
                }
            } else if (actiontype.equalsIgnoreCase("reload")) {
                // Commas and the whitespace around them are dropped, so "a , b" gives ["a", "b"].
                String[] fieldNames = action.split("\\s*,\\s*");
                String actionCall = "";
                for (int j = 0; j < fieldNames.length; j++) {
                    String elementName = fieldNames[j];

                    String subtableView = rc.getControlManager().getSubtableViewForControl(elementName);
                    // The '_' right after the view name marks a column of that subtable. With view
                    // "orders", "orders_qty" becomes "orders:qty". A name equal to the view name
                    // is left unchanged.
                    if (subtableView != null && elementName.length() > subtableView.length() && elementName.charAt(subtableView.length()) == '_') {
                        // convert subtable column name: subtable_column -> subtable:column
                        elementName = elementName.substring(0, subtableView.length()) + ":"
                                + elementName.substring(subtableView.length() + 1);
                    }

                    Control control = rc.getControlManager().getControl(elementName);
                    if (control == null) {
                        rc.getLogger().warning("unknown control/subtable column found in reload action: " + elementName);
                    } else {
                        // Unknown names only produce a warning and get no reloadElement call. The
                        // other names in the list are still processed.
                        String controlType = control.getAttribute("type");
                        List<String> dependentControls = control.getDependentControlsForReload();
                        String fieldString = "";
                        for (int k = 0; k < dependentControls.size(); k++) {
                            String dependentControlName = dependentControls.get(k);
                            fieldString += dependentControlName + ",";
                        }

                        // add these fields to global variable
                        if (fieldString.length() > 0) {
                            fieldString = fieldString.substring(0, fieldString.length() - 1);
                            // Each reload action appends another assignment, even for an element
                            // already listed. This makes getGlobalVariables depend on every
                            // earlier getJavaScripts call.
                            globalVariables += "globalDependentFields['" + elementName + "'] = '"
                                    + fieldString + "';\n";
                        }

                        // The third argument is "1" for a subtable column and "0" for a plain
                        // control. The control type is passed in lower case.
                        actionCall += "reloadElement(\"" + elementName + "\", this.id, \""
                                + (subtableView == null ? "0" : "1") + "\", \""
                                + controlType.toLowerCase() + "\");";
                    }
                }

                // Reload calls follow the same event routing as script actions. A type outside the
                // seven supported events is dropped without notice.
                if (type.equalsIgnoreCase("onclick")) {
                    onClick += actionCall;
                } else if (type.equalsIgnoreCase("ondblclick")) {
                    onDblClick += actionCall;
                } else if (type.equalsIgnoreCase("onfocus")) {
                    onFocus += actionCall;
                } else if (type.equalsIgnoreCase("onblur")) {
                    onBlur += actionCall;
                } else if (type.equalsIgnoreCase("onchange")) {
                    onChange += actionCall;
                } else if (type.equalsIgnoreCase("rowadd")) {
                    onRowAdd += actionCall;
                } else if (type.equalsIgnoreCase("rowdelete")) {
                    onRowDelete += actionCall;
                }
            }
        }

        javaScripts.put("onclick", onClick);
        javaScripts.put("ondblclick", onDblClick);
        javaScripts.put("onfocus", onFocus);
        javaScripts.put("onblur", onBlur);
        javaScripts.put("onchange", onChange);
        javaScripts.put("rowadd", onRowAdd);
        javaScripts.put("rowdelete", onRowDelete);

        return javaScripts;
    }

    private String getSubtableViewControl(String fieldName) {
        for (String subtableView : rc.getControlManager().getSubtableViews()) {
            if (fieldName.startsWith(subtableView)) {
                return subtableView;
            }
        }
        return null;
    }

    /**
     * Determines the on load scripts for the given root script node.
     *
     * @param scriptNode the root node for all scripts
     * 			
     * @return the onload script
     */
    public String getOnLoadScripts(Node scriptNode) {
        return getFormEventScripts((Element) scriptNode, "onload");
    }

    /**
     * Determines the on suspend scripts for the given root script node.
     *
     * @param scriptNode the root node for all scripts
     *
     * @return the onsuspend script
     */
    public String getOnSuspendScripts(Node scriptNode) {
        return getFormEventScripts((Element) scriptNode, "onsuspend");
    }

    /**
     * Determines the on submit scripts for the given root script node.
     *
     * @param scriptNode the root node for all scripts
     *
     * @return the onsubmit script
     */
    public String getOnSubmitScripts(Node scriptNode) {
        return getFormEventScripts((Element) scriptNode, "onsubmit");
    }

    /**
     * Only direct EventAction children with this type attribute are used, and only "script"
     * actions count. Reload actions never apply to form events. Scripts are concatenated without a
     * separator.
     */
    private String getFormEventScripts(Element scriptNode, String event) {
        String formEventScripts = "";

        Element[] scripts = XMLTools.getChildElementsWithAttributeValue(scriptNode, "EventAction", "type", event);

        for (int i = 0; i < scripts.length; i++) {
            // loop through all EventActions
            String actiontype = scripts[i].getAttribute("actiontype");
            String action = scripts[i].getAttribute("action");

            if (actiontype.equalsIgnoreCase("script")) {
                formEventScripts += action;
            }
        }
        return formEventScripts;
    }

    /**
     * This holds only the entries from getJavaScripts calls made so far. Read it after all
     * controls have been processed.
     */
    public String getGlobalVariables() {
        return globalVariables;
    }
}
