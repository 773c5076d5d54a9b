/*
 * Turns the gateway's XML answers into AskInfo and AuthResult objects using dom4j. Every public
 * method goes through root, which reports empty input and any parse failure as C0200501.
 * getAskInfo copies fields without judging the error code. parseAuthXml throws on a non-zero code
 * and otherwise builds one AppInfo per appinfo element through appInfo. Absent elements come back
 * as null fields, while the application array, attribute map, address list and port list are
 * always set, possibly empty.
 */
package cn.com.talvevo.mctk.auth.netConfig;

import cn.com.talvevo.mctk.auth.exception.PNXAuthClientException;
import cn.com.talvevo.mctk.auth.pojo.AppAddress;
import cn.com.talvevo.mctk.auth.pojo.AppInfo;
import cn.com.talvevo.mctk.auth.pojo.AskInfo;
import cn.com.talvevo.mctk.auth.pojo.AuthResult;
import cn.com.talvevo.mctk.auth.pojo.CertPlugin;
import cn.com.talvevo.mctk.auth.pojo.IpAddress;
import cn.com.talvevo.mctk.auth.pojo.PortScope;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads the gateway's XML answers.
 * <pre>
 * clientAsk:  &lt;response&gt;&lt;errorcode/&gt;&lt;errormsg/&gt;&lt;certplugin&gt;&lt;original/&gt;&lt;/certplugin&gt;&lt;/response&gt;
 * clientAuth: &lt;response&gt;&lt;errorcode/&gt;&lt;errormsg/&gt;&lt;token/&gt;&lt;proxyPort/&gt;
 *             &lt;appinfos&gt;&lt;appinfo&gt;&lt;appServerAddress/&gt;&lt;appServerPort/&gt;&lt;access_type/&gt;&lt;protocol_type/&gt;
 *             &lt;trans_mode/&gt;&lt;alias/&gt;&lt;attributes&gt;&lt;attribute name=""&gt;value&lt;/attribute&gt;&lt;/attributes&gt;
 *             &lt;appAddress&gt;&lt;ip startAddre="" endAddre="" isdomain=""/&gt;&lt;port startPort="" endPort=""/&gt;&lt;/appAddress&gt;
 *             &lt;/appinfo&gt;&lt;/appinfos&gt;&lt;/response&gt;
 * OAuth:      the clientAuth form; token carries the code or the service token
 * </pre>
 */
public class GwReponseParse {

	/**
	 * Null and zero-length input both fail before parsing; the feature makes the parser reject any
	 * document that declares a DOCTYPE, which also ends in C0200501.
	 */
	private static Element root(byte[] xml) throws PNXAuthClientException {
		if (xml == null || xml.length == 0) {
			throw new PNXAuthClientException("C0200501");
		}
		try {
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return reader.read(new ByteArrayInputStream(xml)).getRootElement();
		} catch (Exception e) {
			throw new PNXAuthClientException("C0200501", e);
		}
	}

	public static AskInfo getAskInfo(byte[] xml) throws PNXAuthClientException {
		Element root = root(xml);
		AskInfo ask = new AskInfo();
		// The error code is copied, not checked, so callers must test it themselves.
		ask.setErrorcode(root.elementTextTrim("errorcode"));
		ask.setErrormsg(root.elementTextTrim("errormsg"));
		Element plugin = root.element("certplugin");
		// certplugin is optional, so the challenge may be absent and getCertplugin then returns
		// null.
		if (plugin != null) {
			CertPlugin cp = new CertPlugin();
			cp.setOriginal(plugin.elementTextTrim("original"));
			ask.setCertplugin(cp);
		}
		return ask;
	}

	/** @throws PNXAuthClientException C0200501 with the gateway's message when it refuses */
	public static AuthResult parseAuthXml(byte[] xml) throws PNXAuthClientException {
		Element root = root(xml);
		String code = root.elementTextTrim("errorcode");
		// A missing errorcode counts as success; only a present value other than "0" fails, e.g.
		// errorcode 12 with errormsg busy gives the description "[12] busy".
		if (code != null && !"0".equals(code)) {
			throw new PNXAuthClientException("C0200501", "[" + code + "] " + root.elementTextTrim("errormsg"));
		}
		AuthResult r = new AuthResult();
		r.setToken(root.elementTextTrim("token"));
		r.setProxyPort(root.elementTextTrim("proxyPort"));
		List<AppInfo> apps = new ArrayList<AppInfo>();
		Element infos = root.element("appinfos");
		if (infos != null) {
			for (Element e : infos.elements("appinfo")) {
				apps.add(appInfo(e));
			}
		}
		// An absent appinfos element still yields an empty array, never null.
		r.setAppinfos(apps.toArray(new AppInfo[0]));
		return r;
	}

	/**
	 * OAuth answers share the clientAuth layout, so the same parse and error rule apply.
	 */
	public static AuthResult parseOAuthXml(byte[] xml) throws PNXAuthClientException {
		return parseAuthXml(xml);
	}

	private static AppInfo appInfo(Element e) {
		AppInfo a = new AppInfo();
		a.setAppServerAddress(e.elementTextTrim("appServerAddress"));
		a.setAppServerPort(e.elementTextTrim("appServerPort"));
		a.setAccess_type(e.elementTextTrim("access_type"));
		a.setProtocol_type(e.elementTextTrim("protocol_type"));
		a.setTrans_mode(e.elementTextTrim("trans_mode"));
		a.setAlias(e.elementTextTrim("alias"));
		Map<String, Object> attrs = new HashMap<String, Object>();
		Element attributes = e.element("attributes");
		if (attributes != null) {
			// The raw XML of the attributes element is kept alongside the name map; a repeated
			// name keeps the last value, and an attribute with no name goes under the null key.
			a.setAttributes(attributes.asXML());
			for (Element at : attributes.elements("attribute")) {
				attrs.put(at.attributeValue("name"), at.getTextTrim());
			}
		}
		// The map and the address lists are set even when empty, so consumers need not null-check
		// them.
		a.setAttributeMap(attrs);
		Element addr = e.element("appAddress");
		AppAddress address = new AppAddress();
		List<IpAddress> ips = new ArrayList<IpAddress>();
		List<PortScope> ports = new ArrayList<PortScope>();
		if (addr != null) {
			for (Element ip : addr.elements("ip")) {
				IpAddress i = new IpAddress();
				// Range ends and the domain flag are copied as strings; attributeValue gives null
				// for a missing attribute.
				i.setStartAddre(ip.attributeValue("startAddre"));
				i.setEndAddre(ip.attributeValue("endAddre"));
				i.setIsdomain(ip.attributeValue("isdomain"));
				ips.add(i);
			}
			for (Element p : addr.elements("port")) {
				PortScope s = new PortScope();
				s.setStartPort(p.attributeValue("startPort"));
				s.setEndPort(p.attributeValue("endPort"));
				ports.add(s);
			}
		}
		address.setIpList(ips);
		address.setTcpPorts(ports);
		a.setAppAddress(address);
		return a;
	}
}
