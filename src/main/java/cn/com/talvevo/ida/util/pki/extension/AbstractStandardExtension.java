package cn.com.talvevo.ida.util.pki.extension;

/**
 * Base of the standard extensions: subclasses set OID and critical in their constructors and
 * encode their own value.
 */
public abstract class AbstractStandardExtension implements Extension {

	protected String OID = null;

	protected boolean critical = false;

	public String getOID() {
		return OID;
	}

	public boolean getCritical() {
		return critical;
	}

	public void setCritical(boolean critical) {
		this.critical = critical;
	}
}
