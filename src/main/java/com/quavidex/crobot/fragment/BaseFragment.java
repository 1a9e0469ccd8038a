package com.quavidex.crobot.fragment;

import android.app.Fragment;

/** The base of the app's screens. */
public class BaseFragment extends Fragment {
}
