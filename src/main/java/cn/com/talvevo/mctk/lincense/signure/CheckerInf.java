package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

/**
 * A check of a stored licence beyond its signature.
 */
public interface CheckerInf {
	void check() throws PNXLicException;
}
