/*
 * Builds a fixed consume request, signs it and prints an HTML form aimed at the configured front
 * request URL, so the output can be opened in a browser. The configuration is loaded first, before
 * signing and before the URL is read.
 */
package com.unionpay.acp.demo;

import com.unionpay.acp.sdk.SDKConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：前台消费请求，输出自动提交的表单
 */
public class Form_6_2_FrontConsume extends DemoBase {

	public static void main(String[] args) {

		SDKConfig.getConfig().loadPropertiesFromSrc();
		Map<String, String> data = new HashMap<String, String>();
		data.put("version", "5.0.0");
		data.put("encoding", "UTF-8");
		data.put("signMethod", "01");  // 证书方式验签
		data.put("txnType", "01");  // 消费
		data.put("txnSubType", "01");
		data.put("bizType", "000201");        //产品类型 
		data.put("channelType", "07"); // 渠道类型，07-PC，08-手机
		data.put("frontUrl", "https://pay.example:8088/user/888888.tran");
		data.put("backUrl", "https://pay.example:8088/user/565102.tran");
		data.put("accessType", "0");
		data.put("merId", "700000000000001");
		data.put("orderId", "D015090400000028");
		// txnTime uses the pattern yyyyMMddHHmmss, so a time of 17:34:00 makes the value end in
		// 173400.
		data.put("txnTime", "20150704173400");

		data.put("txnAmt", "1");
		data.put("currencyCode", "156");
		// 对请求参数进行签名
		Map<String, String> submitFormData = signData(data);
		String requestFrontUrl = SDKConfig.getConfig().getFrontRequestUrl();
		// The form fields come from the signed map, not from the original data map.
		String html = createHtml(requestFrontUrl, submitFormData);
		// 输出拼装好的html
		System.out.println(html);

	}
}
