/*
 * Opens a GATT connection to a robot address. Once the robot service is discovered, it turns on
 * notifications and stores a channel for that address in Communication. Protocol, built with this
 * BleApi, sends commands through writeData and receives every notification and write completion
 * from the GATT callback. Connection changes are also broadcast as ACTION_DEVICE_CONNECT_STATUS.
 */
package com.quavidex.crobot.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/** The app's Bluetooth LE link to the robots: connects, keeps each ready channel, writes commands. */
public class BleApi {
    private static final String TAG = "BleApi";
    private static final String ACTION_DEVICE_CONNECT_STATUS = "ACTION_DEVICE_CONNECT_STATUS";
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing the enable
     * value to it asks the robot to send notifications.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    Communication mCommunication = new Communication();
    public Protocol mProtocol = new Protocol(this);

    public BleApi(Context context) {
        mContext = context.getApplicationContext();
    }

    public void connect(String addr) {
        BluetoothManager manager = mContext.getSystemService(BluetoothManager.class);
        // autoConnect false asks for a direct connection. Everything after this happens in
        // mGattCallback, and no channel exists until services are discovered.
        manager.getAdapter().getRemoteDevice(addr).connectGatt(mContext, false, mGattCallback);
    }

    public boolean isCommunicating(String addr) {
        return mCommunication.getCommunicationChannel(addr) != null;
    }

    /**
     * Writes the frames in list order on the channel's GATT. Returns false if the address has no
     * channel, the characteristic is null, or a write is refused, and in that case the later
     * frames are not sent. An empty list returns true.
     */
    public boolean writeData(String addr, BluetoothGattCharacteristic characteristic, List<byte[]> data) {
        CommunicationChannelBean channel = mCommunication.getCommunicationChannel(addr);
        if (channel == null || characteristic == null) {
            return false;
        }
        for (byte[] frame : data) {
            characteristic.setValue(frame);
            if (!channel.getmGatt().writeCharacteristic(characteristic)) {
                return false;
            }
        }
        return true;
    }

    private void broadcastConnectStatus() {
        mContext.sendBroadcast(new Intent(ACTION_DEVICE_CONNECT_STATUS));
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String addr = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery comes first; the channel is stored only in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Removing the channel makes isCommunicating false, and writeData fails for this
                // address until it connects again.
                mCommunication.removeCommunicationChannel(addr);
                gatt.close();
                broadcastConnectStatus();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(Protocol.BTSMARTSWEEPER_SERVICE);
            // On failure the connection stays open but no channel is stored, so writes to this
            // address keep returning false.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.e(TAG, "no robot service on " + gatt.getDevice().getAddress());
                return;
            }
            BluetoothGattCharacteristic notification = service.getCharacteristic(Protocol.BTSMARTSWEEPER_CHARACTERISTIC_NOTIFICATION);
            gatt.setCharacteristicNotification(notification, true);
            BluetoothGattDescriptor descriptor = notification.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
            String addr = gatt.getDevice().getAddress();
            // The channel is stored before the broadcast and the protocol's first commands, so
            // those commands find it.
            mCommunication.putCommunicationChannel(addr, new CommunicationChannelBean(gatt,
                    service.getCharacteristic(Protocol.BTSMARTSWEEPER_CHARACTERISTIC_WRITE)));
            broadcastConnectStatus();
            mProtocol.sendCmdAfterConnected(addr);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mProtocol.parseData(gatt.getDevice().getAddress(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Protocol receives the value just written, whatever the write's status.
            mProtocol.writeDataCallback(gatt.getDevice().getAddress(), characteristic.getValue());
        }
    };
}
