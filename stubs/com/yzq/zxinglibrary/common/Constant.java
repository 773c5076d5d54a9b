// Stand-in for zxinglibrary's Constant (com.yzq.zxinglibrary.common), which is not served.
package com.yzq.zxinglibrary.common;

public class Constant {
    public static final String CODED_CONTENT = "codedContent";
}
