/*
 * Asks for the Bluetooth permissions, then either uses the robot address saved earlier or runs one
 * LE scan filtered on the robot service and saves the first match's address. Both paths end in
 * showScreens, which puts the time and reservation fragments in place and connects the shared
 * BleApi to the saved address. The scanner field is the only state, and it is non-null only while
 * a scan runs.
 */
package com.quavidex.crobot.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;

import com.quavidex.crobot.BtSmartSweeperApplication;
import com.quavidex.crobot.R;
import com.quavidex.crobot.ble.Protocol;
import com.quavidex.crobot.fragment.ReservationSettingFragment;
import com.quavidex.crobot.fragment.TimeSettingFragment;
import com.quavidex.crobot.utils.SharePreferecnceUtil;

import java.util.Collections;

/**
 * The app's start: links to the saved robot, or scans for one that advertises the robot service and
 * saves its address; then shows the time and reservation screens.
 */
public class MainActivity extends Activity {
    /**
     * From Android 12 on, scanning and connecting each need their own runtime permission; older
     * releases need only fine location for LE scans.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};

    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // A result that arrives after the scan was stopped finds the field null and is
            // ignored, so the address is saved and the screens are built only once.
            if (mScanner == null) {
                return;
            }
            mScanner.stopScan(this);
            mScanner = null;
            // The address must be saved before showScreens, because showScreens reads it back from
            // preferences; on the next launch start then skips the scan.
            SharePreferecnceUtil.setMacAddress(MainActivity.this, result.getDevice().getAddress());
            showScreens();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (allGranted()) {
            start();
        } else {
            requestPermissions(PERMISSIONS, 0);
        }
    }

    /**
     * The request code and results are ignored and the grants are checked again. If any permission
     * is refused, nothing starts and the activity stays empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (allGranted()) {
            start();
        }
    }

    private boolean allGranted() {
        for (String permission : PERMISSIONS) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void start() {
        if (SharePreferecnceUtil.getMacAddress(this) != null) {
            showScreens();
            return;
        }
        mScanner = getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(Protocol.BTSMARTSWEEPER_SERVICE)).build();
        mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
    }

    private void showScreens() {
        getFragmentManager().beginTransaction()
                .replace(R.id.fl_time, new TimeSettingFragment())
                .replace(R.id.fl_reservation, new ReservationSettingFragment())
                .commit();
        ((BtSmartSweeperApplication) getApplication()).getBleApiService().connect(SharePreferecnceUtil.getMacAddress(this));
    }
}
