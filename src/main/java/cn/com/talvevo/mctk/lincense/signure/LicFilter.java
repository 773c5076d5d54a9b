package cn.com.talvevo.mctk.lincense.signure;

/**
 * One rule of the licence filter chain.
 */
public interface LicFilter {
	/** @return true when this rule asks for the licence to be checked with the server */
	boolean needServCheck();
}
