/*
 * Defines the contract for form controls. init receives the runtime context. Attributes and event
 * scripts are kept in string maps by key, and draw appends the control's markup to a StringBuilder
 * that the caller supplies. Value, row and subtable-view accessors hold the rest of each control's
 * state.
 */
package de.bellero.adept2.extensions.webforms.environments.controls;

import de.bellero.adept2.extensions.webforms.environments.RuntimeContext;

import java.util.List;
import java.util.Map;

public interface IControl {

	public void init(RuntimeContext runtimeContext);

	public Map<String, String> getAttributes();

	public void setAttributes(Map<String, String> attributes);

	public boolean hasAttribute(String key);

	public String getAttribute(String key);

	public void setAttribute(String key, String value);

	public Map<String, String> getScripts();

	public void setScripts(Map<String, String> scripts);

	public String getScript(String key);

	public void setScript(String key, String value);

	public List<String> getDependentControlsForReload();

	public boolean isCheckbox();

	public void draw(StringBuilder sb);

	public String getValue();

	public void setValue(String value);

	public void setSubtableViewElement(boolean isSubtableViewElement);

	public boolean isSubtableViewElement();

	public void setSubtableView(String view);

	public String getSubtableView();

	public int getRow();

	public void setRow(int rowNum);

	public String getClassName();

}
