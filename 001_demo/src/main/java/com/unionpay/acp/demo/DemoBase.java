package com.unionpay.acp.demo;

import com.unionpay.acp.sdk.SDKUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.apache.commons.lang.StringUtils;

/**
 * What the demos share: signing, the browser form, posting to the gateway and the settlement file.
 */
public class DemoBase {

	/**
	 * Returns the non-blank entries, signed with the data's encoding.
	 */
	public static Map<String, String> signData(Map<String, String> contentData) {
		// Blank values (null, empty or whitespace) are dropped before signing, so they take no
		// part in the signature. The caller's map is left as it was.
		Map<String, String> submitFormData = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : contentData.entrySet()) {
			if (StringUtils.isNotBlank(entry.getValue())) {
				submitFormData.put(entry.getKey(), entry.getValue());
			}
		}
		// Signing comes last because an entry added afterwards would not be covered by the
		// signature.
		SDKUtil.sign(submitFormData, submitFormData.get("encoding"));
		return submitFormData;
	}

	/**
	 * A page whose form posts the fields as hidden inputs to action, submitted on load.
	 */
	public static String createHtml(String action, Map<String, String> hiddens) {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"/></head>\n");
		// The page submits itself on load, so the browser carries the fields to action without a
		// click.
		html.append("<body onload=\"document.forms[0].submit()\">\n<form action=\"").append(action).append("\" method=\"post\">\n");
		for (Map.Entry<String, String> entry : hiddens.entrySet()) {
			html.append("<input type=\"hidden\" name=\"").append(entry.getKey()).append("\" value=\"").append(entry.getValue()).append("\"/>\n");
		}
		return html.append("</form>\n</body></html>").toString();
	}

	/**
	 * POSTs the fields form-urlencoded (UTF-8) to url, and reads the form-urlencoded answer.
	 */
	public static Map<String, String> submitUrl(Map<String, String> data, String url) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			// Only the first pair goes without '&'. Values are URL-encoded, keys go as they stand:
			// b="x y" is sent as b=x+y.
			form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		Map<String, String> resData = new HashMap<String, String>();
		try (InputStream in = connection.getInputStream()) {
			for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
				// Each pair splits at its first '=' only. Every pair of the answer must contain an
				// '='.
				String[] kv = pair.split("=", 2);
				resData.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return resData;
	}

	/**
	 * Base64-decodes and inflates the answer's fileContent, written as fileName in fileDirectory.
	 */
	public static void deCodeFileContent(Map<String, String> resData, String fileDirectory, String fileName) throws IOException {
		// fileContent is zlib-deflated bytes. Inflating only undoes that layer, so the file holds
		// whatever the gateway deflated.
		byte[] zipped = Base64.getDecoder().decode(resData.get("fileContent"));
		try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(zipped))) {
			File dir = new File(fileDirectory);
			// The result is not checked. An existing directory is fine, and a directory that can't
			// be made fails at the write.
			dir.mkdirs();
			Files.write(new File(dir, fileName).toPath(), in.readAllBytes());
		}
	}
}
