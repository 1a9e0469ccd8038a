package com.quavidex.crobot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quavidex.crobot.R;
import com.quavidex.crobot.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * The app's start here, under Robolectric, its host (mvn -Pstart test): switches Bluetooth on, puts
 * the stand-in robot up, launches MainActivity as the launcher does, allows the permissions it asks
 * for, waits for the robot's answers and prints what each screen shows. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        new Robot().putUp();
        MainActivity activity = launch().get();
        System.out.println("Time screen:        " + shown(activity.findViewById(R.id.fl_time)));
        System.out.println("Reservation screen: " + shown(activity.findViewById(R.id.fl_reservation)));
    }

    /** Launches MainActivity, allows what it asks for as a user would, and waits for the robot's answers. */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            shadowOf(controller.get()).getNextStartedActivityForResult(); // the permission dialog, answered
        }
        settle();
        return controller;
    }

    /** Lets the app's timers (500 ms after the link) fire and the main looper handle what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(300);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of a screen's views in order, a switch as [x] or [ ]. */
    private static String shown(View view) {
        if (view instanceof CompoundButton) {
            return ((CompoundButton) view).isChecked() ? "[x] " : "[ ] ";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
