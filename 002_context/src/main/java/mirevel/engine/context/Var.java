/*
 * Keeps a map of variables for each thread, stored in Context under Var's class.
 */
package mirevel.engine.context;

import java.util.HashMap;
import java.util.Map;

import mirevel.context.Context;

/**
 * The current thread's variables, kept through Context.
 */
public class Var {

	/**
	 * The first call on a thread creates and seeds the map; later calls on that thread get the
	 * same one.
	 */
	private static Map<String, Object> variables() {
		Map<String, Object> variables = (Map<String, Object>) Context.getInstance(Var.class);
		if (variables == null) {
			variables = new HashMap<String, Object>();
			Context.seed(Var.class, variables);
		}
		return variables;
	}

	public static void setVariable(String key, Object value) {
		variables().put(key, value);
	}

	public static Object getVariable(String key) {
		return variables().get(key);
	}

	public static Object removeVariable(String key) {
		return variables().remove(key);
	}
}
