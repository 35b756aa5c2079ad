/*
 * Covers the message engine for one thread: each test starts message m1 with the tree
 * <root><abc>1</abc></root> and pops it afterwards. Logging is checked through a handler on the
 * root logger.
 */
package mirevel.engine.context;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import mirevel.exception.TdETFException;

public class MsgTest {

	@Before
	public void begin() {
		Msg.BEGIN("m1", "app", "channel");
		Etf.push("<root><abc>1</abc></root>");
	}

	@After
	public void end() {
		Etf.pop();
	}

	/**
	 * Collects the messages that the class's logger writes.
	 */
	private static List<String> logged(final Class cl) {
		final List<String> lines = new ArrayList<String>();
		// The handler sits on the root logger so records from Err or Log reach it; the name check
		// keeps only the given class's records.
		Logger.getLogger("").addHandler(new Handler() {
			public void publish(LogRecord record) {
				if (cl.getName().equals(record.getLoggerName())) {
					lines.add(record.getMessage());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		});
		return lines;
	}

	@Test
	public void messageTree() {
		assertEquals("1", Etf.getChildValue("abc"));
		Etf.setChildValue("a/b", "2");
		Etf.setChildValue("a/b", "id", "7");
		// Written as a/b and read back as A/B, so the test expects names to ignore case.
		assertEquals("2", Etf.getChildValue("A/B"));
		assertEquals("7", Etf.getChildAttr("a/b", "id"));
		assertSame(Etf.createIfNull("a"), Etf.getNode("A"));
		Etf.deleteChild("a/b");
		assertNull(Etf.getChildValue("a/b"));
		Etf.insert2Etf(Collections.singletonMap("k", null));
		// A null map value is written as the text null, under an uppercase tag.
		assertTrue(Etf.dumpETF().contains("<K>null</K>"));
	}

	@Test
	public void withPopsWhenTheRunnableThrows() {
		Element inner = DocumentHelper.createElement("inner");
		try {
			Etf.with(inner, () -> {
				Etf.setChildValue("x", "1");
				throw new IllegalStateException();
			});
			fail();
		} catch (IllegalStateException e) {
		}
		// with pops the inner tree even though the runnable threw, and the write went to inner,
		// not to the root.
		assertEquals("ROOT", Etf.peek().getName());
		assertEquals("1", inner.elementText("X"));
	}

	@Test
	public void listEntriesBecomeSiblingArrays() {
		Etf.insert2Etf("item", Arrays.asList(Collections.singletonMap("n", "1"), Collections.singletonMap("n", "2")));
		List items = Etf.childs("item");
		assertEquals(2, items.size());
		// The second of the two siblings is marked class="array", and each map's fields go inside
		// its own item, not at the top level.
		assertEquals("array", ((Element) items.get(1)).attributeValue("class"));
		assertEquals("2", ((Element) items.get(1)).elementText("N"));
		assertNull(Etf.getChildValue("n"));
	}

	@Test(expected = TdETFException.class)
	public void malformedXmlThrows() {
		Etf.push("<root>");
	}

	@Test
	public void keysAndVariables() {
		// A leading '#' names a variable, not a tree node; deleting a tree key returns null.
		Msg.set("#v", 5);
		Msg.set("c", "3");
		assertEquals(5, Msg.getVariable("v"));
		assertEquals("3", Msg.get("C"));
		assertEquals(5, Msg.delete("#v"));
		assertNull(Msg.delete("c"));
		assertNull(Msg.get("c"));
		Msg.setProcessId("p");
		assertEquals("p", Msg.getTmp("sys.code"));
		Msg.removeTmp("RetCod");
		assertEquals(0, Msg.getRetCod());
		// Once RetCod is removed, both ways of reading it give 0.
		assertEquals(0, Msg.getTmp("RetCod"));
		Msg.setRetCod(3);
		assertEquals(3, Msg.getRetCod());
	}

	@Test
	public void expIntReadsNumbersStringsAndBytes() {
		assertEquals(12, Msg.expInt("12"));
		assertEquals(1, Msg.expInt("abc"));
		Msg.set("#b", "7".getBytes());
		// "12" reads as a number, "abc" as the path to the node holding 1, and bytes as their
		// text; a Long value throws.
		assertEquals(7, Msg.expInt("#b"));
		Msg.set("#o", 1L);
		try {
			Msg.expInt("#o");
			fail();
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void expressions() {
		Object exp = Msg.parseExp("ABC");
		assertEquals("1", Msg.getExpValue(exp));
		assertNull(Msg.getExpValue("NONE"));
		// count() gives the number 1.0, whose text is "1", so Integer.valueOf gives 1.
		assertEquals(Integer.valueOf(1), Msg.getExpValue("count(ABC)", Integer.class));
		Msg.setExpValue(exp, "2");
		Msg.setExpValue("A/B", 3);
		assertEquals("2", Etf.getChildValue("abc"));
		assertEquals(Long.valueOf(3), Msg.getExpValue("A/B", Long.class));
	}

	@Test
	public void badExpressionsAreLogged() {
		List<String> errors = logged(Err.class);
		assertNull(Msg.parseExp(" "));
		assertNull(Msg.parseExp("A["));
		assertEquals(2, errors.size());
		assertTrue(errors.get(0).contains("空白"));
		// parseExp logs the bad input through Err and returns null, without throwing.
		assertTrue(errors.get(1).startsWith("表达式[A[]解析失败:"));
	}

	@Test
	public void messageLifecycle() {
		assertEquals("m1", Msg.getMessageId());
		assertEquals("app", Msg.getAppName());
		assertEquals("channel", Msg.getInstance(MsgContext.class).getChannelName());
		assertTrue(System.currentTimeMillis() - Msg.getStartTime() < 1000);
		Msg.setTimeOut(5000);
		assertTrue(Msg.leftTime() > 4000 && Msg.leftTime() <= 5000);
		List<String> lines = logged(Log.class);
		Etf.setChildValue("rate", "5%");
		Msg.dump();
		// Log formats only when args are given, so the '%' in "5%" passes through and the logged
		// line equals dumpETF.
		assertEquals(Arrays.asList(Etf.dumpETF()), lines);
	}

	@Test(expected = IllegalArgumentException.class)
	public void zeroTimeOutIsRejected() {
		Msg.setTimeOut(0);
	}
}
