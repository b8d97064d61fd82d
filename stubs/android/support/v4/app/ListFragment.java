/*
 * onCreateView builds a progress container and a list container holding the empty-text view and
 * the ListView. ensureList looks these up by id once a view exists. It shows the list at once when
 * an adapter is already set. Otherwise it shows the progress view until setListAdapter first
 * supplies an adapter.
 */
package android.support.v4.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in for the old action-bar support library's ListFragment: a support Fragment showing a
 * ListView, with a standard empty-text view (id 0x00ff0001) and a progress indicator shown while
 * the list is hidden.
 */
public class ListFragment extends Fragment {
	static final int INTERNAL_EMPTY_ID = 0x00ff0001;
	static final int INTERNAL_PROGRESS_CONTAINER_ID = 0x00ff0002;
	static final int INTERNAL_LIST_CONTAINER_ID = 0x00ff0003;

	private final Handler handler = new Handler();
	private final Runnable requestFocus = new Runnable() {
		@Override
		public void run() {
			list.focusableViewAvailable(list);
		}
	};

	private ListAdapter adapter;
	private ListView list;
	private TextView emptyView;
	private View progressContainer;
	private View listContainer;
	private CharSequence emptyText;
	private boolean listShown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());

		LinearLayout progress = new LinearLayout(getActivity());
		progress.setId(INTERNAL_PROGRESS_CONTAINER_ID);
		progress.setOrientation(LinearLayout.VERTICAL);
		progress.setVisibility(View.GONE);
		progress.setGravity(Gravity.CENTER);
		progress.addView(new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		FrameLayout lframe = new FrameLayout(getActivity());
		lframe.setId(INTERNAL_LIST_CONTAINER_ID);
		TextView tv = new TextView(getActivity());
		tv.setId(INTERNAL_EMPTY_ID);
		tv.setGravity(Gravity.CENTER);
		lframe.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ListView lv = new ListView(getActivity());
		lv.setId(android.R.id.list);
		lv.setDrawSelectorOnTop(false);
		lframe.addView(lv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		root.addView(lframe, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ensureList();
	}

	@Override
	public void onDestroyView() {
		handler.removeCallbacks(requestFocus);
		list = null;
		listShown = false;
		emptyView = null;
		progressContainer = listContainer = null;
		super.onDestroyView();
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
	}

	public void setListAdapter(ListAdapter adapter) {
		boolean hadAdapter = this.adapter != null;
		this.adapter = adapter;
		if (list != null) {
			list.setAdapter(adapter);
			if (!listShown && !hadAdapter) {
				setListShown(true, getView().getWindowToken() != null);
			}
		}
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	public void setSelection(int position) {
		ensureList();
		list.setSelection(position);
	}

	public ListView getListView() {
		ensureList();
		return list;
	}

	public void setEmptyText(CharSequence text) {
		ensureList();
		emptyView.setText(text);
		emptyText = text;
	}

	public void setListShown(boolean shown) {
		setListShown(shown, true);
	}

	public void setListShownNoAnimation(boolean shown) {
		setListShown(shown, false);
	}

	private void setListShown(boolean shown, boolean animate) {
		ensureList();
		if (listShown == shown) {
			return;
		}
		listShown = shown;
		View fadeIn = shown ? listContainer : progressContainer;
		View fadeOut = shown ? progressContainer : listContainer;
		if (animate) {
			fadeOut.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			fadeIn.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		} else {
			fadeOut.clearAnimation();
			fadeIn.clearAnimation();
		}
		fadeOut.setVisibility(View.GONE);
		fadeIn.setVisibility(View.VISIBLE);
	}

	private void ensureList() {
		if (list != null) {
			return;
		}
		View root = getView();
		if (root == null) {
			throw new IllegalStateException("Content view not yet created");
		}
		// The stub always uses its own empty-text view and expects all four ids in the content
		// view. The library also accepts a root ListView, or a view with android.R.id.empty from a
		// custom layout.
		emptyView = (TextView) root.findViewById(INTERNAL_EMPTY_ID);
		progressContainer = root.findViewById(INTERNAL_PROGRESS_CONTAINER_ID);
		listContainer = root.findViewById(INTERNAL_LIST_CONTAINER_ID);
		list = (ListView) root.findViewById(android.R.id.list);
		list.setEmptyView(emptyView);
		if (emptyText != null) {
			emptyView.setText(emptyText);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onListItemClick((ListView) parent, v, position, id);
			}
		});
		listShown = true;
		if (adapter != null) {
			ListAdapter a = adapter;
			adapter = null;
			setListAdapter(a);
		} else if (progressContainer != null) {
			setListShown(false, false);
		}
		handler.post(requestFocus);
	}
}
