/*
 * Shows pickers for weekday, AM/PM, hour and minute, each preset from the launching intent's
 * extras, and returns the picked values as result extras. The static helpers are shared with
 * ReservationCleanActivity. setUpTimePickers needs a layout with np_shangxiawu, np_hour and
 * np_minute. timeResult reads those same pickers back, so it only works on an activity whose
 * pickers were set up this way.
 */
package com.quavidex.crobot.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import com.quavidex.crobot.R;

import java.util.Arrays;

/**
 * Edits the robot's clock: shows the extras weekday, shangxiawu, hour ("1" to "12") and minute, and on
 * confirm returns weekday (a day name), shangxiawu, hour (int, 1 to 12) and minute (int).
 */
public class TimeSettingActivity extends Activity {
    private NumberPicker np_weekday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_setting);
        // This list starts on Monday, while the reservation screen's day boxes start on Sunday.
        np_weekday = setUpPicker(findViewById(R.id.np_weekday), new String[]{getString(R.string.monday),
                getString(R.string.tuesday), getString(R.string.wednesday), getString(R.string.thursday),
                getString(R.string.friday), getString(R.string.saturday), getString(R.string.sunday)},
                getIntent().getStringExtra("weekday"));
        setUpTimePickers(this);
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, timeResult(TimeSettingActivity.this).putExtra("weekday", shown(np_weekday)));
                finish();
            }
        });
    }

    /** Shows values in the picker, set to current (or to the first value when current is not among them). */
    static NumberPicker setUpPicker(NumberPicker picker, String[] values, String current) {
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        // indexOf gives -1 for a value that is not in the list, null included, and max turns that
        // into index 0.
        picker.setValue(Math.max(0, Arrays.asList(values).indexOf(current)));
        return picker;
    }

    static String shown(NumberPicker picker) {
        // The picker's value is an index into its displayed strings, not the shown text itself.
        return picker.getDisplayedValues()[picker.getValue()];
    }

    /** Sets the AM/PM, hour (1 to 12) and minute (00 to 59) pickers from the extras shangxiawu, hour and minute. */
    static void setUpTimePickers(Activity activity) {
        Intent intent = activity.getIntent();
        String[] hours = new String[12];
        for (int i = 0; i < hours.length; i++) {
            // Index i shows i + 1, so the hour extra "12" selects index 11.
            hours[i] = String.valueOf(i + 1);
        }
        String[] minutes = new String[60];
        for (int i = 0; i < minutes.length; i++) {
            // Minutes are zero-padded, so the extra must be "05" to match; "5" falls back to index
            // 0 and shows 00.
            minutes[i] = String.format("%02d", i);
        }
        setUpPicker(activity.findViewById(R.id.np_shangxiawu), new String[]{activity.getString(R.string.tv_shangwu),
                activity.getString(R.string.tv_xiawu)}, intent.getStringExtra("shangxiawu"));
        setUpPicker(activity.findViewById(R.id.np_hour), hours, intent.getStringExtra("hour"));
        setUpPicker(activity.findViewById(R.id.np_minute), minutes, intent.getStringExtra("minute"));
    }

    /** The result extras shangxiawu (the AM/PM string), hour (int, 1 to 12) and minute (int). */
    static Intent timeResult(Activity activity) {
        NumberPicker hour = activity.findViewById(R.id.np_hour);
        NumberPicker minute = activity.findViewById(R.id.np_minute);
        return new Intent()
                .putExtra("shangxiawu", shown(activity.findViewById(R.id.np_shangxiawu)))
                .putExtra("hour", hour.getValue() + 1)
                .putExtra("minute", minute.getValue());
    }
}
