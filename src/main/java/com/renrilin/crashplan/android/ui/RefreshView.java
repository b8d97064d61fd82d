package com.renrilin.crashplan.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.renrilin.crashplan.android.R;

/**
 * Action view of the refresh menu item (layout actionbar_refresh): a refresh button that gives way
 * to a spinning progress indicator while a refresh is running.
 */
public class RefreshView extends FrameLayout {
    private View button;
    private View progress;

    public RefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        button = findViewById(R.id.action_refresh_button);
        progress = findViewById(R.id.action_refresh_progress);
        setLoading(false);
    }

    /**
     * The listener also receives clicks on the refresh button itself.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        button.setOnClickListener(listener);
    }

    public void setLoading(boolean loading) {
        button.setVisibility(loading ? View.GONE : View.VISIBLE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
