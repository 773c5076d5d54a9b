package cn.com.talvevo.android.ida.util.pki.cipher.param;

/**
 * Parameter of a key-pair Mechanism on the card: the CKID that ties the key pair to its
 * certificate (used when userCKID is set) and the label.
 */
public class GenKeyAttribute_Android {
	private boolean userCKID;
	private String ckID;
	private String ckLable;

	public boolean isUserCKID() {
		return userCKID;
	}

	public void setUserCKID(boolean userCKID) {
		this.userCKID = userCKID;
	}

	public String getCkID() {
		return ckID;
	}

	public void setCkID(String ckID) {
		this.ckID = ckID;
	}

	public String getCkLable() {
		return ckLable;
	}

	public void setCkLable(String ckLable) {
		this.ckLable = ckLable;
	}
}
