package com.renrilin.crashplan.android.ui.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.renrilin.crashplan.android.data.AppConfig;
import com.renrilin.crashplan.android.util.CPLog;

/**
 * An ImageView that drags with one finger, pinch-zooms with two, and refits to the screen on
 * double tap; every transform goes through matrix.
 */
public class TouchImageView extends ImageView {


    // These matrices will be used to scale points of the image
    Matrix matrix = new Matrix();
    /**
     * The matrix at the start of a gesture; each move rebuilds from it so steps do not pile up
     * event by event.
     */
    Matrix savedMatrix = new Matrix();

    // The 3 states (events) which the user is trying to perform
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // these PointF objects are used to record the point(s) the user is touching
    PointF start = new PointF();
    PointF mid = new PointF();
    /**
     * Finger spacing when the second finger went down; 100 px growing to 150 px gives a scale of
     * 1.5.
     */
    float oldDist = 1f;
    Matrix originalMatrix = new Matrix();

    Bitmap imageData;

    /**
     * whether the image is flagged as larger than the display
     */
    boolean imageIsLarger;

    /**
     * string Tag for logging
     */
    private final String TAG = getClass().getSimpleName();


    public TouchImageView(Context context) {
        super(context);
        this.myInit(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.myInit(context);
    }


    private View.OnTouchListener buildTouchListener(Context c){
        final GestureDetector detector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener() {
            @Override
           public boolean onSingleTapUp(MotionEvent e) {
                CPLog.d(TouchImageView.this.TAG, "!!!  GESTURE: SINGLE TAP");
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent arg0) {
                CPLog.d(TouchImageView.this.TAG, "!!!  GESTURE: DOUBLE TAP");
                TouchImageView.this.scaleAndCenterImageToScreen();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent arg0) {
                CPLog.d(TouchImageView.this.TAG, "!!!  GESTURE: DOUBLE TAP EVENT");
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent arg0) {
                CPLog.d(TouchImageView.this.TAG, "!!!  GESTURE: SINGLE TAP CONFIRMED");
                return false;
            }

            @Override
            public boolean onDown(MotionEvent arg0) {

                CPLog.d(TouchImageView.this.TAG, "!!!  GESTURE: ONDOWN");
                return false;
            }
            
        });
        
        
        
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
                    // Implement the onTouchListener
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              
                // The detector sees each event first; only a double tap returns true, and then the
                // switch below is skipped.
                if (detector.onTouchEvent(event)) {
                    return true;
                }
                if ( AppConfig.getInstance().isTest() ) {
                }
                // ACTION_MASK strips the pointer index so POINTER_DOWN and POINTER_UP match for
                // any finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:

                        TouchImageView.this.savedMatrix.set(TouchImageView.this.matrix);
                        TouchImageView.this.start.set(event.getX(), event.getY());
                        CPLog.d(TAG, "mode=DRAG");
                        TouchImageView.this.mode = DRAG;

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        TouchImageView.this.oldDist = spacing(event);
                        CPLog.d(TAG, "oldDist=" + TouchImageView.this.oldDist);
                        // Fingers under 10 px apart do not start a zoom, which keeps oldDist from
                        // becoming a tiny divisor.
                        if (TouchImageView.this.oldDist > 10f) {
                            TouchImageView.this.savedMatrix.set(TouchImageView.this.matrix);
                            PointF newPoint = midPoint(event);
                            TouchImageView.this.mid.set(newPoint);
                            TouchImageView.this.mode = ZOOM;
                            CPLog.d(TAG, "mode=ZOOM");
                        }
                        break;
                    case MotionEvent.ACTION_UP: {
                        // find out if this is a click or not
                        int xDiff = (int) Math.abs(event.getX() - TouchImageView.this.start.x);
                        int yDiff = (int) Math.abs(event.getY() - TouchImageView.this.start.y);
                        // A release within 8 px on both axes of the press counts as a click.
                        if (xDiff < 8 && yDiff < 8) {
                            performClick();
                        }
                    }
                        // falls through to reset the mode
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting any finger ends the gesture; the remaining finger does nothing
                        // until a new ACTION_DOWN.
                        mode = NONE;
                        CPLog.d(TAG, "mode=NONE");
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            // only drag images flagged as larger than the display
                            if (imageIsLarger) {
                                // Images not flagged as larger do not move when dragged.
                                matrix.set(savedMatrix);
                                matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                            }
                        } else if (mode == ZOOM) {
                            float newDist = spacing(event);
                            CPLog.d(TAG, "newDist=" + newDist);
                            if (newDist > 10f) {
                                matrix.set(savedMatrix);
                                float scale = newDist / oldDist;
                                matrix.postScale(scale, scale, mid.x, mid.y);
                            }
                        }
                        break;
                }

                // The matrix is applied after every handled event, even when it did not change.
                TouchImageView.this.setImageMatrix(matrix);
                return true;
            }


           
        };
        return gestureListener;
      
    }
    /**
     * initializes the ImageView to handle gestures
     *
     * @param ctx
     */
    private void myInit(Context ctx) {
        // Set the default matrix
        // allow clicking
        super.setClickable(true);
        this.matrix.setTranslate(1f, 1f);
        this.setImageMatrix(this.matrix);
        this.setScaleType(ScaleType.MATRIX);
        this.setOnTouchListener(buildTouchListener(ctx) );
    }


    /**
     * Shows bm rotated by degrees and fitted to the given display size; bm must not be null, since
     * its size is read below.
     */
    public void setImage(Bitmap bm, int displayWidth, int displayHeight, boolean imageIsLarger, float degrees) {
        // rotate first if needed
        if ( degrees != 0 ) {

            Matrix rotationMatrix = new Matrix();
            rotationMatrix.setRotate(degrees);

            if ( bm != null && rotationMatrix != null ) {
                // A 90 degree turn swaps width and height, and the fit below uses the rotated
                // size.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), rotationMatrix, false);
            }
        }

        this.imageData = bm;
        this.imageIsLarger = imageIsLarger;
        super.setImageBitmap(this.imageData);
        // first reset the values of both matrices
        this.matrix.reset();
        this.savedMatrix.reset();
        // scale and align
        float scale;
        // Larger images keep their scale of 1; smaller ones are scaled until one side fills the
        // display.
        if (imageIsLarger) {
            // we just want to fit it to the screen, no zooming
            scale = 1.0f;
        } else {
            // zoom to fit
            if ((float) displayHeight / this.imageData.getHeight() >= (float) displayWidth / this.imageData.getWidth()) {
                // width will fill screen
                scale = ((float) displayWidth) / this.imageData.getWidth();
            } else {
                // height will fill screen
                scale = ((float) displayHeight) / imageData.getHeight();
            }
        }
        // save the current matrix
        this.savedMatrix.set(matrix);
        // replace the current matrix with the saved one
        this.matrix.set(savedMatrix);
        // with this function, we scale everything starting from the origin
        this.matrix.postScale(scale, scale);
        // apply the matrix
        this.setImageMatrix(matrix);
        // translate the image to the center of the screen
        // get any redundant space that will be left over
        float redundantYSpace = ((float) displayHeight) - (scale * this.imageData.getHeight());
        // Centring splits the leftover space: a 1080x1080 image on a 1080x1920 display leaves
        // (1920-1080)/2 = 420 px above and 0 px at the sides.
        float redundantXSpace = ((float) displayWidth) - (scale * this.imageData.getWidth());
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;
        // save the current matrix
        savedMatrix.set(matrix);
        // replace the current matrix with the saved one
        matrix.set(savedMatrix);
        // do the translate
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        // apply the matrix
        setImageMatrix(matrix);
        this.originalMatrix.set(this.matrix);
    }


    /**
     * Double tap always fits to the display, even for images set with imageIsLarger.
     */
    private  void scaleAndCenterImageToScreen() {
        // reset the matrix to its default translation
        this.matrix.setTranslate(1f, 1f);
        this.setImageMatrix(this.matrix);
        this.setScaleType(ScaleType.MATRIX);
        super.setImageBitmap(this.imageData);

        // scale and align
        float scale;
        // get the screen size
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // These are the whole display's pixels, not this view's size.
        wm.getDefaultDisplay().getMetrics(metrics);

        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;

        // zoom to fit
        if ((float) displayHeight / this.imageData.getHeight() >= (float) displayWidth / this.imageData.getWidth()) {
            // width will fill screen
            scale = ((float) displayWidth) / this.imageData.getWidth();
        } else {
            // height will fill screen
            scale = ((float) displayHeight) / imageData.getHeight();
        }

        // save the current matrix
        this.savedMatrix.set(matrix);
        // replace the current matrix with the saved one
        this.matrix.set(savedMatrix);
        // with this function, we scale everything starting from the origin
        this.matrix.postScale(scale, scale);
        // apply the matrix
        this.setImageMatrix(matrix);
        // translate the image to the center of the screen
        // get any redundant space that will be left over
        float redundantYSpace = ((float) displayHeight) - (scale * this.imageData.getHeight());
        float redundantXSpace = ((float) displayWidth) - (scale * this.imageData.getWidth());
        redundantYSpace /= (float) 2;
        redundantXSpace /= (float) 2;
        // save the current matrix
        savedMatrix.set(matrix);
        // replace the current matrix with the saved one
        matrix.set(savedMatrix);
        // do the translate
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        // apply the matrix
        setImageMatrix(matrix);
    }

    /**
     * Determine the space between the first two fingers
     *
     * @param event used to get the x,y
     * @return float float
     */
    @SuppressWarnings("deprecation")
    private float spacing(MotionEvent event) {
        // Needs at least two pointers; fingers at (0,0) and (30,40) are 50 px apart.
        float x = (event.getX(0) - event.getX(1));
        float y = (event.getY(0) - event.getY(1));

        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     *
     * @param event used to get the x,y
     * @return PointF
     */
    private PointF midPoint(MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Fingers at (0,0) and (30,40) give a midpoint of (15,20).
        return new PointF(x / 2, y / 2);
    }
}
