/*
 * Android service that stores its running instance in a static field so other code can reach it
 * through getInstance. It also hands itself to bound clients through LocalBinder. The field is set
 * in onCreate and cleared in onDestroy. START_NOT_STICKY means the system does not recreate the
 * service after killing its process.
 */
package com.evtebex.electronwheel.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evtebex.electronwheel.util.AppEventLogger;

import org.apache.log4j.Logger;

public class EwMgrSvc extends Service {

    public static final String BLE_EW_DEV_KEY = "BLE_EW_DEV_KEY";
    public static final String EW_ASSIST_LEVEL = "EW_ASSIST_LEVEL";
    public static final String EW_BATTERY_LEVEL = "EW_BATTERY_LEVEL";
    private static final String TAG = EwMgrSvc.class.getSimpleName();
    /**
     * Set in onCreate and cleared in onDestroy. getInstance returns null while no service exists.
     */
    private static EwMgrSvc ewBleServiceInstance;
    private static final Logger log = AppEventLogger.getLogger(TAG);
    @Override
    public void onCreate() {
        super.onCreate();
        ewBleServiceInstance = this;
        log.debug("BLE service created");
    }

    public static EwMgrSvc getInstance() {
        return ewBleServiceInstance;
    }
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // No work is started from the intent; the service only exists to be reached.
        return Service.START_NOT_STICKY; // TODO: START_STICKY?
    }

    /**
     * One binder per service object, so every bind returns the same instance.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Binder handed to clients so they can get this service instance.
     */
    public class LocalBinder extends Binder {
        public EwMgrSvc getService() {
            return EwMgrSvc.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so that getInstance stops handing out a destroyed service.
        ewBleServiceInstance = null;
        log.debug("BLE service destroyed");
    }
}
