/*
 * Parses the gateway's XML answer to a QR-code authorization into an error code and message.
 * fromXML builds the object from raw bytes, and isSuccess then tests the code; every read failure,
 * including empty input, surfaces as PNXAuthClientException C0200501.
 */
package cn.com.talvevo.mctk.auth.pojo;

import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;

import java.io.ByteArrayInputStream;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The gateway's answer to a QR-code authorization: error code ("0" = authorized) and message.
 */
public class AuthorizeResult {
	private String errorcode;
	private String errormsg;

	public String getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(String errorcode) {
		this.errorcode = errorcode;
	}

	public String getErrormsg() {
		return errormsg;
	}

	public void setErrormsg(String errormsg) {
		this.errormsg = errormsg;
	}

	public boolean isSuccess() {
		// The constant comes first, so a null errorcode (element absent) gives false instead of a
		// NullPointerException.
		return "0".equals(errorcode);
	}

	/** @throws PNXAuthClientException C0200501 when there is no readable answer */
	public static AuthorizeResult fromXML(byte[] xml) throws PNXAuthClientException {
		if (xml == null || xml.length == 0) {
			throw new PNXAuthClientException("C0200501");
		}
		try {
			SAXReader reader = new SAXReader();
			// Any answer that declares a DOCTYPE fails to parse, so no DTD or entity definitions
			// in it are processed.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = reader.read(new ByteArrayInputStream(xml)).getRootElement();
			AuthorizeResult r = new AuthorizeResult();
			// elementTextTrim yields null for a missing child element, which leaves isSuccess
			// false.
			r.setErrorcode(root.elementTextTrim("errorcode"));
			r.setErrormsg(root.elementTextTrim("errormsg"));
			return r;
		} catch (Exception e) {
			// Malformed XML and parser setup failures share this code; the cause is kept.
			throw new PNXAuthClientException("C0200501", e);
		}
	}
}
