/*
 * Builds XML request bodies from bean objects by reflection and posts them over HTTP. GenerateXml
 * writes the bean's non-empty declared fields as namespaced child elements under a root element
 * named by eventname, optionally preceded by a prebuilt node. SendRequest posts the resulting
 * entity as text/xml and returns the response body as a UTF-8 string.
 */
package com.velnenix.gxq.ca.util;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Generate {
    /**
     * Collects declared field names in reflection order. GenerateXml pairs this list index by
     * index with the array from a second getDeclaredFields call.
     */
    private List getAttributeNames(Object object){
        List list=new ArrayList();
        Field[] fields = object.getClass().getDeclaredFields();
        for(Field field:fields){
            field.setAccessible(true);
            list.add(field.getName());
        }
        return list;
    }
    public StringBuilder GenerateXml(Object object,String eventname,String packagename,StringBuilder node) throws IllegalAccessException {
        StringBuilder xml=new StringBuilder();
        xml.append("<");
        xml.append(packagename);
        xml.append(":");
        xml.append(eventname);
        xml.append(" xmlns:");
        xml.append(packagename);
        xml.append("=\"http://www.chinamobile.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.chinamobile.com ..\\xsds\\exec-apdus-req.xsd\">");
        // The prebuilt node, if any, goes right after the opening tag and before the field
        // elements.
        if(node!=null){
            xml.append("\n");
            xml.append(node);
        }
        List list=getAttributeNames(object);
        Field[] fields = object.getClass().getDeclaredFields();
        for(int i=0;i<list.size();i++){
            Field field=fields[i];
            field.setAccessible(true);
            Object value = field.get(object);
            // Null fields and empty strings are skipped, and other values are written as their
            // toString text as is. For example, a field userId holding "7" with prefix tsm becomes
            // <tsm:userId>7</tsm:userId>.
            if(value!=null&&!"".equals(value)){
                xml.append("\n<");
                xml.append(packagename);
                xml.append(":");
                xml.append(list.get(i));
                xml.append(">");
                xml.append(value);
                xml.append("</");
                xml.append(packagename);
                xml.append(":");
                xml.append(list.get(i));
                xml.append(">");
            }
        }
        xml.append("\n</");
        xml.append(packagename);
        xml.append(":");
        xml.append(eventname);
        xml.append(">");
        System.out.println(list);
        System.out.println(xml);
        return xml;
    }
    public String SendRequest(String url, StringEntity entity){
        // Returns null when the request fails with an IOException. A new client is created for
        // each call, and its connection manager is shut down in finally.
        String strResult=null;
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        post.setEntity(entity);
        post.setHeader("Content-Type","text/xml");
        try {
            HttpResponse response = client.execute(post);
            HttpEntity httpEntity=response.getEntity();
            strResult=EntityUtils.toString(httpEntity,"UTF-8");
            System.out.println("\n"+strResult);
        } catch (IOException e) {
            System.out.println("请求失败");
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return strResult;
    }
}
