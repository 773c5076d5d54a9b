/*
 * Plain bean for one command: application AID and version, a command ID, the original SE ID and a
 * package name, each read and written through its own getter and setter.
 */
package com.velnenix.gxq.ca.nodebean;

public class Command {
	private String		AppAID;
	
	private String		AppVersion;

	/**
	 * Boxed Integer, so it stays null until it is set.
	 */
	private Integer		CommandID;
	private String		originalSEID;
	
	private String		PackageName;
		
	public String getAppAID() {
		return AppAID;
	}
	public void setAppAID(String appAID) {
		AppAID = appAID;
	}
	public String getAppVersion() {
		return AppVersion;
	}
	public void setAppVersion(String appVersion) {
		AppVersion = appVersion;
	}
	public Integer getCommandID() {
		return CommandID;
	}
	public void setCommandID(Integer commandID) {
		CommandID = commandID;
	}
	public String getOriginalSEID() {
		return originalSEID;
	}
	public void setOriginalSEID(String originalSEID) {
		this.originalSEID = originalSEID;
	}
	public String getPackageName() {
		return PackageName;
	}
	public void setPackageName(String packageName) {
		PackageName = packageName;
	}

	
}
