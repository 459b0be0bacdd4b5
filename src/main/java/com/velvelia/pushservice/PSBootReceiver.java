/*
 * Reacts to a broadcast by checking whether any running service's process name contains the
 * push-service package. On a match it calls PSService.PSRunApp with the context; if nothing
 * matches, it starts PSService with an explicit intent.
 */
package com.velvelia.pushservice;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class PSBootReceiver extends BroadcastReceiver{
	final static String LOG_TAG = "psvpush_UnityPlugin";
	@Override
	public void onReceive(Context context, Intent intent) {
		//Проверяем работает ли в фоновом режиме сервис доставки push-сообщений
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    // At most 200 running services are returned, so the scan covers no more than that many.
	    List<ActivityManager.RunningServiceInfo> runservices = am.getRunningServices(200);
	    Iterator<ActivityManager.RunningServiceInfo> psi = runservices.iterator();
	    boolean flag = false;
		while (psi.hasNext()) {
		  ActivityManager.RunningServiceInfo processinform = psi.next(); 
		  if(processinform.process.contains("velvelia.pushservice"))	//Ищем есть ли такой сервис
		  {
			  flag = true;
			  Log.d(LOG_TAG,"PSBootReceiver.onReceive.Сервис уже запущен");
			  // Runs once per matching entry, so several matching services produce several calls.
			  PSService.PSRunApp(context, true, 900000);
		  }
		}		
		if (!flag)	//если такого сервиса нету - запускаем
		{
			Log.d(LOG_TAG,"PSBootReceiver.onReceive.Запускаю новый сервис");
			Intent myIntent = new Intent(context, PSService.class);
			context.startService(myIntent);
		}
		Log.d(LOG_TAG,"PSBootReceiver.onReceive.ok");
	}
}
