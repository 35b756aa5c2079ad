/*
 * Runs the demo's jobs in order against the local gateway from GatewayStub, started once for the
 * class. The tests run in name order and share state through static fields: a_ keeps the front
 * page, d_ posts that page and keeps the gateway's result, and e_ and g_ read that result's
 * queryId. A test run on its own, without those before it, has nothing to work from.
 */
package com.unionpay.acp.demo;

import static org.junit.Assert.*;

import com.unionpay.acp.sdk.GatewayStub;
import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Msg;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The demo's jobs in the order a user takes them, against the gateway stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {

	/**
	 * Order fields as space-separated key=value pairs for PAIR; consume, query and refund reuse
	 * the same merId, orderId and txnTime, so the gateway can match its records.
	 */
	private static final String ORDER = "version=5.0.0 encoding=UTF-8 signMethod=01 merId=700000000000001 orderId=D015090400000028 txnTime=20150704173400";

	/**
	 * Set by a_ and read by d_.
	 */
	private static String page;

	/**
	 * Set by d_; e_ and g_ compare its queryId with what later steps return.
	 */
	private static Map<String, String> result;

	@BeforeClass
	public static void startGateway() throws Exception {
		// Also loads acp_sdk.properties and listens on the port of the configured front URL; the
		// server keeps running for the rest of the JVM.
		GatewayStub.main(new String[0]);
	}

	@After
	public void popTrees() {
		// Steps run through RunStep push a tree and leave it there, so each test empties the stack
		// until peek gives null.
		while (Etf.peek() != null) {
			Etf.pop();
		}
	}

	/**
	 * A word key, then a value with no spaces: "txnAmt=100" gives txnAmt → 100. A value can't hold
	 * a space.
	 */
	private static final String PAIR = "(\\w+)=(\\S+)";

	/**
	 * Reads the name and value of each input in a page, as createHtml and the gateway write them.
	 */
	private static final String INPUT = "name=\"([^\"]*)\" value=\"([^\"]*)\"";

	private static Map<String, String> fields(String regex, String text) {
		// Insertion order follows the text; a repeated key keeps its last value.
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
		// Each field becomes <key>value</key> under <msg>: {merId=1} gives
		// <msg><merId>1</merId></msg>.
		StringBuilder xml = new StringBuilder("<msg>");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			xml.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</").append(field.getKey()).append('>');
		}
		File file = File.createTempFile("msg", ".xml");
		Files.write(file.toPath(), xml.append("</msg>").toString().getBytes(StandardCharsets.UTF_8));
		// RunStep.main reloads the properties and starts a new message each time, then leaves the
		// step's RetCod in Msg.
		RunStep.main(new String[] { step, file.getPath() });
		return Msg.getRetCod();
	}

	@Test
	public void a_frontConsumePageCarriesTheSignedOrder() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The step prints the page to System.out, so output is caught here and restored in finally
		// even if main throws.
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
		// The hidden fields must verify against the merchant certificate, which shows the page
		// carries the signed order.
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
		// Added after parsing, because PAIR can't read a value made of a space.
		data.put("blank", " ");
		Map<String, String> signed = DemoBase.signData(data);
		assertFalse(signed.containsKey("blank"));
		// Still verifies, so the signature covers only the entries that were kept.
		assertTrue(SDKUtil.validate(signed, "UTF-8", "merchant.cer"));
	}

	@Test
	public void d_frontResultFromTheGatewayIsChecked() throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> field : fields(INPUT, page).entrySet()) {
			// Posts the page's fields as a browser would; each field gets a leading '&', and
			// substring(1) drops the first.
			form.append('&').append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		HttpURLConnection browser = (HttpURLConnection) new URL(SDKConfig.getConfig().getFrontRequestUrl()).openConnection();
		browser.setDoOutput(true);
		try (OutputStream out = browser.getOutputStream()) {
			out.write(form.substring(1).getBytes("UTF-8"));
		}
		// The gateway answers with a page whose hidden inputs hold the signed result.
		result = fields(INPUT, new String(browser.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(0, run("FrontRcvResponse", result));
		Map<String, String> changed = new LinkedHashMap<String, String>(result);
		changed.put("txnAmt", "2");
		// Changing txnAmt after signing must make the step fail with RetCod 1.
		assertEquals(1, run("FrontRcvResponse", changed));
	}

	@Test
	public void e_queryFindsTheOrder() throws Exception {
		String query = ORDER + " txnType=00 txnSubType=00 bizType=000000 accessType=0";
		assertEquals(0, run("Form_6_5_Query", fields(PAIR, query)));
		assertEquals(result.get("queryId"), Etf.getChildValue("QUERYID"));
		assertEquals("00", Etf.getChildValue("ORIGRESPCODE"));
		// Orderid X015090400000028 was never consumed, so the gateway finds no record and the step
		// returns 1.
		assertEquals(1, run("Form_6_5_Query", fields(PAIR, query.replace("D0150", "X0150"))));
	}

	@Test
	public void f_refundNeedsTheOrder() throws Exception {
		String refund = ORDER + " txnType=04 txnSubType=00 frontUrl=http://shop/front backUrl=http://shop/back txnAmt=1";
		Field settings = SDKConfig.class.getDeclaredField("properties");
		settings.setAccessible(true);
		((Properties) settings.get(SDKConfig.getConfig())).clear();
		assertEquals(0, getOrderInfo.Form_6_4_Refund("5.0.0", "UTF-8", "01", "04", "00", "http://shop/front", "http://shop/back", "700000000000001", "D015090400000028", "20150704173400", "1"));
		assertEquals(0, run("Form_6_4_Refund", fields(PAIR, refund)));
		assertEquals(1, run("Form_6_4_Refund", fields(PAIR, refund.replace("D0150", "X0150"))));
	}

	@Test
	public void g_settlementFileListsConsumeAndRefund() throws Exception {
		File dir = Files.createTempDirectory("settle").toFile();
		String file = "version=5.0.0 encoding=UTF-8 signMethod=01 txnType=76 txnSubType=01 merId=700000000000001 settleDate=0704"
				+ " txnTime=20150705080000 upopFileType=00 upopBizType=000000 upopAccessType=0 upopFileName=settle.zip upopFileZip=" + dir;
		assertEquals(0, run("Form_6_6_FileTransfer", fields(PAIR, file)));
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(dir, "settle.zip").toPath()))) {
			zip.getNextEntry();
			String listing = new String(zip.readAllBytes(), "UTF-8");
			assertTrue(listing.contains("01 D015090400000028 " + result.get("queryId")));
			// Each line reads txnType orderId queryId txnAmt; the refund's order id is the one the
			// refund step builds.
			assertTrue(listing.contains("04 TD0150904000000281 "));
		}
	}
}
