/*
 * Builds activity-model objects from DOM elements. Each static method walks the child elements of
 * one element, collects their values in locals and passes them all to one ActivityModelFactory
 * creation call, so the factory alone decides how the objects are built. Most methods read a fixed
 * run of leading children by position, then loop over the rest and dispatch on tag name:
 * unrecognised tags are skipped and a repeated tag overwrites the earlier value. Larger elements
 * delegate to the finer parsers here and to helpers inherited from XMLImportTools, such as
 * getPluginDataContainer and getUserAttributes. The class keeps no fields; all working values are
 * locals of each call.
 */
package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.model.activitymodel.ATDReference;
import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.CSReference;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
import de.bellero.adept2.model.activitymodel.ECDReference;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.OperationReference;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.IconDescriptor.Dimension;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Element;

/**
 * XML import tools supporting the parsing of {@link ActivityTemplate}s and {@link StorageActivityTemplateDefinition}s.
 * The given {@link ActivityModelFactory} is used as a data factory creating the parsed objects.
 *
 */
public class ActivityModelXMLImportTools extends XMLImportTools {

   /**
    * Parses the given XML representation of an {@link InheritedActivityConfiguration}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param confElement
    *           The element to parse.
    * @return The parsed <code>InheritedActivityConfiguration</code>.
    */
   static InheritedActivityConfiguration getInheritedActivityConfiguration(ActivityModelFactory amf, Element confElement) {
      // Each child element is one configuration entry, named by its name attribute. Its attributes
      // decide which of the maps values, fromParameter and fromConfiguration receives it, and each
      // child lands in exactly one of them. The fixedForChildren set is filled independently of
      // that choice.
      Element child;
      String name;
      boolean isNull;
      Map<String, String> values;
      // The reference maps hold the name of the parameter or configuration entry that a value
      // comes from. A key mapped to null still records that the entry is a reference, which
      // leaving the key out would not.
      Map<String, String> fromParameter = new HashMap<>();
      Map<String, String> fromConfiguration = new HashMap<>();
      Set<String> fixedForChildren = new HashSet<>();

      values = new HashMap<>();
      // The walk starts at the first element child of confElement. When getElement yields null the
      // loop never runs, and the factory receives three empty maps and an empty set.
      child = XMLHelperTools.getElement(confElement.getFirstChild());
      while (child != null) {
         // getting name and whether configuration entry is marked fixed and/or null
         name = child.getAttribute("name");
         // DOM getAttribute returns the empty string for a missing attribute, and
         // Boolean.parseBoolean is true only for "true" in any letter case. So isNull="yes",
         // isNull="1" and an absent attribute all count as false.
         isNull = Boolean.parseBoolean(child.getAttribute("isNull"));
         // The fixed flag is recorded for every entry kind, plain or reference, before the branch
         // below chooses the target map.
         if (Boolean.parseBoolean(child.getAttribute("fixed"))) {
            fixedForChildren.add(name);
         }
         // fromParameter is tested first, so a child carrying both fromParameter and
         // fromConfiguration is stored only as a parameter reference. For either kind of reference
         // the element's text content is never read.
         if (child.hasAttribute("fromParameter")) {
            // if configuration entry is created from parameter: store (null) reference
            if (isNull) {
               fromParameter.put(name, null);
            }
            else {
               // Example: name="limit" with fromParameter="maxCount" stores limit -> "maxCount".
               // Adding isNull="true" to the same element stores limit -> null instead.
               fromParameter.put(name, child.getAttribute("fromParameter"));
            }
         }
         else if (child.hasAttribute("fromConfiguration")) {
            // if configuration entry is created from other configuration entry: store (null) reference
            if (isNull) {
               fromConfiguration.put(name, null);
            }
            else {
               // Configuration references follow the same rule: fromConfiguration="other" stores
               // the entry name -> "other", or name -> null when isNull is true.
               fromConfiguration.put(name, child.getAttribute("fromConfiguration"));
            }
         }
         else {
            // if configuration entry has no content: use null as value
            if (child.getTextContent().length() > 0) {
               // The isNull attribute has no effect on this path; emptiness of the text alone
               // decides. Whitespace counts as content: text " " has length 1 and is stored as is,
               // while an empty element yields null.
               values.put(name, child.getTextContent());
            }
            else {
               values.put(name, null);
            }
         }
         // Steps to the next element to visit; a null result ends the loop.
         child = XMLHelperTools.nextElement(child);
      }
      // The first factory argument is passed as null. The three maps and the fixed set go to the
      // factory exactly as filled here.
      return amf.createInheritedActivityConfiguration(null, values, fromParameter, fromConfiguration, fixedForChildren);
   }

   /**
    * Parses the given XML representation of a {@link StorageActivityConfiguration}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param confElement
    *           The element to parse.
    * @return The parsed <code>StorageActivityConfiguration</code>.
    */
   static StorageActivityConfiguration getStorageActivityConfiguration(ActivityModelFactory amf, Element confElement) {
      // References and the fixed flag are handled as in getInheritedActivityConfiguration, but
      // plain values follow isNull rather than emptiness. Example: isNull="true" with text "abc"
      // stores null, while an empty element without isNull stores the empty string "".
      Element child;
      String name;
      boolean isNull;
      Map<String, String> values;
      Map<String, String> fromParameter = new HashMap<>();
      Map<String, String> fromConfiguration = new HashMap<>();
      Set<String> fixedForChildren = new HashSet<>();

      values = new HashMap<>();
      // The walk over entry elements starts here. A configuration element with no element children
      // yields empty maps and an empty set.
      child = XMLHelperTools.getElement(confElement.getFirstChild());
      while (child != null) {
         // getting name and whether configuration entry is marked fixed and/or null
         name = child.getAttribute("name");
         isNull = Boolean.parseBoolean(child.getAttribute("isNull"));
         if (Boolean.parseBoolean(child.getAttribute("fixed"))) {
            fixedForChildren.add(name);
         }
         // Reference precedence is the same as in the inherited variant: fromParameter is checked
         // before fromConfiguration, and text content is not read for references.
         if (child.hasAttribute("fromParameter")) {
            // if configuration entry is created from parameter: store (null) reference
            if (isNull) {
               fromParameter.put(name, null);
            }
            else {
               fromParameter.put(name, child.getAttribute("fromParameter"));
            }
         }
         else if (child.hasAttribute("fromConfiguration")) {
            // if configuration entry is created from other configuration entry: store (null) reference
            if (isNull) {
               fromConfiguration.put(name, null);
            }
            else {
               fromConfiguration.put(name, child.getAttribute("fromConfiguration"));
            }
         }
         else if (isNull) {
            values.put(name, null);
         }
         else {
            // The text is taken as is, with any surrounding whitespace, and an empty element gives
            // "".
            values.put(name, child.getTextContent());
         }
         child = XMLHelperTools.nextElement(child);
      }
      // There is no leading null argument here. The factory gets the values, both reference maps
      // and the fixed set.
      return amf.createStorageActivityConfiguration(values, fromParameter, fromConfiguration, fixedForChildren);
   }

   /**
    * Parses the given XML representation of an {@link InheritedConfiguration}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param confElement
    *           The element to parse.
    * @return The parsed <code>InheritedConfiguration</code>.
    */
   static InheritedConfiguration getInheritedConfiguration(ActivityModelFactory amf, Element confElement) {
      // Parses a plain configuration and reads only the name, the fixed flag and the text of each
      // child. A child's fromParameter, fromConfiguration or isNull attributes therefore change
      // nothing, and its text becomes the value.
      Element child;
      String name;
      Map<String, String> values;
      Set<String> fixedForChildren = new HashSet<>();

      values = new HashMap<>();
      // An empty configuration element gives an empty values map and an empty fixed set.
      child = XMLHelperTools.getElement(confElement.getFirstChild());
      while (child != null) {
         // getting name and whether configuration entry is marked fixed
         name = child.getAttribute("name");
         if (Boolean.parseBoolean(child.getAttribute("fixed"))) {
            fixedForChildren.add(name);
         }
         // if configuration entry has no content: use null as value
         if (child.getTextContent().length() > 0) {
            // Example: text "10" stores name -> "10" and an empty element stores name -> null.
            // Text " " is stored as " ", because only a length of zero counts as empty.
            values.put(name, child.getTextContent());
         }
         else {
            values.put(name, null);
         }
         child = XMLHelperTools.nextElement(child);
      }
      // As in getInheritedActivityConfiguration, the first factory argument is null.
      return amf.createInheritedConfiguration(null, values, fixedForChildren);
   }

