package com.unionpay.acp.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the gateway SDK's settings, which no registry serves: reads acp_sdk.properties
 * from the classpath.
 */
public class SDKConfig {

	private static final SDKConfig CONFIG = new SDKConfig();

	private final Properties properties = new Properties();

	public static SDKConfig getConfig() {
		return CONFIG;
	}

	public void loadPropertiesFromSrc() {
		try (InputStream in = SDKUtil.resource("acp_sdk.properties")) {
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getFrontRequestUrl() {
		return properties.getProperty("acpsdk.frontTransUrl");
	}

	public String getBackRequestUrl() {
		return properties.getProperty("acpsdk.backTransUrl");
	}

	public String getSingleQueryUrl() {
		return properties.getProperty("acpsdk.singleQueryUrl");
	}

	public String getFileTransUrl() {
		return properties.getProperty("acpsdk.fileTransUrl");
	}

	/**
	 * The merchant's PKCS12 keystore, a classpath resource.
	 */
	public String getSignCertPath() {
		return properties.getProperty("acpsdk.signCert.path");
	}

	public String getSignCertPwd() {
		return properties.getProperty("acpsdk.signCert.pwd");
	}

	/**
	 * The certificate that checks the gateway's answers, a classpath resource.
	 */
	public String getValidateCertPath() {
		return properties.getProperty("acpsdk.validateCert.path");
	}
}
