/*
 * Keeps the current message as a dom4j Element tree. push parses or takes a root, upper-cases
 * every element name in it, and registers it with Context under Element.class. peek and pop read
 * it back from there. Every child accessor upper-cases the name it is given, so lookups match the
 * normalized tree whatever case callers use. with and the list form of insert2Etf pop in a finally
 * block, so the pushed element is removed even when the work throws.
 */
package mirevel.engine.context;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import mirevel.context.Context;
import mirevel.exception.TdETFException;
import mirevel.expr.ElementUtil;
import mirevel.util.ElementUtilX;

public class Etf {

	public static void push(String xml) {
		try {
			Element root = createReader().read(new StringReader(xml)).getRootElement();
			push(root);
		} catch (DocumentException e) {
			// Parse failures surface as TdETFException carrying the raw XML text.
			throw new TdETFException(xml, e);
		}
	}

	private static SAXReader createReader() throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads only the given string; a parser that rejects a feature fails with
			// DocumentException.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader;
	}

	public static void push(Element root) {
		root.setName(root.getName().toUpperCase());// 根节点名称的大写操作
		// Only element names change; attribute names and text stay as given.
		upperCaseChildNames(root);
		Context.pushInstance(Element.class, root);
	}

	private static void upperCaseChildNames(Element root) {
		List<Element> children = root.elements();
		if (children.size() == 0) {
			return;
		}
		// Recursion reaches every descendant, e.g. <a><b/></a> becomes <A><B/></A>.
		for (Element child : children) {
			child.setName(child.getName().toUpperCase());
			upperCaseChildNames(child);
		}
	}

	public static Element pop() {
		return (Element) Context.popInstance(Element.class);
	}

	public static Element peek() {
		return (Element) Context.peekInstance(Element.class);
	}

	public static void with(Element root, Runnable runnable) {
		push(root);
		try {
			runnable.run();
		} finally {
			pop();
		}
	}

	public static void setChildValue(String name, String value) {
		ElementUtil.setChildValue(peek(), name.toUpperCase(), value);
	}

	public static void setChildValue(String name, String attrName,
			String attrVal) {
		ElementUtilX.setChildAttr(peek(), name.toUpperCase(), attrName, attrVal);
	}

	public static Element createIfNull(String name) {
		Element e = peek().element(name.toUpperCase());
		if (e == null) {
			e = addNode(name.toUpperCase());
		}
		return e;
	}

	/**
	 * 名称为getNode，实际在节点不存在时会创建该节点。
	 */
	@Deprecated
	public static Element getNode(String name) {
		Element e = peek().element(name.toUpperCase());
		if (e == null) {
			e = addNode(name.toUpperCase());
		}
		return e;
	}

	public static String getChildValue(String name) {
		return ElementUtil.getChildValue(peek(), name.toUpperCase());
	}

	public static String getChildAttr(String name, String attrName) {
		return ElementUtilX.getChildAttr(peek(), name.toUpperCase(), attrName);
	}

	public static void deleteChild(String name) {
		ElementUtil.deleteChild(peek(), name.toUpperCase());
	}

	public static List childs(String name) {
		return peek().elements(name.toUpperCase());
	}

	public static String dumpETF() {
		return peek().asXML();
	}

	public static Element addNode(String xPath) {
		return ElementUtil.addNode(peek(), xPath.toUpperCase());
	}

	/**
	 * Each entry becomes a child value of the current element; String.valueOf turns a null value
	 * into the text "null", e.g. {amt=5} yields child AMT with text 5.
	 */
	public static void insert2Etf(Map parms) {
		for (Map.Entry entry : (Set<Map.Entry>) parms.entrySet()) {
			setChildValue(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}

	}

	public static void insert2Etf(String key, List<Map> list) {
		for (Map map : list) {
			Element element = addNode(key.toUpperCase());
			element.addAttribute("class", "array");
			// Each map gets its own node marked class=array, pushed so its entries land inside
			// that node rather than on the parent.
			push(element);
			try {
				insert2Etf(map);
			} finally {
				pop();
			}
		}
	}

}
