/*
 * Plain holder for the sign-in fields; each has a getter and a setter, and nothing is checked or
 * derived here.
 */
package cn.com.talvevo.mctk.auth.pojo;

/**
 * A sign-in to the gateway, sent as HTTP headers.
 */
public class AuthRequest {
	private String authmode;
	/**
	 * Upper-case field names carry through to the accessors (getALGID, setCERTB64, getSINGDATA),
	 * so code using them must keep that exact spelling.
	 */
	private String ALGID;
	private String SIGNALGID;
	private String CERTB64;
	private String SINGDATA;
	private String ORIGINAL;
	private String clientip;
	/**
	 * CustomAttributes starts with a capital, unlike the other mixed-case fields; its accessors
	 * are getCustomAttributes and setCustomAttributes.
	 */
	private String CustomAttributes;
	private String hardwarefinger;
	/**
	 * These snake_case names also shape their accessors: getClient_id, getRedirect_uri and
	 * getServer_token.
	 */
	private String client_id;
	private String redirect_uri;
	private String server_token;

	public String getAuthmode() {
		return authmode;
	}

	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}

	public String getALGID() {
		return ALGID;
	}

	/**
	 * Setters store the value as given, null included; no trimming or encoding takes place.
	 */
	public void setALGID(String ALGID) {
		this.ALGID = ALGID;
	}

	public String getSIGNALGID() {
		return SIGNALGID;
	}

	public void setSIGNALGID(String SIGNALGID) {
		this.SIGNALGID = SIGNALGID;
	}

	public String getCERTB64() {
		return CERTB64;
	}

	public void setCERTB64(String CERTB64) {
		this.CERTB64 = CERTB64;
	}

	public String getSINGDATA() {
		return SINGDATA;
	}

	public void setSINGDATA(String SINGDATA) {
		this.SINGDATA = SINGDATA;
	}

	public String getORIGINAL() {
		return ORIGINAL;
	}

	public void setORIGINAL(String ORIGINAL) {
		this.ORIGINAL = ORIGINAL;
	}

	public String getClientip() {
		return clientip;
	}

	public void setClientip(String clientip) {
		this.clientip = clientip;
	}

	public String getCustomAttributes() {
		return CustomAttributes;
	}

	public void setCustomAttributes(String CustomAttributes) {
		this.CustomAttributes = CustomAttributes;
	}

	public String getHardwarefinger() {
		return hardwarefinger;
	}

	public void setHardwarefinger(String hardwarefinger) {
		this.hardwarefinger = hardwarefinger;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

	public String getRedirect_uri() {
		return redirect_uri;
	}

	public void setRedirect_uri(String redirect_uri) {
		this.redirect_uri = redirect_uri;
	}

	public String getServer_token() {
		return server_token;
	}

	public void setServer_token(String server_token) {
		this.server_token = server_token;
	}
}
