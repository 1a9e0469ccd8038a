/*
 * Exercises MainActivity's time screen in fl_time: the robot's clock shown in 12-hour form, an
 * edit writing a new clock to the robot, a per-minute roll-over, and edits refused. @Before links
 * a fresh Robot and launches for every test, so each starts at Tuesday 13:05, shown as "Tuesday PM
 * 1: 05". robotClockReads feeds clock readings straight to the screen by broadcast, and
 * editorReturns hands back an editor result the way the reservation test does.
 */
package com.quavidex.crobot.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quavidex.crobot.BtSmartSweeperApplication;
import com.quavidex.crobot.R;
import com.quavidex.crobot.activity.MainActivity;
import com.quavidex.crobot.activity.TimeSettingActivity;
import com.quavidex.crobot.stubs.Robot;
import com.quavidex.crobot.stubs.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class TimeSettingFragmentTest {
    private Robot robot;
    private ActivityController<MainActivity> controller;

    @Before
    public void linkToTheRobot() throws Exception {
        // putUp returns the robot itself, so creating, starting and keeping it fit in one line.
        robot = new Robot().putUp();
        controller = Start.launch();
    }

    /** The time screen as "day AM/PM hour minute". */
    private String shown() {
        MainActivity activity = controller.get();
        return text(activity, R.id.tv_weekday) + " " + text(activity, R.id.tv_shangxiawu) + " "
                + text(activity, R.id.tv_hour) + " " + text(activity, R.id.tv_minute);
    }

    private static String text(MainActivity activity, int id) {
        // Scoped to fl_time because the reservation screen reuses the same view ids.
        return ((TextView) activity.findViewById(R.id.fl_time).findViewById(id)).getText().toString();
    }

    /** The robot's clock as the time screen receives it (week 1 Monday … 7 Sunday, 24-hour). */
    private void robotClockReads(int week, int hour, int minute) {
        // The reading goes to the screen only; the robot's own week, hour and minute fields stay
        // as they were.
        controller.get().sendBroadcast(new Intent("getTime").putExtra("time", new byte[]{(byte) week, (byte) hour, (byte) minute}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The editor's result, handed to the time screen as Android does on return. */
    private void editorReturns(Intent request, Intent result) {
        controller.pause();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, result);
        controller.resume();
    }

    private static Intent result(String weekday, String shangxiawu, int hour, int minute) {
        return new Intent().putExtra("weekday", weekday).putExtra("shangxiawu", shangxiawu)
                .putExtra("hour", hour).putExtra("minute", minute);
    }

    private Intent clickEdit() {
        controller.get().findViewById(R.id.fl_time).findViewById(R.id.tv_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        // A null result means the screen started no editor, which is what
        // editIsRefusedWhileTheSleepSwitchIsOffOrTheLinkIsDown expects.
        return started == null ? null : started.intent;
    }

    @Test
    public void editSetsTheRobotClockAndTheScreenShowsIt() throws Exception {
        // Hour 13 becomes PM 1, and minute 5 is padded to "05".
        assertEquals("Tuesday PM 1: 05", shown());
        Intent request = clickEdit();
        // The request carries the 12-hour values as strings, the hour without its colon.
        assertEquals("Tuesday PM 1 05", request.getStringExtra("weekday") + " " + request.getStringExtra("shangxiawu")
                + " " + request.getStringExtra("hour") + " " + request.getStringExtra("minute"));

        TimeSettingActivity editor = Robolectric.buildActivity(TimeSettingActivity.class, request).setup().get();
        ((NumberPicker) editor.findViewById(R.id.np_weekday)).setValue(4);
        ((NumberPicker) editor.findViewById(R.id.np_shangxiawu)).setValue(0);
        ((NumberPicker) editor.findViewById(R.id.np_hour)).setValue(8);
        ((NumberPicker) editor.findViewById(R.id.np_minute)).setValue(41);
        // With the weekday picker at 4, AM at 0, the hour picker at 8 and the minute at 41, the
        // assertions expect Friday 9:41 AM, so the robot gets week 5 and hour 9.
        editor.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        editorReturns(request, shadowOf(editor).getResultIntent());
        // Waits for the app's delayed work and the main looper before the robot and the screen are
        // read.
        Start.settle();

        // The byte fields concatenate as unpadded decimals, hence "9:41" but "0:7" in the next
        // test.
        assertEquals("5 9:41", robot.week + " " + robot.hour + ":" + robot.minute);
        assertEquals("Friday AM 9: 41", shown());
    }

    @Test
    public void twelveAndTwentyFourHourClocks() {
        robotClockReads(1, 0, 7);
        // Hour 0 shows as AM 12, hour 12 as PM 12 and hour 13 as PM 1. Week 1 is Monday and 7 is
        // Sunday.
        assertEquals("Monday AM 12: 07", shown());
        robotClockReads(7, 12, 30);
        assertEquals("Sunday PM 12: 30", shown());
        robotClockReads(3, 13, 0);
        assertEquals("Wednesday PM 1: 00", shown());

        Intent request = clickEdit();
        editorReturns(request, result("Monday", "AM", 12, 7));
        // The reverse mapping: AM 12 gives hour 0, PM 12 stays 12, and PM 1 gives 13.
        assertEquals("1 0:7", robot.week + " " + robot.hour + ":" + robot.minute);
        editorReturns(request, result("Sunday", "PM", 12, 30));
        assertEquals("7 12:30", robot.week + " " + robot.hour + ":" + robot.minute);
        editorReturns(request, result("Wednesday", "PM", 1, 0));
        assertEquals("3 13:0", robot.week + " " + robot.hour + ":" + robot.minute);
    }

    @Test
    public void aMinutePassingRollsTheClockOverUntilTheScreenCloses() throws Exception {
        Fragment screen = controller.get().getFragmentManager().findFragmentById(R.id.fl_time);
        // The private field is read by reflection, so renaming it breaks this test only at run
        // time.
        Field tick = TimeSettingFragment.class.getDeclaredField("mHandler");
        tick.setAccessible(true);
        Handler handler = (Handler) tick.get(screen);

        robotClockReads(2, 12, 59);
        handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Tuesday 12:59 plus one minute rolls the hour, and the 12-hour form goes from 12 to 1.
        assertEquals("Tuesday PM 1: 00", shown());

        robotClockReads(2, 23, 59);
        handler.sendEmptyMessage(2);
        shadowOf(Looper.getMainLooper()).idle();
        // 23:59 rolls over the day as well, from Tuesday to Wednesday, and from PM to AM 12.
        assertEquals("Wednesday AM 12: 00", shown());

        Field clock = TimeSettingFragment.class.getDeclaredField("timer");
        clock.setAccessible(true);
        // The timer is read before destroy, while the fragment still holds it.
        Timer timer = (Timer) clock.get(screen);
        controller.pause().stop().destroy();
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // this passes only if destroying the screen cancelled it.
        assertThrows("the minute timer outlives the screen", IllegalStateException.class,
                () -> timer.schedule(new TimerTask() {
                    public void run() {
                    }
                }, 60 * 1000));
    }

    @Test
    public void editIsRefusedWhileTheSleepSwitchIsOffOrTheLinkIsDown() {
        robot.sleepSwitch = 0;
        ((BtSmartSweeperApplication) controller.get().getApplication()).getBleApiService()
                .mProtocol.getDeviceInfo(Robot.ADDRESS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(clickEdit());
        assertEquals(controller.get().getString(R.string.sleepswitchstate_off), ShadowToast.getTextOfLatestToast());

        shadowOf(controller.get().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(Robot.ADDRESS))
                .simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        // The sleep switch is still off here, so this checks only that the disconnect message is
        // the latest toast.
        assertNull(clickEdit());
        assertEquals(controller.get().getString(R.string.ble_diconnect), ShadowToast.getTextOfLatestToast());
    }
}
