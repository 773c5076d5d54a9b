/*
 * Plain holder for one application entry; as GwReponseParse fills it, each text field is the
 * trimmed element text, or null when the element is absent.
 */
package cn.com.talvevo.mctk.auth.pojo;

import java.util.Map;

/**
 * An application the gateway lets the user reach: its server, access type ("1" = address ranges,
 * "2" = named), attributes (raw and by name), protocol, transfer mode and alias.
 */
public class AppInfo {
	private String appServerAddress;
	/**
	 * Kept as text, so any numeric use must parse it first.
	 */
	private String appServerPort;
	/**
	 * Stored exactly as the gateway sends it; nothing here checks it against the values listed
	 * above.
	 */
	private String access_type;
	private AppAddress appAddress;
	/**
	 * Attribute values keyed by each attribute's name attribute, with the trimmed text as value.
	 */
	private Map<String, Object> attributeMap;
	/**
	 * The whole attributes element as XML text; it is null when the gateway sent none, and
	 * attributeMap is then empty.
	 */
	private String attributes;
	private String protocol_type;
	private String trans_mode;
	private String alias;

	public String getAppServerAddress() {
		return appServerAddress;
	}

	public void setAppServerAddress(String appServerAddress) {
		this.appServerAddress = appServerAddress;
	}

	public String getAppServerPort() {
		return appServerPort;
	}

	public void setAppServerPort(String appServerPort) {
		this.appServerPort = appServerPort;
	}

	public String getAccess_type() {
		return access_type;
	}

	public void setAccess_type(String access_type) {
		this.access_type = access_type;
	}

	public AppAddress getAppAddress() {
		return appAddress;
	}

	public void setAppAddress(AppAddress appAddress) {
		this.appAddress = appAddress;
	}

	public Map<String, Object> getAttributeMap() {
		return attributeMap;
	}

	public void setAttributeMap(Map<String, Object> attributeMap) {
		this.attributeMap = attributeMap;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	public String getProtocol_type() {
		return protocol_type;
	}

	public void setProtocol_type(String protocol_type) {
		this.protocol_type = protocol_type;
	}

	public String getTrans_mode() {
		return trans_mode;
	}

	public void setTrans_mode(String trans_mode) {
		this.trans_mode = trans_mode;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
