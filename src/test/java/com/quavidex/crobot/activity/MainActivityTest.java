/*
 * Runs the whole first launch under Robolectric against the Robot helper. The activity must scan,
 * save the robot's address, stop scanning, connect, and fill both fragments from the robot's
 * replies.
 */
package com.quavidex.crobot.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavidex.crobot.R;
import com.quavidex.crobot.stubs.Robot;
import com.quavidex.crobot.stubs.Start;
import com.quavidex.crobot.utils.SharePreferecnceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void findsTheRobotLinksAndShowsItsClockAndSchedule() throws Exception {
        // The robot must be up before the launch, because the activity begins its scan during
        // launch.
        new Robot().putUp();
        MainActivity activity = Start.launch().get();

        assertEquals(Robot.ADDRESS, SharePreferecnceUtil.getMacAddress(activity));
        // An empty active-scan list shows that the scan was stopped after its first result.
        assertTrue(shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
        View time = activity.findViewById(R.id.fl_time);
        // Each screen's texts are joined with single spaces, so the expected strings show the hour
        // with its colon and the minute zero-padded.
        assertEquals("Tuesday PM 1: 05", text(time, R.id.tv_weekday) + " " + text(time, R.id.tv_shangxiawu)
                + " " + text(time, R.id.tv_hour) + " " + text(time, R.id.tv_minute));
        View reservation = activity.findViewById(R.id.fl_reservation);
        assertEquals("AM 8: 30 Weekend Yes", text(reservation, R.id.tv_shangxiawu) + " " + text(reservation, R.id.tv_hour)
                + " " + text(reservation, R.id.tv_minute) + " " + text(reservation, R.id.tv_selector_time)
                + " " + text(reservation, R.id.tv_yes_or_no));
        assertTrue(((CheckBox) reservation.findViewById(R.id.cbb_time)).isChecked());
    }
}
