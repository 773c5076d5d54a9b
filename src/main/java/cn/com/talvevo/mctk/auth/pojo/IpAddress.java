package cn.com.talvevo.mctk.auth.pojo;

/**
 * An address range of an application (isdomain "0" = IP addresses, else host names).
 */
public class IpAddress {
	private String startAddre;
	private String endAddre;
	private String isdomain;

	public String getStartAddre() {
		return startAddre;
	}

	public void setStartAddre(String startAddre) {
		this.startAddre = startAddre;
	}

	public String getEndAddre() {
		return endAddre;
	}

	public void setEndAddre(String endAddre) {
		this.endAddre = endAddre;
	}

	public String getIsdomain() {
		return isdomain;
	}

	public void setIsdomain(String isdomain) {
		this.isdomain = isdomain;
	}
}
