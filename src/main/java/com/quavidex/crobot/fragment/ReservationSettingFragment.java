/*
 * Shows and edits a cleaning reservation for the sweeper: a start time in 12-hour form with a
 * morning or afternoon label, whether cleaning repeats, the chosen weekdays and an on/off toggle.
 * On creation it fills the views from the application's cached device info, or from shared
 * preferences when there is none. It then asks the device for fresh info and registers a receiver
 * whose broadcasts refresh the views. The views hold the current settings: their text is read
 * back, turned into 24-hour bytes and a day array, saved to preferences and sent through the BLE
 * protocol when the toggle changes or the edit screen returns.
 */
package com.quavidex.crobot.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavidex.crobot.BtSmartSweeperApplication;
import com.quavidex.crobot.R;
import com.quavidex.crobot.activity.ReservationCleanActivity;
import com.quavidex.crobot.ble.BleApi;
import com.quavidex.crobot.ble.DeviceInfo;
import com.quavidex.crobot.ble.EnumDayOfWeek;
import com.quavidex.crobot.customerview.CheckBoxButton;
import com.quavidex.crobot.utils.SharePreferecnceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReservationSettingFragment extends BaseFragment {
	private View layout;
	private TextView tv_edit;
	private TextView tv_selector_time;
	private TextView tv_hour;
	private TextView tv_shangxiawu;
	private TextView tv_minute;
	private TextView tv_yes_or_no;
	private RelativeLayout rl_checkbox;
	private CheckBoxButton cbb_time;
	private BleApi mBleService;
	private String macAddr;
	/**
	 * Parallel arrays indexed Sunday=0 to Saturday=6: weekday holds the English day names matched
	 * against the device's day list, and weekdays holds the localized names shown to the user.
	 */
	private String[] weekday, weekdays;
	/**
	 * Scratch list used only by setReservation while it builds a custom day array; it is cleared
	 * after each use so entries don't carry over to the next call.
	 */
	private List<EnumDayOfWeek> daysOfWeek = new ArrayList<EnumDayOfWeek>();
	private BtSmartSweeperApplication application;
	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so it updates the views only
	 * while this fragment's view exists.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Device info from this broadcast is applied like the device branch of initUI, but it
			// also re-enables the toggle and saves the result to preferences.
			if (intent.getAction().equals("getdeviceinfo")) {
				DeviceInfo deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceinfo");
				if (null != deviceInfo) {
					byte hour = deviceInfo.getHour();
					byte minute = deviceInfo.getMinute();
					boolean loopClean = deviceInfo.isLoopClean();
					// The day array becomes one string such as "[MONDAY, FRIDAY]", so each day is
					// found by substring search rather than by element comparison.
					String weeks = Arrays.toString(deviceInfo.getWeeks());
					// Show the device's 24-hour value in 12-hour form
					if (hour > 11) {
						// Noon stays 12 with the afternoon label; 13 to 23 lose 12, so 19 shows as
						// "7:".
						if (hour == 12) {
							tv_hour.setText(String.valueOf(hour) + ":");
							tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
						} else {
							tv_hour.setText(String.valueOf(hour - 12) + ":");
							tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
						}
					} else {
						// Midnight shows as "12:" with the morning label; 1 to 11 show unchanged.
						if (hour == 0) {
							tv_hour.setText(String.valueOf(12) + ":");
							tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
						} else {
							tv_hour.setText(String.valueOf(hour) + ":");
							tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
						}
					}
					// Pad minutes below 10 with a leading zero
					if (minute < 10) {
						tv_minute.setText("0" + String.valueOf(minute));
					} else {
						tv_minute.setText(String.valueOf(minute));
					}
					if (loopClean) {
						tv_yes_or_no.setText(getResources().getString(R.string.tv_yes));
					} else {
						tv_yes_or_no.setText(getResources().getString(R.string.tv_no));
					}
					// Builds the localized day list in Sunday-to-Saturday order, each name
					// followed by a space. For example, a device list with MONDAY and FRIDAY gives
					// the Monday and Friday names joined as "Mon Fri ".
					String strs = "";
					for (int i = 0; i < weekday.length; i++) {
						if (weeks.contains(weekday[i])) {
							strs = strs + weekdays[i] + " ";
						}
					}
					// No days from the device means no active reservation, so the toggle is
					// unchecked. The listener is removed first so this programmatic change doesn't
					// send a reservation back to the device.
					if ("".equals(strs)) {
						cbb_time.setOnCheckedChangeListener(null);
						cbb_time.setEnabled(true);
						cbb_time.setChecked(false);

						isSetCheckChangeListener();
					} else {
						// A built list that matches a resource's full-list text plus the trailing
						// space is replaced by that group's shorter label. setReservation maps
						// those labels back to fixed day arrays.
						if ((getResources().getString(R.string.tv_weekend) + " ").equals(strs)) {
							tv_selector_time.setGravity(Gravity.RIGHT);
							tv_selector_time.setText(getResources().getString(R.string.weekend));
						} else if ((getResources().getString(R.string.tv_days) + " ").equals(strs)) {
							tv_selector_time.setText(getResources().getString(R.string.days));
							tv_selector_time.setGravity(Gravity.RIGHT);
						} else if ((getResources().getString(R.string.tv_everyday) + " ").equals(strs)) {
							tv_selector_time.setText(getResources().getString(R.string.everyday));
							tv_selector_time.setGravity(Gravity.RIGHT);
						} else {
							tv_selector_time.setText(strs);
							// Lists longer than 25 characters are left-aligned, probably so a
							// wrapped line reads naturally; shorter ones align right.
							if (strs.length() > 25) {
								tv_selector_time.setGravity(Gravity.LEFT);
							} else {

								tv_selector_time.setGravity(Gravity.RIGHT);

							}
						}
						// Detach, enable, set checked, then reattach: isSetCheckChangeListener
						// puts the listener back only if the device can currently accept a
						// reservation.
						cbb_time.setOnCheckedChangeListener(null);
						cbb_time.setEnabled(true);
						cbb_time.setChecked(true);

						isSetCheckChangeListener();
						savePreferences();

					}
				}
			}
			// A connection change re-evaluates whether the toggle may react, detaching and
			// disabling it when the link is gone.
			if (intent.getAction().equals("ACTION_DEVICE_CONNECT_STATUS")) {
				isSetCheckChangeListener();
			}
		};
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation, but initialization below runs on every
		// call.
		if (layout == null) {
			layout = inflater.inflate(R.layout.fragment_reservationsetting, parent, false);
		}
		// The application and the MAC address must be set before initUI, because initUI and the
		// listener checks read both.
		macAddr = SharePreferecnceUtil.getMacAddress(getActivity());
		application = (BtSmartSweeperApplication) getActivity().getApplication();
		mBleService = application.getBleApiService();

		// Order matters: initUI finds the views that setListener and the receiver use. The device
		// query is sent before the receiver is registered.
		initUI();
		getDeviceInfo();
		setListener();
		registerBroadcastReceiver();
		return layout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView; each view creation registers once and each
		// destruction unregisters once.
		if (null != receiver) {
			getActivity().unregisterReceiver(receiver);
		}
	}

	private void registerBroadcastReceiver() {
		IntentFilter stateChangeFilter = new IntentFilter();
		stateChangeFilter.addAction("getdeviceinfo");
		stateChangeFilter.addAction("ACTION_DEVICE_CONNECT_STATUS");
		getActivity().registerReceiver(receiver, stateChangeFilter);
	}

	/**
	 * Fills the day-name tables, finds the views and shows the initial reservation. The toggle
	 * starts disabled and is enabled only when a device-info broadcast arrives.
	 */
	private void initUI() {
		weekdays = new String[] { getResources().getString(R.string.sunday), getResources().getString(R.string.monday),
				getResources().getString(R.string.tuesday), getResources().getString(R.string.wednesday),
				getResources().getString(R.string.thursday), getResources().getString(R.string.friday),
				getResources().getString(R.string.saturday) };
		weekday = new String[] { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
		TextView tv_title = layout.findViewById(R.id.tvTitle);
		tv_title.setText(getActivity().getResources().getString(R.string.tv_reservation_clean));

		tv_edit = layout.findViewById(R.id.tv_edit);
		tv_selector_time = layout.findViewById(R.id.tv_selector_time);
		tv_shangxiawu = layout.findViewById(R.id.tv_shangxiawu);
		tv_hour = layout.findViewById(R.id.tv_hour);
		tv_minute = layout.findViewById(R.id.tv_minute);
		tv_yes_or_no = layout.findViewById(R.id.tv_yes_or_no);
		rl_checkbox = layout.findViewById(R.id.rl_checkbox);
		cbb_time = layout.findViewById(R.id.cbb_time);
		cbb_time.setEnabled(false);
		DeviceInfo deviceInfo = application.getDeviceInfo();
		String reservationWeekdays = SharePreferecnceUtil.getReservationWeekdays(getActivity());
		// No device info yet: restore the saved settings
		if (null == deviceInfo) {
			tv_shangxiawu.setText(SharePreferecnceUtil.getReservationMorningAfternoon(getActivity()));
			tv_hour.setText(SharePreferecnceUtil.getReservationHour(getActivity()));
			tv_minute.setText(SharePreferecnceUtil.getReservationMinute(getActivity()));
			tv_yes_or_no.setText(SharePreferecnceUtil.getCycleCleanState(getActivity()));
			cbb_time.setChecked(SharePreferecnceUtil.getCheckBoxState(getActivity()));
			tv_selector_time.setText(reservationWeekdays);
			// Long saved day lists are left-aligned, using the same 25-character rule as device
			// data.
			if (reservationWeekdays.length() > 25) {
				tv_selector_time.setGravity(Gravity.LEFT);
			} else {

				tv_selector_time.setGravity(Gravity.RIGHT);

			}
		} else {
			// Same time, repeat and day rendering as the receiver, but it uses the application's
			// cached device info and does not save it.
			byte hour = deviceInfo.getHour();
			byte minute = deviceInfo.getMinute();
			boolean loopClean = deviceInfo.isLoopClean();
			String weeks = Arrays.toString(deviceInfo.getWeeks());
			// Show the device's 24-hour value in 12-hour form

			if (hour > 11) {
				if (hour == 12) {
					tv_hour.setText(String.valueOf(hour) + ":");
					tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
				} else {
					tv_hour.setText(String.valueOf(hour - 12) + ":");
					tv_shangxiawu.setText(getResources().getString(R.string.tv_xiawu));
				}
			} else {
				if (hour == 0) {
					tv_hour.setText(String.valueOf(12) + ":");
					tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
				} else {
					tv_hour.setText(String.valueOf(hour) + ":");
					tv_shangxiawu.setText(getResources().getString(R.string.tv_shangwu));
				}
			}
			// Pad minutes below 10 with a leading zero
			if (minute < 10) {
				tv_minute.setText("0" + String.valueOf(minute));
			} else {
				tv_minute.setText(String.valueOf(minute));
			}
			if (loopClean) {
				tv_yes_or_no.setText(getResources().getString(R.string.tv_yes));
			} else {
				tv_yes_or_no.setText(getResources().getString(R.string.tv_no));
			}

			String strs = "";
			for (int i = 0; i < weekday.length; i++) {
				if (weeks.contains(weekday[i])) {
					strs = strs + weekdays[i] + " ";
				}
			}
			// With no device days, the text saved in preferences stays visible, while the toggle
			// is shown as off.
			if ("".equals(strs)) {
				tv_selector_time.setText(reservationWeekdays);
				cbb_time.setOnCheckedChangeListener(null);
				cbb_time.setChecked(false);
				isSetCheckChangeListener();
			} else {
				if ((getResources().getString(R.string.tv_weekend) + " ").equals(strs)) {
					tv_selector_time.setText(getResources().getString(R.string.weekend));
					tv_selector_time.setGravity(Gravity.RIGHT);
				} else if ((getResources().getString(R.string.tv_days) + " ").equals(strs)) {
					tv_selector_time.setText(getResources().getString(R.string.days));
					tv_selector_time.setGravity(Gravity.RIGHT);

				} else if ((getResources().getString(R.string.tv_everyday) + " ").equals(strs)) {
					tv_selector_time.setText(getResources().getString(R.string.everyday));
					tv_selector_time.setGravity(Gravity.RIGHT);
				} else {
					tv_selector_time.setText(strs);
					if (strs.length() > 25) {
						tv_selector_time.setGravity(Gravity.LEFT);
					} else {
						tv_selector_time.setGravity(Gravity.RIGHT);
					}
				}
				// The listener is removed so setting the toggle here doesn't send a reservation;
				// isSetCheckChangeListener then decides whether to reattach it.
				cbb_time.setOnCheckedChangeListener(null);
				cbb_time.setChecked(true);
				isSetCheckChangeListener();
			}

		}

	}

	/**
	 * Attached to cbb_time only by isSetCheckChangeListener, so user toggles reach onCheckChange
	 * only when the device was usable at that time.
	 */
	OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			onCheckChange(isChecked);
		}
	};

	/**
	 * The edit action opens ReservationCleanActivity only when the device is communicating, device
	 * info is cached and the sleep switch state is 1. Otherwise a toast names the reason.
	 */
	private void setListener() {
		tv_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean state = mBleService != null && mBleService.isCommunicating(macAddr);
				if (!state) {
					Toast.makeText(getActivity(), R.string.ble_diconnect, Toast.LENGTH_LONG).show();
				} else {
					DeviceInfo deviceInfo = application.getDeviceInfo();
					if (null != deviceInfo) {
						if (deviceInfo.getSleepSwitchState() != 1) {
							Toast.makeText(getActivity(), R.string.sleepswitchstate_off, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(getActivity(), ReservationCleanActivity.class);
							intent.putExtra("shangxiawu", tv_shangxiawu.getText().toString());
							// The hour view shows text like "7:", so the last character is cut off
							// to send "7".
							intent.putExtra("hour", tv_hour.getText().toString().substring(0,
									tv_hour.getText().toString().length() - 1));
							intent.putExtra("minute", tv_minute.getText().toString());
							intent.putExtra("cycle_clean", tv_yes_or_no.getText().toString());
							intent.putExtra("weekday", tv_selector_time.getText().toString());
							// Request code 1 is the only code onActivityResult accepts.
							startActivityForResult(intent, 1);
							getActivity().overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
						}
					}
				}

			}
		});

		isSetCheckChangeListener();

		// Tapping the area around the toggle does not change it. It only shows a toast:
		// disconnected when the link is down, otherwise the sleep-switch message.
		rl_checkbox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBleService != null && macAddr != null) {
					boolean state = mBleService.isCommunicating(macAddr);
					if (!state) {
						Toast.makeText(getActivity(), R.string.bluebooth_disconnected, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), R.string.sleepswitchstate_off, Toast.LENGTH_LONG).show();
					}
				}

			}
		});

	}

	/**
	 * Attaches the toggle listener when the device is communicating and, if device info is cached,
	 * its sleep switch state is 1. Otherwise it detaches the listener and disables the toggle.
	 * When the service or the MAC address is null, the toggle is left unchanged. It never enables
	 * the toggle itself.
	 */
	private void isSetCheckChangeListener() {
		boolean state = false;
		DeviceInfo deviceInfo = application.getDeviceInfo();
		if (mBleService != null && macAddr != null) {
			if (null == deviceInfo) {
				state = mBleService.isCommunicating(macAddr);
			} else {
				if (mBleService.isCommunicating(macAddr) && deviceInfo.getSleepSwitchState() == 1) {
					state = true;
				} else {
					state = false;
				}
			}
			if (!state) {
				cbb_time.setOnCheckedChangeListener(null);
				cbb_time.setEnabled(false);
			} else {
				cbb_time.setOnCheckedChangeListener(mOnCheckedChangeListener);
			}
		}
	}

	/**
	 * Rechecks the same device conditions as isSetCheckChangeListener. If the device is not
	 * usable, it disables the toggle and shows why. If it is usable, it converts the shown 12-hour
	 * time to 24-hour and sends a reservation. Checked sends the shown days; unchecked sends an
	 * empty day string, which setReservation turns into an empty day array.
	 */
	private void onCheckChange(boolean isChecked) {
		boolean state = false;
		DeviceInfo deviceInfo = application.getDeviceInfo();
		if (mBleService != null && macAddr != null) {
			if (null == deviceInfo) {
				state = mBleService.isCommunicating(macAddr);

			} else {
				if (mBleService.isCommunicating(macAddr) && deviceInfo.getSleepSwitchState() == 1) {
					state = true;
				} else {
					state = false;
				}
			}
		}
		if (!state) {
			cbb_time.setOnCheckedChangeListener(null);
			cbb_time.setEnabled(false);
			if (!mBleService.isCommunicating(macAddr)) {
				Toast.makeText(getActivity(), R.string.bluebooth_disconnected, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), R.string.sleepswitchstate_off, Toast.LENGTH_LONG).show();
			}

		} else {
			if (isChecked) {
				if (tv_shangxiawu.getText().equals(getResources().getString(R.string.tv_shangwu))) {
					// Morning: "12" becomes hour 0 and any other hour is sent as is, so "7:" gives
					// 7. Minutes parse from padded text, so "05" gives 5.
					if (tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1)
							.equals(getResources().getString(R.string.twelve))) {

						setReservation(tv_yes_or_no.getText().toString(), tv_selector_time.getText().toString(),
								(byte) 0, Byte.valueOf(tv_minute.getText().toString()));

					} else {

						setReservation(tv_yes_or_no.getText().toString(), tv_selector_time.getText().toString(),
								(byte) (Integer.valueOf(tv_hour.getText().toString().substring(0,
										tv_hour.getText().toString().length() - 1)) + 0),
								Byte.valueOf(tv_minute.getText().toString()));

					}

				} else {
					// Afternoon: "12" stays 12 and other hours gain 12, so "7:" gives 19.
					if (tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1)
							.equals(getResources().getString(R.string.twelve))) {

						setReservation(tv_yes_or_no.getText().toString(), tv_selector_time.getText().toString(), (byte) 12,
								Byte.valueOf(tv_minute.getText().toString()));

					} else {

						setReservation(tv_yes_or_no.getText().toString(), tv_selector_time.getText().toString(),
								(byte) (Integer.valueOf(tv_hour.getText().toString().substring(0,
										tv_hour.getText().toString().length() - 1)) + 12),
								Byte.valueOf(tv_minute.getText().toString()));

					}

				}

			} else {

				// Same conversion as the checked branch, but with no days, which clears the
				// device's weekday selection.
				if (tv_shangxiawu.getText().equals(getResources().getString(R.string.tv_shangwu))) {
					if (tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1)
							.equals(getResources().getString(R.string.twelve))) {

						setReservation(tv_yes_or_no.getText().toString(), "", (byte) 0,
								Byte.valueOf(tv_minute.getText().toString()));

					} else {

						setReservation(tv_yes_or_no.getText().toString(), "",
								(byte) (Integer.valueOf(tv_hour.getText().toString()
										.substring(0, tv_hour.getText().toString().length() - 1)) + 0),
								Byte.valueOf(tv_minute.getText().toString()));

					}

				} else {
					if (tv_hour.getText().toString().substring(0, tv_hour.getText().toString().length() - 1)
							.equals(getResources().getString(R.string.twelve))) {

						setReservation(tv_yes_or_no.getText().toString(), "", (byte) 12,
								Byte.valueOf(tv_minute.getText().toString()));

					} else {

						setReservation(tv_yes_or_no.getText().toString(), "",
								(byte) (Integer.valueOf(tv_hour.getText().toString()
										.substring(0, tv_hour.getText().toString().length() - 1)) + 12),
								Byte.valueOf(tv_minute.getText().toString()));

					}

				}
			}
		}
	}

	/**
	 * Takes the edited values from ReservationCleanActivity, shows and saves them, and then sends
	 * them to the device. The toggle state decides whether the days are included.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			tv_yes_or_no.setText(data.getStringExtra("cycle_clean"));
			tv_selector_time.setText(data.getStringExtra("weekday"));
			tv_shangxiawu.setText(data.getStringExtra("shangxiawu"));
			// The hour comes back as a 12-hour int and gets the same trailing colon the other
			// paths add. For example, 7 shows as "7:".
			tv_hour.setText(String.valueOf(data.getIntExtra("hour", 0)) + ":");
			if (data.getIntExtra("minute", 0) < 10) {
				tv_minute.setText("0" + String.valueOf(data.getIntExtra("minute", 0)));
			} else {
				tv_minute.setText(String.valueOf(data.getIntExtra("minute", 0)));
			}
			// Preferences are saved before sending, and setReservation saves them again from the
			// same views.
			savePreferences();

			// Same 12-hour to 24-hour rule as onCheckChange. Morning 12 gives 0, afternoon 12
			// gives 12, afternoon 7 gives 19, and other morning hours pass through.
			if (cbb_time.isChecked()) {
				if (data.getStringExtra("shangxiawu").equals(getResources().getString(R.string.tv_shangwu))) {
					if (data.getIntExtra("hour", 0) == 12) {
						setReservation(data.getStringExtra("cycle_clean"), data.getStringExtra("weekday"), (byte) 0,
								(byte) data.getIntExtra("minute", 0));
					} else {
						setReservation(data.getStringExtra("cycle_clean"), data.getStringExtra("weekday"),
								(byte) data.getIntExtra("hour", 0), (byte) data.getIntExtra("minute", 0));
					}

				} else {
					if (data.getIntExtra("hour", 0) == 12) {
						setReservation(data.getStringExtra("cycle_clean"), data.getStringExtra("weekday"), (byte) 12,
								(byte) data.getIntExtra("minute", 0));
					} else {
						setReservation(data.getStringExtra("cycle_clean"), data.getStringExtra("weekday"),
								(byte) (data.getIntExtra("hour", 0) + 12), (byte) data.getIntExtra("minute", 0));
					}

				}
			} else {
				if (data.getStringExtra("shangxiawu").equals(getResources().getString(R.string.tv_shangwu))) {
					if (data.getIntExtra("hour", 0) == 12) {
						setReservation(data.getStringExtra("cycle_clean"), "", (byte) 0,
								(byte) data.getIntExtra("minute", 0));
					} else {
						setReservation(data.getStringExtra("cycle_clean"), "", (byte) data.getIntExtra("hour", 0),
								(byte) data.getIntExtra("minute", 0));
					}

				} else {
					if (data.getIntExtra("hour", 0) == 12) {
						setReservation(data.getStringExtra("cycle_clean"), "", (byte) 12,
								(byte) data.getIntExtra("minute", 0));
					} else {
						setReservation(data.getStringExtra("cycle_clean"), "", (byte) (data.getIntExtra("hour", 0) + 12),
								(byte) data.getIntExtra("minute", 0));
					}

				}

			}

		}
	}


	/**
	 * Stores the views' text exactly as displayed, including the colon after the hour. initUI
	 * shows this text directly when no device info is cached.
	 */
	private void savePreferences() {
		SharePreferecnceUtil.setCycleCleanState(getActivity(), tv_yes_or_no.getText().toString());
		SharePreferecnceUtil.setReservationWeekdays(getActivity(), tv_selector_time.getText().toString());
		SharePreferecnceUtil.setReservationMorningAfternoon(getActivity(), tv_shangxiawu.getText().toString());
		SharePreferecnceUtil.setReservationHour(getActivity(), tv_hour.getText().toString());
		SharePreferecnceUtil.setReservationMinute(getActivity(), tv_minute.getText().toString());
		SharePreferecnceUtil.setCheckBoxState(getActivity(), cbb_time.isChecked());

	}

	/**
	 * Turns display text into protocol values. The repeat flag is true only when cycleClean equals
	 * the localized "yes". The days are a fixed array for the weekday, weekend or everyday labels,
	 * empty for "", or otherwise parsed from the day names in the text.
	 */
	private void setReservation(String cycleClean, String days, byte hour, byte minute) {
		boolean loopClean = false;
		if (cycleClean.equals(getResources().getString(R.string.tv_yes))) {
			loopClean = true;
		} else {
			loopClean = false;
		}
		EnumDayOfWeek[] weeks = null;

		if (days.equals(getResources().getString(R.string.days))) {
			weeks = new EnumDayOfWeek[] { EnumDayOfWeek.MONDAY, EnumDayOfWeek.TUESDAY, EnumDayOfWeek.WEDNESDAY,
					EnumDayOfWeek.THURSDAY, EnumDayOfWeek.FRIDAY };
		} else if (days.equals(getResources().getString(R.string.weekend))) {
			weeks = new EnumDayOfWeek[] { EnumDayOfWeek.SUNDAY, EnumDayOfWeek.SATURDAY };
		} else if (days.equals(getResources().getString(R.string.everyday))) {
			weeks = new EnumDayOfWeek[] { EnumDayOfWeek.SUNDAY, EnumDayOfWeek.MONDAY, EnumDayOfWeek.TUESDAY,
					EnumDayOfWeek.WEDNESDAY, EnumDayOfWeek.THURSDAY, EnumDayOfWeek.FRIDAY, EnumDayOfWeek.SATURDAY };
		} else if (days.equals("")) {
			weeks = new EnumDayOfWeek[] {};
		} else {
			// Localized names are found by substring. Sunday (index 0) is passed as 6 and every
			// other day as its index minus 1, so Monday gives 0 and Saturday gives 5. For example,
			// text with Monday and Wednesday yields valueof(0) and valueof(2).
			for (int i = 0; i < weekdays.length; i++) {
				if (days.contains(weekdays[i])) {
					if (i == 0) {
						daysOfWeek.add(EnumDayOfWeek.valueof(6));
					} else {
						daysOfWeek.add(EnumDayOfWeek.valueof(i - 1));
					}
				}
			}
			weeks = new EnumDayOfWeek[daysOfWeek.size()];
			daysOfWeek.toArray(weeks);

			// Clearing the shared list keeps the next custom-day call from inheriting these days.
			daysOfWeek.clear();
		}
		// Preferences are saved even when the service or the MAC address is missing and nothing is
		// sent.
		savePreferences();
		if (mBleService != null && macAddr != null) {
			mBleService.mProtocol.setReservation(macAddr, loopClean, weeks, hour, minute);
		}
	}
	/**
	 * Only sends a query; the views change only when a "getdeviceinfo" broadcast reaches the
	 * receiver.
	 */
	private void getDeviceInfo() {
		if (mBleService != null && macAddr != null) {
			mBleService.mProtocol.getDeviceInfo(macAddr);
		}

	}

}
