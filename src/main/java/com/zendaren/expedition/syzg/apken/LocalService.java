package com.zendaren.expedition.syzg.apken;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The service clientapp binds while the game runs. */
public class LocalService extends Service {
	private final IBinder binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
