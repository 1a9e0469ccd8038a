/*
 * Maps each weekday to its bit index in the robot's day byte, and maps an index back to its day
 * through valueof.
 */
package com.quavidex.crobot.ble;

/** A day of the week; getValue() is its bit in the robot's day byte (bit0 Monday … bit6 Sunday). */
public enum EnumDayOfWeek {
    MONDAY(0), TUESDAY(1), WEDNESDAY(2), THURSDAY(3), FRIDAY(4), SATURDAY(5), SUNDAY(6);

    private final int value;

    EnumDayOfWeek(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A linear search over the seven days. valueof(6) is SUNDAY, and any index outside 0 to 6,
     * e.g. 7, returns null.
     */
    public static EnumDayOfWeek valueof(int value) {
        for (EnumDayOfWeek day : values()) {
            if (day.value == value) {
                return day;
            }
        }
        return null;
    }
}
