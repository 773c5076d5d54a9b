/*
 * Stand-in for the vendor SDK client of the secure token service (com.fri.sonicom.sectoken,
 * com.fri.service.ZDTokenService) that InseCardServ binds to. It binds to that service by its
 * component name; where the vendor's app is not installed the bind fails.
 */
package com.fri.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class ZDTokenClientByInse {
	public static final String PACKAGE = "com.fri.sonicom.sectoken";
	public static final String SERVICE = "com.fri.service.ZDTokenService";
	private final Context context;
	private IBinder binder;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			binder = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	public ZDTokenClientByInse(Context context) {
		this.context = context;
	}

	/** @return whether the token service could be bound */
	public boolean bindTokenService() {
		if (context.getPackageManager().resolveService(new Intent().setComponent(new ComponentName(PACKAGE, SERVICE)), 0) == null) {
			return false;
		}
		bound = context.bindService(new Intent().setComponent(new ComponentName(PACKAGE, SERVICE)), connection, Context.BIND_AUTO_CREATE);
		return bound;
	}

	public void unbindTokenService() {
		if (bound) {
			context.unbindService(connection);
			bound = false;
			binder = null;
		}
	}
}
