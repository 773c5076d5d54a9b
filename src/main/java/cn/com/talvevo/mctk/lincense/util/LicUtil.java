package cn.com.talvevo.mctk.lincense.util;

import android.content.Context;

import cn.com.talvevo.android.ida.util.pki.util.DevUtil;
import cn.com.talvevo.mctk.lincense.bean.Lic;
import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The licence request and answer (XML) and the licence file's place.
 * <pre>
 * request:  &lt;licRequest&gt;&lt;hardId/&gt;&lt;packageName/&gt;&lt;osType&gt;android&lt;/osType&gt;[&lt;orgName/&gt;&lt;orgCode/&gt;]&lt;/licRequest&gt;
 * answer:   &lt;licResponse&gt;&lt;result&gt;true|false&lt;/result&gt;&lt;errorMessage/&gt;&lt;hardId/&gt;&lt;signature/&gt;&lt;/licResponse&gt;
 * </pre>
 */
public class LicUtil {
	public static String TAG = "mctk_lic";
	public static final String LIC_FILE = "mctk.lic";
	private static String orgName;
	private static String orgCode;

	/** the organisation sent with the next requests (register with organisation) */
	public static void setOrg(String name, String code) {
		orgName = name;
		orgCode = code;
	}

	public static File licFile(Context context) {
		return new File(context.getFilesDir(), LIC_FILE);
	}

	/** @throws PNXLicException C0400002 when there is no licence file */
	public static void isExistAsniFile(Context context) throws PNXLicException {
		// every check starts here: the issuer's certificate is read from this context's assets
		AsniUtil.setContext(context);
		File f = licFile(context);
		if (!f.isFile() || f.length() == 0) {
			throw new PNXLicException("C0400002", "no licence file");
		}
	}

	public static String requestXml(Context context) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("licRequest");
		root.addElement("hardId").setText(DevUtil.getDevIDFilter(context));
		root.addElement("packageName").setText(context.getPackageName());
		root.addElement("osType").setText("android");
		if (orgName != null) {
			root.addElement("orgName").setText(orgName);
		}
		if (orgCode != null) {
			root.addElement("orgCode").setText(orgCode);
		}
		return doc.asXML();
	}

	/** @return the licence in the answer, or null when the answer is not a licence answer */
	public static Lic parseXml(byte[] response) throws PNXLicException {
		if (response == null || response.length == 0) {
			return null;
		}
		Element root;
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = reader.read(new ByteArrayInputStream(response)).getRootElement();
		} catch (Exception e) {
			throw new PNXLicException("C0400002", "licence answer unreadable");
		}
		if (!"licResponse".equals(root.getName())) {
			return null;
		}
		Lic lic = new Lic();
		lic.setResult(root.elementTextTrim("result"));
		lic.setErrorMessage(root.elementTextTrim("errorMessage"));
		lic.setHardId(root.elementTextTrim("hardId"));
		lic.setSignature(root.elementTextTrim("signature"));
		return lic;
	}
}
