/*
 * Reads and writes string and boolean values in one private preferences file, and each getter
 * gives a fixed default when its key is unset. Setters use apply, so later reads see the new value
 * at once while the disk write finishes in the background.
 */
package com.quavidex.crobot.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavidex.crobot.R;

/** The app's saved settings: the robot's address and the reservation screen's last texts. */
public class SharePreferecnceUtil {
    private static final String NAME = "crobot";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    private static void setString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /** The robot's address; null until one is saved. */
    public static String getMacAddress(Context context) {
        // MainActivity treats null as no saved robot and starts a scan; any stored value skips the
        // scan.
        return getString(context, "mac_address", null);
    }

    public static void setMacAddress(Context context, String macAddress) {
        setString(context, "mac_address", macAddress);
    }

    public static String getReservationWeekdays(Context context) {
        // The weekday default is an empty string, not null.
        return getString(context, "reservation_weekdays", "");
    }

    public static void setReservationWeekdays(Context context, String weekdays) {
        setString(context, "reservation_weekdays", weekdays);
    }

    public static String getReservationMorningAfternoon(Context context) {
        // These defaults come from string resources, so they follow the device language.
        return getString(context, "reservation_morning_afternoon", context.getString(R.string.tv_shangwu));
    }

    public static void setReservationMorningAfternoon(Context context, String morningAfternoon) {
        setString(context, "reservation_morning_afternoon", morningAfternoon);
    }

    public static String getReservationHour(Context context) {
        // The hour is kept as display text: its default carries a trailing colon, while the minute
        // default is "00".
        return getString(context, "reservation_hour", "12:");
    }

    public static void setReservationHour(Context context, String hour) {
        setString(context, "reservation_hour", hour);
    }

    public static String getReservationMinute(Context context) {
        return getString(context, "reservation_minute", "00");
    }

    public static void setReservationMinute(Context context, String minute) {
        setString(context, "reservation_minute", minute);
    }

    public static String getCycleCleanState(Context context) {
        return getString(context, "cycle_clean_state", context.getString(R.string.tv_no));
    }

    public static void setCycleCleanState(Context context, String cycleCleanState) {
        setString(context, "cycle_clean_state", cycleCleanState);
    }

    public static boolean getCheckBoxState(Context context) {
        return preferences(context).getBoolean("check_box_state", false);
    }

    public static void setCheckBoxState(Context context, boolean checked) {
        preferences(context).edit().putBoolean("check_box_state", checked).apply();
    }
}
