/*
 * Checks Protocol in both directions: the frames each command writes, and the parsing of replies
 * that arrive split, behind junk or with a bad sum. It also checks the device-info bit fields,
 * Simulation's answers, and a full round trip through the application against the Robot helper.
 * Replies land in replies through a handler, and receive drains the main looper so they are there
 * before the asserts.
 */
package com.quavidex.crobot.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.quavidex.crobot.stubs.Robot.frame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavidex.crobot.BtSmartSweeperApplication;
import com.quavidex.crobot.stubs.Robot;
import com.quavidex.crobot.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private static final String ADDR = Robot.ADDRESS;
    /** What the protocol's handler received: a DeviceInfo (message 1) or a byte[] time (message 2). */
    private final List<Object> replies = new ArrayList<>();

    /**
     * Each test builds its own Protocol with this handler. Parsing needs no BleApi, so the tests
     * that only parse pass null.
     */
    private Protocol protocol(BleApi bleApi) {
        Protocol protocol = new Protocol(bleApi);
        protocol.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.obj);
            }
        });
        return protocol;
    }

    private void receive(Protocol protocol, byte[]... notifications) {
        for (byte[] notification : notifications) {
            protocol.parseData(ADDR, notification);
        }
        // Idling the main looper delivers the messages the protocol posted, so replies is filled
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachCommandIsAFrameWithHeaderCodeAndSum() {
        final List<byte[]> written = new ArrayList<>();
        // writeData is overridden to collect every frame instead of writing over Bluetooth, so no
        // connection is needed and every write reports success.
        Protocol protocol = protocol(new BleApi(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean writeData(String addr, BluetoothGattCharacteristic characteristic, List<byte[]> data) {
                written.addAll(data);
                return true;
            }
        });
        protocol.setSleepSwitch(ADDR, (byte) 1);
        protocol.setCleaningMode(ADDR, (byte) 2);
        protocol.setDirection(ADDR, (byte) 3);
        protocol.setAutoBackCharge(ADDR, (byte) 1);
        protocol.setTime(ADDR, (byte) 4, (byte) 23, (byte) 59);
        // Monday is bit 0 and Sunday bit 6, and loop on adds the top bit: 0x80 | 0x40 | 0x01 =
        // 0xC1, followed by hour 7 and minute 15.
        protocol.setReservation(ADDR, true, new EnumDayOfWeek[]{EnumDayOfWeek.MONDAY, EnumDayOfWeek.SUNDAY}, (byte) 7, (byte) 15);
        protocol.setDeviceReset(ADDR);
        protocol.getDeviceInfo(ADDR);
        protocol.getTime(ADDR);

        // Ten frames are expected for nine calls: the sleep-switch frame appears twice, then one
        // frame per command in call order.
        List<byte[]> expected = Arrays.asList(frame(0x01, 1), frame(0x01, 1), frame(0x02, 2), frame(0x03, 3),
                frame(0x04, 1), frame(0x05, 4, 23, 59), frame(0x06, 0xC1, 7, 15), frame(0x07), frame(0x20), frame(0x0D));
        assertEquals(expected.size(), written.size());
        for (int i = 0; i < expected.size(); i++) {
            assertArrayEquals("frame " + i, expected.get(i), written.get(i));
        }
    }

    @Test
    public void aReplySplitOverNotificationsOrBehindJunkIsParsed() {
        Protocol protocol = protocol(null);
        // A frame with three data bytes is 11 bytes long. Bytes 0 to 5 come in one notification
        // and bytes 6 to 10 in the next, so the parser must keep the first part until the rest
        // arrives.
        byte[] time = frame(0x0D, 2, 13, 5);
        receive(protocol, Arrays.copyOfRange(time, 0, 6), Arrays.copyOfRange(time, 6, 11));
        // Two junk bytes and a zero come before an 11-byte frame at offset 3, 14 bytes in all, so
        // the parser must find where the frame starts.
        byte[] junkThenTime = new byte[14];
        junkThenTime[0] = (byte) 0xAA;
        junkThenTime[1] = 0x12;
        System.arraycopy(frame(0x0D, 7, 0, 59), 0, junkThenTime, 3, 11);
        receive(protocol, junkThenTime);

        assertEquals(2, replies.size());
        // A time reply is passed on as just its three data bytes.
        assertArrayEquals(new byte[]{2, 13, 5}, (byte[]) replies.get(0));
        assertArrayEquals(new byte[]{7, 0, 59}, (byte[]) replies.get(1));
    }

    @Test
    public void aReplyWithABadSumIsIgnored() {
        Protocol protocol = protocol(null);
        byte[] bad = frame(0x0D, 2, 13, 5);
        // Index 10 is the last byte of the 11-byte frame, its sum, so raising it by one makes the
        // check fail.
        bad[10]++;
        receive(protocol, bad);
        assertTrue(replies.isEmpty());

        // A good frame right after the bad one must still parse, so a rejected frame must leave no
        // state behind.
        receive(protocol, frame(0x0D, 3, 1, 2));
        assertEquals(1, replies.size());
        assertArrayEquals(new byte[]{3, 1, 2}, (byte[]) replies.get(0));
    }

    @Test
    public void deviceInfoBitFields() {
        Protocol protocol = protocol(null);
        // mode 3, recharging, sleep switch on; direction 4 (random), battery 10; loop clean on Tuesday and Sunday
        receive(protocol, frame(0x20, 0x80 | 0x40 | 0x03, 0xA4, 0x80 | 0x40 | 0x02, 21, 45, 7));

        DeviceInfo info = (DeviceInfo) replies.get(0);
        assertEquals(3, info.getCleaningMode());
        assertEquals(1, info.getAutoCharging());
        assertEquals(1, info.getSleepSwitchState());
        assertEquals(4, info.getDirection());
        assertEquals(10, info.getBattery());
        assertTrue(info.isLoopClean());
        // Days come back in bit order: Tuesday (bit 1) before Sunday (bit 6).
        assertArrayEquals(new EnumDayOfWeek[]{EnumDayOfWeek.TUESDAY, EnumDayOfWeek.SUNDAY}, info.getWeeks());
        assertEquals(21, info.getHour());
        assertEquals(45, info.getMinute());
    }

    @Test
    public void simulationAnswersWithItsModeAndSchedule() throws Exception {
        Protocol protocol = protocol(null);
        Simulation simulation = new Simulation(protocol);
        simulation.setCleaningMode(ADDR, (byte) 2);
        simulation.setLoopClean(ADDR, true);
        simulation.setWeeks(ADDR, new EnumDayOfWeek[]{EnumDayOfWeek.SATURDAY});
        simulation.setHour(ADDR, (byte) 9);
        simulation.setMinute(ADDR, (byte) 10);
        simulation.deviceRes(ADDR);
        // The reply is not immediate: the test waits 1.3 seconds of real time, then idles the main
        // looper to deliver it.
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo info = (DeviceInfo) replies.get(0);
        assertEquals(2, info.getCleaningMode());
        assertTrue(info.isLoopClean());
        assertArrayEquals(new EnumDayOfWeek[]{EnumDayOfWeek.SATURDAY}, info.getWeeks());
        assertEquals(9, info.getHour());
        assertEquals(10, info.getMinute());
    }

    @Test
    public void robotSettingsComeBackInDeviceInfoAndResetRestoresThem() throws Exception {
        new Robot().putUp();
        // This is the application's own protocol, so its handler updates getDeviceInfo rather than
        // replies.
        BtSmartSweeperApplication app = (BtSmartSweeperApplication) Start.launch().get().getApplication();
        Protocol protocol = app.getBleApiService().mProtocol;

        assertEquals(0, protocol.setSleepSwitch(ADDR, (byte) 0));
        protocol.setCleaningMode(ADDR, (byte) 2);
        protocol.setDirection(ADDR, (byte) 3);
        protocol.setAutoBackCharge(ADDR, (byte) 1);
        // Each setting goes to the robot over the link that the launch set up. The reply that
        // follows carries all of them back in one DeviceInfo, battery included.
        protocol.getBattery(ADDR);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceInfo info = app.getDeviceInfo();
        assertEquals("sleep 0 mode 2 direction 3 back charge 1 battery 10", "sleep " + info.getSleepSwitchState()
                + " mode " + info.getCleaningMode() + " direction " + info.getDirection()
                + " back charge " + info.getAutoCharging() + " battery " + info.getBattery());

        // After a reset the settings read back as sleep 1, mode 0, direction 1 and back charge 0;
        // battery is not checked.
        protocol.setDeviceReset(ADDR);
        protocol.getDeviceInfo(ADDR);
        shadowOf(Looper.getMainLooper()).idle();
        info = app.getDeviceInfo();
        assertEquals("sleep 1 mode 0 direction 1 back charge 0", "sleep " + info.getSleepSwitchState()
                + " mode " + info.getCleaningMode() + " direction " + info.getDirection()
                + " back charge " + info.getAutoCharging());
    }
}
