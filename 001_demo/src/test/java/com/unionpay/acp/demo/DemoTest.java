package com.unionpay.acp.demo;

import static org.junit.Assert.*;

import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The demo's jobs in the order a user takes them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

	private static final String ORDER = "version=5.0.0 encoding=UTF-8 signMethod=01 merId=700000000000001 orderId=D015090400000028 txnTime=20150704173400";

	private static String page;

	@After
	public void popTrees() {
		while (Etf.peek() != null) {
			Etf.pop();
		}
	}

	private static final String PAIR = "(\\w+)=(\\S+)";

	private static final String INPUT = "name=\"([^\"]*)\" value=\"([^\"]*)\"";

	private static Map<String, String> fields(String regex, String text) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile(regex).matcher(text);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		return fields;
	}

	/**
	 * Runs the step, as RunStep's main, on an XML of the fields; returns RetCod.
	 */
	private static int run(String step, Map<String, String> fields) throws Exception {
		StringBuilder xml = new StringBuilder("<msg>");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</").append(field.getKey()).append('>');
		}
		File file = File.createTempFile("msg", ".xml");
		Files.write(file.toPath(), xml.append("</msg>").toString().getBytes(StandardCharsets.UTF_8));
		RunStep.main(new String[] { step, file.getPath() });
		return Msg.getRetCod();
	}

	@Test
	public void a_frontConsumePageCarriesTheSignedOrder() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Form_6_2_FrontConsume.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		page = printed.toString("UTF-8");
		assertTrue(page.contains("action=\"" + SDKConfig.getConfig().getFrontRequestUrl() + "\""));
		Map<String, String> form = fields(INPUT, page);
		assertEquals("D015090400000028", form.get("orderId"));
		assertTrue(SDKUtil.validate(form, "UTF-8", "merchant.cer"));
	}

	@Test
	public void b_frontConsumeStepWritesTheSignedFields() throws Exception {
		Map<String, String> order = fields(PAIR, ORDER + " txnType=01 txnSubType=01 frontUrl=http://shop/front backUrl=http://shop/back txnAmt=100");
		assertEquals(0, run("Form_6_2_FrontConsume", order));
		assertEquals(SDKConfig.getConfig().getFrontRequestUrl(), Etf.getChildValue("REQUESTFRONTURL"));
		assertNotNull(Etf.getChildValue("SIGNATURE"));
		assertNotNull(Etf.getChildValue("CERTID"));
	}

	@Test
	public void c_signDataLeavesOutBlankValues() {
		Map<String, String> data = fields(PAIR, "encoding=UTF-8 merId=1");
		data.put("blank", " ");
		Map<String, String> signed = DemoBase.signData(data);
		assertFalse(signed.containsKey("blank"));
		assertTrue(SDKUtil.validate(signed, "UTF-8", "merchant.cer"));
	}
}
