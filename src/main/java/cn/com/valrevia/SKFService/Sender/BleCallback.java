/*
 * Keeps the last connection status from the ValreviaSim callback in a static field shared by every
 * caller; getState reads it, resetBleState puts it back to -1, and the message and write callbacks
 * do nothing.
 */
package cn.com.valrevia.SKFService.Sender;

import android.util.Log;

import com.valrevia.sim.sdk.ValreviaSimCallback;

public class BleCallback implements ValreviaSimCallback{
	private static BleCallback bleCallback=null;
	private static int state=-1;
	private BleCallback(){}
	public static BleCallback getInstance(){
		if(bleCallback==null){
			bleCallback=new BleCallback();
		}
		return bleCallback;
	}
	public static int getState(){
		return state;
	}
	@Override
	public void onConnectionStateChange(int status) {
		Log.e("CA_CERT","BLE状态: "+status);
		state=status;
	}
	@Override
	public void onMsgBack(String num, String msg) {
	}
	@Override
	public void onMsgBack(byte[] bytes) {
	}
	@Override
	public void onMsgWrite(int status) {
	}
	public static void resetBleState(){
		state=-1;
	}
}
