/*
 * Creates one BleApi for the whole process when the app starts and sets its protocol's handler, so
 * every robot reply reaches the screens as a broadcast. Screens reach that same link through
 * getBleApiService and read the last reply through getDeviceInfo.
 */
package com.quavidex.crobot;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavidex.crobot.ble.BleApi;
import com.quavidex.crobot.ble.DeviceInfo;

/** Holds the app's BleApi and hands the robot's replies on to the screens as broadcasts. */
public class BtSmartSweeperApplication extends Application {
    private BleApi mBleApi;
    private DeviceInfo mDeviceInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        mBleApi = new BleApi(this);
        // The handler is bound to the main looper, so handleMessage runs on the UI thread
        // whichever thread the protocol posts from. Message codes other than 1 and 2 are dropped.
        mBleApi.mProtocol.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // The field is set before the broadcast, so a receiver that calls
                    // getDeviceInfo already sees the new value.
                    mDeviceInfo = (DeviceInfo) msg.obj;
                    sendBroadcast(new Intent("getdeviceinfo").putExtra("deviceinfo", mDeviceInfo));
                } else if (msg.what == 2) {
                    sendBroadcast(new Intent("getTime").putExtra("time", (byte[]) msg.obj));
                }
            }
        });
    }

    public BleApi getBleApiService() {
        return mBleApi;
    }

    /** The robot's last device info; null until it first answers. */
    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }
}
