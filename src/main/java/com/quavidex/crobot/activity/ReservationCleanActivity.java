/*
 * Builds one checkbox per day from the weekday extra and sets the time pickers through
 * TimeSettingActivity's shared helpers. On confirm it hands the time extras, cycle_clean and
 * weekday back to the caller.
 */
package com.quavidex.crobot.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.quavidex.crobot.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the cleaning schedule: shows the extras shangxiawu, hour, minute, cycle_clean and weekday (a
 * preset label or day names), and on confirm returns them, hour and minute as ints and weekday as the
 * chosen day names, space-separated.
 */
public class ReservationCleanActivity extends Activity {
    private CheckBox cb_cycle_clean;
    private LinearLayout ll_days;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_clean);
        TimeSettingActivity.setUpTimePickers(this);
        cb_cycle_clean = findViewById(R.id.cb_cycle_clean);
        // The box is ticked only when the extra equals the tv_yes text exactly; null or any other
        // value leaves it unticked.
        cb_cycle_clean.setChecked(getString(R.string.tv_yes).equals(getIntent().getStringExtra("cycle_clean")));

        String days = getIntent().getStringExtra("weekday");
        // A preset label is swapped for its tv_ counterpart, and the loop below searches that text
        // for day names. Any other value is searched as it stands.
        if (getString(R.string.weekend).equals(days)) {
            days = getString(R.string.tv_weekend);
        } else if (getString(R.string.days).equals(days)) {
            days = getString(R.string.tv_days);
        } else if (getString(R.string.everyday).equals(days)) {
            days = getString(R.string.tv_everyday);
        }
        ll_days = findViewById(R.id.ll_days);
        for (int dayName : new int[]{R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
                R.string.thursday, R.string.friday, R.string.saturday}) {
            String day = getString(dayName);
            CheckBox dayBox = new CheckBox(this);
            dayBox.setText(day);
            // contains is a substring test, so a day is ticked wherever its name appears in the
            // text. A null weekday ticks no day.
            dayBox.setChecked(days != null && days.contains(day));
            ll_days.addView(dayBox);
        }

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are gathered in box order, Sunday to Saturday, so the order of ticking
                // does not matter. With nothing ticked, weekday is an empty string.
                List<String> chosen = new ArrayList<String>();
                for (int i = 0; i < ll_days.getChildCount(); i++) {
                    CheckBox dayBox = (CheckBox) ll_days.getChildAt(i);
                    if (dayBox.isChecked()) {
                        chosen.add(dayBox.getText().toString());
                    }
                }
                setResult(RESULT_OK, TimeSettingActivity.timeResult(ReservationCleanActivity.this)
                        .putExtra("cycle_clean", getString(cb_cycle_clean.isChecked() ? R.string.tv_yes : R.string.tv_no))
                        .putExtra("weekday", String.join(" ", chosen)));
                finish();
            }
        });
    }
}
