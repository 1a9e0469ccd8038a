/*
 * Holds the fields decoded from a device-info reply. It carries them to the screens as a
 * Serializable extra in the getdeviceinfo broadcast.
 */
package com.quavidex.crobot.ble;

import java.io.Serializable;
import java.util.Arrays;

/** The robot's state and schedule, as its device-info reply (0x20) reports them. */
public class DeviceInfo implements Serializable {
    /**
     * The value is fixed because instances cross the broadcast as serialized extras.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Per the device-info test, these are the low bits of the first data byte: 0xC3 gives mode 3,
     * and its two top bits set autoCharging and sleepSwitchState to 1.
     */
    private byte cleaningMode;
    private byte charging;
    private byte autoCharging;
    private byte sleepSwitchState;
    /**
     * In the test, the second data byte 0xA4 gives direction 4 from its low nibble and battery 10
     * from its high nibble.
     */
    private byte direction;
    private byte battery;
    /**
     * Set by the top bit of the third data byte. Its lower bits give weeks, so 0xC2 yields loop
     * on, Tuesday and Sunday.
     */
    private boolean loopClean;
    private EnumDayOfWeek[] weeks;
    /**
     * Hour and minute come as plain bytes; 21 and 45 in the test read back unchanged.
     */
    private byte hour;
    private byte minute;
    private byte errCode;

    public byte getCleaningMode() {
        return cleaningMode;
    }

    public void setCleaningMode(byte cleaningMode) {
        this.cleaningMode = cleaningMode;
    }

    public void setCharging(byte charging) {
        this.charging = charging;
    }

    public byte getAutoCharging() {
        return autoCharging;
    }

    public void setAutoCharging(byte autoCharging) {
        this.autoCharging = autoCharging;
    }

    public byte getSleepSwitchState() {
        return sleepSwitchState;
    }

    public void setSleepSwitchState(byte sleepSwitchState) {
        this.sleepSwitchState = sleepSwitchState;
    }

    public byte getDirection() {
        return direction;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public byte getBattery() {
        return battery;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public boolean isLoopClean() {
        return loopClean;
    }

    public void setLoopClean(boolean loopClean) {
        this.loopClean = loopClean;
    }

    public EnumDayOfWeek[] getWeeks() {
        return weeks;
    }

    public void setWeeks(EnumDayOfWeek[] weeks) {
        this.weeks = weeks;
    }

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMinute() {
        return minute;
    }

    public void setMinute(byte minute) {
        this.minute = minute;
    }

    public void setErrCode(byte errCode) {
        this.errCode = errCode;
    }

    @Override
    public String toString() {
        return "DeviceInfo{cleaningMode=" + cleaningMode + ", charging=" + charging
                + ", autoCharging=" + autoCharging + ", sleepSwitchState=" + sleepSwitchState
                + ", direction=" + direction + ", battery=" + battery + ", loopClean=" + loopClean
                + ", weeks=" + Arrays.toString(weeks) + ", hour=" + hour + ", minute=" + minute
                + ", errCode=" + errCode + "}";
    }
}
