package cn.com.talvevo.android.ida.util.pki.cipher.lib.KeyType;

import android.content.Context;

import cn.com.talvevo.mctk.log.config.MLog;

import com.fri.service.ZDTokenClientByInse;

public class InseCardServ {
	    private static String TAG="InseCardServ";

		/**
		 * Lazily created by getInstance. There is no synchronization.
		 */
		public static InseCardServ cardServ;

		private InseCardServ(Context mContext) {
	
		}

	
		/**
		 * Stays null until init is called. onBind before init throws NullPointerException.
		 */
		ZDTokenClientByInse mZDTokenClient;

		public  void init(Context context) {
			mZDTokenClient = new ZDTokenClientByInse(context);
			
		}
		

	

		public static InseCardServ getInstance(Context mContext) {
			if (cardServ == null) {
				MLog.e(TAG, "cardServ == null ,mContext:"+mContext);
				// The context matters only on the first call and is not stored.
				cardServ = new InseCardServ(mContext);
			}else{
				MLog.e(TAG, "cardServ != null");
			}
			return cardServ;
		}
		


	    
	    
		
		public boolean onBind() {
			
			// Used only in log messages.
			String strServiceName ="com.fri.sonicom.sectoken:com.fri.service.ZDTokenService";

			if(mZDTokenClient.bindTokenService()) {
		    	MLog.e(TAG,"Bind ok --  "+strServiceName);
				try {
					// Blocks the calling thread for one second after a successful bind. An
					// interrupt is logged and true is still returned.
					Thread.sleep(1000);
					MLog.e(TAG,"sleep 1000 ms....");
				} catch (Throwable e) {		
					MLog.e(TAG, "sleep", e);		
					MLog.e(TAG,"sleep 1000 ms....");
				}
				return true;
				
			} else{
				MLog.e(TAG,"Bind error -- "+strServiceName);
	    		return false;
	    	}
			
		}



		public void onUnbind() {
			MLog.e(TAG,"---------------- onUnbind ok  --  ");
			if (mZDTokenClient!=null) {
				 mZDTokenClient.unbindTokenService();
				 // Cleared here, so init must run again before the next onBind.
				 mZDTokenClient=null;	
			}
		}
	    
	
	}
