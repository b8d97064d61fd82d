package com.renrilin.crashplan.android.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.activity.CPFragmentActivity;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveCursorAdapter;
import com.renrilin.crashplan.android.contentproviders.archive.BrowseLoader;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.service.archive.QueryHelper;
import com.renrilin.crashplan.android.service.peer.PeerServiceBinder;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.LeakyTimer;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.io.File;

/**
 * This class provides common functionality and fields for all the file list fragments
 *
 */
public abstract class CPListFragment extends ListFragment
{
   /**
    * Callbacks a host supplies through setHandler. The fragment holds at most one handler, and it
    * may be null.
    */
   public interface CPFilesListHandler
   {
      void viewNode(BrowseNode node);

      PeerServiceBinder getPeerService();
   }

   /////////////  Constants //////////////////////////////////////////////////////////////////////////////////////////
   // hidden constant in ListFragment that we need
   static final int INTERNAL_EMPTY_ID = 0x00ff0001;
   final Void Void = null;
   /////////////  Variables //////////////////////////////////////////////////////////////////////////////////////////
   @SuppressWarnings("UnusedDeclaration")
   protected final String TAG = getClass().getSimpleName();
   protected FileId fileId;
   protected CPFilesListHandler handler;
   protected BrowseNode lastShownNode;
   protected ArchiveCursorAdapter adapter;
   protected boolean isDownloadServiceBound;
   /**
    * Bundle key under which onSaveInstanceState stores the checked row's node as a UniqueNode.
    */
   static final String LAST_SHOWN_NODE = "LAST_SHOWN_NODE";
   /**
    * Cancelled and cleared in onStop, so it is null whenever the fragment is stopped.
    */
   protected LeakyTimer timer;
   /**
    * Created in each onStart and unregistered in onStop.
    */
   private BroadcastReceiver metadataReceiver;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      CPLog.d(TAG, "onCreate()");
      // Without this the fragment's options-menu callbacks are never invoked.
      setHasOptionsMenu(true);
   }

   // called after onCreateView(), any changes to view should be made here.
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      CPLog.d(TAG, "onActivityCreated()");

      // Register the list view for context menu creation
      registerForContextMenu(getListView());

      setEmptyText(getText(R.string.no_files_downloaded));
      CrashPlanApplication cpa = (CrashPlanApplication) getActivity().getApplicationContext();
      // The default empty-list TextView carries ListFragment's internal id rather than an app
      // resource id. Only that built-in view can be found here.
      TextView tv = (TextView) Utils.findView(getView(), INTERNAL_EMPTY_ID);
      tv.setPadding(10, 10, 10, 10);
      tv.setTextSize(18F);
      tv.setTypeface(cpa.lightTypeface);


      ListView lv = getListView();
      // getSelectedNode relies on single choice mode. Without it getCheckedItemPosition returns
      // INVALID_POSITION (-1), and nothing ever counts as selected.
      lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
      lv.setSaveEnabled(true);
      lv.setClickable(true);
      lv.setScrollingCacheEnabled(true);
      lv.setFastScrollEnabled(true);
      lv.setDividerHeight(2);
      lv.setScrollbarFadingEnabled(true);
      lv.setFadingEdgeLength(10);
      lv.setHorizontalFadingEdgeEnabled(true);
      lv.setVerticalFadingEdgeEnabled(true);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);

      MediaViewer viewer = (MediaViewer) Utils.findFragment(getSupportActivity(), R.id.media_viewer_fragment);
      // Full-screen switching applies only while the viewer shows a supported file.
      if (viewer != null && viewer.isViewingFile() && !viewer.isNotSupportedFile())
      {
         displayFullScreenIfPortrait();
      }
   }

   @Override
   public void onStart()
   {
      super.onStart();

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_FILES_METADATA_RECEIVED");

      // onFileDetailsMenuClicked shows nothing itself. The details dialog is shown from here when
      // the metadata broadcast arrives.
      metadataReceiver = new BroadcastReceiver() {

         @Override
         public void onReceive(Context context, Intent intent)
         {
            long fileSize, lastBackedUp;
            UniqueNode node = intent.getParcelableExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_FILES_METADATA_UNIQUE_NODE");
            // A missing extra reaches the dialog as -1 rather than being rejected.
            fileSize = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_FILES_METADATA_SOURCE_LENGTH", -1);
            lastBackedUp = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_FILES_METADATA_SOURCE_TIME_STAMP", -1);
            BrowseNode bnode = QueryHelper.getBrowseNode(getActivity(), node);
            Utils.showFileDetailsDialog(getActivity(), bnode.getFileName(), fileSize, lastBackedUp);

         }
      };

      getActivity().registerReceiver(metadataReceiver, filter);

      CPLog.d(TAG, "onStart()");
   }

   @Override
   public void onStop()
   {
      CPLog.d(TAG, "onStop()");

      // Pairs with the registration in onStart. It is skipped if onStart never ran.
      if (metadataReceiver != null)
      {
         getActivity().unregisterReceiver(metadataReceiver);
      }
      // Stopping the timer here means a stopped fragment schedules no further timed work.
      if (timer != null)
      {
         timer.cancel();
         timer = null;
      }
      super.onStop();
   }

   @Override
   public void onDestroy()
   {
      CPLog.d(TAG, "onDestroy()");
      super.onDestroy();
   }

   /**
    * Return a BrowseNode populated from the result at the given adapter index. If the cursor result is invalid for some
    * reason, log a warning and try to recover by returning null.
    *
    * @param index adapter index to read from
    *
    * @return node from adapter at index, or {@code null} if there was a problem in accessing the adapter or creating
    *         the node
    */
   protected BrowseNode getNode(int index)
   {
      BrowseNode node = null;
      try
      {
         // Only IndexOutOfBoundsException is turned into null. A null item also yields null, while
         // other failures propagate.
         Object thing = adapter.getItem(index);
         if (thing != null)
         {
            node = BrowseLoader.newFromCursor((Cursor) thing);
         }
      }
      catch (IndexOutOfBoundsException ioob)
      {
         CPLog.w(TAG, "getSelectedNode() FAIL: IndexOutOfBoundsException for index " + index, ioob);
      }
      return node;
   }

   /**
    * @return BrowseNode for the selected list item, or {@code null} if none is selected.
    */
   public BrowseNode getSelectedNode()
   {
      int pos = getListView().getCheckedItemPosition();
      // A negative position (INVALID_POSITION) means no checked row.
      return (pos >= 0) ? getNode(pos) : null;
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      // With nothing checked, the bundle gets no LAST_SHOWN_NODE entry at all.
      if (getSelectedNode() != null)
      {
         outState.putParcelable(LAST_SHOWN_NODE, getSelectedNode().toUniqueNode());
      }
   }

   // for tablet version, show media files in full screen mode
   protected void displayFullScreenIfPortrait()
   {
      // Only full-size tablets are affected. Phones and other orientation values leave the content
      // mode unchanged.
      if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && Utils.isFullSizeTablet(getActivity()))
      {
         ((CPFragmentActivity) getActivity()).setContentFullScreen(true);
      }
      else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Utils.isFullSizeTablet(getActivity()))
      {
         ((CPFragmentActivity) getActivity()).setContentFullScreen(false);
      }
   }

   /**
    * Set the handler used for callbacks in this fragment.
    *
    * @param handler the handler to use, or {@code null} to remove the handler.
    */
   public void setHandler(CPFilesListHandler handler)
   {
      this.handler = handler;
   }

   /**
    * @return the handler used for callbacks in this fragment, or {@code null} if no handler has been set.
    */
   protected CPFilesListHandler getHandler()
   {
      return this.handler;
   }


   ////////////////////////////////////// Context menu actions //////////////////////////////////////////////////////

   boolean onFileDetailsMenuClicked(BrowseNode node)
   {
      boolean fileDetailsShown = false;


      // The host activity must be a CPFragmentActivity, or this cast throws.
      CPFragmentActivity activity = (CPFragmentActivity) getActivity();
      activity.getPeerService().getFileMetadata(node.toUniqueNode());
      // True means only that the request was sent. The result comes back through the receiver
      // registered in onStart.
      fileDetailsShown = true;
      return fileDetailsShown;
   }

   boolean onMenuShareClicked(BrowseNode node)
   {
      boolean shared = true;

      String path = node.getLocalSafePath();
      // A null local path means there is no local copy. Nothing is shared and false is returned.
      if (path == null)
      {
         CPLog.e(TAG, "Node " + node.getFileName() + "'s savedAsPath attr is null!");
         shared = false;
      }
      else
      {
         File toShare = new File(path);
         shared = Utils.shareFile(toShare, getActivity());
      }

      return shared;
   }

   boolean onMenuOpenWithClicked(BrowseNode node)
   {
      boolean wentOpen = false;
      String path = node.getLocalSafePath();
      if (path == null)
      {
         CPLog.e(TAG, "Node " + node.getFileName() + "'s savedAsPath attr is null!");
      }
      else
      {
         Utils.viewNode(node, getActivity(), true);
         wentOpen = true;
      }
      return wentOpen;
   }

   boolean onMenuSaveToDownloadsFolder(BrowseNode node)
   {
      String text;
      try
      {
         // Any exception, including a null handler or a null local path, ends in the error toast.
         // The method returns true either way.
         getHandler().getPeerService().copyToDownloads(new Path(node.getLocalSafePath(), false), node.getFileName());
         text = String.format(Utils.getCpa(this).getString(R.string.saveToEditingToast), node.getFileName());
      }
      catch (Exception e)
      {
         CPLog.e(TAG, "Exception copying originalNode to downloads - for file: " + node.getFileName());
         text = Utils.getCpa(this).getString(R.string.error_copying_file);
      }
      Toaster.s(getActivity(), text);
      return true;
   }

   /** Reset ListView selection. */
   protected void clearListViewHighlight()
   {
      getListView().setSelected(false);
      // Every row is unchecked, not just the current one, so no stale checked position survives.
      for (int i = 0; i < getListView().getCount(); i++)
      {
         getListView().setItemChecked(i, false);
      }
      if (Utils.isFullSizeTablet(getActivity()))
      {
         setListViewActivated(false);
      }

      // Rebuilds the menu so selection-dependent items see the cleared state.
      getSupportActivity().invalidateOptionsMenu();

      MediaViewer viewer = (MediaViewer) Utils.findFragment(getSupportActivity(), R.id.media_viewer_fragment);
      if (viewer != null)
      {
         viewer.resetViewer();
      }
   }

   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private void setListViewActivated(boolean activated)
   {
      getListView().setActivated(activated);
   }

   /** Update ListView and action bar with item at given position selected */
   protected void highlightItem(int position)
   {
      getSupportActivity().invalidateOptionsMenu();
      // On full-size tablets the row stays checked beside the viewer. Elsewhere the list keeps no
      // highlight.
      if (Utils.isFullSizeTablet(getActivity()))
      {
         setSelection(position);
         getListView().setItemChecked(position, true);
      }
      else
      {
         // make sure we don't have a stale list selection.
         clearListViewHighlight();
      }
   }

   protected void showList()
   {
      // If the list is already shown, this will be a no-op.
      //  Otherwise, display list with either animation (if this fragment is visible) or without.
      if (isResumed())
      {
         setListShown(true);
      }
      else
      {
         setListShownNoAnimation(true);
      }
   }
}
