package mirevel.expr;

import org.dom4j.Element;

/**
 * Child access by name, where a name may be a '/'-separated path below the given element.
 */
public class ElementUtil {

	/**
	 * Returns the first element at the path, null when there is none.
	 */
	public static Element getChild(Element root, String path) {
		Element e = root;
		// Each step takes the first child of that name. Example: a/b on <r><a/><a><b/></a></r>
		// gives null, since only the first a is searched.
		for (String name : path.split("/")) {
			e = e == null ? null : e.element(name);
		}
		return e;
	}

	/**
	 * Returns the first element at the path, adding it when missing.
	 */
	public static Element createIfNull(Element root, String path) {
		Element e = getChild(root, path);
		return e == null ? addNode(root, path) : e;
	}

	public static void setChildValue(Element root, String name, String value) {
		// An existing path has its first match's text replaced; no sibling is added.
		createIfNull(root, name).setText(value);
	}

	public static String getChildValue(Element root, String name) {
		Element e = getChild(root, name);
		return e == null ? null : e.getText();
	}

	public static void deleteChild(Element root, String name) {
		Element e = getChild(root, name);
		if (e != null) {
			e.detach();
		}
	}

	/**
	 * Appends a new element at the path, creating missing parents; the same path again adds a
	 * sibling.
	 */
	public static Element addNode(Element root, String path) {
		int slash = path.lastIndexOf('/');
		// Missing parents come from createIfNull, which works back up the path one level at a
		// time.
		Element parent = slash < 0 ? root : createIfNull(root, path.substring(0, slash));
		return parent.addElement(path.substring(slash + 1));
	}
}