   /**
    * Parses the given XML representation of a {@link StorageConfiguration}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param confElement
    *           The element to parse.
    * @return The parsed <code>StorageConfiguration</code>.
    */
   static StorageConfiguration getStorageConfiguration(ActivityModelFactory amf, Element confElement) {
      // Storage counterpart of getInheritedConfiguration. Null comes only from isNull="true", so
      // an empty element is kept as "", and a null marker wins over any text the element holds.
      Element child;
      String name;
      Map<String, String> values;
      Set<String> fixedForChildren = new HashSet<>();

      values = new HashMap<>();
      // The walk visits every element child in turn and ends when the next one is null.
      child = XMLHelperTools.getElement(confElement.getFirstChild());
      while (child != null) {
         // getting name and whether configuration entry is marked fixed
         name = child.getAttribute("name");
         // Fixed names are collected independently of the value, so an entry can be both fixed and
         // null.
         if (Boolean.parseBoolean(child.getAttribute("fixed"))) {
            fixedForChildren.add(name);
         }
         // storing value potentially null
         if (Boolean.parseBoolean(child.getAttribute("isNull"))) {
            values.put(name, null);
         }
         else {
            // When two children share a name attribute, the later one overwrites the HashMap
            // entry. The fixed set still keeps the name if any of those children was marked fixed.
            values.put(name, child.getTextContent());
         }
         child = XMLHelperTools.nextElement(child);
      }
      // The factory receives only the values map and the fixed set.
      return amf.createStorageConfiguration(values, fixedForChildren);
   }

   /**
    * Parses the given XML representation of an {@link InheritedConfigurationDescription}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>InheritedConfigurationDescription</code> object.
    */
   static InheritedConfigurationDescription getInheritedConfigurationDescription(ActivityModelFactory amf, Element element) {
      // Each child describes one configuration entry, keyed by its name attribute. Its own
      // children begin with three positional elements whose tags are not checked: description
      // text, a data-type name and an optional flag. Further children may be restriction,
      // pluginDataContainer or userAttributes elements, in any order and number.
      Element child, entry;
      String name, description, restriction;
      AdeptDataType dataType;
      boolean isOptional;
      Map<String, ConfigurationEntry> entries = new HashMap<>();
      List<String> restrictions;
      ConfigurationEntry value;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      child = XMLHelperTools.getElement(element.getFirstChild());
      while (child != null) {
         name = child.getAttribute("name");
         value = null;
         // A child with no element children produces no ConfigurationEntry. Its name is still put
         // into the map, mapped to null.
         entry = XMLHelperTools.getElement(child.getFirstChild());
         if (entry != null) {
            // Position, not tag name, identifies the first three elements. Reordering them in the
            // XML would feed the description text to AdeptDataType.valueOf.
            description = entry.getTextContent();
            entry = XMLHelperTools.nextElement(entry);

            // The text of the second element must match an AdeptDataType constant name exactly; no
            // trimming is done.
            dataType = AdeptDataType.valueOf(entry.getTextContent());
            entry = XMLHelperTools.nextElement(entry);

            // Any text other than "true" in some letter case, including "1" or "yes", gives false.
            isOptional = Boolean.parseBoolean(entry.getTextContent());
            entry = XMLHelperTools.nextElement(entry);

            // A fresh list for each entry keeps restrictions from passing into the next entry.
            // Restrictions stay in document order.
            restrictions = new ArrayList<>();

            // These are reset for each entry for the same reason. An entry without these elements
            // passes null for both to the factory.
            pluginData = null;
            userAttributes = null;

            // Unrecognised tags in the tail are skipped. A second pluginDataContainer or
            // userAttributes element replaces the first, while every restriction element is
            // appended.
            while (entry != null) {
               if (XMLHelperTools.hasTagName(entry, "restriction")) {
                  restriction = entry.getTextContent();
                  restrictions.add(restriction);
               }
               else if (XMLHelperTools.hasTagName(entry, "pluginDataContainer")) {
                  pluginData = getPluginDataContainer(amf, entry);
               }
               else if (XMLHelperTools.hasTagName(entry, "userAttributes")) {
                  userAttributes = getUserAttributes(entry);
               }
               entry = XMLHelperTools.nextElement(entry);
            }
            // An entry with no restriction elements gets an empty array, never null. Example:
            // restriction elements "A" then "B" become {"A", "B"}.
            value = amf.createConfigurationEntry(name, description, dataType, isOptional, restrictions.toArray(new String[restrictions.size()]), pluginData,
               userAttributes);
         }
         // A repeated name attribute replaces the earlier entry, so the last child with that name
         // wins.
         entries.put(name, value);

         child = XMLHelperTools.nextElement(child);
      }

      // The first factory argument is null. The entries map is passed on with any null values left
      // by name-only children.
      return amf.createInheritedConfigurationDescription(null, entries);
   }

   /**
    * Parses the given XML representation of a {@link StorageConfigurationDescription}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>StorageConfigurationDescription</code> object.
    */
   static StorageConfigurationDescription getStorageConfigurationDescription(ActivityModelFactory amf, Element element) {
      // Storage counterpart with the same child layout: positional description, data type and
      // optional flag, then any restriction, pluginDataContainer and userAttributes elements. Only
      // the final factory call differs.
      Element child, entry;
      String name, description, restriction;
      AdeptDataType dataType;
      boolean isOptional;
      Map<String, ConfigurationEntry> entries = new HashMap<>();
      List<String> restrictions;
      ConfigurationEntry value;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      child = XMLHelperTools.getElement(element.getFirstChild());
      while (child != null) {
         name = child.getAttribute("name");
         value = null;
         // Here too, children without element children map their name to null instead of an entry.
         entry = XMLHelperTools.getElement(child.getFirstChild());
         if (entry != null) {
            description = entry.getTextContent();
            entry = XMLHelperTools.nextElement(entry);

            // Second positional child; its tag is not checked before its text is read as an
            // AdeptDataType name.
            dataType = AdeptDataType.valueOf(entry.getTextContent());
            entry = XMLHelperTools.nextElement(entry);

            isOptional = Boolean.parseBoolean(entry.getTextContent());
            entry = XMLHelperTools.nextElement(entry);

            // A new list per entry keeps restrictions separate between entries.
            restrictions = new ArrayList<>();

            pluginData = null;
            userAttributes = null;

            // Tail loop: recognised tags fill their slot and unknown tags are ignored.
            while (entry != null) {
               if (XMLHelperTools.hasTagName(entry, "restriction")) {
                  restriction = entry.getTextContent();
                  restrictions.add(restriction);
               }
               else if (XMLHelperTools.hasTagName(entry, "pluginDataContainer")) {
                  pluginData = getPluginDataContainer(amf, entry);
               }
               else if (XMLHelperTools.hasTagName(entry, "userAttributes")) {
                  userAttributes = getUserAttributes(entry);
               }
               entry = XMLHelperTools.nextElement(entry);
            }
            // The array is sized to the list, so zero restrictions give an empty array.
            value = amf.createConfigurationEntry(name, description, dataType, isOptional, restrictions.toArray(new String[restrictions.size()]), pluginData,
               userAttributes);
         }
         // When two children share a name, the last one in document order replaces the earlier
         // entry.
         entries.put(name, value);

         child = XMLHelperTools.nextElement(child);
      }

      // The map goes to the factory as built, including names mapped to null.
      return amf.createStorageConfigurationDescription(entries);
   }

