/*
 * Shows a downloaded file inside the activity's media_view_wrapper frame, using a Viewer subclass
 * chosen from the file's mime type and extension. viewFile cleans up any earlier viewer, empties
 * the frame, and gets a new viewer from attachViewer, which adds that viewer's view to the frame.
 * Video and unrecognized mime types get no viewer. While a viewer exists the frame has a solid
 * background, white for text and black otherwise; cleanUp puts back the orientation's default
 * drawable. ImageViewer decodes bitmaps using a buffer shared through the application and recycles
 * them on cleanup.
 */
package com.renrilin.crashplan.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilin.crashplan.android.R;
import com.renrilin.crashplan.android.data.CrashPlanApplication;
import com.renrilin.crashplan.android.data.Toaster;
import com.renrilin.crashplan.android.ui.imageviewer.TouchImageView;
import com.renrilin.crashplan.android.util.CPLog;
import com.renrilin.crashplan.android.util.ExifInterfaceWrapper;
import com.renrilin.crashplan.android.util.Utils;

import java.io.File;

/**
 * The Class MediaViewer.
 */
public class MediaViewer extends Fragment {

    /**
     * Current viewer, or null when nothing is shown; isViewingFile and isNotSupportedFile read it.
     */
    private Viewer viewer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media_viewer, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().setBackgroundResource(R.color.black);
        updateBackgroundOrientation(getResources().getConfiguration());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBackgroundOrientation(newConfig);
    }

    /**
     * Sets the orientation's default drawable first. While a file is shown, it replaces that
     * drawable with the plain color the viewer uses: white for TextViewer, black for all others.
     * Does nothing when the wrapper is not in the activity layout.
     */
    public void updateBackgroundOrientation(Configuration config) {
        View wrapper = getActivity().findViewById(R.id.media_view_wrapper);
        if (wrapper != null) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                wrapper.setBackgroundResource(R.drawable.default_background_land);
            } else {
                wrapper.setBackgroundResource(R.drawable.default_background);
            }
            if (isViewingFile()) {
                int colorResId = android.R.color.black;
                if (viewer instanceof TextViewer) {
                    colorResId = android.R.color.white;
                }
                wrapper.setBackgroundColor(getActivity().getResources().getColor(colorResId));
            }
        }
    }

    /**
     * Releases the viewer's view and any decoded bitmap when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewer != null) {
            viewer.cleanUp();
        }
    }

    /**
     * The earlier viewer is cleaned up before the frame is emptied, so its background and bitmap
     * are reset first. Returns false when attachViewer gives no viewer, for example for a
     * whitelisted extension whose mime type starts with video/. Otherwise it returns the viewer's
     * own result.
     */
    public boolean viewFile(Uri toView) {
        if (viewer != null) {
            viewer.cleanUp();
        }
        FrameLayout parentView = (FrameLayout) getActivity().findViewById(R.id.media_view_wrapper);
        parentView.removeAllViews();
        File file = new File(toView.getPath());
        String mimeType = Utils.getMimeType(file);
        String extension = Utils.getFileExtensionFromUri(Uri.fromFile(file));
        viewer = Viewer.attachViewer(parentView, mimeType, extension, getActivity());
        return viewer == null ? false : viewer.viewFile(toView);
    }

    /**
     * Unlike viewFile, this also clears the viewer field, so isViewingFile becomes false.
     */
    public void resetViewer() {
        if (viewer != null) {
            viewer.cleanUp();
            viewer = null;
        }
        FrameLayout parentView = (FrameLayout) getActivity().findViewById(R.id.media_view_wrapper);
        parentView.removeAllViews();
    }

    public boolean isViewingFile() {
        return viewer != null;
    }

    public boolean isNotSupportedFile() {
        return viewer instanceof NotSupportedViewer;
    }

    //-------------------------------------------------------------------------
    // Viewer implementations
    //-------------------------------------------------------------------------

    private static abstract class Viewer {

        /**
         * Set by attachViewer; cleanUp reads it to reset the background, so cleanUp must not run
         * before it is set.
         */
        ViewGroup parentView;
        /**
         * Created by each subclass constructor and added to parentView by attachViewer.
         */
        View view;

        abstract boolean viewFile(Uri toView);

        /**
         * A null mime type or a non-whitelisted extension gives a NotSupportedViewer. Otherwise
         * the mime prefix decides: image, audio and text get a viewer, while video and every other
         * type return null before the frame is touched. A chosen viewer gets a black frame
         * background, is linked to the frame and has its view added.
         */
        static Viewer attachViewer(ViewGroup parentView, String mimeType, String extension, Activity activity) {
            Viewer viewer = null;
            if (mimeType != null && Utils.isWhiteListed(extension)) {
                if (mimeType.startsWith("image/")) {
                    CrashPlanApplication cpa = (CrashPlanApplication) activity.getApplicationContext();
                    // Images decode through the application's shared buffer instead of allocating
                    // one per file.
                    viewer = new ImageViewer(activity, cpa.lameOomPreventionBuffer);
                } else if (mimeType.startsWith("video/")) {
                    // no viewer for video
                    return viewer;
                } else if (mimeType.startsWith("audio/")) {
                    viewer = new AudioViewer(activity);
                } else if (mimeType.startsWith("text/")) {
                    viewer = new TextViewer(activity);
                } else {
                    return viewer;
                }
            } else {
                CrashPlanApplication cpa = (CrashPlanApplication) activity.getApplicationContext();
                viewer = new NotSupportedViewer(activity, cpa.lightTypeface);
            }
            parentView.setBackgroundColor(activity.getResources().getColor(android.R.color.black));
            viewer.parentView = parentView;
            parentView.addView(viewer.view);
            return viewer;
        }

        /**
         * Restores the orientation's default drawable and drops the view reference.
         */
        void cleanUp() {
            if (parentView.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                parentView.setBackgroundResource(R.drawable.default_background_land);
            } else {
                parentView.setBackgroundResource(R.drawable.default_background);
            }
            view = null;
        }
    }

    /**
     * Loads the file's uri into a WebView with built-in zoom controls.
     */
    private static class AudioViewer extends Viewer {

        AudioViewer(Context ctx) {
            view = new WebView(ctx);
        }

        @Override
        boolean viewFile(Uri toView) {
            WebView webView = (WebView) view;
            webView.getSettings().setBuiltInZoomControls(true);
            webView.loadUrl(toView.toString());
            return true;
        }
    }

    private static class TextViewer extends Viewer {

        TextViewer(Context ctx) {
            view = new WebView(ctx);
        }

        @Override
        boolean viewFile(Uri toView) {
            WebView webView = (WebView) view;
            webView.getSettings().setBuiltInZoomControls(true);
            webView.loadUrl(toView.toString());
            // Uses white so the text page sits on the same color that updateBackgroundOrientation
            // reapplies for a TextViewer.
            parentView.setBackgroundColor(parentView.getContext().getResources().getColor(android.R.color.white));
            return true;
        }
    }

    private static class ImageViewer extends Viewer {

        String TAG = getClass().getSimpleName();
        /**
         * Application-wide buffer handed to the decoder as temporary storage.
         */
        byte[] imageBuffer;
        WindowManager windowManager;
        /**
         * Decoded bitmap, kept so cleanUp can recycle it.
         */
        Bitmap imageData;

        ImageViewer(Activity activity, byte[] buffer) {
            imageBuffer = buffer;
            windowManager = activity.getWindowManager();

            ImageView imageView = new TouchImageView(activity);
            view = imageView;
            imageView.setAdjustViewBounds(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1);
            imageView.setLayoutParams(params);
        }

        /**
         * Reads only the image bounds, without allocating pixels, and compares the longest image
         * side with the longest screen side. On a 1080x1920 screen a 3000x4000 image gives 4000 >
         * 1920, so it counts as larger.
         */
        boolean imageLargerThanScreen(String imagePath, DisplayMetrics metrics) {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, bitmapOptions);
            int screenMax = Math.max(metrics.widthPixels, metrics.heightPixels);
            int imageMax = Math.max(bitmapOptions.outHeight, bitmapOptions.outWidth);
            return imageMax > screenMax;
        }

        @Override
        boolean viewFile(Uri toView) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            boolean isImageLarger = imageLargerThanScreen(toView.getPath(), metrics);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inTempStorage = imageBuffer;
            options.inPurgeable = true;
            options.inInputShareable = true;
            // A larger image decodes at a quarter of its width and height, so 3000x4000 becomes
            // 750x1000, one sixteenth of the pixels. Smaller images decode at full size.
            options.inSampleSize = isImageLarger ? 4 : 1;
            imageData = BitmapFactory.decodeFile(toView.getPath(), options);
            // If decoding fails, only a toast is shown; viewFile still returns true.
            if (imageData != null) {
                TouchImageView tiv = (TouchImageView) view;
                tiv.setImage(imageData, metrics.widthPixels, metrics.heightPixels, isImageLarger, ExifInterfaceWrapper.getExifRotationDegrees(toView.getPath()));
            } else {
                CPLog.d(TAG, "Unable to decode bitmap");
                Context context = view.getContext();
                Toaster.l(context, context.getString(R.string.unable_to_view_image));
            }
            return true;
        }

        /**
         * Reads the view and recycles the bitmap before super.cleanUp nulls view, so the cast here
         * still sees the image view.
         */
        @Override
        void cleanUp() {
            ImageView imageView = (ImageView) view;
            if (imageView != null) {
                imageView.destroyDrawingCache();
            }
            if (imageData != null) {
                imageData.recycle();
                imageData = null;
            }
            windowManager = null;
            super.cleanUp();
        }

    }

    private static class NotSupportedViewer extends Viewer {

        private Typeface typeface;
        private Activity activity;

        NotSupportedViewer(Activity activity, Typeface typeface) {
            this.typeface = typeface;
            this.activity = activity;
            // parentView is still null at construction, so the layout is inflated without a
            // parent.
            view = LayoutInflater.from(activity).inflate(R.layout.not_supported, parentView, false);
        }

        /**
         * Shows the text after the last slash of the path, so /sdcard/x/report.abc gives
         * report.abc. It then applies the typeface passed in at construction to that view id.
         */
        @Override
        boolean viewFile(Uri toView) {
            ((TextView) Utils.findView(view, R.id.not_supported_name))
                    .setText(toView.getPath().substring(toView.getPath().lastIndexOf("/") + 1));
            Utils.setTypeface(activity, R.id.not_supported_name, typeface);
            return true;
        }
    }
}
