package cn.com.talvevo.mctk.auth.pojo;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A QR-code authorization: the code scanned from the other device's screen, confirmed with this
 * client's gateway token.
 */
public class AuthorizeRequest {
	private String token;
	private String qrCode;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	/** &lt;authorizeRequest&gt;&lt;token/&gt;&lt;qrCode/&gt;&lt;/authorizeRequest&gt; */
	public String generateXML() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("authorizeRequest");
		root.addElement("token").setText(token == null ? "" : token);
		root.addElement("qrCode").setText(qrCode == null ? "" : qrCode);
		return doc.asXML();
	}
}
