package mirevel.expr;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.jaxen.dom4j.DocumentNavigator;
import org.jaxen.function.StringFunction;

/**
 * Evaluates expressions, parsed or as text, against a message tree.
 */
public class Exp {

	private static XPath compile(Object exp) {
		// A parsed XPath is reused as it is. Anything else goes through String.valueOf, so null is
		// compiled as the text "null".
		return exp instanceof XPath ? (XPath) exp : TdExpr.parseExp(String.valueOf(exp));
	}

	/**
	 * For a node selection, the text of the first node selected (null when none); else the
	 * computed value.
	 */
	public static Object getExpValue(Object exp, Element root) {
		Object value = compile(exp).evaluate(root);
		// A node set yields its first node, and an empty set yields null.
		if (value instanceof List) {
			List nodes = (List) value;
			value = nodes.isEmpty() ? null : nodes.get(0);
		}
		return value instanceof Node ? ((Node) value).getText() : value;
	}

	/**
	 * The value as the class asked for, through its valueOf(String); a whole number reads without
	 * a fraction.
	 */
	public static Object getExpValue(Object exp, Element root, Class cl) {
		Object value = getExpValue(exp, root);
		if (value == null) {
			return null;
		}
		// This follows XPath string rules: the number 1.0 becomes "1", which Integer.valueOf
		// accepts.
		String text = StringFunction.evaluate(value, DocumentNavigator.getInstance());
		try {
			// cl needs a public static valueOf(String). Integer and Long have one; Character does
			// not.
			return cl == String.class ? text : cl.getMethod("valueOf", String.class).invoke(null, text);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("表达式[" + exp + "]的值不能转换为" + cl.getName(), e);
		}
	}

	/**
	 * Sets the text of the first node selected; a child path that selects nothing is created.
	 */
	public static void setExpValue(Object exp, Element root, Object value) {
		XPath xpath = compile(exp);
		Node node = xpath.selectSingleNode(root);
		if (node == null) {
			// The expression's text is used as a child path, so only a plain '/' path can be
			// created.
			ElementUtil.setChildValue(root, xpath.getText(), String.valueOf(value));
		} else {
			node.setText(String.valueOf(value));
		}
	}
}
