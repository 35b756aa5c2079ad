package com.unionpay.acp.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the gateway SDK's signing, which no registry serves. signMethod 01: the entries
 * sorted by key, without signature and null values, joined as k=v with '&amp;', signed
 * SHA1withRSA, Base64 as signature; certId is the signing certificate's serial number.
 */
public class SDKUtil {

	static InputStream resource(String path) {
		return SDKUtil.class.getClassLoader().getResourceAsStream(path);
	}

	/**
	 * Signs data with the configured merchant keystore.
	 */
	public static void sign(Map<String, String> data, String encoding) {
		SDKConfig config = SDKConfig.getConfig();
		sign(data, encoding, config.getSignCertPath(), config.getSignCertPwd());
	}

	/**
	 * Puts certId and signature into data, with the key and certificate of a PKCS12 keystore.
	 */
	public static void sign(Map<String, String> data, String encoding, String keyStorePath, String password) {
		try (InputStream in = resource(keyStorePath)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password.toCharArray());
			String alias = keyStore.aliases().nextElement();
			data.put("certId", ((X509Certificate) keyStore.getCertificate(alias)).getSerialNumber().toString());
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign((PrivateKey) keyStore.getKey(alias, password.toCharArray()));
			signature.update(signedText(data).getBytes(encoding));
			data.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("签名失败", e);
		}
	}

	/**
	 * Checks data with the configured gateway certificate.
	 */
	public static boolean validate(Map<String, String> data, String encoding) {
		return validate(data, encoding, SDKConfig.getConfig().getValidateCertPath());
	}

	/**
	 * True only when certId is the certificate's serial number and the signature verifies.
	 */
	public static boolean validate(Map<String, String> data, String encoding, String certPath) {
		try (InputStream in = resource(certPath)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			if (data.get("signature") == null || !cert.getSerialNumber().toString().equals(data.get("certId"))) {
				return false;
			}
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(cert);
			signature.update(signedText(data).getBytes(encoding));
			return signature.verify(Base64.getDecoder().decode(data.get("signature")));
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException("验签失败", e);
		}
	}

	private static String signedText(Map<String, String> data) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(data).entrySet()) {
			if (entry.getValue() != null && !entry.getKey().equals("signature")) {
				text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return text.toString();
	}
}
