/*
 * Serves the demo's consume, query, refund and file-transfer calls on a local HTTP port: each form
 * is checked with merchant.cer, consumes and refunds are kept in a list in memory, and each answer
 * is signed with gateway.p12. Records last only as long as the instance, so a restart forgets
 * earlier orders.
 */
package com.unionpay.acp.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the acp payment gateway, a server that can't be had here. It checks every posted
 * form with the merchant certificate (respCode 11 when that fails), records consumes (txnType 01)
 * and refunds (04) in memory, answers queries (00) and settlement files (76) from them, and signs
 * every answer with the gateway's key. Answers are form-urlencoded, but the one for the browser,
 * a page that posts the result to the order's frontUrl.
 */
public class GatewayStub implements HttpHandler {

	private static final String FRONT_RESULT = "version encoding signMethod txnType txnSubType bizType accessType merId orderId txnTime txnAmt currencyCode queryId traceNo traceTime settleDate";

	private final List<Map<String, String>> records = new ArrayList<Map<String, String>>();

	/**
	 * Listens on localhost, on the port given, by default the one of acp_sdk.properties.
	 */
	public static void main(String[] args) throws IOException {
		SDKConfig.getConfig().loadPropertiesFromSrc();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : new URL(SDKConfig.getConfig().getFrontRequestUrl()).getPort();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new GatewayStub());
		server.start();
		System.out.println("网关挡板已启动,端口:" + port);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> req = new TreeMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			String[] kv = pair.split("=", 2);
			req.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		String encoding = req.get("encoding");
		Map<String, String> res = new TreeMap<String, String>(req);
		res.remove("signature");
		res.put("respCode", "34");
		if (!SDKUtil.validate(req, encoding, "merchant.cer")) {
			res.put("respCode", "11");
		} else if (req.get("txnType").equals("01")) {
			res.putAll(record(req));
			res.keySet().retainAll(List.of(FRONT_RESULT.split(" ")));
			res.put("settleAmt", req.get("txnAmt"));
			res.put("settleCurrencyCode", req.get("currencyCode"));
			succeed(res);
			SDKUtil.sign(res, encoding, "gateway.p12", "gateway123");
			StringBuilder page = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">\n");
			page.append("<form method=\"post\" action=\"").append(req.get("frontUrl")).append("\">\n");
			for (Map.Entry<String, String> field : res.entrySet()) {
				page.append("<input type=\"hidden\" name=\"").append(field.getKey()).append("\" value=\"").append(field.getValue()).append("\"/>\n");
			}
			answer(exchange, "text/html", page.append("</form>\n</body></html>").toString(), encoding);
			return;
		} else if (req.get("txnType").equals("00")) {
			for (Map<String, String> known : records) {
				if (known.get("merId").equals(req.get("merId")) && known.get("orderId").equals(req.get("orderId")) && known.get("txnTime").equals(req.get("txnTime"))) {
					res.put("origRespCode", "00");
					res.put("queryId", known.get("queryId"));
					res.put("txnAmt", known.get("txnAmt"));
					res.put("settleDate", known.get("settleDate"));
					succeed(res);
				}
			}
		} else if (req.get("txnType").equals("04")) {
			for (Map<String, String> known : records) {
				if (known.get("txnType").equals("01") && known.get("queryId").equals(req.get("origQryId"))) {
					res.put("queryId", record(req).get("queryId"));
					succeed(res);
					break;
				}
			}
		} else if (req.get("txnType").equals("76")) {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry(req.get("settleDate") + ".txt"));
				for (Map<String, String> known : records) {
					if (known.get("settleDate").equals(req.get("settleDate"))) {
						String line = known.get("txnType") + " " + known.get("orderId") + " " + known.get("queryId") + " " + known.get("txnAmt") + "\n";
						out.write(line.getBytes("UTF-8"));
					}
				}
			}
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
				out.write(zip.toByteArray());
			}
			res.put("fileName", req.get("merId") + "_" + req.get("settleDate") + ".zip");
			res.put("fileContent", Base64.getEncoder().encodeToString(deflated.toByteArray()));
			succeed(res);
		}
		SDKUtil.sign(res, encoding, "gateway.p12", "gateway123");
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> field : res.entrySet()) {
			form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		answer(exchange, "application/x-www-form-urlencoded", form.toString(), encoding);
	}

	private static void succeed(Map<String, String> res) {
		res.put("respCode", "00");
		res.put("respMsg", "成功");
	}

	/**
	 * Records a consume or refund with a new queryId, traceNo, traceTime and settleDate (MMdd of
	 * txnTime).
	 */
	private Map<String, String> record(Map<String, String> req) {
		Map<String, String> known = new TreeMap<String, String>(req);
		String traceNo = String.format("%06d", records.size() + 1);
		known.put("queryId", req.get("txnTime") + traceNo);
		known.put("traceNo", traceNo);
		known.put("traceTime", req.get("txnTime").substring(4));
		known.put("settleDate", req.get("txnTime").substring(4, 8));
		records.add(known);
		return known;
	}

	private static void answer(HttpExchange exchange, String type, String text, String encoding) throws IOException {
		byte[] body = text.getBytes(encoding);
		exchange.getResponseHeaders().set("Content-Type", type + ";charset=" + encoding);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
