/*
 * Empty list fragment that only hides its list, so the built-in progress indicator stays visible.
 */
package com.renrilin.crashplan.android.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

public class ProgressFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListShown(false);
    }

}
