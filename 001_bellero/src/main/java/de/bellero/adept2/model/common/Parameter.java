package de.bellero.adept2.model.common;

import de.bellero.adept2.model.common.filter.UseInFilter;
import de.bellero.adept2.model.common.i18n.Localised;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.util.UUID;

/**
 * An interface to access attributes of a parameter.
 * <p>
 * Parameters own markers to indicate that they can fail.
 */
public interface Parameter
extends UserAttributeContainer, PluginDataContainer, LocalisedString {

	/**
	 * @return the name of the parameter
	 */
	@UseInFilter
	@Localised("Name")
	String getName();

	/**
	 * @return the description/documentation of the parameter
	 */
	@UseInFilter
	@Localised("Description")
	String getDescription();

	/**
	 * @return the data type of the parameter
	 */
	@UseInFilter
	ProcessConstants.AdeptDataType getDataType();

	/**
	 * @return the name of the UDT defining the type of this parameter if
	 *         <ul>
	 *         <li>the name of the UDT is specified explicitly or
	 *         <li>the parameter is of ADEPT2 data type {@code AdeptDataType.UserDefinedType} and the
	 *         name of the UDT is specified implicitly via a default variable or via an external binding
	 *         to an Adept2 variable.
	 *         </ul>
	 *         {@code null}, if the parameter is not of this kind.
	 */
	@UseInFilter
	String getUDTName();

	/**
	 * @return the id the UDT its enum value defining the type of this parameter if
	 *         <ul>
	 *         <li>the name of the UDT enum is specified explicitly or
	 *         <li>the parameter is of ADEPT2 data type {@code AdeptDataType.UserDefinedType} and the
	 *         name of the UDT is specified implicitly via a default variable or via an external binding
	 *         to an Adept2 variable.
	 *         </ul>
	 *         {@code null}, if the parameter is not of this kind.
	 */
	@UseInFilter
	UUID getIdentifierID();

	/**
	 * @return whether this parameter is optional (opposite of mandatory) or not
	 */
	@UseInFilter
	boolean isOptional();

	/**
	 * @return whether this parameter is a virtual one or not
	 */
	@UseInFilter
	boolean isVirtual();

	/**
	 * @return whether a failure in the process must be triggered when this parameter was not written
	 *         during an execution
	 */
	@UseInFilter
	boolean isFailure();

	/**
	 * @return the default value for this parameter
	 */
	@UseInFilter
	String getDefaultValue();

	/**
	 * @return the configuration, which this parameter belongs to
	 */
	ActivityConfiguration getConfiguration();
}
