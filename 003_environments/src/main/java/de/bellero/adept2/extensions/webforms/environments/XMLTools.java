package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.util.LocaleTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reading the form XML: child elements and attributes, and localised texts.
 * <p>
 * An element's texts for a locale are in its child elements {@code Localisation} with the attribute
 * {@code locale} (such as {@code de} or {@code de_CH}): their other attributes replace the element's
 * attributes of the same name, and a child element of theirs holds the localised entries of the
 * element's list of that name (such as {@code Messages} or {@code StaticItems}), each entry with the
 * attribute {@code key} and its text in the attribute {@code value} or as content. The localisation
 * of the locale itself is taken, else that of its language and country, else that of its language.
 * </p>
 */
public final class XMLTools {

	private XMLTools() {
	}

	/**
	 * @param parent an element, may be {@code null}
	 * @param tagName a tag name
	 * @return its first child element of that name, or {@code null}
	 */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		Element[] ret = getChildElementsByTagName(parent, tagName);
		return ret.length == 0 ? null : ret[0];
	}

	/**
	 * @param parent an element, may be {@code null}
	 * @param tagName a tag name
	 * @return its child elements of that name (none without a parent)
	 */
	public static Element[] getChildElementsByTagName(Element parent, String tagName) {
		List<Element> ret = new ArrayList<>();
		for (Element child : children(parent)) {
			if (tagName.equals(child.getTagName())) {
				ret.add(child);
			}
		}
		return ret.toArray(new Element[0]);
	}

	/**
	 * @param parent an element, may be {@code null}
	 * @param attribute the name of an attribute
	 * @param value its value
	 * @return the first child element of any name with that value of the attribute, or {@code null}
	 */
	public static Element getChildElementWithAttributeValue(Element parent, String attribute, String value) {
		for (Element child : children(parent)) {
			if (child.hasAttribute(attribute) && value.equals(child.getAttribute(attribute))) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @param parent an element, may be {@code null}
	 * @param tagName a tag name
	 * @param attribute the name of an attribute
	 * @param value its value
	 * @return the child elements of that name with that value of the attribute
	 */
	public static Element[] getChildElementsWithAttributeValue(Element parent, String tagName, String attribute,
			String value) {
		List<Element> ret = new ArrayList<>();
		for (Element child : getChildElementsByTagName(parent, tagName)) {
			if (value.equals(child.getAttribute(attribute))) {
				ret.add(child);
			}
		}
		return ret.toArray(new Element[0]);
	}

	/**
	 * @param element an element
	 * @param map the map that receives its attributes by name
	 */
	public static void copyAttributesToMap(Element element, Map<String, String> map) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			map.put(attribute.getNodeName(), attribute.getNodeValue());
		}
	}

	/**
	 * @param element an element
	 * @param locale a locale, may be {@code null}
	 * @return the element's attributes localised for the locale, by name (none without a locale)
	 */
	public static Map<String, String> getLocalisations(Element element, Locale locale) {
		Map<String, String> ret = new HashMap<>();
		Element localisation = getLocalisation(element, locale);
		if (localisation != null) {
			copyAttributesToMap(localisation, ret);
			ret.remove("locale");
		}
		return ret;
	}

	/**
	 * @param element an element
	 * @param locale a locale, may be {@code null}
	 * @param listName the name of one of the element's lists, such as {@code Messages}
	 * @return the list's entries localised for the locale, by key (none without a locale)
	 */
	public static Map<String, String> getLocalisedMap(Element element, Locale locale, String listName) {
		Map<String, String> ret = new LinkedHashMap<>();
		for (Element entry : children(getChildElementByTagName(getLocalisation(element, locale), listName))) {
			ret.put(entry.getAttribute("key"), entry.hasAttribute("value") ? entry.getAttribute("value") : entry.getTextContent());
		}
		return ret;
	}

	/**
	 * @param element an element
	 * @param locale a locale, may be {@code null}
	 * @param attribute the name of one of its attributes
	 * @param defaultValue the text if it has no localisation
	 * @return the attribute localised for the locale
	 */
	public static String getLocalisedString(Element element, Locale locale, String attribute, String defaultValue) {
		String ret = getLocalisations(element, locale).get(attribute);
		return ret == null ? defaultValue : ret;
	}

	private static Element getLocalisation(Element element, Locale locale) {
		if (locale == null) {
			return null;
		}
		Map<Locale, Element> localisations = new HashMap<>();
		for (Element localisation : getChildElementsByTagName(element, "Localisation")) {
			localisations.put(LocaleTools.parseLocaleString(localisation.getAttribute("locale")), localisation);
		}
		Element ret = localisations.get(locale);
		if (ret == null) {
			ret = localisations.get(new Locale(locale.getLanguage(), locale.getCountry()));
		}
		return ret != null ? ret : localisations.get(new Locale(locale.getLanguage()));
	}

	private static List<Element> children(Element parent) {
		List<Element> ret = new ArrayList<>();
		for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				ret.add((Element) child);
			}
		}
		return ret;
	}
}
