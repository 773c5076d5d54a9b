package cn.com.talvevo.mctk.lincense.signure;

import java.util.ArrayList;
import java.util.List;

/**
 * The checks of a stored licence beyond its signature. The licence file carries no dates, so
 * there are none.
 */
public class CheckerFactory {
	public static List<CheckerInf> getCheckerList() {
		return new ArrayList<CheckerInf>();
	}
}
