package cn.com.talvevo.mctk.auth.pojo;

/**
 * The certificate plug-in part of the gateway's challenge: the original to sign.
 */
public class CertPlugin {
	private String original;

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}
}
