package cn.com.talvevo.mctk.lincense.signure;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether the licence check runs: it does when any filter asks for it (and when there
 * are no filters).
 */
public class LicFilterChain {
	private final List<LicFilter> filters = new ArrayList<LicFilter>();

	public void addFilter(LicFilter filter) {
		filters.add(filter);
	}

	public boolean doFilter() {
		if (filters.isEmpty()) {
			return true;
		}
		for (LicFilter f : filters) {
			if (f.needServCheck()) {
				return true;
			}
		}
		return false;
	}
}
