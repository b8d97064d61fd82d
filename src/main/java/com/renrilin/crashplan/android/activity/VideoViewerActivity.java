/*
 * Plays a local video whose path arrives in the launching intent, closes when playback completes,
 * and looks up the matching archive node so the menu can share the file, open it in another app or
 * show its details. onCreate starts playback and resolves the node. onOptionsItemSelected routes
 * menu actions that need the node, and does nothing for them when the lookup found no row. The
 * details flow is asynchronous: the menu asks the peer service for metadata, and the receiver
 * registered in onStart shows the dialog when the metadata broadcast comes back, until onStop
 * unregisters it.
 */
package com.renrilin.crashplan.android.activity;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.contentproviders.DBUtils;
import com.renrilin.crashplan.android.contentproviders.archive.ArchiveProviderContracts;
import com.renrilin.crashplan.android.contentproviders.archive.BrowseLoader;
import com.renrilin.crashplan.android.model.BrowseNode;
import com.renrilin.crashplan.android.ui.CPResInfo;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.UniqueNode;
import com.renrilin.crashplan.android.util.Utils;

import java.io.File;

import org.apache.commons.lang.NotImplementedException;

public class VideoViewerActivity extends CPFragmentActivity {
  public static final String PATH        = "PATH";
  public static final String UNIQUE_NODE = "UNIQUE_NODE";

  private BrowseNode _node;
  private BroadcastReceiver _metadataReceiver;
  private VideoView _videoView;
  private String    _path = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _videoView = (VideoView) Utils.findView(this, R.id.videoView);
    // getStringExtra returns null when the PATH extra is missing, so this replaces the
    // empty-string default either way.
    _path = getIntent().getStringExtra(PATH);

    _videoView.setVideoPath(_path);
    _videoView.setMediaController(new MediaController(this));
    _videoView.requestFocus();
    _videoView.start();

    // Leaving the activity once the video ends returns the user to the screen that launched it.
    _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
      }
    });

    // The provider lookup runs on the main thread and yields null when no row matches, which is
    // why each node action below checks _node.
    _node = getNodeFromProvider((UniqueNode) getIntent().getParcelableExtra(UNIQUE_NODE));
    if (!Utils.isFullSizeTablet(this)) {
      getSupportActionBar().hide();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {

    // Starts true, so a node action chosen while _node is null still counts as consumed even
    // though nothing happens.
    boolean handled = true;
    switch (menuItem.getItemId()) {
      case R.id.menu_downloaded_files: {
        Intent downloadedFiles = new Intent(this, DownloadedFilesAsFragments.class);
        downloadedFiles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(downloadedFiles);
        break;
      }
      case R.id.video_share:
        if (_node != null) {
          handled = onMenuShareClicked(_node);
        }
        break;
      case R.id.video_open_with:
        if (_node != null) {
          handled = onMenuOpenWithClicked(_node);
        }
        break;
      case R.id.video_file_details:
        if (_node != null) {
          // No dialog is shown here; the result arrives later as the metadata broadcast handled by
          // the receiver set up in onStart.
          getPeerService().getFileMetadata(_node.toUniqueNode());
        }
        break;
      default:
        handled = super.onOptionsItemSelected(menuItem);
        break;
    }
    return handled;
  }

  /**
   * Returns false after logging when the node has no local safe path; otherwise returns whatever
   * Utils.shareFile reports.
   */
  boolean onMenuShareClicked(BrowseNode node) {
    String path = node.getLocalSafePath();
    if (path == null) {
      CPLog.e(TAG, "Node " + node.getFileName() + "'s savedAsPath attr is null!");
      return false;
    }
    else {
      File toShare = new File(path);
      return Utils.shareFile(toShare, this);
    }
  }

  /**
   * Unlike sharing, this returns true whenever a local path exists, whatever Utils.viewNode does.
   */
  boolean onMenuOpenWithClicked(BrowseNode node) {
    String path = node.getLocalSafePath();
    if (path == null) {
      CPLog.e(TAG, "Node " + node.getFileName() + "'s savedAsPath attr is null!");
      return false;
    }
    else {
      Utils.viewNode(node, this);
    }
    return true;
  }

  /**
   * Queries the archive Nodes provider with the unique-node where clause and builds a BrowseNode
   * from the first row only, returning null for an empty cursor; the cursor is closed before
   * returning.
   */
  public BrowseNode getNodeFromProvider(UniqueNode node) {
    ContentResolver cr = getContentResolver();

    Cursor c = cr.query(
      ArchiveProviderContracts.Nodes.CONTENT_URI,
      null,
      DBUtils.UNIQUE_NODE_WHERE_CLAUSE,
      DBUtils.asWhereValues(node),
      null);

    BrowseNode foundNode = null;
    if (c.moveToNext()) {
      foundNode = BrowseLoader.newFromCursor(c);
    }
    c.close();

    return foundNode;
  }

  @Override
  CPResInfo getLayoutAndMenuResourceIds() {
    return new CPResInfo(R.layout.activity_video_viewer,
      Utils.typedList(new Integer[]{R.menu.video_menu}));
  }

  @Override
  int getListFragmentId() {
    throw new NotImplementedException("This activity is intended to be a full screen activity");
  }

  @Override
  public void onStart() {
    IntentFilter metadataFilter = new IntentFilter();
    metadataFilter.addAction("com.renrilin.crashplan.android.service.ServiceEventContract.ACTION_FILES_METADATA_RECEIVED");
    // A new receiver is created on every start. Missing length or timestamp extras arrive as -1 in
    // the dialog.
    _metadataReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        long fileSize = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_FILES_METADATA_SOURCE_LENGTH", -1);
        long lastBackedUp = intent.getLongExtra("com.renrilin.crashplan.android.service.ServiceEventContract.EXTRA_FILES_METADATA_SOURCE_TIME_STAMP", -1);
        Utils.showFileDetailsDialog(VideoViewerActivity.this, _node.getFileName(), fileSize, lastBackedUp);
      }
    };
    registerReceiver(_metadataReceiver, metadataFilter);

    super.onStart();
  }

  @Override
  protected void onStop() {
    // Paired with the registration in onStart, so each start/stop cycle leaves no receiver behind.
    saferUnregister(_metadataReceiver);
    super.onStop();
  }
}
