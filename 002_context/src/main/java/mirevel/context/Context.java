package mirevel.context;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The current thread's context: one instance kept per class, and a stack per class for nested
 * instances.
 */
public class Context {

	/**
	 * Both maps are per thread, so a thread sees only what it seeded or pushed. Nothing here
	 * clears them, so entries stay for the thread's life.
	 */
	private static final ThreadLocal<Map<Class, Object>> INSTANCES = ThreadLocal.withInitial(HashMap::new);

	private static final ThreadLocal<Map<Class, Deque<Object>>> STACKS = ThreadLocal.withInitial(HashMap::new);

	public static void seed(Class cl, Object instance) {
		INSTANCES.get().put(cl, instance);
	}

	/**
	 * Returns the instance seeded for the class, null when none.
	 */
	public static Object getInstance(Class cl) {
		return INSTANCES.get().get(cl);
	}

	public static void pushInstance(Class cl, Object instance) {
		stack(cl).push(instance);
	}

	public static Object popInstance(Class cl) {
		// Pop on an empty stack throws NoSuchElementException, while peek gives null.
		return stack(cl).pop();
	}

	public static Object peekInstance(Class cl) {
		return stack(cl).peek();
	}

	private static Deque<Object> stack(Class cl) {
		// A class's stack is created on first use.
		return STACKS.get().computeIfAbsent(cl, k -> new ArrayDeque<Object>());
	}
}
