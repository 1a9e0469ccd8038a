/*
 * Shows a Bluetooth device's clock as a weekday, a half-day marker, a 12-hour hour and a minute,
 * and lets the user change it. onCreateView reads the stored MAC address and the application's
 * BleApi, binds the views, registers a receiver for the "getTime" broadcast and wires the edit
 * button, and onResume asks the device for its time. When a reply arrives, the receiver fills the
 * views and restarts a Timer that posts to mHandler once a minute, so the shown time keeps ticking
 * locally. The edit button opens TimeSettingActivity with the shown values, and onActivityResult
 * turns the result back into a 24-hour hour and a weekday number before sending it through the
 * protocol. onDestroyView releases the receiver and the timer.
 */
package com.quavidex.crobot.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.crobot.BtSmartSweeperApplication;
import com.quavidex.crobot.R;
import com.quavidex.crobot.activity.TimeSettingActivity;
import com.quavidex.crobot.ble.BleApi;
import com.quavidex.crobot.ble.DeviceInfo;
import com.quavidex.crobot.utils.SharePreferecnceUtil;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class TimeSettingFragment extends BaseFragment {

    /**
     * Inflated only on the first onCreateView, so a later view creation reuses the same view tree.
     */
    private View layout;
    private TextView tv_weekday;
    /**
     * Holds R.string.tv_shangwu for device hours 0–11 or R.string.tv_xiawu for hours 12–23.
     */
    private TextView tv_shangxiawu;
    /**
     * Its text always ends in ":", so every reader drops the last character before parsing the
     * number.
     */
    private TextView tv_hour;
    private TextView tv_minute;
    private TextView tv_edit;
    /**
     * Monday comes first, so a device weekday byte of 1–7 maps to index byte - 1.
     */
    private String[] weekdays;
    private String macAddr;
    private BleApi mBleService;
    private BtSmartSweeperApplication application;
    /**
     * Each time it is replaced, the old one is cancelled first, so only one chain of minute ticks
     * runs.
     */
    private Timer timer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout == null) {
            layout = inflater.inflate(R.layout.fragment_timesetting, container, false);
        }
        // application must be set before initUI, because initUI reads its device info.
        macAddr = SharePreferecnceUtil.getMacAddress(getActivity());
        application = (BtSmartSweeperApplication) getActivity().getApplication();
        mBleService = application.getBleApiService();
        initUI();
        // Registered on every view creation and unregistered in onDestroyView, so the two calls
        // stay paired.
        registerBroadcastReceiver();
        setListener();
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a time request; the answer comes back later as the "getTime" broadcast. Nothing is
        // sent when there is no service or no stored MAC.
        getTime();
        getTime();
    }

    // Advances the displayed clock by one minute, rolling over hour, AM/PM and weekday
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The minute text is a two-digit value from 00 to 59, so this yields 1 to 60. For
            // example, "09" becomes 10 and goes to the final branch.
            int minute = Integer.valueOf(tv_minute.getText().toString()) + 1;
            if (minute < 10) {
                tv_minute.setText("0" + String.valueOf(minute));
            } else if (minute == 60) {
                tv_minute.setText("00");
                if (tv_minute.getText().toString().equals("00")) {
                    // Any hour other than 11 becomes (h % 12) + 1, so "12:" gives 1 and "3:" gives
                    // 4. Going from 11 to 12 also flips the marker.
                    if (!tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1).equals("11")) {
                        tv_hour.setText(String.valueOf(Integer.valueOf(tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1)) % 12 + 1) + ":");
                    } else {
                        tv_hour.setText("12" + ":");
                        // The weekday moves forward only when the marker goes from tv_xiawu back
                        // to tv_shangwu, which is midnight. Sunday wraps to Monday, and an
                        // unmatched weekday text is left as it is.
                        if (tv_shangxiawu.getText().toString().equals(getResources().getString(R.string.tv_shangwu))) {
                            tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
                        } else {
                            tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
                            if (tv_weekday.getText().toString().equals(getResources().getString(R.string.sunday))) {
                                tv_weekday.setText(getResources().getString(R.string.monday));
                            } else if (tv_weekday.getText().toString().equals(getResources().getString(R.string.monday))) {
                                tv_weekday.setText(getResources().getString(R.string.tuesday));
                            } else if (tv_weekday.getText().toString().equals(getResources().getString(R.string.tuesday))) {
                                tv_weekday.setText(getResources().getString(R.string.wednesday));
                            } else if (tv_weekday.getText().toString().equals(getResources().getString(R.string.wednesday))) {
                                tv_weekday.setText(getResources().getString(R.string.thursday));
                            } else if (tv_weekday.getText().toString().equals(getResources().getString(R.string.thursday))) {
                                tv_weekday.setText(getResources().getString(R.string.friday));
                            } else if (tv_weekday.getText().toString().equals(getResources().getString(R.string.friday))) {
                                tv_weekday.setText(getResources().getString(R.string.saturday));
                            } else if (tv_weekday.getText().toString().equals(getResources().getString(R.string.saturday))) {
                                tv_weekday.setText(getResources().getString(R.string.sunday));
                            }
                        }
                    }
                }
            } else {
                tv_minute.setText(String.valueOf(minute));
            }
        }
    };

    /**
     * Schedules one task 60,000 ms ahead on the current timer. The task posts a tick and then
     * calls openTimer again, so ticks repeat until the timer is cancelled. timer must be non-null.
     */
    private void openTimer() {
        timer.schedule(new TimerTask() {
            public void run() {
                Message message = Message.obtain();
                // mHandler never reads what; every message counts as one minute.
                message.what = 2;
                mHandler.sendMessage(message);
                openTimer();
            }
        }, 60 * 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        // Cancelling stops the self-rescheduling chain started by openTimer.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        // The action is a plain string and must match the action used by whoever sends the time
        // reply.
        filter.addAction("getTime");
        getActivity().registerReceiver(receiver, filter);
    }

    private void initUI() {
        TextView tv_title = layout.findViewById(R.id.tvTitle);
        tv_title.setText(getActivity().getResources().getString(R.string.time_setting));
        tv_edit = layout.findViewById(R.id.tv_edit);
        tv_weekday = layout.findViewById(R.id.tv_weekday);
        tv_shangxiawu = layout.findViewById(R.id.tv_shangxiawu);
        tv_hour = layout.findViewById(R.id.tv_hour);
        tv_minute = layout.findViewById(R.id.tv_minute);

        // With no device info yet, ticking starts from the text already in the layout. Otherwise
        // it starts only when a time reply arrives.
        DeviceInfo deviceInfo = application.getDeviceInfo();
        if (deviceInfo == null) {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            openTimer();
        }
        weekdays = new String[]{getResources().getString(R.string.monday), getResources().getString(R.string.tuesday),
                getResources().getString(R.string.wednesday), getResources().getString(R.string.thursday),
                getResources().getString(R.string.friday), getResources().getString(R.string.saturday),
                getResources().getString(R.string.sunday)};
    }

    private void setListener() {
        tv_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The editor opens only if the service is connected to the stored MAC, device info
                // exists and the sleep switch state equals 1. With null device info, the click
                // does nothing and shows no message.
                boolean state = mBleService != null && mBleService.isCommunicating(macAddr);
                if (!state)
                    Toast.makeText(getActivity(), R.string.ble_diconnect, Toast.LENGTH_LONG).show();
                else {
                    DeviceInfo deviceInfo = application.getDeviceInfo();
                    if (deviceInfo != null) {
                        if (deviceInfo.getSleepSwitchState() != 1)
                            Toast.makeText(getActivity(), R.string.sleepswitchstate_off, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(getActivity(), TimeSettingActivity.class);
                            intent.putExtra("weekday", tv_weekday.getText().toString());
                            intent.putExtra("shangxiawu", tv_shangxiawu.getText().toString());
                            // The hour is passed without its trailing colon, so "7:" becomes "7".
                            intent.putExtra("hour", tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1));
                            intent.putExtra("minute", tv_minute.getText().toString());
                            // Request code 0 is the one onActivityResult checks for.
                            startActivityForResult(intent, 0);
                            getActivity().overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
                        }
                    }
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Converts the 12-hour result to 24 hours. With tv_shangwu, 12 becomes 0 and other hours
        // are unchanged. With the other marker, 12 stays 12 and other hours gain 12, so 7 becomes
        // 19.
        if (resultCode == getActivity().RESULT_OK && requestCode == 0) {
            // A RESULT_OK result must carry data with a "shangxiawu" extra, because it is
            // dereferenced here without a check.
            if (data.getStringExtra("shangxiawu").equals(getResources().getString(R.string.tv_shangwu))) {
                if (data.getIntExtra("hour", 0) == 12) {
                    setTime(data.getStringExtra("weekday"), (byte) 0, (byte) data.getIntExtra("minute", 0));
                } else {
                    setTime(data.getStringExtra("weekday"), (byte) data.getIntExtra("hour", 0), (byte) data.getIntExtra("minute", 0));
                }
            } else {
                if (data.getIntExtra("hour", 0) == 12) {
                    setTime(data.getStringExtra("weekday"), (byte) 12, (byte) data.getIntExtra("minute", 0));
                } else {
                    setTime(data.getStringExtra("weekday"), (byte) (data.getIntExtra("hour", 0) + 12), (byte) data.getIntExtra("minute", 0));
                }
            }
        }
    }

    /**
     * Maps the weekday text to 1 for Monday through 7 for Sunday, the same numbering the receiver
     * decodes. Text that matches no weekday leaves weeks at 0.
     */
    private void setTime(String days, byte hour, byte minute) {
        byte weeks = 0;
        if (getResources().getString(R.string.monday).equals(days)) {
            weeks = 1;
        } else if (getResources().getString(R.string.tuesday).equals(days)) {
            weeks = 2;
        } else if (getResources().getString(R.string.wednesday).equals(days)) {
            weeks = 3;
        } else if (getResources().getString(R.string.thursday).equals(days)) {
            weeks = 4;
        } else if (getResources().getString(R.string.friday).equals(days)) {
            weeks = 5;
        } else if (getResources().getString(R.string.saturday).equals(days)) {
            weeks = 6;
        } else if (getResources().getString(R.string.sunday).equals(days)) {
            weeks = 7;
        }
        // The device's new time shows up only after a later "getTime" reply refreshes the views.
        mBleService.mProtocol.setTime(macAddr, weeks, hour, minute);
    }

    private void getTime() {
        if (mBleService == null || macAddr == null)
            return;
        mBleService.mProtocol.getTime(macAddr);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("getTime")) {
                // The array holds weekday 1–7, then a 24-hour hour, then the minute. A reply that
                // is too short or has a weekday outside 1..7 is ignored completely, and the timer
                // is not restarted.
                byte[] time = (byte[]) intent.getSerializableExtra("time");
                Log.e("Time", Arrays.toString(time));
                if (time != null && time.length >= 3 && time[0] >= 1 && time[0] <= weekdays.length) {
                    byte weeks = time[0];
                    byte hour = time[1];
                    byte minute = time[2];
                    tv_weekday.setText(weekdays[weeks - 1]);
                    // Hour 0 shows "12:" with tv_shangwu, 12 shows "12:" with tv_xiawu, 15 shows
                    // "3:" with tv_xiawu, and 9 shows "9:" with tv_shangwu.
                    if (hour > 11) {
                        if (hour == 12) {
                            tv_hour.setText(String.valueOf(hour) + ":");
                            tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
                        } else {
                            tv_hour.setText(String.valueOf(hour - 12) + ":");
                            tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
                        }
                    } else {
                        if (hour != 0) {
                            tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
                            tv_hour.setText(String.valueOf(hour) + ":");
                        } else {
                            tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
                            tv_hour.setText(String.valueOf(12) + ":");
                        }
                    }

                    // Pads the minute to two digits, the same format mHandler writes when it
                    // ticks.
                    if (minute < 10) {
                        tv_minute.setText("0" + String.valueOf(minute));
                    } else {
                        tv_minute.setText(String.valueOf(minute));
                    }

                    // Restarting the timer makes the next tick come a full minute after the
                    // device's reported time and stops any earlier tick chain.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    openTimer();

                }
            }
        }
    };

}