   /**
    * Parses the given XML representation of a {@link StorageActivityModelParameter}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param paramElement
    *           The element to parse.
    * @return The corresponding <code>StorageActivityModelParameter</code> object.
    */
   static StorageActivityModelParameter getActivityModelParameter(ActivityModelFactory amf, Element paramElement) {
      // Reads a parameter. The first child element supplies the name whatever its tag; the
      // remaining children are optional, dispatched by tag and may come in any order. Elements
      // that are absent keep their defaults: null for objects and for the isOptional wrapper,
      // false for isVirtual and isFailure.
      Element child;
      String name;
      String description;
      String developerDescription;
      AdeptDataType dataType;
      String udtName;
      UUID identifierID;
      // isOptional is a Boolean wrapper, so "not given" (null) stays distinct from an explicit
      // false. isVirtual and isFailure are primitives and cannot keep that distinction.
      Boolean isOptional;
      boolean isVirtual, isFailure;
      String defaultValue;
      StorageConfigurationDescription configurationDescription;
      StorageActivityConfiguration configuration;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      // The parameter element must have at least one element child, because that child's text is
      // read without a null check.
      child = XMLHelperTools.getElement(paramElement.getFirstChild());
      name = child.getTextContent();
      // The name element is now behind the cursor. A later element tagged "name" matches no branch
      // below and is skipped.
      child = XMLHelperTools.nextElement(child);

      description = null;
      developerDescription = null;
      dataType = null;
      udtName = null;
      identifierID = null;
      isOptional = null;
      isVirtual = false;
      isFailure = false;
      defaultValue = null;
      configurationDescription = null;
      configuration = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "developerDescription")) {
            developerDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "type")) {
            // The type text must name an AdeptDataType constant exactly.
            dataType = AdeptDataType.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "udtName")) {
            udtName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "identifierID")) {
            // UUID.fromString expects the hyphenated hexadecimal form and throws
            // IllegalArgumentException for other text.
            identifierID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isOptional")) {
            // Boolean.valueOf returns TRUE only for "true" in any letter case. Text "yes"
            // therefore yields FALSE instead of leaving the value null.
            isOptional = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isVirtual")) {
            // Uses the same parsing rule as Boolean.valueOf, but stores a primitive, so an element
            // with unexpected text reads as false.
            isVirtual = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isFailure")) {
            isFailure = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
            defaultValue = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            // The nested description uses this class's storage parser, so its entries follow the
            // positional layout described there.
            configurationDescription = getStorageConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            // The storage activity-configuration parser is used, so entries of a parameter's
            // configuration may be parameter or configuration references.
            configuration = getStorageActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // All fourteen collected values go to createStorageParameter; absent elements pass their
      // defaults.
      return amf.createStorageParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue,
         configurationDescription, configuration, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link ATParameter}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param paramElement
    *           The element to parse.
    * @return The corresponding <code>ATParameter</code> object.
    */
   static ATParameter getATParameter(ActivityModelFactory amf, Element paramElement) {
      // Same layout and defaults as getActivityModelParameter. Here the nested parsers are the
      // inherited getConfigurationDescription and getActivityConfiguration, which produce the
      // non-storage types.
      Element child;
      String name;
      String description;
      String developerDescription;
      AdeptDataType dataType;
      String udtName;
      UUID identifierID;
      Boolean isOptional;
      boolean isVirtual, isFailure;
      String defaultValue;
      ConfigurationDescription configurationDescription;
      ActivityConfiguration configuration;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      // The first element child must exist; its text becomes the name without a tag check.
      child = XMLHelperTools.getElement(paramElement.getFirstChild());
      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = null;
      developerDescription = null;
      dataType = null;
      udtName = null;
      identifierID = null;
      // Stays null unless an isOptional element appears, and reaches the factory unchanged in that
      // case.
      isOptional = null;
      isVirtual = false;
      isFailure = false;
      defaultValue = null;
      configurationDescription = null;
      configuration = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "developerDescription")) {
            developerDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "type")) {
            dataType = AdeptDataType.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "udtName")) {
            udtName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "identifierID")) {
            identifierID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isOptional")) {
            // Example: "TRUE" gives TRUE, while "false", "" or "no" give FALSE.
            isOptional = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isVirtual")) {
            isVirtual = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isFailure")) {
            isFailure = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
            defaultValue = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            // Inherited helper producing a plain ConfigurationDescription, not the storage form.
            configurationDescription = getConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            // Inherited helper producing an ActivityConfiguration.
            configuration = getActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // createATParameter receives the same fourteen values, in the same order as
      // createStorageParameter.
      return amf.createATParameter(name, description, developerDescription, dataType, udtName, identifierID, isOptional, isVirtual, isFailure, defaultValue,
         configurationDescription, configuration, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of an {@link ActivityTemplate}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>ActivityTemplate</code> object.
    * @throws IOException
    *            in case decoding Base64 failed
    */
   static ActivityTemplate getActivityTemplate(ActivityModelFactory amf, Element element) throws IOException {
      // Parses an activity template. The id comes from the attribute, two positional children give
      // ecdName and operName, and optional tag-dispatched children follow. Alongside the values,
      // origins records which ActivityModelEntityType each locally overrideable attribute came
      // from. It is filled from origin attributes on several elements and from byte-coded origin
      // elements.
      UUID id;
      String ecdName;
      String operName;
      String conSetName;
      String name;
      String description;
      String developerDescription;
      State state;
      String implementationClass;
      boolean cluSet;
      // Unlike the storage parsers, the class path here is a map from entity type to path list,
      // filled by getSeparatedClassPath.
      Map<ActivityModelEntityType, List<String>> classPath;
      ClassLoaderUsage classLoaderUsage;
      byte[] systemComponentSignature;
      String guiContextID;
      ExecutionControlProperties executionControlProperties;
      boolean supportsViewOnly;
      boolean supportsTestExecution;
      UUID iconID;
      // Starts as the map from getDefaultOrigins. Each origin found below replaces the entry for
      // its attribute, and attributes never mentioned keep their default origin.
      Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins;
      String licenceInformation;
      ConfigurationDescription configurationDescription;
      ActivityConfiguration configuration;
      ActivityConfiguration testConfiguration;
      ParameterChangePolicy parameterChangePolicy;
      Collection<ATParameter> inputParameters;
      Collection<ATParameter> outputParameters;
      Collection<ATParameterTemplate> parameterTemplates;
      String staffAssignmentRule;
      Collection<Identifier> identifiers;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      // An absent id attribute reads as "", which UUID.fromString rejects with
      // IllegalArgumentException, so the id is effectively required.
      id = UUID.fromString(element.getAttribute("id"));

      child = XMLHelperTools.getElement(element.getFirstChild());
      // Positional reads: the tags of these two children are not checked.
      ecdName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      operName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      conSetName = null;
      name = null;
      description = null;
      developerDescription = null;
      state = null;
      implementationClass = null;
      classPath = null;
      // The template defaults to NON_SHARED when neither isSingleton nor classLoaderUsage appears;
      // the storage parsers leave it null in that case.
      classLoaderUsage = ClassLoaderUsage.NON_SHARED;
      // cluSet turns true once a classLoaderUsage element is read, and any isSingleton after that
      // is skipped, so classLoaderUsage decides in either order. Example: isSingleton "true" then
      // classLoaderUsage "NON_SHARED" gives NON_SHARED, and the reverse order gives the same.
      cluSet = false;
      systemComponentSignature = null;
      guiContextID = null;
      executionControlProperties = null;
      // Primitive flags default to false when their elements are missing.
      supportsViewOnly = false;
      supportsTestExecution = false;
      iconID = null;
      origins = LocallyOverrideableActivityAttribute.getDefaultOrigins();
      licenceInformation = null;
      configurationDescription = null;
      configuration = null;
      testConfiguration = null;
      parameterChangePolicy = null;
      // Input and output parameters and identifiers default to empty sets, not null.
      // parameterTemplates stays null unless a parameterTemplates element appears.
      inputParameters = new HashSet<>();
      outputParameters = new HashSet<>();
      parameterTemplates = null;
      staffAssignmentRule = null;
      identifiers = new HashSet<>();
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "configurationName")) {
            conSetName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "name")) {
            name = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
            // getAttribute gives "" when the attribute is absent, and the length check then keeps
            // the default origin. A present value must name an ActivityModelEntityType constant.
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.DESCRIPTION, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "developerDescription")) {
            developerDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "state")) {
            state = getState(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "implementationClass")) {
            implementationClass = child.getTextContent();
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               // Same origin rule, applied to the implementation-class key.
               origins.put(LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "classPaths")) {
            classPath = getSeparatedClassPath(child);
         }
         else if (XMLHelperTools.hasTagName(child, "isSingleton") && !cluSet) {
            // Reached only while cluSet is false. Once a classLoaderUsage element has been read,
            // isSingleton elements fail the tag test above and match no remaining branch.
            if (Boolean.parseBoolean(child.getTextContent())) {
               classLoaderUsage = ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES;
            }
            else {
               classLoaderUsage = ClassLoaderUsage.NON_SHARED;
            }
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               // isSingleton writes its origin under CLASS_LOADER_USAGE, the same key a
               // classLoaderUsage element writes. Whichever of the two is processed later sets
               // that origin.
               origins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
            cluSet = true;
            // The text must match a ClassLoaderUsage constant name exactly.
            classLoaderUsage = ClassLoaderUsage.valueOf(child.getTextContent());
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
            // Base64.decode can throw IOException, which leaves this method as declared. No
            // template is created in that case.
            systemComponentSignature = Base64.decode(child.getTextContent());
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
            guiContextID = child.getTextContent();
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "executionControlProperties")) {
            // The inherited helper parses the properties; the element's origin attribute is then
            // handled like the others.
            executionControlProperties = getExecutionControlProperties(child);
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "supportsViewOnly")) {
            supportsViewOnly = Boolean.parseBoolean(child.getTextContent());
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "supportsTestExecution")) {
            supportsTestExecution = Boolean.parseBoolean(child.getTextContent());
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "iconID")) {
            // Like the id, the icon id must be in UUID string form.
            iconID = UUID.fromString(child.getTextContent());
            String origin = child.getAttribute("origin");
            if (origin.length() > 0) {
               origins.put(LocallyOverrideableActivityAttribute.ICON_ID, ActivityModelEntityType.valueOf(origin));
            }
         }
         else if (XMLHelperTools.hasTagName(child, "licenceInformation")) {
            // Licence information is plain text and has no origin tracking. The same holds for
            // name, developerDescription, state, the class path and everything after this branch
            // except the origin elements.
            licenceInformation = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            // The description and both configurations use the inherited non-storage parsers;
            // testConfiguration reuses the parser of configuration.
            configurationDescription = getConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            configuration = getActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
            testConfiguration = getActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "parameterChangePolicy")) {
            // The text must name a ParameterChangePolicy constant.
            parameterChangePolicy = ParameterChangePolicy.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
            // Replaces the empty default with the HashSet built by getATParameters.
            inputParameters = getATParameters(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
            outputParameters = getATParameters(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "parameterTemplates")) {
            // inherited=false drops parameterTemplateName references and keeps only fully
            // described templates. The values of the returned map are what the factory receives.
            parameterTemplates = getATParameterTemplates(amf, child, false).values();
         }
         else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
            staffAssignmentRule = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "identifiers")) {
            // Replaces the empty default set with the parsed identifiers.
            identifiers = getIdentifiers(amf, child);
         }
         // origin given as byte-encoded attribute (content) and entity type (attribute)
         else if (XMLHelperTools.hasTagName(child, "origin")) {
            // Both numbers are read as decimal bytes, so they must lie between -128 and 127. The
            // byte overloads of valueOf on the two types map them to constants. Entries are put as
            // elements are met, so an origin element overrides an origin attribute read earlier
            // for the same attribute, and a later attribute overrides it in turn.
            LocallyOverrideableActivityAttribute loaa = LocallyOverrideableActivityAttribute.valueOf(Byte.parseByte(child.getTextContent()));
            ActivityModelEntityType amet = ActivityModelEntityType.valueOf(Byte.parseByte(child.getAttribute("origin")));
            origins.put(loaa, amet);
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // origins and every collected value go to createActivityTemplate in one call, with the id
      // first.
      return amf.createActivityTemplate(id, ecdName, operName, conSetName, name, description, developerDescription, state, implementationClass, classPath,
         classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, origins,
         licenceInformation, configurationDescription, configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters, parameterTemplates,
         staffAssignmentRule, identifiers, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link StorageActivityTemplateDefinition}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>StorageActivityTemplateDefinition</code> object.
    * @throws IOException
    *            in case decoding Base64 failed
    */
   static StorageActivityTemplateDefinition getStorageActivityTemplateDefinition(ActivityModelFactory amf, Element element) throws IOException {
      // Storage form of a template definition. It has the same two positional children, then
      // tag-dispatched elements with no origin tracking, a revision, ownClassPaths and the storage
      // parsers. Every default is null except revision, which is 0, and cluSet.
      UUID id;
      String ecName;
      String operName;
      String conSetName;
      String name;
      String description;
      String developerDescription;
      // revision stays 0 without a revision element. Its text goes through Long.parseLong, which
      // throws NumberFormatException for anything but a decimal long.
      long revision;
      State state;
      String implementationClass;
      List<String> classPath;
      ClassLoaderUsage classLoaderUsage;
      boolean cluSet;
      byte[] systemComponentSignature;
      String guiContextID;
      ExecutionControlProperties executionControlProperties;
      // Boolean wrappers: null when the element is absent, otherwise autoboxed from parseBoolean,
      // so the factory can tell unspecified from false.
      Boolean supportsViewOnly;
      Boolean supportsTestExecution;
      String licenceInformation;
      UUID iconID;
      StorageConfigurationDescription configurationDescription;
      StorageActivityConfiguration configuration;
      StorageActivityConfiguration testConfiguration;
      ParameterChangePolicy parameterChangePolicy;
      Map<String, StorageActivityModelParameter> inputParameters;
      Map<String, StorageActivityModelParameter> outputParameters;
      Map<String, StorageParameterTemplate> parameterTemplates;
      String staffAssignmentRule;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      id = UUID.fromString(element.getAttribute("id"));

      child = XMLHelperTools.getElement(element.getFirstChild());
      ecName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      operName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      conSetName = null;
      name = null;
      description = null;
      developerDescription = null;
      revision = 0;
      state = null;
      implementationClass = null;
      classPath = null;
      // Null when neither isSingleton nor classLoaderUsage appears, unlike the NON_SHARED default
      // in getActivityTemplate.
      classLoaderUsage = null;
      cluSet = false;
      systemComponentSignature = null;
      guiContextID = null;
      executionControlProperties = null;
      supportsViewOnly = null;
      supportsTestExecution = null;
      licenceInformation = null;
      iconID = null;
      configurationDescription = null;
      configuration = null;
      testConfiguration = null;
      parameterChangePolicy = null;
      inputParameters = null;
      outputParameters = null;
      parameterTemplates = null;
      staffAssignmentRule = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "configurationName")) {
            conSetName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "name")) {
            name = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "developerDescription")) {
            developerDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "revision")) {
            revision = Long.parseLong(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "state")) {
            state = getState(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "implementationClass")) {
            implementationClass = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "ownClassPaths")) {
            // The class path here is a plain list read from an element tagged ownClassPaths; a
            // classPaths element matches no branch.
            classPath = getClassPath(child);
         }
         else if (XMLHelperTools.hasTagName(child, "isSingleton") && !cluSet) {
            // Same precedence as in getActivityTemplate: a classLoaderUsage element wins over
            // isSingleton in either order.
            if (Boolean.parseBoolean(child.getTextContent())) {
               classLoaderUsage = ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES;
            }
            else {
               classLoaderUsage = ClassLoaderUsage.NON_SHARED;
            }
         }
         else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
            cluSet = true;
            classLoaderUsage = ClassLoaderUsage.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
            // A failed decode throws IOException out of this method.
            systemComponentSignature = Base64.decode(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
            guiContextID = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "executionControlProperties")) {
            executionControlProperties = getExecutionControlProperties(child);
         }
         else if (XMLHelperTools.hasTagName(child, "supportsViewOnly")) {
            supportsViewOnly = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "supportsTestExecution")) {
            supportsTestExecution = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "licenceInformation")) {
            licenceInformation = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "iconID")) {
            iconID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            // The description and both configurations use the storage parsers; the test
            // configuration shares the configuration parser, so it may also hold references.
            configurationDescription = getStorageConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            configuration = getStorageActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
            testConfiguration = getStorageActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "parameterChangePolicy")) {
            parameterChangePolicy = ParameterChangePolicy.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
            // Parameters are keyed by name; duplicates keep the last.
            inputParameters = getParameters(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
            outputParameters = getParameters(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "parameterTemplates")) {
            // inherited=false, and the whole name-to-template map is kept, not only its values.
            parameterTemplates = getParameterTemplates(amf, child, false);
         }
         else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
            staffAssignmentRule = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // The argument order differs from createActivityTemplate: ecName and operName come before
      // conSetName and the id.
      return amf.createStorageActivityTemplateDefinition(ecName, operName, conSetName, id, name, description, developerDescription, revision, state,
         implementationClass, classPath, classLoaderUsage, systemComponentSignature, guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution,
         iconID, licenceInformation, configurationDescription, configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters,
         parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link ATDReference}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>ATDReference</code> object.
    */
   static ATDReference getATDReference(ActivityModelFactory amf, Element element) {
      // Parses a reference to a template definition: id attribute, positional ecdName and
      // operName, then tag-dispatched descriptive fields. revision defaults to 0 and branch to -1
      // when their elements are missing.
      UUID id;
      String ecdName;
      String operName;
      String conSetName;
      String name;
      String description;
      String developerDescription;
      long revision;
      long branch;
      State state;
      UUID iconID;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      id = UUID.fromString(element.getAttribute("id"));

      child = XMLHelperTools.getElement(element.getFirstChild());
      ecdName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      operName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      conSetName = null;
      name = null;
      description = null;
      developerDescription = null;
      revision = 0;
      // Stays -1 when no branch element appears; branch text goes through Long.parseLong.
      branch = -1;
      state = null;
      iconID = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "configurationName")) {
            conSetName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "name")) {
            name = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "developerDescription")) {
            developerDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "revision")) {
            // Example: text "12" gives 12L; "12a" throws NumberFormatException.
            revision = Long.parseLong(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "branch")) {
            branch = Long.parseLong(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "state")) {
            state = getState(child.getTextContent());
         }
         if (XMLHelperTools.hasTagName(child, "iconID")) {
            iconID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // All thirteen values go to createATDReference.
      return amf.createATDReference(id, ecdName, operName, conSetName, name, description, developerDescription, revision, branch, state, iconID, pluginData,
         userAttributes);
   }

   /**
    * Parses the given XML representation of a changeable {@link IconDescriptor}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding changeable <code>IconDescriptor</code> object.
    */
   static ChangeableIconDescriptor getChangeableIconDescriptor(ActivityModelFactory amf, Element element) {
      // Parses an icon descriptor: id attribute, positional name and description, then any number
      // of dimension elements plus optional revision, state, plugin data and user attributes.
      UUID id;
      String name;
      String description;
      Dimension[] dimensions;
      long revision;
      State state;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;
      // Dimensions are collected in document order, duplicates included, and become an array after
      // the loop.
      List<Dimension> dimensionSet;

      id = UUID.fromString(element.getAttribute("id"));

      child = XMLHelperTools.getElement(element.getFirstChild());
      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      dimensionSet = new ArrayList<>();
      revision = 0;
      state = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "dimension")) {
            // Each dimension element is read from its width and height attributes.
            dimensionSet.add(getDimension(child));
         }
         else if (XMLHelperTools.hasTagName(child, "revision")) {
            revision = Long.parseLong(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "state")) {
            state = getState(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }
      // Converted once after the loop; no dimension elements give an empty array.
      dimensions = dimensionSet.toArray(new Dimension[dimensionSet.size()]);

      // revision stays 0 and state null when their elements are missing.
      return amf.createChangeableIconDescriptor(id, name, description, dimensions, revision, state, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link ChangeableResourceDescriptor}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>ChangeableResourceDescriptor</code> object.
    */
   static ChangeableResourceDescriptor getChangeableResourceDescriptor(ActivityModelFactory amf, Element element) {
      // Parses a resource descriptor: id attribute and four positional children, name,
      // description, revision and state. All four must be present and in that order; only plugin
      // data and user attributes are optional.
      UUID id;
      String name;
      String description;
      long revision;
      State state;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      id = UUID.fromString(element.getAttribute("id"));

      child = XMLHelperTools.getElement(element.getFirstChild());
      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      // The third child's text must be a decimal long.
      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      // getState also accepts the legacy state name.
      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // createChangeableResourceDescriptor receives the id, the four header values and the
      // optional data.
      return amf.createChangeableResourceDescriptor(id, name, description, revision, state, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link StorageConfigurationSet}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>StorageConfigurationSet</code> object.
    */
   static StorageConfigurationSet getStorageConfigurationSet(ActivityModelFactory amf, Element element) {
      // Parses a configuration set: four positional children, then scoped elements whose ecd and
      // operation attributes choose their level. With both attributes empty or absent the global
      // slot is used; ecd alone selects the per-ecd map; ecd with operation selects the nested
      // per-ecd, per-operation map. An operation attribute without ecd still lands in the global
      // slot, because ecd is tested first. Everything is gathered into locals and applied only
      // after the factory has created the set.
      String name;
      String description;
      long revision;
      State state;
      String ecd;
      String operation;
      Map<String, Collection<String>> operationNames;
      Collection<String> operations;
      StorageConfiguration globalConf;
      Map<String, StorageConfiguration> ecdConf;
      Map<String, Map<String, StorageActivityConfiguration>> opConf;
      StorageConfigurationDescription globalConfDesc;
      Map<String, StorageConfigurationDescription> ecdConfDesc;
      Map<String, Map<String, StorageConfigurationDescription>> opConfDesc;
      StorageConfiguration globalTestConf;
      Map<String, StorageConfiguration> ecdTestConf;
      Map<String, Map<String, StorageActivityConfiguration>> opTestConf;
      Map<String, StorageParameterTemplate> globalParams;
      Map<String, Map<String, StorageParameterTemplate>> ecdParams;
      Map<String, Map<String, Map<String, StorageParameterTemplate>>> opParams;
      String globalSAR;
      Map<String, Map<String, String>> opSAR;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child, opChild;

      // Positional header: name, description, revision and state, in that order.
      child = XMLHelperTools.getElement(element.getFirstChild());
      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      // The per-ecd and per-operation maps start empty, not null, so the apply loops below run
      // zero times when a level is missing; the global slots stay null.
      operationNames = new HashMap<>();
      globalConf = null;
      ecdConf = new HashMap<>();
      opConf = new HashMap<>();
      globalConfDesc = null;
      ecdConfDesc = new HashMap<>();
      opConfDesc = new HashMap<>();
      globalTestConf = null;
      ecdTestConf = new HashMap<>();
      opTestConf = new HashMap<>();
      globalParams = null;
      ecdParams = new HashMap<>();
      opParams = new HashMap<>();
      globalSAR = null;
      opSAR = new HashMap<>();
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         // Each operationNames element lists the operation names for one ecd, kept in an ArrayList
         // in document order with duplicates. A second element for the same ecd replaces the first
         // list.
         if (XMLHelperTools.hasTagName(child, "operationNames")) {
            ecd = child.getAttribute("ecd");
            operations = new ArrayList<>();
            opChild = XMLHelperTools.getElement(child.getFirstChild());
            while (opChild != null) {
               operations.add(opChild.getTextContent());
               opChild = XMLHelperTools.nextElement(opChild);
            }
            operationNames.put(ecd, operations);
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            ecd = child.getAttribute("ecd");
            operation = child.getAttribute("operation");
            // Example: ecd="A" operation="op1" stores opConfDesc A -> {op1 -> description};
            // ecd="A" alone stores ecdConfDesc A -> description; neither sets globalConfDesc.
            if (ecd.length() > 0) {
               if (operation.length() > 0) {
                  // Get-or-create of the inner map; putting an existing map back under its key
                  // changes nothing.
                  Map<String, StorageConfigurationDescription> map = opConfDesc.get(ecd);
                  if (map == null) {
                     map = new HashMap<>();
                  }
                  map.put(operation, getStorageConfigurationDescription(amf, child));
                  opConfDesc.put(ecd, map);
               }
               else {
                  ecdConfDesc.put(ecd, getStorageConfigurationDescription(amf, child));
               }
            }
            else {
               globalConfDesc = getStorageConfigurationDescription(amf, child);
            }
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            ecd = child.getAttribute("ecd");
            operation = child.getAttribute("operation");
            if (ecd.length() > 0) {
               if (operation.length() > 0) {
                  Map<String, StorageActivityConfiguration> map = opConf.get(ecd);
                  if (map == null) {
                     map = new HashMap<>();
                  }
                  map.put(operation, getStorageActivityConfiguration(amf, child));
                  opConf.put(ecd, map);
               }
               else {
                  // At ecd and global level the plain storage configuration parser is used. The
                  // operation level uses the storage activity-configuration parser, which also
                  // reads fromParameter and fromConfiguration references.
                  ecdConf.put(ecd, getStorageConfiguration(amf, child));
               }
            }
            else {
               globalConf = getStorageConfiguration(amf, child);
            }
         }
         else if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
            ecd = child.getAttribute("ecd");
            operation = child.getAttribute("operation");
            if (ecd.length() > 0) {
               if (operation.length() > 0) {
                  Map<String, StorageActivityConfiguration> map = opTestConf.get(ecd);
                  if (map == null) {
                     map = new HashMap<>();
                  }
                  map.put(operation, getStorageActivityConfiguration(amf, child));
                  opTestConf.put(ecd, map);
               }
               else {
                  // Test configurations split across levels and parsers the same way as
                  // configurations.
                  ecdTestConf.put(ecd, getStorageConfiguration(amf, child));
               }
            }
            else {
               globalTestConf = getStorageConfiguration(amf, child);
            }
         }
         else if (XMLHelperTools.hasTagName(child, "parameterTemplates")) {
            ecd = child.getAttribute("ecd");
            operation = child.getAttribute("operation");
            if (ecd.length() > 0) {
               if (operation.length() > 0) {
                  Map<String, Map<String, StorageParameterTemplate>> map = opParams.get(ecd);
                  if (map == null) {
                     map = new HashMap<>();
                  }
                  // inherited=true keeps name-only template children as name -> null entries at
                  // every level.
                  map.put(operation, getParameterTemplates(amf, child, true));
                  opParams.put(ecd, map);
               }
               else {
                  ecdParams.put(ecd, getParameterTemplates(amf, child, true));
               }
            }
            else {
               globalParams = getParameterTemplates(amf, child, true);
            }
         }
         else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
            // Staff assignment rules are plain text. With ecd and operation both set the rule is
            // stored per operation; with ecd empty it becomes the global rule.
            ecd = child.getAttribute("ecd");
            operation = child.getAttribute("operation");
            if (ecd.length() > 0) {
               if (operation.length() > 0) {
                  Map<String, String> map = opSAR.get(ecd);
                  if (map == null) {
                     map = new HashMap<>();
                  }
                  map.put(operation, child.getTextContent());
                  opSAR.put(ecd, map);
               }
            }
            else {
               globalSAR = child.getTextContent();
            }
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // The set is created from its header fields alone; operations and scoped values are added by
      // the calls that follow.
      StorageConfigurationSet cs = amf.createStorageConfigurationSet(name, description, revision, state, pluginData, userAttributes);
      // Operations are added before any scoped value. Iteration order across ecds follows the
      // HashMap and is unspecified, but within one ecd the names are added in document order.
      for (Entry<String, Collection<String>> entry : operationNames.entrySet()) {
         for (String op : entry.getValue()) {
            cs.addOperation(entry.getKey(), op);
         }
      }

      // Each global setter is called even when no global element appeared, in which case it
      // receives null.
      cs.setConfigurationDescription(globalConfDesc);
      // For each category the ecd-level values are applied first, then the operation-level values.
      for (Entry<String, StorageConfigurationDescription> entry : ecdConfDesc.entrySet()) {
         cs.setConfigurationDescription(entry.getValue(), entry.getKey());
      }
      for (Entry<String, Map<String, StorageConfigurationDescription>> ecdEntry : opConfDesc.entrySet()) {
         ecd = ecdEntry.getKey();
         for (Entry<String, StorageConfigurationDescription> opEntry : ecdEntry.getValue().entrySet()) {
            cs.setConfigurationDescription(opEntry.getValue(), ecd, opEntry.getKey());
         }
      }

      cs.setConfiguration(globalConf);
      for (Entry<String, StorageConfiguration> entry : ecdConf.entrySet()) {
         cs.setConfiguration(entry.getValue(), entry.getKey());
      }
      for (Entry<String, Map<String, StorageActivityConfiguration>> ecdEntry : opConf.entrySet()) {
         ecd = ecdEntry.getKey();
         for (Entry<String, StorageActivityConfiguration> opEntry : ecdEntry.getValue().entrySet()) {
            cs.setConfiguration(opEntry.getValue(), ecd, opEntry.getKey());
         }
      }

      // Test configurations are applied in the same order: global, then ecd, then operation.
      cs.setTestConfiguration(globalTestConf);
      for (Entry<String, StorageConfiguration> entry : ecdTestConf.entrySet()) {
         cs.setTestConfiguration(entry.getValue(), entry.getKey());
      }
      for (Entry<String, Map<String, StorageActivityConfiguration>> ecdEntry : opTestConf.entrySet()) {
         ecd = ecdEntry.getKey();
         for (Entry<String, StorageActivityConfiguration> opEntry : ecdEntry.getValue().entrySet()) {
            cs.setTestConfiguration(opEntry.getValue(), ecd, opEntry.getKey());
         }
      }

      // Parameter-template maps may contain null values for name-only references and are passed on
      // as built.
      cs.setParameterTemplates(globalParams);
      for (Entry<String, Map<String, StorageParameterTemplate>> entry : ecdParams.entrySet()) {
         cs.setParameterTemplates(entry.getValue(), entry.getKey());
      }
      for (Entry<String, Map<String, Map<String, StorageParameterTemplate>>> ecdEntry : opParams.entrySet()) {
         ecd = ecdEntry.getKey();
         for (Entry<String, Map<String, StorageParameterTemplate>> opEntry : ecdEntry.getValue().entrySet()) {
            cs.setParameterTemplates(opEntry.getValue(), ecd, opEntry.getKey());
         }
      }

      // Only global and per-operation rules are collected above, so only those two levels are
      // applied.
      cs.setStaffAssignmentRule(globalSAR);
      for (Entry<String, Map<String, String>> ecdEntry : opSAR.entrySet()) {
         ecd = ecdEntry.getKey();
         for (Entry<String, String> opEntry : ecdEntry.getValue().entrySet()) {
            cs.setStaffAssignmentRule(opEntry.getValue(), ecd, opEntry.getKey());
         }
      }

      // Returns the set after all collected values have been applied.
      return cs;
   }

   /**
    * Parses the given XML representation of a {@link CSReference}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>CSReference</code> object.
    */
   static CSReference getCSReference(ActivityModelFactory amf, Element element) {
      // Parses a configuration-set reference: the same four positional header children and
      // operationNames elements, with no scoped content and only plugin data and user attributes
      // besides.
      String name;
      String description;
      long revision;
      State state;
      String ecd;
      Map<String, Collection<String>> operationNames;
      Collection<String> operations;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child, opChild;

      child = XMLHelperTools.getElement(element.getFirstChild());

      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      operationNames = new HashMap<>();
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "operationNames")) {
            ecd = child.getAttribute("ecd");
            // A HashSet here, so duplicate operation names within one ecd collapse and order is
            // not kept, unlike the ArrayList in getStorageConfigurationSet.
            operations = new HashSet<>();
            opChild = XMLHelperTools.getElement(child.getFirstChild());
            while (opChild != null) {
               operations.add(opChild.getTextContent());
               opChild = XMLHelperTools.nextElement(opChild);
            }
            // When the same ecd appears twice, the later set of names replaces the earlier one.
            operationNames.put(ecd, operations);
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // The operationNames map is handed to the factory whole, not added name by name.
      return amf.createCSReference(name, description, revision, state, operationNames, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of an {@link StorageExecutableComponentDescription}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>StorageExecutableComponentDescription</code> object.
    * @throws IOException
    *            in case decoding Base64 failed
    */
   static StorageExecutableComponentDescription getStorageExecutableComponentDescription(ActivityModelFactory amf, Element element) throws IOException {
      // Parses an executable component description: five positional children (name,
      // developerDescription, revision, state, implementationClass), then optional tag-dispatched
      // elements.
      String name;
      String developerDescription;
      long revision;
      State state;
      String implementationClass;
      List<String> classPath;
      ClassLoaderUsage classLoaderUsage;
      boolean cluSet;
      byte[] systemComponentSignature;
      String guiContextID;
      ExecutionControlProperties executionControlProperties;
      UUID iconID;
      String licenceInformation;
      StorageConfigurationDescription configurationDescription;
      Collection<StorageParameterTemplate> parameterTemplates;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      child = XMLHelperTools.getElement(element.getFirstChild());

      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      developerDescription = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      implementationClass = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      classPath = null;
      // Null when neither isSingleton nor classLoaderUsage appears.
      classLoaderUsage = null;
      cluSet = false;
      systemComponentSignature = null;
      guiContextID = null;
      executionControlProperties = null;
      iconID = null;
      licenceInformation = null;
      configurationDescription = null;
      parameterTemplates = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "classPaths")) {
            // This parser reads a classPaths element into a plain list via getClassPath, while
            // template definitions and operations read ownClassPaths.
            classPath = getClassPath(child);
         }
         else if (XMLHelperTools.hasTagName(child, "isSingleton") && !cluSet) {
            // Reached only before any classLoaderUsage element, so classLoaderUsage decides in
            // either order.
            if (Boolean.parseBoolean(child.getTextContent())) {
               classLoaderUsage = ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES;
            }
            else {
               classLoaderUsage = ClassLoaderUsage.NON_SHARED;
            }
         }
         else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
            cluSet = true;
            classLoaderUsage = ClassLoaderUsage.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
            systemComponentSignature = Base64.decode(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
            guiContextID = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "executionControlProperties")) {
            executionControlProperties = getExecutionControlProperties(child);
         }
         else if (XMLHelperTools.hasTagName(child, "iconID")) {
            iconID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "licenceInformation")) {
            licenceInformation = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            configurationDescription = getStorageConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "parameterTemplates")) {
            // inherited=false keeps only fully described templates, and only the map's values are
            // passed on.
            parameterTemplates = getParameterTemplates(amf, child, false).values();
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // Sixteen collected values go to the factory.
      return amf.createStorageExecutableComponentDescription(name, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage,
         systemComponentSignature, guiContextID, executionControlProperties, iconID, licenceInformation, configurationDescription, parameterTemplates, pluginData,
         userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link ECDReference}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>ECDReference</code> object.
    */
   static ECDReference getECDReference(ActivityModelFactory amf, Element element) {
      // Parses an ecd reference: four positional children (name, developerDescription, revision,
      // state), then optional iconID, plugin data and user attributes.
      String name;
      String developerDescription;
      long revision;
      State state;
      UUID iconID;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      child = XMLHelperTools.getElement(element.getFirstChild());

      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      developerDescription = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      // The third child's text must be a decimal long.
      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      iconID = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "iconID")) {
            iconID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // iconID stays null unless an iconID element appears.
      return amf.createECDReference(name, developerDescription, revision, state, iconID, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link Identifier}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param identifierElement
    *           The element to parse.
    * @return The corresponding <code>Identifier</code> object.
    */
   static Identifier getIdentifier(ActivityModelFactory amf, Element identifierElement) {
      // Parses an identifier: id attribute plus name, description, revision and state by position.
      UUID id;
      String name;
      String description;
      long revision;
      State state;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      // The id attribute is effectively required; "" fails UUID.fromString.
      id = UUID.fromString(identifierElement.getAttribute("id"));

      child = XMLHelperTools.getElement(identifierElement.getFirstChild());
      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      pluginData = null;
      userAttributes = null;
      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // Only plugin data and user attributes are optional.
      return amf.createIdentifier(id, name, description, revision, state, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link StorageOperation}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>StorageOperation</code> object.
    * @throws IOException
    *            in case decoding Base64 failed
    */
   static StorageOperation getStorageOperation(ActivityModelFactory amf, Element element) throws IOException {
      // Parses a storage operation: ecdName, name and description by position, everything else by
      // tag, including revision and state, which default to 0 and null.
      String ecdName;
      String name;
      String description;
      String developerDescription;
      long revision;
      State state;
      String implementationClass;
      List<String> classPath;
      ClassLoaderUsage classLoaderUsage;
      boolean cluSet;
      byte[] systemComponentSignature;
      String guiContextID;
      ExecutionControlProperties executionControlProperties;
      // Primitive flags default to false here, unlike the null-able wrappers of
      // getStorageActivityTemplateDefinition.
      boolean supportsViewOnly;
      boolean supportsTestExecution;
      UUID iconID;
      String licenceInformation;
      StorageConfigurationDescription configurationDescription;
      StorageActivityConfiguration configuration;
      StorageActivityConfiguration testConfiguration;
      ParameterChangePolicy parameterChangePolicy;
      Collection<StorageActivityModelParameter> inputParameters;
      Collection<StorageActivityModelParameter> outputParameters;
      Map<String, StorageParameterTemplate> parameterTemplates;
      String staffAssignmentRule;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      child = XMLHelperTools.getElement(element.getFirstChild());
      ecdName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      developerDescription = null;
      revision = 0;
      state = null;
      implementationClass = null;
      classPath = null;
      classLoaderUsage = null;
      cluSet = false;
      systemComponentSignature = null;
      guiContextID = null;
      executionControlProperties = null;
      supportsViewOnly = false;
      supportsTestExecution = false;
      iconID = null;
      licenceInformation = null;
      configurationDescription = null;
      configuration = null;
      testConfiguration = null;
      parameterChangePolicy = null;
      inputParameters = null;
      outputParameters = null;
      parameterTemplates = null;
      staffAssignmentRule = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "developerDescription")) {
            developerDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "revision")) {
            revision = Long.parseLong(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "state")) {
            state = getState(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "implementationClass")) {
            implementationClass = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "ownClassPaths")) {
            // Operations read their class path from ownClassPaths, as template definitions do.
            classPath = getClassPath(child);
         }
         else if (XMLHelperTools.hasTagName(child, "isSingleton") && !cluSet) {
            // Runs only while cluSet is false, so a classLoaderUsage element wins in either order.
            if (Boolean.parseBoolean(child.getTextContent())) {
               classLoaderUsage = ClassLoaderUsage.SHARE_ACTIVITY_INSTANCES;
            }
            else {
               classLoaderUsage = ClassLoaderUsage.NON_SHARED;
            }
         }
         else if (XMLHelperTools.hasTagName(child, "classLoaderUsage")) {
            cluSet = true;
            classLoaderUsage = ClassLoaderUsage.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "systemComponent")) {
            systemComponentSignature = Base64.decode(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "guiContextID")) {
            guiContextID = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "executionControlProperties")) {
            executionControlProperties = getExecutionControlProperties(child);
         }
         else if (XMLHelperTools.hasTagName(child, "supportsViewOnly")) {
            supportsViewOnly = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "supportsTestExecution")) {
            supportsTestExecution = Boolean.parseBoolean(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "iconID")) {
            iconID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "licenceInformation")) {
            licenceInformation = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            configurationDescription = getStorageConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            configuration = getStorageActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "testConfiguration")) {
            testConfiguration = getStorageActivityConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "parameterChangePolicy")) {
            parameterChangePolicy = ParameterChangePolicy.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "inputParameters")) {
            // Only the values of the name-keyed map are kept; a repeated parameter name keeps the
            // last parameter.
            inputParameters = getParameters(amf, child).values();
         }
         else if (XMLHelperTools.hasTagName(child, "outputParameters")) {
            outputParameters = getParameters(amf, child).values();
         }
         else if (XMLHelperTools.hasTagName(child, "parameterTemplates")) {
            // inherited=false; the name-keyed map itself goes to the factory.
            parameterTemplates = getParameterTemplates(amf, child, false);
         }
         else if (XMLHelperTools.hasTagName(child, "staffAssignmentRule")) {
            staffAssignmentRule = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // Twenty-six values go to createStorageOperation.
      return amf.createStorageOperation(ecdName, name, description, developerDescription, revision, state, implementationClass, classPath, classLoaderUsage,
         systemComponentSignature, guiContextID, executionControlProperties, supportsViewOnly, supportsTestExecution, iconID, licenceInformation, configurationDescription,
         configuration, testConfiguration, parameterChangePolicy, inputParameters, outputParameters, parameterTemplates, staffAssignmentRule, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link OperationReference}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param element
    *           The element to parse.
    * @return The corresponding <code>OperationReference</code> object.
    */
   static OperationReference getOperationReference(ActivityModelFactory amf, Element element) {
      // Parses an operation reference: six positional children ecdName, name, description,
      // developerDescription, revision and state, then optional iconID, plugin data and user
      // attributes.
      String ecdName;
      String name;
      String description;
      String developerDescription;
      long revision;
      State state;
      UUID iconID;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      child = XMLHelperTools.getElement(element.getFirstChild());
      ecdName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      name = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      description = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      developerDescription = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      revision = Long.parseLong(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      state = getState(child.getTextContent());
      child = XMLHelperTools.nextElement(child);

      iconID = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "iconID")) {
            iconID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // All nine values go to the factory.
      return amf.createOperationReference(ecdName, name, description, developerDescription, revision, state, iconID, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link StorageParameterTemplate}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param templateElement
    *           The element to parse.
    * @return The corresponding <code>StorageParameterTemplate</code> object.
    */
   static StorageParameterTemplate getParameterTemplate(ActivityModelFactory amf, Element templateElement) {
      // Parses a storage parameter template. The first child's text is the template name
      // regardless of its tag, and the rest is dispatched by tag. All three flags are Boolean
      // wrappers left null when their elements are absent.
      String templateName;
      String templateDescription;
      AccessType accessType;
      String name;
      String description;
      AdeptDataType dataType;
      String udtName;
      UUID identifierID;
      Boolean isOptional;
      Boolean isVirtual;
      Boolean isFailure;
      String defaultValue;
      StorageConfigurationDescription configurationDescription;
      StorageConfiguration configuration;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      child = XMLHelperTools.getElement(templateElement.getFirstChild());
      templateName = child.getTextContent();
      child = XMLHelperTools.nextElement(child);

      templateDescription = null;
      accessType = null;
      name = null;
      description = null;
      dataType = null;
      udtName = null;
      identifierID = null;
      isOptional = null;
      isVirtual = null;
      isFailure = null;
      defaultValue = null;
      configurationDescription = null;
      configuration = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "templateDescription")) {
            templateDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "accessType")) {
            // The text must name an AccessType constant.
            accessType = AccessType.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "name")) {
            name = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "type")) {
            dataType = AdeptDataType.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "udtName")) {
            udtName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "identifierID")) {
            identifierID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isOptional")) {
            // Boolean.valueOf: TRUE only for "true" in any letter case, FALSE for any other text;
            // null remains only when the element is missing.
            isOptional = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isVirtual")) {
            isVirtual = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isFailure")) {
            isFailure = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
            defaultValue = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            configurationDescription = getStorageConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            // The template's configuration uses the plain storage configuration parser, with no
            // references, unlike the configuration of a parameter.
            configuration = getStorageConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // The template name and fifteen further values go to the factory.
      return amf.createStorageParameterTemplate(templateName, templateDescription, accessType, name, description, dataType, udtName, identifierID, isOptional, isVirtual,
         isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
   }

   /**
    * Parses the given XML representation of a {@link ATParameterTemplate}.
    *
    * @param amf
    *           The activity model factory creating the parsed objects.
    * @param templateElement
    *           The element to parse.
    * @return The corresponding <code>ATParameterTemplate</code> object.
    */
   static ATParameterTemplate getATParameterTemplate(ActivityModelFactory amf, Element templateElement) {
      // Parses an AT parameter template. Nothing is read by position: the template name comes from
      // a templateName element and stays null if there is none.
      String templateName;
      String templateDescription;
      AccessType accessType;
      String name;
      String description;
      AdeptDataType dataType;
      String udtName;
      UUID identifierID;
      Boolean isOptional;
      Boolean isVirtual;
      Boolean isFailure;
      String defaultValue;
      ConfigurationDescription configurationDescription;
      Configuration configuration;
      PluginDataContainer pluginData;
      Map<String, String> userAttributes;

      Element child;

      child = XMLHelperTools.getElement(templateElement.getFirstChild());
      templateName = null;
      templateDescription = null;
      accessType = null;
      name = null;
      description = null;
      dataType = null;
      udtName = null;
      identifierID = null;
      isOptional = null;
      isVirtual = null;
      isFailure = null;
      defaultValue = null;
      configurationDescription = null;
      configuration = null;
      pluginData = null;
      userAttributes = null;

      while (child != null) {
         if (XMLHelperTools.hasTagName(child, "templateName")) {
            templateName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "templateDescription")) {
            templateDescription = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "accessType")) {
            accessType = AccessType.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "name")) {
            name = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "description")) {
            description = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "type")) {
            dataType = AdeptDataType.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "udtName")) {
            udtName = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "identifierID")) {
            identifierID = UUID.fromString(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isOptional")) {
            isOptional = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isVirtual")) {
            isVirtual = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "isFailure")) {
            isFailure = Boolean.valueOf(child.getTextContent());
         }
         else if (XMLHelperTools.hasTagName(child, "defaultValue")) {
            defaultValue = child.getTextContent();
         }
         else if (XMLHelperTools.hasTagName(child, "configurationDescription")) {
            // The inherited parsers give a plain ConfigurationDescription and Configuration.
            configurationDescription = getConfigurationDescription(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "configuration")) {
            configuration = getConfiguration(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "pluginDataContainer")) {
            pluginData = getPluginDataContainer(amf, child);
         }
         else if (XMLHelperTools.hasTagName(child, "userAttributes")) {
            userAttributes = getUserAttributes(child);
         }
         child = XMLHelperTools.nextElement(child);
      }

      // Sixteen values go to createATParameterTemplate.
      return amf.createATParameterTemplate(templateName, templateDescription, accessType, name, description, dataType, udtName, identifierID, isOptional, isVirtual,
         isFailure, defaultValue, configurationDescription, configuration, pluginData, userAttributes);
   }

   /**
    * Parses each child as a storage parameter and keys it by getName, the first child's text. A
    * repeated name keeps the last parameter.
    */
   private static Map<String, StorageActivityModelParameter> getParameters(ActivityModelFactory amf, Element parameterElement) {
      Element child;
      Map<String, StorageActivityModelParameter> parameters;
      StorageActivityModelParameter param;

      parameters = new HashMap<>();
      child = XMLHelperTools.getElement(parameterElement.getFirstChild());
      while (child != null) {
         param = getActivityModelParameter(amf, child);
         parameters.put(param.getName(), param);
         child = XMLHelperTools.nextElement(child);
      }
      return parameters;
   }

   /**
    * Collected in a HashSet without keys, so parameters that compare equal collapse into one.
    */
   private static Collection<ATParameter> getATParameters(ActivityModelFactory amf, Element parameterElement) {
      Element child;
      Collection<ATParameter> parameters;

      parameters = new HashSet<>();
      child = XMLHelperTools.getElement(parameterElement.getFirstChild());
      while (child != null) {
         parameters.add(getATParameter(amf, child));
         child = XMLHelperTools.nextElement(child);
      }
      return parameters;
   }

   /**
    * Builds a name -> template map. The inherited flag decides the fate of name-only children:
    * kept as name -> null when true, dropped when false. Example: children Foo (text only) and a
    * full template named Bar give {Foo=null, Bar=template} with inherited true, and {Bar=template}
    * with false.
    */
   private static Map<String, StorageParameterTemplate> getParameterTemplates(ActivityModelFactory amf, Element templatesElement, boolean inherited) {
      Element child;
      Map<String, StorageParameterTemplate> templates;
      StorageParameterTemplate template;
      String name;

      templates = new HashMap<>();
      child = XMLHelperTools.getElement(templatesElement.getFirstChild());
      while (child != null) {
         // an element without child elements only names a template
         if (XMLHelperTools.getElement(child.getFirstChild()) == null) {
            name = child.getTextContent();
            if (inherited) {
               templates.put(name, null);
            }
         }
         else {
            template = getParameterTemplate(amf, child);
            // Keyed by the template name; when two templates share a name, the later one wins.
            name = template.getTemplateName();
            templates.put(name, template);
         }
         child = XMLHelperTools.nextElement(child);
      }
      return templates;
   }

   /**
    * AT variant: name-only children are recognised by the tag parameterTemplateName rather than by
    * having no element children, and every other child is parsed as a full template.
    */
   private static Map<String, ATParameterTemplate> getATParameterTemplates(ActivityModelFactory amf, Element templatesElement, boolean inherited) {
      Element child;
      Map<String, ATParameterTemplate> templates;
      ATParameterTemplate template;
      String name;

      templates = new HashMap<>();
      child = XMLHelperTools.getElement(templatesElement.getFirstChild());
      while (child != null) {
         // A parameterTemplateName element is never parsed as a template, so with inherited false
         // it leaves no trace.
         if (XMLHelperTools.hasTagName(child, "parameterTemplateName")) {
            name = child.getTextContent();
            if (inherited) {
               templates.put(name, null);
            }
         }
         else {
            template = getATParameterTemplate(amf, child);
            name = template.getTemplateName();
            templates.put(name, template);
         }
         child = XMLHelperTools.nextElement(child);
      }
      return templates;
   }

   /**
    * Identifiers go into a HashSet, so identifiers that compare equal collapse.
    */
   private static Collection<Identifier> getIdentifiers(ActivityModelFactory amf, Element identifiersElement) {
      Element child;
      Collection<Identifier> identifiers;

      identifiers = new HashSet<>();
      child = XMLHelperTools.getElement(identifiersElement.getFirstChild());
      while (child != null) {
         identifiers.add(getIdentifier(amf, child));
         child = XMLHelperTools.nextElement(child);
      }
      return identifiers;
   }

   /**
    * Reads width and height from attributes. An absent attribute reads as "", which
    * Integer.parseInt rejects with NumberFormatException; width="32" height="16" gives
    * Dimension(32, 16).
    */
   private static Dimension getDimension(Element dimension) {
      int width, height;

      width = Integer.parseInt(dimension.getAttribute("width"));
      height = Integer.parseInt(dimension.getAttribute("height"));

      return new Dimension(width, height);
   }

   /**
    * The comparison is exact and case-sensitive, and every other string must be a State constant
    * name accepted by valueOf. Example: "UNDER_CONSTRUCTION" and "IN_DEVELOPMENT" both give
    * IN_DEVELOPMENT.
    */
   private static State getState(String stateString) {
      // legacy state name mapped to its current equivalent
      if (stateString.equals("UNDER_CONSTRUCTION")) {
         return State.IN_DEVELOPMENT;
      }
      else {
         return State.valueOf(stateString);
      }
   }

}
