/*
 * Drives MainActivity's reservation screen against the Robot over Robolectric's Bluetooth,
 * checking that the robot's schedule bits, the screen texts and the saved preferences agree.
 * Editing, day presets and the switch are each checked this way. Every test calls launch first, or
 * Start.launch after seeding preferences, because view lookups go through controller. An edit
 * either runs the real ReservationCleanActivity from the captured request or builds its result by
 * hand. editorReturns then delivers that result, and robotSchedule reads what the app wrote to the
 * robot.
 */
package com.quavidex.crobot.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.quavidex.crobot.R;
import com.quavidex.crobot.activity.MainActivity;
import com.quavidex.crobot.activity.ReservationCleanActivity;
import com.quavidex.crobot.ble.DeviceInfo;
import com.quavidex.crobot.ble.EnumDayOfWeek;
import com.quavidex.crobot.stubs.Robot;
import com.quavidex.crobot.stubs.Start;
import com.quavidex.crobot.utils.SharePreferecnceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReservationSettingFragmentTest {
    /**
     * JUnit makes a new test instance for each test method, so every test starts from Robot's
     * first settings: sleep switch on, schedule E0 at 8:30.
     */
    private final Robot robot = new Robot();
    private ActivityController<MainActivity> controller;

    private void launch() throws Exception {
        // putUp comes before the launch so the robot already advertises and accepts the link when
        // Start.launch waits for its answers.
        robot.putUp();
        controller = Start.launch();
    }

    private View view(int id) {
        // Lookups are scoped to fl_reservation because the time screen in fl_time uses the same
        // ids (tv_edit, tv_hour, tv_minute, tv_shangxiawu).
        return controller.get().findViewById(R.id.fl_reservation).findViewById(id);
    }

    /** The reservation screen as "AM/PM hour minute days loop-clean". */
    private String shown() {
        // tv_hour carries its own colon, so a result reads like "PM 7: 15 Monday Wednesday No".
        return text(R.id.tv_shangxiawu) + " " + text(R.id.tv_hour) + " " + text(R.id.tv_minute) + " "
                + text(R.id.tv_selector_time) + " " + text(R.id.tv_yes_or_no);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The robot's schedule: days as bits (bit7 loop clean, bit0 Monday … bit6 Sunday), 24-hour time. */
    private String robotSchedule() {
        // Java's %X formats a negative byte as unsigned, so 0xE0 prints "E0" and not a
        // sign-extended value. The minute is padded to two digits and the hour is not, giving "E0
        // 8:30".
        return String.format("%02X %d:%02d", robot.reservation, robot.reservationHour, robot.reservationMinute);
    }

    private Intent clickEdit() {
        view(R.id.tv_edit).performClick();
        // getNextStartedActivityForResult consumes the started request. There is no null check
        // here, so these tests expect the edit to start.
        return shadowOf(controller.get()).getNextStartedActivityForResult().intent;
    }

    /** The editor's result, handed to the reservation screen as Android does on return. */
    private void editorReturns(Intent request, Intent result) {
        controller.pause();
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, result);
        // One request can be delivered several times, which dayPresetsBothWays does with three
        // results.
        controller.resume();
    }

    private static Intent result(String weekday) {
        // Only the weekday varies. Hour and minute go in as int extras, while the request from the
        // screen carries them as strings.
        return new Intent().putExtra("weekday", weekday).putExtra("cycle_clean", "Yes")
                .putExtra("shangxiawu", "AM").putExtra("hour", 8).putExtra("minute", 30);
    }

    @Test
    public void editSetsTheRobotScheduleAndSavesIt() throws Exception {
        launch();
        Intent request = clickEdit();
        // The robot's E0 has bits 7 (loop clean), 5 (Saturday) and 6 (Sunday) set, so the request
        // carries "Yes" and "Weekend" with 8:30 AM.
        assertEquals("AM 8 30 Yes Weekend", request.getStringExtra("shangxiawu") + " " + request.getStringExtra("hour")
                + " " + request.getStringExtra("minute") + " " + request.getStringExtra("cycle_clean")
                + " " + request.getStringExtra("weekday"));

        // Building the editor from the request makes its pickers and day boxes start from the
        // screen's values.
        ReservationCleanActivity editor = Robolectric.buildActivity(ReservationCleanActivity.class, request).setup().get();
        LinearLayout days = editor.findViewById(R.id.ll_days);
        for (int day = 0; day < 7; day++) {
            CheckBox dayBox = (CheckBox) days.getChildAt(day);
            // The children run Sunday at 0 to Saturday at 6: "Weekend" checks only 0 and 6, and
            // checking 1 and 3 later yields "Monday Wednesday".
            assertEquals(dayBox.getText().toString(), day == 0 || day == 6, dayBox.isChecked());
            dayBox.setChecked(day == 1 || day == 3);
        }
        ((NumberPicker) editor.findViewById(R.id.np_shangxiawu)).setValue(1);
        ((NumberPicker) editor.findViewById(R.id.np_hour)).setValue(6);
        ((NumberPicker) editor.findViewById(R.id.np_minute)).setValue(15);
        ((CheckBox) editor.findViewById(R.id.cb_cycle_clean)).setChecked(false);
        // With the shangxiawu picker at 1 and the hour picker at 6, the assertions below expect 7
        // PM, so the robot gets hour 19.
        editor.findViewById(R.id.btn_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        editorReturns(request, shadowOf(editor).getResultIntent());

        // Monday is bit0 (01) and Wednesday is bit2 (04), giving 05; bit7 is clear because loop
        // clean was unchecked.
        assertEquals("05 19:15", robotSchedule());
        assertEquals("PM 7: 15 Monday Wednesday No", shown());
        assertEquals("Monday Wednesday", SharePreferecnceUtil.getReservationWeekdays(controller.get()));
        // The saved hour keeps the trailing colon, the same "6:" form that
        // withoutDeviceInfoTheSavedScheduleShows seeds.
        assertEquals("7:", SharePreferecnceUtil.getReservationHour(controller.get()));
    }

    @Test
    public void dayPresetsBothWays() throws Exception {
        launch();
        DeviceInfo info = new DeviceInfo();
        // A sleep switch of 1 in the device info lets the screen take the broadcast days as shown.
        info.setSleepSwitchState((byte) 1);
        info.setWeeks(new EnumDayOfWeek[]{EnumDayOfWeek.MONDAY, EnumDayOfWeek.TUESDAY, EnumDayOfWeek.WEDNESDAY,
                EnumDayOfWeek.THURSDAY, EnumDayOfWeek.FRIDAY});
        controller.get().sendBroadcast(new Intent("getdeviceinfo").putExtra("deviceinfo", info));
        // The broadcast is delivered through the main looper, so it must idle before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weekdays", text(R.id.tv_selector_time));
        info.setWeeks(EnumDayOfWeek.values());
        controller.get().sendBroadcast(new Intent("getdeviceinfo").putExtra("deviceinfo", info));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Every day", text(R.id.tv_selector_time));

        Intent request = clickEdit();
        editorReturns(request, result("Weekdays"));
        // The day bits are Monday to Friday, 0x1F, plus loop clean 0x80, giving 9F. Every day is
        // 0x7F|0x80 = FF and Weekend is 0x60|0x80 = E0, all at 8:30 AM.
        assertEquals("9F 8:30", robotSchedule());
        editorReturns(request, result("Every day"));
        assertEquals("FF 8:30", robotSchedule());
        editorReturns(request, result("Weekend"));
        assertEquals("E0 8:30", robotSchedule());
    }

    @Test
    public void theSwitchSendsTheScheduleWithoutAndWithItsDays() throws Exception {
        launch();
        view(R.id.cbb_time).performClick();
        // The first click clears the day bits but keeps bit7 (loop clean), giving 80. The second
        // restores the weekend bits 0x60, giving E0 again; the time is untouched both times.
        assertEquals("80 8:30", robotSchedule());
        view(R.id.cbb_time).performClick();
        assertEquals("E0 8:30", robotSchedule());
    }

    @Test
    public void withoutDeviceInfoTheSavedScheduleShows() throws Exception {
        // Nothing here calls robot.putUp, so no device info arrives and the screen can only show
        // these saved preferences.
        Context context = RuntimeEnvironment.getApplication();
        SharePreferecnceUtil.setMacAddress(context, Robot.ADDRESS);
        SharePreferecnceUtil.setReservationMorningAfternoon(context, "PM");
        SharePreferecnceUtil.setReservationHour(context, "6:");
        SharePreferecnceUtil.setReservationMinute(context, "45");
        SharePreferecnceUtil.setReservationWeekdays(context, "Weekend");
        SharePreferecnceUtil.setCycleCleanState(context, "Yes");
        SharePreferecnceUtil.setCheckBoxState(context, true);
        controller = Start.launch();

        assertEquals("PM 6: 45 Weekend Yes", shown());
        // The switch state comes from setCheckBoxState(true).
        assertTrue(((CheckBox) view(R.id.cbb_time)).isChecked());
    }

    @Test
    public void aToggleIsRefusedWhileTheSleepSwitchIsOff() throws Exception {
        // The switch is set off before launch, so the robot's first device-info answer already has
        // bit 0x80 clear.
        robot.sleepSwitch = 0;
        launch();
        assertFalse(view(R.id.cbb_time).isEnabled());
        // The click is still made, and the robot's schedule must stay at its first E0 8:30.
        view(R.id.cbb_time).performClick();
        assertEquals("E0 8:30", robotSchedule());
        view(R.id.rl_checkbox).performClick();
        assertEquals(controller.get().getString(R.string.sleepswitchstate_off), ShadowToast.getTextOfLatestToast());
    }
}
