/*
 * Stands in for the robot. Its setters record the commanded state in a DeviceInfo. deviceRes and
 * getTime each wait one second on a one-shot Timer thread, build a 20-byte reply in the device's
 * frame layout, and pass it to Protocol.parseData, so the reply goes through the same framing,
 * checksum and Handler path as a real notification. Only bytes 0 to 10 carry data; the rest stay 0
 * and are skipped by the parser's 0xAA scan. Settings changed through the setters appear in the
 * next deviceRes reply.
 */
package com.quavidex.crobot.ble;

import java.util.Timer;
import java.util.TimerTask;

public class Simulation {
    private byte battery = 10;
    private String deviceType = "test01";
    /**
     * reset replaces this whole object, so all earlier settings are dropped at once.
     */
    private DeviceInfo deviceInfo = new DeviceInfo();
    Protocol mProtocol;


    public Simulation(Protocol protocol) {
        this.mProtocol = protocol;
    }

    /**
     * Builds a 0x20 status reply; the timer is cancelled inside its own task so its thread ends
     * after one run.
     */
    public void deviceRes(final String addr) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] data = new byte[20];
                data[0] = (byte) 0xAA;
                data[1] = 0x55;
                data[2] = 0x01;
                data[3] = 0x20;
                data[4] = getContent0();
                data[5] = getContent1();
                data[6] = getContent2();
                data[7] = getContent3();
                data[8] = getContent4();
                // The error code is always 0, and getContent1 sets no battery nibble, so the
                // parsed battery is 0.
                data[9] = 0x00;
                data[10] = calCheckCode(data);
                mProtocol.parseData(addr, data);
                timer.cancel();
            }
        }, 1000);
    }

    /**
     * Clock reply with random values: week 2 or 3, hour 3 or 4, minute 5 or 6, because
     * Math.random() is below 1 and the cast truncates.
     */
    public void getTime(final String addr) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] data = new byte[20];
                data[0] = (byte) 0xAA;
                data[1] = 0x55;
                data[2] = 0x01;
                data[3] = 0x0D;
                data[4] = (byte) (2 + Math.random() * (2));
                data[5] = (byte) (3 + Math.random() * (2));
                data[6] = (byte) (5 + Math.random() * (2));
                data[7] = 0x00;
                data[8] = 0x00;
                data[9] = 0x00;
                data[10] = calCheckCode(data);
                mProtocol.parseData(addr, data);
                timer.cancel();
            }
        }, 1000);
    }

    public void reset(String addr) {
        deviceInfo = new DeviceInfo();
    }

    public void setSleepSwitch(String addr, byte onoff) {
        deviceInfo.setSleepSwitchState(onoff);
    }

    public void setCleaningMode(String addr, byte cleaningMode) {
        deviceInfo.setCleaningMode(cleaningMode);
    }

    public void setDirection(String addr, byte direction) {
        deviceInfo.setDirection(direction);
    }

    public void setAutoBackCharge(String addr, byte autoCharging) {
        deviceInfo.setAutoCharging(autoCharging);
    }

    public void setLoopClean(String addr, boolean loopClean) {
        deviceInfo.setLoopClean(loopClean);
    }

    public void setWeeks(String addr, EnumDayOfWeek[] weeks) {
        deviceInfo.setWeeks(weeks);
    }

    public void setHour(String addr, byte hour) {
        deviceInfo.setHour(hour);
    }

    public void setMinute(String addr, byte minute) {
        deviceInfo.setMinute(minute);
    }


    /**
     * Sums a fixed 10 bytes rather than length minus one, because the reply array is 20 bytes long
     * and the checksum sits at index 10.
     */
    private byte calCheckCode(byte[] data) {//校验和(1~Length+2前的求和和)
        int checkCode = 0;
        for (int i = 0; i < 10; i++)
            checkCode += data[i];
        return (byte) checkCode;
    }


    /**
     * The low nibble holds mode codes 0 to 3; any other mode leaves it 0.
     */
    private byte getContent0() {//{0000,请选择 0001, 外螺线 0010, 定点 0011,沿边 0100, 重点 }
        byte result = 0x00;
        switch (deviceInfo.getCleaningMode()) {
            case 0:
                result = 0x00;
                break;
            case 1:
                result = 0x01;
                break;
            case 2:
                result = 0x02;
                break;
            case 3:
                result = 0x03;
                break;
            default:
                break;
        }
        // Bit4 is always set, so Protocol.parseDeviceInfo, which tests bits 5 and 4, always
        // reports the charging flag.
        result |= 0x10;//非充电状态
        if (deviceInfo.getAutoCharging() == 1)
            result |= 0x40;//正在回充
        if (deviceInfo.getSleepSwitchState() == 1)
            result |= 0x80;//睡眠已开启
        return result;
    }

    private byte getContent1() {
        byte result = 0x00;
        // Codes outside 1 to 4 encode as 0, which parseDeviceInfo leaves unset.
        switch (deviceInfo.getDirection()) {//{0000,请选择 0001, 直线 0010, 左旋 0011,右旋 0100, 随机}
            case 1:
                result = 0x01;
                break;
            case 2:
                result = 0x02;
                break;
            case 3:
                result = 0x03;
                break;
            case 4:
                result = 0x04;
                break;
            default:
                break;
        }
        return result;
    }

    private byte getContent2() {//bit7 循环清扫, bit6~0 预约星期
        return getReservationByte0(deviceInfo.isLoopClean(), getWeek(deviceInfo.getWeeks()));
    }

    private byte getContent3() {
        return deviceInfo.getHour();
    }

    private byte getContent4() {
        return deviceInfo.getMinute();
    }

    /**
     * Builds the same day mask as Protocol.getWeek.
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
     * Sets bit7 for loop cleaning and ORs in the day mask; for loopClean true and a mask of 0x01
     * the byte is 0x81.
     */
    private byte getReservationByte0(boolean loopClean, byte weeks) {
        byte reservationByte0 = (byte) (loopClean ? 0x80 : 0x00);
        reservationByte0 = (byte) (reservationByte0 | weeks);
        return reservationByte0;
    }
}
