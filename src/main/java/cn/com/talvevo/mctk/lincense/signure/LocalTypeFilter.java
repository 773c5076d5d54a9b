package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.util.PropertiesUtil;

/**
 * The local rule: the licence is checked whenever the settings require one.
 */
public class LocalTypeFilter implements LicFilter {
	@Override
	public boolean needServCheck() {
		return PropertiesUtil.isL();
	}
}
