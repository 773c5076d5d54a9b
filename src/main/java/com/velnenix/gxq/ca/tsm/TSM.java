/*
 * Sends XML requests to a remote service over HTTP POST, with one method for each kind of request.
 * Each method turns a request bean into an XML body with Generate.GenerateXml and keeps that body
 * in the shared body field. It then wraps the body as a UTF-8 entity and posts it to url through
 * Generate.SendRequest. The application-list reply is parsed by Dom4jXml, and the APDU reply is
 * kept in apduCmd for getApduCmd to read afterwards.
 */
package com.velnenix.gxq.ca.tsm;

import com.velnenix.gxq.ca.bean.ApplicationListRequestBean;
import com.velnenix.gxq.ca.bean.ExecAPDUsRequestBean;
import com.velnenix.gxq.ca.bean.GetInformationRequestBean;
import com.velnenix.gxq.ca.bean.LoginBean;
import com.velnenix.gxq.ca.dom4j.Dom4jXml;
import com.velnenix.gxq.ca.util.Generate;
import com.velnenix.gxq.ca.util.NodeGenerate;

import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;

public class TSM {
    private StringBuilder body;
    private String apduCmd;
    /**
     * The endpoint comes from the tsm.url system property and falls back to the built-in default
     * when the property is unset.
     */
    private String url=System.getProperty("tsm.url","http://203.0.113.10:5180/tsm-c/mocam.do");
    private Generate generate=new Generate();
    private NodeGenerate nodeGenerate=new NodeGenerate();
    public String LoginOrRegister(LoginBean loginBean) throws IllegalAccessException {
        body=generate.GenerateXml(loginBean,"loginOrRegister","simota",null);
        StringEntity entity=new StringEntity(String.valueOf(body),"utf-8");
        String strResult=generate.SendRequest(url,entity);
        return strResult;
    }
    public void RequestApplicationList(ApplicationListRequestBean applicationListRequestBean) throws IllegalAccessException, DocumentException {
        body=generate.GenerateXml(applicationListRequestBean,"ApplicationListRequest","tsm",null);
        StringEntity entity=new StringEntity(String.valueOf(body),"utf-8");
        String strResult=generate.SendRequest(url,entity);
        Dom4jXml dom4jXml=new Dom4jXml();
        dom4jXml.setInfo(strResult);
        dom4jXml.getAppList();
    }
    public void RequestExecAPDUs(ExecAPDUsRequestBean execAPDUsRequestBean) throws IllegalAccessException {
        StringBuilder stringBuilder=new StringBuilder();
        if(execAPDUsRequestBean.getCardPOR()!=null){
            stringBuilder.append(nodeGenerate.CardPORXml(execAPDUsRequestBean.getCardPOR()));
        }
        if(execAPDUsRequestBean.getList()!=null){
            stringBuilder.append(nodeGenerate.CommandListXml(execAPDUsRequestBean.getList()));

        }
        // The nested CardPOR and command list have already been rendered by NodeGenerate, so they
        // are cleared here to make the reflective generator skip them, since it omits null fields.
        // They then appear only once, as the prebuilt node. This changes the caller's bean.
        execAPDUsRequestBean.setCardPOR(null);
        execAPDUsRequestBean.setList(null);
        body=generate.GenerateXml(execAPDUsRequestBean,"ExecAPDUsRequest","tsm",stringBuilder);
        StringEntity entity=new StringEntity(String.valueOf(body),"utf-8");
        apduCmd=generate.SendRequest(url,entity);
    }
    public void RequestGetInformation(GetInformationRequestBean requestBean) throws IllegalAccessException {
        body=generate.GenerateXml(requestBean,"GetInformationRequest","tsm",null);
        StringEntity entity=new StringEntity(String.valueOf(body),"utf-8");
        generate.SendRequest(url,entity);
    }

    public String getApduCmd() {
        return apduCmd;
    }
}
