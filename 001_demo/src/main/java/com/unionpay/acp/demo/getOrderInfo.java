/*
 * Provides five static entry points, each found by its @Named name, that take inputs from named
 * parameters or the Etf context. They use the signing and submit helpers inherited from DemoBase
 * and report an int status: 0 for success, 1 for a failed check or a caught exception, and 2 when
 * the file-transfer reply code is not "00". Results go back to the caller by writing keys into
 * Etf. The refund first runs a query to get the original transaction's queryId, then sends the
 * refund with it.
 */
package com.unionpay.acp.demo;

import com.unionpay.acp.sdk.SDKConfig;
import com.unionpay.acp.sdk.SDKUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;

public class getOrderInfo extends DemoBase {

	/**
	 * Builds and signs a front consume request but does not send it; the caller reads
	 * requestFrontUrl and the signed fields from Etf to render the form. It returns 0 once every
	 * value is written, and 1 if loading, signing or writing throws.
	 */
	@Named("Form_6_2_FrontConsume")
	public static int Form_6_2_FrontConsume(@Named("version") String version,
			@Named("encoding") String encoding,
			@Named("signMethod") String signMethod,
			@Named("txnType") String txnType,
			@Named("txnSubType") String txnSubType,
			@Named("frontUrl") String frontUrl,
			@Named("backUrl") String backUrl,
			@Named("merId") String merId,
			@Named("orderId") String orderId,
			@Named("txnAmt") String txnAmt,
			@Named("txnTime") String txnTime

	) {
		try {
			SDKConfig.getConfig().loadPropertiesFromSrc();
			Map<String, String> data = new HashMap<String, String>();
			data.put("version", version);
			data.put("encoding", encoding);
			data.put("signMethod", signMethod);
			data.put("txnType", txnType);
			data.put("txnSubType", txnSubType);
			data.put("bizType", "000201");        //产品类型 
			data.put("channelType", "07");
			data.put("frontUrl", frontUrl);
			data.put("backUrl", backUrl);
			data.put("accessType", "0");
			data.put("merId", merId);
			data.put("orderId", orderId);
			// txnTime is taken from the current clock in yyyyMMddHHmmss form, so 17:34:00 ends the
			// value with 173400.
			data.put("txnTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			data.put("txnAmt", txnAmt);
			data.put("currencyCode", "156");
			// 对请求参数进行签名
			Map<String, String> submitFormData = signData(data);
			
			String requestFrontUrl = SDKConfig.getConfig().getFrontRequestUrl();
			Etf.setChildValue("requestFrontUrl", requestFrontUrl);
			
			// 除bizType外，签名后的参数全部写回上下文
			for(String key : submitFormData.keySet()){
				if(!key.equals("bizType")){
					Etf.setChildValue(key, submitFormData.get(key));
				}
			}
		} catch (Exception e) {
			return 1;
		}
		return 0;
	}

	/**
	 * Checks the gateway's front reply: fields stored in Etf under upper-case keys are copied into
	 * a map under camel-case names and checked with SDKUtil.validate. Only a valid signature
	 * together with RESPCODE "00" gives 0.
	 */
	@Named("FrontRcvResponse")
	public static int FrontRcvResponse() {
		// The lower-case "encoding" key is read here, unlike the upper-case keys below, and is
		// passed to validate.
		String encoding = Etf.getChildValue("encoding");
		Map<String, String> valideData = new HashMap<String, String>(23);

		valideData.put("txnType", Etf.getChildValue("TXNTYPE"));
		valideData.put("respCode", Etf.getChildValue("RESPCODE"));
		valideData.put("currencyCode", Etf.getChildValue("CURRENCYCODE"));
		valideData.put("merId", Etf.getChildValue("MERID"));
		valideData.put("settleDate", Etf.getChildValue("SETTLEDATE"));
		valideData.put("txnSubType", Etf.getChildValue("TXNSUBTYPE"));
		valideData.put("txnAmt", Etf.getChildValue("TXNAMT"));
		valideData.put("version", Etf.getChildValue("VERSION"));
		// accNo is added only when present, while the other fields are put even when their value
		// is null.
		if (Etf.getChildValue("ACCNO") != null)
			valideData.put("accNo", Etf.getChildValue("ACCNO"));
		valideData.put("signMethod", Etf.getChildValue("SIGNMETHOD"));
		valideData.put("certId", Etf.getChildValue("CERTID"));
		valideData.put("settleAmt", Etf.getChildValue("SETTLEAMT"));
		valideData.put("settleCurrencyCode",
				Etf.getChildValue("SETTLECURRENCYCODE"));
		valideData.put("traceTime", Etf.getChildValue("TRACETIME"));
		valideData.put("encoding", Etf.getChildValue("ENCODING"));
		valideData.put("bizType", Etf.getChildValue("BIZTYPE"));
		valideData.put("respMsg", Etf.getChildValue("RESPMSG"));
		valideData.put("traceNo",Etf.getChildValue("TRACENO"));
		valideData.put("queryId",Etf.getChildValue("QUERYID"));
	    valideData.put("signature",Etf.getChildValue("SIGNATURE"));
	    valideData.put("orderId",Etf.getChildValue("ORDERID"));
	    valideData.put("accessType",Etf.getChildValue("ACCESSTYPE"));
	    valideData.put("txnTime",Etf.getChildValue("TXNTIME"));
	    
		Log.info("银联返回参数:"+valideData.toString());
		Log.info("组装银联返回的参数，开始验签");
		try {
			// 验证签名
			if (!SDKUtil.validate(valideData, encoding)) {
				return 1;
			} else {
				Log.info("银联验签通过");
				// 应答码为00表示交易成功
				if ("00".equals(Etf.getChildValue("RESPCODE"))) {
					Log.info("银联返回成功:"+Etf.getChildValue("RESPCODE"));
					return 0;
				} else {
					Log.info("银联返回失败:"+Etf.getChildValue("RESPCODE"));
					return 1;
				}
			}
		} catch (Exception e) {
			return 1;
		}

	}

	/**
	 * Sends a signed single-query request through submitUrl and waits for the reply. With reply
	 * code "00", every reply key except bizType is written into Etf and 0 is returned; any other
	 * code gives 1.
	 */
	@Named("Form_6_5_Query")
	public static int Form_6_5_Query(@Named("version") String version,
			@Named("encoding") String encoding,
			@Named("signMethod") String signMethod,
			@Named("txnType") String txnType,
			@Named("txnSubType") String txnSubType,
			@Named("bizType") String bizType,
			@Named("accessType") String accessType,
			@Named("merId") String merId,
			@Named("orderId") String orderId,
			@Named("txnTime") String txnTime,
			@Named("queryId") String queryId) {
		try {
			SDKConfig.getConfig().loadPropertiesFromSrc();
			
			Map<String, String> data = new HashMap<String, String>();
			data.put("version", version);       
			data.put("encoding", encoding);       
			data.put("signMethod", signMethod);
			data.put("txnType", txnType);         
			data.put("txnSubType", txnSubType);
			data.put("bizType", bizType);         
			data.put("accessType", accessType);      
			data.put("merId", merId);
			data.put("orderId", orderId);
			data.put("txnTime", txnTime);

			// data is replaced by the signed map, so the log below shows what was sent.
			data = signData(data);
			String url = SDKConfig.getConfig().getSingleQueryUrl();
			Map<String, String> resmap = submitUrl(data, url);
			Log.info("交易查询报文=[%s]",data.toString());
			Log.info("应答报文=[%s]",resmap.toString());
			// If the reply has no respCode, get returns null and equals throws
			// NullPointerException, which the catch turns into 1.
			if (resmap.get("respCode").equals("00")) {
				for(String key : resmap.keySet()){
					if(!key.equals("bizType")){
						Etf.setChildValue(key, resmap.get(key));
					}
				}
				return 0;
			}
		} catch (Exception e) {
			return 1;
		}
		// Reached when the reply code is not "00".
		return 1;
	}
	
	/**
	 * Runs in two steps: a signed query finds the original order's queryId, then a refund request
	 * that points at it is sent to the back request URL. It returns 0 only if both replies carry
	 * "00".
	 */
	@Named("Form_6_4_Refund")
	public static int Form_6_4_Refund(@Named("version") String version,
			@Named("encoding") String encoding,
			@Named("signMethod") String signMethod,
			@Named("txnType") String txnType,
			@Named("txnSubType") String txnSubType,
			@Named("frontUrl") String frontUrl,
			@Named("backUrl") String backUrl,
			@Named("merId") String merId,
			@Named("orderId") String orderId,
			@Named("txnTime") String txnTime,
			@Named("txnAmt") String txnAmt
			){
		try {
			SDKConfig.getConfig().loadPropertiesFromSrc();
			// The query uses fixed version, encoding, signMethod and type values, not the method's
			// parameters; only merId, orderId and txnTime come from the caller.
			Map<String, String> findData = new HashMap<String, String>();
			findData.put("version", "5.0.0");       
			findData.put("encoding", "UTF-8");       
			findData.put("signMethod", "01");
			findData.put("txnType", "00");         
			findData.put("txnSubType", "00");
			findData.put("bizType", "000000");         
			findData.put("channelType", "07");  
			findData.put("accessType", "0");      
			findData.put("merId", merId);
			findData.put("orderId", orderId);
			findData.put("txnTime", txnTime);
			findData = signData(findData);
			String findurl = SDKConfig.getConfig().getSingleQueryUrl();
			Map<String, String> findResmap = submitUrl(findData, findurl);
			// This is logged before respCode is checked, so it also appears when the query failed.
			Log.info("原交易查询成功:respCode=[%s],queryId=[%s]",findResmap.get("respCode"),findResmap.get("queryId"));
			if(findResmap.get("respCode").equals("00")){
				Map<String, String> data = new HashMap<String, String>();
				data.put("version", version);       
				data.put("encoding", encoding);       
				data.put("signMethod", signMethod);
				data.put("txnType", txnType);         
				data.put("txnSubType", txnSubType);
				data.put("bizType", "000201");         
				data.put("channelType", "07");         
				data.put("frontUrl", frontUrl);
				data.put("backUrl", backUrl);
				data.put("accessType", "0");      
				data.put("merId", merId);
				// origQryId ties the refund to the transaction found by the query.
				data.put("origQryId", findResmap.get("queryId"));
				// The refund gets its own order number: orderId D015090400000028 becomes
				// TD0150904000000281.
				data.put("orderId", "T"+orderId+"1");
				data.put("txnTime", txnTime);
				data.put("txnAmt", txnAmt);
				data.put("currencyCode", "156");
				data = signData(data);
				String url = SDKConfig.getConfig().getBackRequestUrl();
				Map<String, String> resmap = submitUrl(data, url);
				Log.info("交易查询报文=[%s]",data.toString());
				Log.info("应答报文=[%s]",resmap.toString());
				// A failed query or a non-"00" refund reply both fall through to return 1.
				if(resmap.get("respCode").equals("00")){
					return 0;
				}
			}
		} catch (Exception e) {
			return 1;
		}
		return 1;
	}
	/**
	 * Requests the file for settleDate, with the upop* values sent as bizType, accessType and
	 * fileType, and posts it to the file transfer URL. On reply code "00" the reply goes to
	 * deCodeFileContent with upopFileZip and upopFileName.
	 */
	@Named("Form_6_6_FileTransfer")
	public static int Form_6_6_FileTransfer(@Named("version") String version,
			@Named("encoding") String encoding,
			@Named("signMethod") String signMethod,
			@Named("txnType") String txnType,
			@Named("txnSubType") String txnSubType,
			@Named("merId") String merId,
			@Named("settleDate") String settleDate,
			@Named("txnTime") String txnTime,
			@Named("upopFileType") String upopFileType,
			@Named("upopFileZip") String upopFileZip,
			@Named("upopFileName") String upopFileName,
			@Named("upopBizType") String upopBizType,
			@Named("upopAccessType") String upopAccessType
			) {
		// The configuration is loaded outside the try, so an exception here propagates to the
		// caller instead of returning 1.
		SDKConfig.getConfig().loadPropertiesFromSrc();
		
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("version", version);              
			data.put("encoding", encoding);              
			data.put("signMethod", signMethod);
			data.put("txnType", txnType);         
			data.put("txnSubType", txnSubType);
			data.put("bizType", upopBizType);
			data.put("accessType", upopAccessType);      
			data.put("merId", merId);
			data.put("settleDate", settleDate);
			data.put("txnTime", txnTime);
			data.put("fileType", upopFileType);
			data = signData(data);             
			String url = SDKConfig.getConfig().getFileTransUrl();
			
			Log.info("请求地址=[%s]",url);
			Log.info("请求报文=[%s]",data.toString());

			Map<String, String> resmap = submitUrl(data, url);
			Log.info("应答报文=[%s]",resmap.toString());
			// 2 marks a reply the gateway rejected, apart from 1, which marks an exception.
			if (!resmap.get("respCode").equals("00")) {
				return 2;
			} else {
				// If deCodeFileContent throws, the catch below returns 1 instead of 0.
				deCodeFileContent(resmap, upopFileZip,upopFileName);
				return 0;
			}

		} catch (Exception e) {
			// Only the exception message is logged, not the stack trace.
			Log.info("catch=[%s]",e.getMessage());
			return 1;
		}
		
	}

}
