package com.quavidex.crobot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.quavidex.crobot.ble.Protocol;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Stand-in for the robot vacuum, a device that is not rebuilt here: it plays the robot through
 * Robolectric's Bluetooth shadows. It advertises Protocol's service at an address of its own, accepts
 * the link, keeps its own settings, applies the command frames 0x01 to 0x07 and answers 0x20 (device
 * info) and 0x0D (clock) with frames computed from its settings. Its clock stands still.
 */
public class Robot {
    public static final String ADDRESS = "0C:1D:2E:3F:40:51";

    public byte sleepSwitch;
    public byte cleaningMode;
    public byte direction;
    public byte backCharge;
    public byte battery;
    /** The schedule: bit7 loop clean, bit0 Monday … bit6 Sunday; its time in 24-hour form. */
    public byte reservation;
    public byte reservationHour;
    public byte reservationMinute;
    /** The clock: week 1 (Monday) to 7 (Sunday), hour 0 to 23. */
    public byte week;
    public byte hour;
    public byte minute;

    private BluetoothGattCharacteristic notification;
    private BluetoothGattCallback app;

    public Robot() {
        reset();
    }

    /** The first settings: sleep switch on, a loop-clean schedule on weekends at 8:30, Tuesday 13:05. */
    private void reset() {
        sleepSwitch = 1;
        cleaningMode = 0;
        direction = 1;
        backCharge = 0;
        battery = 10;
        reservation = (byte) 0xE0;
        reservationHour = 8;
        reservationMinute = 30;
        week = 2;
        hour = 13;
        minute = 5;
    }

    /** Switches Bluetooth on and puts the robot up: advertising its service and accepting a link. */
    public Robot putUp() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        UUID service = Protocol.BTSMARTSWEEPER_SERVICE;
        byte[] advertising = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits()).array();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertising), -50, 0));
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return this;
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(Protocol.BTSMARTSWEEPER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(Protocol.BTSMARTSWEEPER_CHARACTERISTIC_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notification = new BluetoothGattCharacteristic(Protocol.BTSMARTSWEEPER_CHARACTERISTIC_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notification.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notification);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notification);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                receive(gatt, characteristic.getValue());
            }
        });
        // The link comes up after connectGatt has returned, as on a phone.
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    private synchronized void receive(BluetoothGatt gatt, byte[] frame) {
        if (frame.length != 11 || frame[0] != (byte) 0xAA || frame[1] != 0x55 || frame[10] != sum(frame)) {
            return;
        }
        switch (frame[3]) {
            case 0x01: sleepSwitch = frame[4]; break;
            case 0x02: cleaningMode = frame[4]; break;
            case 0x03: direction = frame[4]; break;
            case 0x04: backCharge = frame[4]; break;
            case 0x05: week = frame[4]; hour = frame[5]; minute = frame[6]; break;
            case 0x06: reservation = frame[4]; reservationHour = frame[5]; reservationMinute = frame[6]; break;
            case 0x07: reset(); break;
            case 0x20:
                answer(gatt, 0x20, cleaningMode | (backCharge == 1 ? 0x40 : 0) | (sleepSwitch == 1 ? 0x80 : 0),
                        direction | battery << 4, reservation, reservationHour, reservationMinute);
                break;
            case 0x0D: answer(gatt, 0x0D, week, hour, minute); break;
            default: break;
        }
    }

    private void answer(BluetoothGatt gatt, int code, int... content) {
        byte[] frame = frame(code, content);
        notification.setValue(frame);
        app.onCharacteristicChanged(gatt, notification, frame);
    }

    /** The frame AA 55 01 code content… (zeros to 11 bytes) with its sum. */
    public static byte[] frame(int code, int... content) {
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = 0x01;
        frame[3] = (byte) code;
        for (int i = 0; i < content.length; i++) {
            frame[4 + i] = (byte) content[i];
        }
        frame[10] = sum(frame);
        return frame;
    }

    private static byte sum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }
}
