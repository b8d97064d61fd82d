/*
 * Public holder for one TextView, the node name label.
 */
package com.renrilin.crashplan.android.fragments;

import android.widget.TextView;

public class ViewHolder {
    public TextView nodeName;
}
