/*
 * Parses an XML string once with setInfo and reads the shared document: the SessionID, the APDU
 * texts under APDUList, and the text of a named element found by a tree walk; it can also append a
 * child to the root or dump nodes. setInfo must run first, because every other method reads the
 * document field.
 */
package com.velnenix.gxq.ca.dom4j;

import android.util.Log;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Dom4jXml {
	private Document document;
	/**
	 * Filled only by getApduAll, so getApduSUM and getApduSize give null and 0 until that call has
	 * run.
	 */
	private String[] apduAll;
	private int nodes_size;
	private String command = null;
	/**
	 * Set by the walk in getCommandText; getName clears it before each walk, so a name that is
	 * never found yields null.
	 */
	private String command_word = null;
	
	public void setInfo(String xmlInfo) throws DocumentException{
		document = DocumentHelper.parseText(xmlInfo); 
	}	
	
	public String[] getApduSUM(){
		return apduAll; 
	}
	
	public void getAppList(){
		int appNo;
		Element root = document.getRootElement();
		Element appInfoList = root.element("AppInfoList");		
		List<Element> ars = appInfoList.elements("AppInfo");
		Log.e("list", "List:"+ars.size());
		appNo = 1;
		for(Element ar : ars){
			Log.e("APP", "*************** APP NO "+appNo +" "+ ar.elementText("appName")+" ***********");
			getNodes(ar); 
			appNo++;
			Log.e("APP", "******************** THIS APP END **************************");
		}
	}
	
	public void getNodes(Element node){ 
		String s = node.getTextTrim();
		// Blank or whitespace-only text is printed as the word NULL.
		s = s.equals("")?"NULL":s;	     
	    System.out.println(node.getName() + " :" + s);    
	    //同时迭代当前节点下面的所有子节点 
	    //使用递归     
	    List<Attribute> al = node.attributes();
	    //遍历当前节点下的所有节点属性     
	    for (Attribute at : al) {
	        String name = at.getName();         
	        String value = at.getValue();         
	        System.out.println("属性名称：" + name + "属性值：" + value);      
	    }

	    List<Element> listElement = node.elements();
	    //遍历所有子节点     
	    for (Element e : listElement) {
	        getNodes(e);   
	    }
	}
	
	public String getSessionID(){
		Element root = document.getRootElement();
		String sessionID = root.elementText("SessionID");
		return sessionID;
	}
	
	public void getApduAll(){
		Element root = document.getRootElement();
		Element apduList = root.element("APDUList");
		List<Element> apdus = apduList.elements("APDU");
		nodes_size = apdus.size();
		apduAll = new String[nodes_size];
		Log.e("list", "List:"+apdus.size());
		int i = 0;
		for(Element apdu : apdus){ 
			// getStringValue joins the text of the APDU and all of its descendants, not only its
			// direct text.
			apduAll[i] = apdu.getStringValue();
			i++;
		}
	}
	
	public int getApduSize(){
		return nodes_size; 
	} 
	
	public void getCommandText(Element node){ 
		String s = node.getTextTrim();
		s = s.equals("")?"NULL":s;  

	    // A later match overwrites an earlier one, so when several elements share this name the
	    // last one in document order wins, and an empty one gives the string NULL.
	    if(command.equals(node.getName())){
	    	command_word = s;
	    }	            
	    List<Element> listElement = node.elements();
	    //遍历所有子节点     
	    for (Element e : listElement) {
	        getCommandText(e);   
	    }
	}  
	
	public String getName(String command_name){
		command = command_name; 
		command_word = null;
		Element root = document.getRootElement();
		getCommandText(root);		
		return command_word;
	}
	
	public void addNodes(String rootName, String text){ 
		Element root = document.getRootElement();
		Element node = root.addElement(rootName); 
		node.setText(text);
	}
}
