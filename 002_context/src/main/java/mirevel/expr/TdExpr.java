package mirevel.expr;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.XPath;

/**
 * Compiles expressions, which are XPath over the current message tree.
 */
public class TdExpr {

	/**
	 * Throws on blank or malformed text.
	 */
	public static XPath parseExp(String exp) {
		// Blank text fails here with IllegalArgumentException; malformed text throws from dom4j.
		Preconditions.checkArgument(StringUtils.isNotBlank(exp), "表达式为空");
		return DocumentHelper.createXPath(exp);
	}
}
