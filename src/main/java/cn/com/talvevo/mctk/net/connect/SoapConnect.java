/*
 * Serves as the process-wide connector: it forwards a ConnectParam to the web-service connector
 * that WsConnectFactory returns for the param's mode, logs the raw result under the tag soap, and
 * hands it back as text or bytes. The instance is created lazily by the first synchronized
 * getInstance call and reused afterwards.
 */
package cn.com.talvevo.mctk.net.connect;

import android.text.TextUtils;

import cn.com.talvevo.mctk.log.config.MLog;
import cn.com.talvevo.mctk.net.ConnectParam;

/**
 * 后台服务链接
 */
public class SoapConnect extends SoapConnectService {
	private static IConnect instance = null;

	/**
	 * synchronized makes sure only one instance is ever built, even when the first calls race.
	 */
	public synchronized static IConnect getInstance() {
		if (SoapConnect.instance == null) {
			SoapConnect.instance = new SoapConnect();
		}
		return instance;
	}

	private SoapConnect() {

	}

	@Override
	public byte[] connServer(ConnectParam connParam) {
		String value = WsConnectFactory.getConnect(connParam.getMode()).requestService(connParam);
		MLog.i("soap", "result:" + value);
		// A null result and an empty one both become null here, so callers cannot tell them apart;
		// getBytes encodes with the platform default charset.
		if (!TextUtils.isEmpty(value)) {
			return value.getBytes();
		}
		return null;
	}

	@Override
	public byte[] connServer(ConnectParam connParam, int portId, int serialNum) {
		return null;
	}

	@Override
	public byte[] connServer(ConnectParam connParam, int port) {
		String value = WsConnectFactory.getConnect(connParam.getMode()).requestService(connParam,port);
		MLog.i("soap", "result:" + value);
		if (!TextUtils.isEmpty(value)) {
			return value.getBytes();
		}
		return null;
	}

	@Override
	public String connServerStr(ConnectParam connParam) {
		// Returns the connector's string unchanged, so it may be null or empty, unlike connServer,
		// which turns an empty result into null.
		String value = WsConnectFactory.getConnect(connParam.getMode()).requestService(connParam);
		MLog.i("soap", "result:" +value);
		return value;	}
	@Override
	public String connServerStr(ConnectParam connParam, int port) {
		String value = WsConnectFactory.getConnect(connParam.getMode()).requestService(connParam,port);
		MLog.i("soap", "result:" +value);
		return value;	}


}
