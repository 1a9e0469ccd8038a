/*
 * Pairs a robot's open GATT connection with the characteristic that commands go to, as BleApi
 * stores it after service discovery. The characteristic is null when the robot service lacks it.
 */
package com.quavidex.crobot.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** One robot's ready link: its GATT connection and the characteristic that commands are written to. */
public class CommunicationChannelBean {
    private final BluetoothGatt mGatt;
    private final BluetoothGattCharacteristic mWriteCharacteristic;

    public CommunicationChannelBean(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
        mGatt = gatt;
        mWriteCharacteristic = writeCharacteristic;
    }

    public BluetoothGatt getmGatt() {
        return mGatt;
    }

    public BluetoothGattCharacteristic getmWriteCharacteristic() {
        return mWriteCharacteristic;
    }
}
