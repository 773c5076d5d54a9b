/*
 * Collects text in one static buffer that all callers share, one line per add, until reset empties
 * it.
 */
package cn.com.talvevo.mctk.auth.utils;

public class AuthProcessOut {
    public static StringBuffer sb=new StringBuffer();
    public static String switchFlag = "OPEN";
    
    public static void add(String text){
    	sb.append(text).append("\n");
    }

    public static String print(){
    	return sb.toString();
    }
    
    public static void reset(){
    	if(sb!=null){
    		int len=sb.length();
    		sb.delete(0,len);
    	}
    }
    
}
