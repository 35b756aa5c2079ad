package mirevel.util;

import org.dom4j.Element;

import mirevel.expr.ElementUtil;

/**
 * Attribute access on a child named as in ElementUtil.
 */
public class ElementUtilX {

	public static void setChildAttr(Element root, String name, String attrName, String value) {
		// The child is created when missing. An existing attribute of that name gets the new
		// value.
		ElementUtil.createIfNull(root, name).addAttribute(attrName, value);
	}

	/**
	 * Returns the attribute's value, null when the child or the attribute is missing.
	 */
	public static String getChildAttr(Element root, String name, String attrName) {
		Element e = ElementUtil.getChild(root, name);
		return e == null ? null : e.attributeValue(attrName);
	}
}
