package cn.com.talvevo.mctk.lincense.signure;

/**
 * The platform rule: every Android app embedding the toolkit needs a licence.
 */
public class SystemFilter implements LicFilter {
	@Override
	public boolean needServCheck() {
		return true;
	}
}
