/*
 * Builds fixed 11-byte command frames for a BLE cleaning robot, writes them through BleApi, and
 * turns received notification bytes back into Handler messages. Each frame starts 0xAA 0x55 0x01,
 * has a command byte at index 3 and content bytes at indexes 4 to 9, and ends with an 8-bit sum
 * checksum at index 10. Incoming data enters at parseData and is joined with any leftover bytes in
 * historyDataArray. It is then split into validated frames and sent to parseDeviceInfo (what 1, a
 * DeviceInfo) or parseTime (what 2, a byte array). Replies reach callers only through the Handler
 * given to setHandler.
 */
package com.quavidex.crobot.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Protocol {
    private static final String TAG = "Protocol";

    //智能扫地机器人
    public static final UUID BTSMARTSWEEPER_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Service and characteristic UUIDs; the write path below takes its characteristic from the
     * communication channel for the address rather than looking it up by these UUIDs.
     */
    public static final UUID BTSMARTSWEEPER_CHARACTERISTIC_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID BTSMARTSWEEPER_CHARACTERISTIC_NOTIFICATION = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    BleApi mBleApi;
    /**
     * Built with this instance so its fake replies can be fed into parseData.
     */
    Simulation mSimulation;

    /**
     * Waits 500 ms on a one-shot Timer thread before querying device state, so the queries run off
     * the caller's thread; cancelling the timer inside the task lets that thread end after the
     * single run.
     */
    void sendCmdAfterConnected(String addr) {
        final Timer timer = new Timer();
        timer.schedule(new DelaySendCmdAfterConnected(addr) {
            @Override
            public void run() {
                super.run();
                timer.cancel();
            }
        }, 500);
    }

    /**
     * Logs only; data must hold at least one byte because data[0] is read.
     */
    public void reliableWriteDataCallback(String macAddr, byte[] data, int result) {
        Log.i(TAG, "reliableWriteDataCallback =" + result);
        Log.i(TAG, "reliableWriteDataCallback:" + data[0]);
    }

    public void writeDataCallback(String macAddr, byte[] data) {
        Log.i(TAG, "writeDataCallback: " + byteArrayToString(data));
    }

    /**
     * sendMessage reads this at call time, so replies parsed before setHandler is called are
     * logged and dropped.
     */
    private Handler mHandler;

    public Protocol(BleApi bleApi) {
        mBleApi = bleApi;
        mSimulation = new Simulation(this);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Sends the device-info query and returns its write status (0 sent, 1 failed), not a level;
     * the battery value arrives later as the high nibble of content1 in the what 1 DeviceInfo
     * message.
     */
    public int getBattery(String addr) {
        return getDeviceInfo(addr);
    }

    /**
     * Returns 0 and sends nothing.
     */
    public int getDeviceType(String addr) {
        return 0;
    }

    /**
     * Command 0x07 with no content; every setter follows this pattern: fill bytes 0 to 9, put the
     * checksum in the last slot, wrap the single frame in a list for writeData, and map true to 0
     * and false to 1. Example: 0xAA+0x55+0x01+0x07 = 263, whose low byte 0x07 becomes byte 10.
     */
    public int setDeviceReset(String addr) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // calCheckCode sums every byte before the last, which is still 0 here, so the checksum
        // must be computed after all content is filled in.
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x01 with onoff as content0.
     */
    public int setSleepSwitch(String addr, byte onoff) {
        Log.e("setSleepSwitch", "onoff:" + onoff);
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x01, onoff, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        // When switching on, the same frame is written a second time and only the second write's
        // result is returned.
        if (onoff == 1)
            result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x02; mode uses the codes 0 to 3 that parseDeviceInfo reads from content0's low
     * nibble.
     */
    public int setCleaningMode(String addr, byte mode) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x02, mode, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x03; direction uses the codes 1 to 4 that parseDeviceInfo reads from content1's low
     * three bits.
     */
    public int setDirection(String addr, byte direction) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x03, direction, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x04 with backCharge as content0.
     */
    public int setAutoBackCharge(String addr, byte backCharge) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x04, backCharge, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x06: content0 is the day mask from getWeek with bit7 set for loop cleaning,
     * followed by hour and minute; a null weeks array gives an empty day mask.
     */
    public int setReservation(String addr, boolean loopClean, EnumDayOfWeek[] weeks, byte hour, byte minute) {

        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x06, getReservationByte0(loopClean, getWeek(weeks)), hour, minute, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x05 carries week, hour and minute as given, with no range check.
     */
    public int setTime(String addr, byte week, byte hour, byte minute) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x05, week, hour, minute, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x20 asks for the status frame that parseHistoryData passes to parseDeviceInfo.
     */
    public int getDeviceInfo(String addr) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    /**
     * Command 0x0D asks for the clock frame that parseHistoryData passes to parseTime.
     */
    public int getTime(String addr) {
        byte[] cmdByte = new byte[]{(byte) 0xAA, 0x55, 0x01, 0x0D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        cmdByte[cmdByte.length - 1] = calCheckCode(cmdByte);
        ArrayList<byte[]> cmd = new ArrayList<>();
        cmd.add(cmdByte);
        boolean result = mBleApi.writeData(addr, getCharacteristic(addr), cmd);
        return result ? 0 : 1;
    }

    //尚未组成完整包的残留数据
    private byte[] historyDataArray;

    /**
     * Received chunks may split or join frames, so all framing is left to parseHistoryData.
     */
    void parseData(String macAddr, byte[] data) {
        Log.e("parseData", byteArrayToString(data));
        parseHistoryData(macAddr, data);
    }

    /**
     * Expects a validated frame with content at indexes 4 to 9. Fields start from a new
     * DeviceInfo, so unknown mode or direction codes keep its defaults and flags whose bits are
     * clear are never written.
     */
    private void parseDeviceInfo(String addr, byte[] data) {
        DeviceInfo deviceInfo = new DeviceInfo();
        //content0
        byte content0 = data[4];
        switch (content0 & 0x0F) {
            case 0x00://外圈
                deviceInfo.setCleaningMode((byte) 0);
                break;
            case 0x01://定点
                deviceInfo.setCleaningMode((byte) 1);
                break;
            case 0x02://沿边
                deviceInfo.setCleaningMode((byte) 2);
                break;
            case 0x03://重点
                deviceInfo.setCleaningMode((byte) 3);
                break;
            default:
                break;
        }
        // If either bit 5 or bit 4 is set, the charging flag is set.
        if ((content0 & 0x30) != 0) {//bit5~4	工作状态指示,bit5至bit4为1表示工作，为0表示停止。
            deviceInfo.setCharging((byte) 1);
        }
        if ((content0 & 0x40) != 0) {//bit6	回充状态指示，1为正在回充，0为非回充
            deviceInfo.setAutoCharging((byte) 1);
        }
        if ((content0 & 0x80) != 0) {//bit7	睡眠开关状态指示，1为开启，0为关闭
            deviceInfo.setSleepSwitchState((byte) 1);
        }
        //content1
        byte content1 = data[5];
        switch (content1 & 0x07) {//bit2~0	清扫方向
            case 0x01:
                deviceInfo.setDirection((byte) 1);//直线
                break;
            case 0x02:
                deviceInfo.setDirection((byte) 2);//左旋
                break;
            case 0x03:
                deviceInfo.setDirection((byte) 3);//右旋
                break;
            case 0x04:
                deviceInfo.setDirection((byte) 4);//随机方向
                break;
            default:
                break;
        }
        // Masking with 0xFF before the unsigned shift keeps the high nibble positive; for content1
        // 0x52 the battery is 5 and the direction 2.
        deviceInfo.setBattery((byte) ((content1 & 0xFF) >>> 4));//电池电量

        //content2(循环&周清扫预约)
        byte content2 = data[6];
        if ((content2 & 0x80) != 0) {//bit7	0表示取消循环清扫，1表示循环清扫
            deviceInfo.setLoopClean(true);
        }
        deviceInfo.setWeeks(getDayOfWeek(content2));//bit6~0	预约星期, bit0为周一, bit6为周日
        //content3(时)
        byte content3 = data[7];
        deviceInfo.setHour(content3);//时
        //content4(分)
        byte content4 = data[8];
        deviceInfo.setMinute(content4);//分
        //错误代码
        byte content5 = data[9];
        deviceInfo.setErrCode(content5);

        //reserve有待扩展
        Log.e(TAG, "deviceInfo:" + deviceInfo.toString());
        // what 1 carries the DeviceInfo in obj.
        sendMessage(1, deviceInfo);
    }

    /**
     * Repackages content0 to content2 as week, hour and minute and posts them as what 2 in obj.
     */
    private void parseTime(String addr, byte[] data) {
        //content0(周)
        byte week = data[4];
        //content1(时)
        byte hour = data[5];
        //content2(分)
        byte minute = data[6];
        byte[] time = new byte[]{week, hour, minute};
        //reserve有待扩展
        sendMessage(2, time);
    }

    /**
     * Hex without zero padding and two spaces after each byte, so 0x05 logs as "5".
     */
    private String byteArrayToString(byte[] bytes) {
        String b = "";
        for (int i = 0; i < bytes.length; i++) {
            b += Integer.toHexString(bytes[i] & 0xFF) + "  ";
        }
        return b;
    }

    private String byteArrayToCharString(byte[] bytes) {
        String b = "";
        for (int i = 0; i < bytes.length; i++) {
            b += (char) bytes[i] + "  ";
        }
        return b;
    }

    //获取写数据的characteristic
    private BluetoothGattCharacteristic getCharacteristic(String addr) {
        // Returns null when no channel is known for the address, and that null is passed on to
        // writeData unchanged.
        CommunicationChannelBean channel = mBleApi.mCommunication.getCommunicationChannel(addr);
        if (channel != null) {
            return channel.getmWriteCharacteristic();
        }
        return null;
    }

    /**
     * Adds bytes as signed values but keeps only the low 8 bits, which equals the unsigned sum
     * modulo 256.
     */
    private byte calCheckCode(byte[] data) {//校验和(1~Length+2前的求和和)
        int checkCode = 0;
        for (int i = 0; i < data.length - 1; i++)
            checkCode += data[i];
        return (byte) checkCode;
    }

    /**
     * Checks only the first 11 bytes, so a longer array passes if it starts with a valid frame;
     * parseHistoryData relies on this when it tests a slice that runs to the end of the buffer.
     */
    private boolean isCorrectPackage(byte[] data) {
        if (data.length < 11 || data[0] != (byte) 0xAA || data[1] != 0x55) {
            return false;
        } else {
            int checkCode = 0;
            for (int i = 0; i < 11 - 1; i++)
                checkCode += data[i];
            if ((byte) checkCode != data[10])
                return false;
        }
        return true;
    }


    /**
     * The three overloads differ only in whether data goes to arg1, to arg1 and arg2, or to obj;
     * each logs and drops the message when no Handler is set.
     */
    private void sendMessage(int msgwhat, int data) {
        if (mHandler == null) {
            Log.e(TAG, "mHandler == null");
        } else {
            Message msg = new Message();
            msg.what = msgwhat;
            msg.arg1 = data;
            mHandler.sendMessage(msg);
        }
    }

    private void sendMessage(int msgwhat, int data1, int data2) {
        if (mHandler == null) {
            Log.e(TAG, "mHandler == null");
        } else {
            Message msg = new Message();
            msg.what = msgwhat;
            msg.arg1 = data1;
            msg.arg2 = data2;
            mHandler.sendMessage(msg);
        }
    }

    private void sendMessage(int msgwhat, Object data) {
        if (mHandler == null) {
            Log.e(TAG, "mHandler == null");
        } else {
            Message msg = new Message();
            msg.what = msgwhat;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }
    }


    /**
     * Each day ORs in bit 1<<getValue(); duplicate days set the same bit again, and null or empty
     * input gives 0.
     */
    private byte getWeek(EnumDayOfWeek[] weeks) {
        byte week = 0x00;
        if (weeks != null) {
            for (int i = 0; i < weeks.length; i++) {
                byte tempDayOfWeek = (byte) (1 << (weeks[i].getValue()));
                week = (byte) (week | tempDayOfWeek);
            }
        }
        return week;
    }

    /**
     * Compound assignment casts back to byte, so ORing with ~0x7F sets bit7 and ANDing with 0x7F
     * clears it; the seven day bits are kept either way.
     */
    private byte getReservationByte0(boolean loopClean, byte weeks) {
        byte reservationByte0 = weeks;
        if (loopClean)
            reservationByte0 |= (~0x7F);
        else
            reservationByte0 &= 0x7F;
        return reservationByte0;
    }

    /**
     * Reverses the day mask: bit0 Monday through bit6 Sunday, added in that order; bit7 is
     * ignored.
     */
    private EnumDayOfWeek[] getDayOfWeek(byte data) {
        List<EnumDayOfWeek> daysOfWeek = new ArrayList<EnumDayOfWeek>();
        if ((data & (1 << 0)) != 0) //MON
        {
            daysOfWeek.add(EnumDayOfWeek.MONDAY);
        }
        if ((data & (1 << 1)) != 0) //TUE
        {
            daysOfWeek.add(EnumDayOfWeek.TUESDAY);
        }
        if ((data & (1 << 2)) != 0) //WED
        {
            daysOfWeek.add(EnumDayOfWeek.WEDNESDAY);
        }
        if ((data & (1 << 3)) != 0) //Thu
        {
            daysOfWeek.add(EnumDayOfWeek.THURSDAY);
        }
        if ((data & (1 << 4)) != 0) //Fri
        {
            daysOfWeek.add(EnumDayOfWeek.FRIDAY);
        }
        if ((data & (1 << 5)) != 0) //Sat
        {
            daysOfWeek.add(EnumDayOfWeek.SATURDAY);
        }
        if ((data & (1 << 6)) != 0) //Sun
        {
            daysOfWeek.add(EnumDayOfWeek.SUNDAY);
        }
        EnumDayOfWeek[] result = new EnumDayOfWeek[daysOfWeek.size()];
        daysOfWeek.toArray(result);
        return result;
    }

    /**
     * 将新数据拼接到残留数据后，逐包解析，
     * 不完整的尾部数据留到下次再解析
     */
    private void parseHistoryData(String addr, byte[] data) {
        if (data == null) return;
        byte[] tempHistoryDataArray = null;
        // Leftover bytes always go first, so a frame split across notifications is rejoined in
        // arrival order.
        if (historyDataArray != null) {//不是第一次收到
            tempHistoryDataArray = new byte[historyDataArray.length + data.length];
            System.arraycopy(historyDataArray, 0, tempHistoryDataArray, 0, historyDataArray.length);
            System.arraycopy(data, 0, tempHistoryDataArray, historyDataArray.length, data.length);
        } else {//第一次收到
            tempHistoryDataArray = new byte[data.length];
            System.arraycopy(data, 0, tempHistoryDataArray, 0, data.length);
        }
        // Scan rule: skip bytes until 0xAA. If a valid frame starts there, dispatch it and jump
        // 11. Otherwise, if 11 or fewer bytes remain, keep them as leftover and stop; if not, step
        // one byte and resync. Example: leftover AA 55 01 plus an 8-byte chunk that completes the
        // frame gives 11 bytes that parse, leaving nothing saved; a 30-byte buffer ending in AA 55
        // saves those 2 bytes.
        int currentIndex = 0;
        boolean needSaveHistory = false;
        for (; currentIndex < tempHistoryDataArray.length; ) {
            if (tempHistoryDataArray[currentIndex] != (byte) 0xAA) {
                currentIndex++;
                continue;
            }
            //从0xAA开始寻找一包数据
            byte[] tempArray = Arrays.copyOfRange(tempHistoryDataArray, currentIndex, tempHistoryDataArray.length);
            if (isCorrectPackage(tempArray)) {
                // Frames with other command bytes pass the checksum but are skipped without
                // dispatch.
                if (tempArray[3] == 0x20) {
                    parseDeviceInfo(addr, tempArray);
                } else if (tempArray[3] == 0x0D) {
                    parseTime(addr, tempArray);
                }
                historyDataArray = null;
                currentIndex += 11;
                continue;
            }
            if (currentIndex + 11 >= tempHistoryDataArray.length) {
                needSaveHistory = true;
                break;
            }
            currentIndex++;
        }
        // Bytes with no 0xAA at or after the scan point are dropped, so noise does not build up in
        // the leftover.
        if (needSaveHistory)
            historyDataArray = Arrays.copyOfRange(tempHistoryDataArray, currentIndex, tempHistoryDataArray.length);
        else
            historyDataArray = null;
        if (historyDataArray != null)
            Log.e(TAG, "historyDataArray:" + byteArrayToString(historyDataArray));
    }

    /**
     * Sends each query twice, device info first and then time, through the normal write path; the
     * returned status is ignored.
     */
    private class DelaySendCmdAfterConnected extends TimerTask {
        String addr;

        public DelaySendCmdAfterConnected(String macAddr) {
            this.addr = macAddr;
        }

        @Override
        public void run() {
            getDeviceInfo(addr);
            getDeviceInfo(addr);
            getTime(addr);
            getTime(addr);
        }
    }

    /**
     * Feeds empty arrays and then runs test(); with empty input and no leftover the loop never
     * runs, so nothing is kept.
     */
    private void test1() {
        byte testByte1[] = new byte[]{};
        parseHistoryData("", testByte1);
        byte testByte2[] = new byte[]{};
        parseHistoryData("", testByte2);
        test();
    }

    private void test() {
        byte testByte1[] = new byte[]{};
        parseHistoryData("", testByte1);
        byte testByte2[] = new byte[]{};
        parseHistoryData("", testByte2);
        byte testByte3[] = new byte[]{};
        parseHistoryData("", testByte3);
        // A lone 0x44 holds no 0xAA, so it is discarded and the leftover stays null.
        byte testByte4[] = new byte[]{(byte) 0x44};
        parseHistoryData("", testByte4);
        byte testByte5[] = new byte[]{};
        parseHistoryData("", testByte5);
        byte testByte6[] = new byte[]{};
        parseHistoryData("", testByte6);
        byte testByte7[] = new byte[]{};
        parseHistoryData("", testByte7);
    }
}
