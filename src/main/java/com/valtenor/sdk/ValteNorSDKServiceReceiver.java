package com.valtenor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

public class ValteNorSDKServiceReceiver extends BroadcastReceiver
{
	private static final String TAG = "ValteNorSDKServiceReceiver";
	private WeakReference<Context> mWeakContext;
	public ValteNorSDKServiceReceiver()
	{
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
	{
        Logger.Printer.verbose(TAG, "onReceive: %s", intent.getAction());
        
		// Only boot completion starts the service. Any other action is logged and ignored.
		if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
		{
			// Start the SDK
			startSDKService(context);
		}
    }

    private void startSDKService(Context context)
    {
		Logger.Printer.verbose(TAG, "startSDKService");
    	
		// Keep a weak reference to the context the service was started from
		mWeakContext = new WeakReference<>(context);
		
		// Create an intent
		Intent svc = new Intent(context, ValteNorSDKService.class);
		
		// Start the service
		context.startService(svc);
    }

    /**
     * Context order is the one kept at start, then the SDK application context, then the argument.
     */
    private void stopSDKService(Context context)
    {
		Logger.Printer.verbose(TAG, "stopSDKService");
    	
		// Prefer the context kept when the service was started
		if (mWeakContext != null && mWeakContext.get() != null)
		{
			context = mWeakContext.get();
		}
		else if (ValteNorSDK.getApplicationContext() != null)
		{
			// Fall back to the SDK's application context
			context = ValteNorSDK.getApplicationContext();
		}
		
		// Create an intent
		Intent svc = new Intent(context, ValteNorSDKService.class);
		
		// Stop the service
		context.stopService(svc);
		
		// Release the kept context reference
		if (mWeakContext != null)
		{
			// Cleared after stopping, so a later stop cannot reuse a stale context.
			mWeakContext.clear();
			mWeakContext = null;
		}
    }

    private void restartSDKService(Context context)
    {
		Logger.Printer.verbose(TAG, "restartSDKService");
    	
    	// Always stops. The service starts again only if the package below is installed; otherwise
    	// it stays stopped.
    	stopSDKService(context);
    	
		// Determine if the BLE SDK is installed
		PackageManager manager = context.getPackageManager();
		try
		{
		    // Serves only as an existence probe, and the returned info is discarded.
		    manager.getPackageInfo("com.valtenor.sdk.ble", PackageManager.GET_SERVICES);
		    startSDKService(context);
		    
		} catch (PackageManager.NameNotFoundException e) {
			Logger.Printer.verbose(TAG, "com.valtenor.sdk.ble not found: %s", e);
		}
    }
}
