/*
 * Shows groups of solar modules on a pannable, pinch-zoomable panel, where each group is a
 * ComponentsViewGroup child of contentPanel. Groups can be added by hand through a dialog or built
 * from camera or gallery photos that PhotoUtils analyses. A long press moves a group by dragging
 * and rotates it with a seek bar. Photo input runs in a fixed order: picker result, then handler
 * message 0, then AddPhotoActivity, then handler message 1, which builds the groups. Shared state
 * links the listeners: contentClickPoint (the last touch on the panel), addPhoto (set while the
 * add popup is open), currComponentsView (the group being edited) and the zoom fields in
 * panelTouchListener. getPVModules turns the groups into PvModuleInfo records, initPvModules
 * rebuilds groups from saved records, and the zoom level is kept in preferences across instances.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.PhotoUtils;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ImageResultInfo;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ResultInfo;
import com.huawei.fusionhome.solarmate.activity.view.AngleSeekView;
import com.huawei.fusionhome.solarmate.activity.view.ComponentsEditDialog;
import com.huawei.fusionhome.solarmate.activity.view.ComponentsViewGroup;
import com.huawei.fusionhome.solarmate.activity.view.SizeChangeAbleFrameLayout;
import com.huawei.fusionhome.solarmate.activity.view.SolarImageView;
import com.huawei.fusionhome.solarmate.task.PvModuleCalculator;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.entity.PvGroup;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ComponentGuideDialog;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Must be hosted by an activity that implements OnFragmentInteractionListener for any callbacks to
 * fire; every callback use is null-checked except the bind, delete and popup-dismiss handlers.
 */
public class ComponentsEditFragmentNew extends Fragment {
    /**
     * Passed to onDrawUp to end the listener's drawing or binding state, and to setMode to stop
     * tracking touches on the panel.
     */
    public static final int NO_EDIT = 0;
    public static final int OUT_P = 13;
    public static final int LAND_V = 14;
    public static final int IN_V = 15;
    public static final int IN_A = 16;
    public static final int OUT_V = 17;
    public static final int OUT_A = 18;
    public static final int CELSIUS = 19;
    public static final int ALL_POWER = 20;
    private static final String TAG = ComponentsEditFragmentNew.class.getSimpleName();
    /**
     * Exclusive zoom bounds: a pinch that gives exactly 0.3 or 2.5 or beyond is ignored. For
     * example, lastScale 2.0 with fingers spread 1.3 times gives 2.6, which is rejected and leaves
     * the scale unchanged.
     */
    private static final double MIN_SCALE = 0.3;
    private static final double MAX_SCALE = 2.5;

    /**
     * Threshold in pixels on either axis; a one-finger move beyond it detaches the root click
     * listener so that lifting the finger does not count as a tap.
     */
    private static final float RADIAN = 10;

    /**
     * True from the long press that puts a group into edit mode until one of the tap handlers
     * takes it out again; reset on destroy.
     */
    public boolean isEditing;

    private OnFragmentInteractionListener mListener;

    /**
     * Bundle keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Context mContext;
    private ViewGroup rootView;
    private SizeChangeAbleFrameLayout contentPanel;
    public LinearLayout llCameraScanning;
    public TextView tvBind;
    public TextView tvDelete;
    /**
     * Group most recently long-pressed. When it is still in edit mode, leaving edit mode shifts
     * its X and Y by one module bitmap width and height.
     */
    private ComponentsViewGroup currComponentsView;
    /**
     * Panel-local point of the last ACTION_DOWN on contentPanel, used as the centre of a
     * hand-added group. setMultyPhotovoltaiGroup also overwrites it with grid slot positions, and
     * it stays null until the first touch on the panel.
     */
    private Point contentClickPoint;

    PopupWindow addButtonOrPhotoView, cameraOrPhotoView;
    TextView tvCamera, tvChoosePhoto;
    private LinearLayout addButton;
    private LinearLayout tvAddPhoto;
    private LinearLayout angleSeekLy;
    /**
     * Holds the add popup's content view only while that popup is open; the tap and long-press
     * handlers use it as an open/closed flag and set it to null when closing.
     */
    private View addPhoto;

    /**
     * Maps photo positions to analysis results; setMultyPhotovoltaiGroup lays the positions out
     * four per row.
     */
    Map<Integer, ImageResultInfo> imageResultInfosMap;
    ImageResultInfo imageResultInfo;
    /**
     * Target file URI handed to the camera; read back when request code 1 returns.
     */
    private Uri imageUri;

    /**
     * The handler and initPvModules write this single instance's width, height, scale and
     * lastScale directly, then call scale() to apply them.
     */
    private PanelOnTouchListener panelTouchListener = new PanelOnTouchListener();

    /**
     * Removes a child from the panel and closes any open rotation seek bar. It then reports to the
     * listener whether the panel is left with no groups, which drives the empty-panel reminder.
     */
    public void removeView(View view) {
        contentPanel.removeView(view);
        if (angleSeekLy != null) {
            rootView.removeView(angleSeekLy);
            angleSeekLy = null;
        }
        if (mListener != null) {
            mListener.showClickRemind(getComponents().size() == 0);
        }
    }


    /**
     * Attached to rootView. With one finger it pans contentPanel by translation, growing the
     * panel's size when it is translated to negative offsets so content past the edge stays
     * reachable. With two fingers it zooms about the finger midpoint. All fields persist between
     * events of a gesture.
     */
    public class PanelOnTouchListener implements View.OnTouchListener {
        Point startPoint;
        private Point centerPoint;
        float translationX, translationY;
        int width, height;
        /**
         * scale is the current zoom; lastScale is the zoom when the previous pinch ended, and each
         * pinch multiplies lastScale by the finger-spacing ratio.
         */
        double scale = 1, lastScale = 1;
        private TextView v;
        float xMid = 0;
        float yMid = 0;
        int[] location = new int[2];
        /**
         * owrDis is the finger spacing when the second finger went down. While it is non-zero a
         * pinch is in progress and panning is suppressed; ACTION_UP resets it to 0.
         */
        double lastDis;
        double owrDis;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Gestures with three or more pointers fall through untouched except for the
            // idle-timeout refresh below.
            int pointerCount = event.getPointerCount();
            if (pointerCount == 1) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // pointx and pointy are fragment fields; showAddPhotoView positions its
                        // popup from this last down point.
                        pointx = event.getX();
                        pointy = event.getY();
                        startPoint = new Point((int) event.getX(), (int) event.getY());
                        // Snapshot of translation and size at finger down; every move is applied
                        // relative to these values, not cumulatively.
                        translationX = contentPanel.getTranslationX();
                        translationY = contentPanel.getTranslationY();
                        width = contentPanel.getWidth();
                        height = contentPanel.getHeight();
                        contentPanel.getLocationInWindow(location);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY();
                        float moveX = x - startPoint.x;
                        float moveY = y - startPoint.y;
                        int titleHeight = 0;
                        if (mListener != null) {
                            titleHeight = mListener.getTitleHeight();
                        }
                        // Panning happens only when no pinch is active.
                        if (owrDis == 0) {
                            float newTranslationX = translationX + moveX;
                            float newTranslationY = translationY + moveY;
                            // When panned left past the origin, the width grows by the move
                            // divided by the zoom, so the unscaled layout covers the scaled
                            // distance. For example, width 1000, scale 0.5 and moveX -40 give
                            // scaledMoveX -80, so the width becomes 1080.
                            if (newTranslationX < 0) {
                                contentPanel.setTranslationX(newTranslationX);
                                if (moveX < 0) {
                                    double scaledMoveX = (scale == 0 ? moveX : moveX / scale);
                                    contentPanel.setwidth((int) (width - scaledMoveX));
                                }
                            } else {
                                // A pan to a positive offset is applied only while the panel's
                                // left edge in the window would stay at or left of 0, which keeps
                                // it from being pulled away from the left border.
                                if (location[0] + moveX <= 0) {
                                    contentPanel.setTranslationX(newTranslationX);
                                }
                            }
                            // Same rule on the vertical axis: upward pans past the origin grow the
                            // height, and downward pans stop once the top edge would pass below
                            // the title bar height.
                            if (newTranslationY < 0) {
                                contentPanel.setTranslationY(newTranslationY);
                                if (moveY < 0) {
                                    double scaledMoveY = (scale == 0 ? moveY : moveY / scale);
                                    contentPanel.setHeight((int) (height - scaledMoveY));
                                }
                            } else {
                                if (location[1] + moveY <= titleHeight) {
                                    contentPanel.setTranslationY(newTranslationY);
                                }
                            }
                            // An upward drag of between 100 and 200 pixels is reported to the
                            // listener shifted by 100; for example, moveY -150 calls
                            // onDrawUp(-250).
                            if (-100 > moveY && moveY > -200 && mListener != null) {
                                mListener.onDrawUp((int) (moveY - 100));
                            }
                        }

                        if (Math.abs(moveX) > RADIAN || Math.abs(moveY) > RADIAN) {
                            rootView.setOnClickListener(null);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Ends any pinch state and takes a new translation base for the next
                        // gesture.
                        owrDis = 0;
                        translationX = contentPanel.getTranslationX();
                        translationY = contentPanel.getTranslationY();
                        // The click listener is reattached 50 ms later, so a click raised by this
                        // same lift after a drag still finds no listener and is not treated as a
                        // tap.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                rootView.setOnClickListener(onFragmentClickListener);
                            }
                        };
                        rootView.postDelayed(runnable, 50);
                        break;
                    default:
                        break;
                }
            } else if (pointerCount == 2) {
                // The mask strips the pointer index so that POINTER_DOWN and POINTER_UP match for
                // the second finger.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Uses the second finger's position against the first finger's down point;
                        // owrDis is the starting finger spacing that later moves divide by.
                        float x1 = event.getX(1);
                        float y1 = event.getY(1);
                        float moveX1 = x1 - startPoint.x;
                        float moveY1 = y1 - startPoint.y;
                        xMid = x1 + moveX1 / 2.0f;
                        yMid = y1 + moveY1 / 2.0f;

                        owrDis = Math.sqrt(Math.pow((x1 - startPoint.x), 2.0) + Math.pow((y1 - startPoint.y), 2.0));
                        lastDis = owrDis;
                        rootView.setOnClickListener(null);
                        width = contentPanel.getWidth();
                        height = contentPanel.getHeight();
                        v = new TextView(getActivity());
                        v.setTextColor(Color.RED);
                        translationX = contentPanel.getTranslationX();
                        translationY = contentPanel.getTranslationY();

                        // Pivot for this pinch, converted to unscaled panel coordinates; scale()
                        // reads it.
                        centerPoint = getCenterPointer(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        width = contentPanel.getWidth();
                        height = contentPanel.getHeight();
                        // Commits the zoom reached as the base for the next pinch, and snapshots
                        // the size that scale() divides by.
                        lastScale = scale;
                        contentPanel.removeView(v);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x11 = event.getX(1);
                        float y11 = event.getY(1);
                        // Current finger spacing divided by the starting spacing gives the factor.
                        // For example, owrDis 200, dis 300 and lastScale 1 give newScale 1.5,
                        // which is inside the bounds and so is applied.
                        float dl = x11 - event.getX();
                        float dr = y11 - event.getY();
                        double dis = Math.sqrt(Math.pow(dl, 2.0) + Math.pow(dr, 2.0));
                        //获得缩放倍数
                        double scaleValue = dis / owrDis;
                        double newScale = lastScale * scaleValue;
                        if (MIN_SCALE < newScale && newScale < MAX_SCALE) {
                            scale = newScale;
                            scale(scaleValue);
                        }
                        lastDis = dis;
                        break;
                    default:
                        break;
                }
            }
            // Every touch refreshes the connection idle timer. Returning false lets rootView still
            // handle clicks.
            ConnectService.checkIdleTimeout();
            return false;
        }

        /**
         * Takes the midpoint of two window points and divides it by the zoom. When the panel is
         * zoomed or offset, it also subtracts the panel's window position (less the title bar)
         * divided by the zoom. Example: fingers at (300,400) and (500,600), scale 2, location
         * (100,150), title 50 give (200,250), then (150,200).
         */
        private Point getCenterPointer(float x1, float y1, float x2, float y2) {
            Point point = new Point((int) ((x1 + x2) / 2.0f / scale), (int) ((y1 + y2) / 2.0f / scale));
            int[] location = new int[2];
            int titleHeight = 0;
            if (mListener != null) {
                titleHeight = mListener.getTitleHeight();
            }
            contentPanel.getLocationInWindow(location);
            // At zoom 1 (or 0) with the panel at the window origin, the raw midpoint already is
            // the panel coordinate.
            if ((scale == 0 || scale == 1)&&location[0] == 0&& location[1]==0){


            }
            else {
                int loX = (int) (point.x - (location[0]) / scale);
                int lofY= (int) (point.y - (location[1]- titleHeight) / scale);
                point=new Point(loX, lofY);
            }
            return point;
        }


        /**
         * Applies the current scale field around a pivot; scaleValue is only this step's factor
         * and decides whether the step shrinks the panel.
         */
        public void scale(double scaleValue) {
                int[] location = new int[2];
                Point center = centerPoint;
                contentPanel.getLocationInWindow(location);
                int titleHeight = 0;
                if (mListener != null) {
                    titleHeight = mListener.getTitleHeight();
                }

                if (centerPoint == null) {
                    center = new Point(0, 0);
                } else {
                    // Scaling about the pivot moves the panel's left and top edges by pivot times
                    // (1 - scale). If, while zooming out, an edge would land right of the window's
                    // left edge or below the title bar, the pivot falls back to the origin and
                    // that axis's translation is cleared, so the content stays anchored.
                    double cleft = centerPoint.x - scale * centerPoint.x;//得到center相对于控件左边框的距离
                    double ctop = centerPoint.y - scale * centerPoint.y + translationY + location[1];//得到顶部相对于控件上边框的距离
                    boolean top = ctop > titleHeight+1;
                    boolean left = cleft + location[0] > 1;
                    if (top || left) {
                        if (scaleValue < 1) {
                            center = new Point(0, 0);
                            if (top) {
                                contentPanel.setTranslationY(0);
                            }
                            if (left) {
                                contentPanel.setTranslationX(0);
                            }
                        }
                    }
                }
                // Below zoom 1 the panel is always pinned at the origin with no translation,
                // whatever pivot was picked above.
                if (scale < 1) {
                    center = new Point(0, 0);
                    contentPanel.setTranslationX(0);
                    contentPanel.setTranslationY(0);
                }
                contentPanel.setPivotX(center.x);
                contentPanel.setPivotY(center.y);
                contentPanel.setScaleX((float) scale);
                contentPanel.setScaleY((float) scale);
                // At zoom 1 or below, the layout size is divided by the step factor so the
                // shrunken panel still fills the screen. For example, width 1000 and scaleValue
                // 0.8 give 1250; width is the snapshot from pointer down, so each move recomputes
                // from the same base.
                if (scale <= 1) {
                    contentPanel.setwidth((int) (width / scaleValue));
                    contentPanel.setHeight((int) (height / scaleValue));
                }
        }
    }

    /**
     * Static, so it is shared by every instance; updateCurrShowItem changes it and redraws the
     * children.
     */
    private static int currShowItem;//控制点击哪个按钮的标志位
    private static final int ADD_BUTTON_HEIGHT = 100;
    private static final int ADD_BUTTON_WIDTH = 300;

    /**
     * Rebuilt by updateBindSNList and filled by readBindSnInfo; PhotoUtils receives the same list
     * object.
     */
    List<String> snbindlist;

    /**
     * Tapping a module first closes any rotation seek bar and takes the edited group out of edit
     * mode, then routes by the item's type code.
     */
    private ComponentsViewGroup.ComponentsItemClickListener componentItemClickListener = new ComponentsViewGroup.ComponentsItemClickListener() {
        @Override
        public void onItemClick(Point itemClickPoint, View view, int componentsType) {
            if (angleSeekLy != null) {
                rootView.removeView(angleSeekLy);
                angleSeekLy = null;
            }
            if (currComponentsView != null && currComponentsView.isEditMode()) {
                currComponentsView.changeEditState(false);
                // Leaving edit mode moves the group by one module bitmap size on each axis; every
                // place that ends edit mode applies the same shift.
                currComponentsView.setX(currComponentsView.getX() + getSolarBitmapPoint().x);
                currComponentsView.setY(currComponentsView.getY() + getSolarBitmapPoint().y);
                isEditing = false;
            }

            switch (componentsType) {
                // These three codes go to onBindedYHQ, and 1000004 goes to onYHQBinding and also
                // hides the batch-scan button; any other code does nothing here.
                case 1000005:
                case 1000006:
                case 1000009: {
                    if (mListener != null) {
                        mListener.onBindedYHQ(itemClickPoint, view);
                    }
                    break;
                }
                case 1000004: {
                    if (mListener != null) {
                        mListener.onYHQBinding(itemClickPoint, view);
                        llCameraScanning.setVisibility(View.GONE);
                    }
                    break;
                }
                default:
                    break;
            }
            ConnectService.checkIdleTimeout();


        }
    };




    /**
     * A long press puts a group into edit mode: it starts a system drag that moves the group,
     * installs a drag listener on the panel for it, and shows an angle seek bar that rotates it.
     * Returning false leaves the event to other handlers.
     */
    private View.OnLongClickListener onComponentsLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (angleSeekLy != null) {
                rootView.removeView(angleSeekLy);
                angleSeekLy = null;
            }
            if (currComponentsView != null && currComponentsView.isEditMode()) {
                currComponentsView.changeEditState(false);
                currComponentsView.setX(currComponentsView.getX() + getSolarBitmapPoint().x);
                currComponentsView.setY(currComponentsView.getY() + getSolarBitmapPoint().y);
                isEditing = false;
            }
            if (mListener != null && mListener.isBinding()) {
                mListener.onDrawUp(NO_EDIT);
            }
            // If the add popup is open, the long press only closes it and does not start editing.
            if (addPhoto != null) {
                addPhoto = null;
                disAddPhotoView();
                addButtonBeing = false;
                ConnectService.checkIdleTimeout();
                return false;
            }
            final ComponentsViewGroup parent = (ComponentsViewGroup) view;
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(parent) {
                @Override
                public void onDrawShadow(Canvas canvas) {
                    View view = getView();
                    float rotation;
                    rotation = view.getRotation();
                    canvas.rotate(rotation, view.getWidth() / 2, view.getHeight() / 2);
                    super.onDrawShadow(canvas);
                }
            };
            // The no-argument shadow builder draws nothing, so the only visible motion is the
            // group itself being moved in the drag listener below.
            parent.startDrag(null, new View.DragShadowBuilder(), null, 0);
            parent.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            // Replaced on every long press; the new listener captures the group just pressed.
            contentPanel.setOnDragListener(new View.OnDragListener() {
                float startx, starty;

                @Override
                public boolean onDrag(View v, DragEvent event) {
                    int action = event.getAction();
                    float x, y;
                    x = event.getX();
                    y = event.getY();
                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            startx = x;
                            starty = y;
                            Logger2.debug(TAG, "开始拖拽");
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            // The squared distance against 25 ignores jitter under 5 pixels. The
                            // other two tests stop the group's left and top edges from going more
                            // than one module size past the panel origin. For example, with width
                            // 400 and module width 60, x must exceed 140, so the left edge stays
                            // above -60.
                            double dis = Math.pow(x - startx, 2.0) + Math.pow(y - starty, 2.0);
                            //区别于点击
                            if (dis > Math.pow(5, 2.0) && x > (parent.getWidth() / 2 - getSolarBitmapPoint().x) && y > (parent.getHeight() / 2 - getSolarBitmapPoint().y)) {
                                // Centres the group under the drag point.
                                parent.setX(x - parent.getWidth() / 2);
                                parent.setY(y - parent.getHeight() / 2);
                            }

                            break;
                        case DragEvent.ACTION_DROP:
                            Logger2.debug(TAG, "释放拖拽的view");
                            Logger2.debug(TAG, "释放拖拽的view在监听view中的位置:" + "x = " + x + ",y=" + y);
                            // Removes the dropped group's click listener.
                            parent.setOnClickListener(null);
                            break;
                        case DragEvent.ACTION_DRAG_ENDED:
                            Logger2.debug(TAG, "结束拖拽");
                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            Logger2.debug(TAG, "拖拽的view进入监听的view时");
                            break;
                        case DragEvent.ACTION_DRAG_EXITED:
                            Logger2.debug(TAG, "拖拽的view离开监听的view时");
                            break;
                    }
                    // Returning true keeps this listener receiving every later event of the drag.
                    return true;
                }
            });
            // Only one seek bar exists at a time; each path that ends editing removes it and sets
            // the field to null, so the next long press builds a new one.
            if (angleSeekLy == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                angleSeekLy = (LinearLayout) inflater.inflate(R.layout.angle_seek, null);
                AngleSeekView seekView = new AngleSeekView(mContext, angleSeekLy, new AngleSeekView.AngleCallBack() {
                    @Override
                    public void onAngleChange(int angle) {
                        parent.setRotation(angle);
                    }
                });
                seekView.setAngle((int) parent.getRotation());
                rootView.addView(angleSeekLy, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                int height = SolarUtils.dpToPixels(getActivity(), 100f);
                // Placed 150 pixels in from the root's right edge and 100 dp from the top; the
                // seek bar starts at the group's current rotation.
                angleSeekLy.setX(rootView.getWidth() - 150);
                angleSeekLy.setY(height);
            }
            // Remembers the group so later taps can take it out of edit mode.
            currComponentsView = parent;
            isEditing = true;
            if (mListener != null) {
                mListener.onComponentEdit(view);
                llCameraScanning.setVisibility(View.GONE);
            }

            ConnectService.checkIdleTimeout();
            return false;
        }
    };
    public static Boolean isFirstEnter;
    public final static int MAX_SOLAR = 975;
    public static boolean addButtonBeing;
    final int offx = 200;
    final int multyWAndH = 800;
    float multscale = 0.3f;
    final float singlescale = 0.5f;
    float pointx = 0;
    float pointy = 0;
    int showWidth = 0;
    int showHeight = 0;

    /**
     * Runs the two photo stages on the main thread. Message 0 follows a chosen or captured photo:
     * it refreshes the bound serial numbers and opens AddPhotoActivity with request 4 for several
     * photos or 3 for one. Message 1 follows that activity's OK result and builds the groups.
     */
    private Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                updateBindSNList();
                Intent intent = new Intent(mContext, AddPhotoActivity.class);
                if (PhotoUtils.isIsMultChoose()) {
                    startActivityForResult(intent, 4);
                } else {
                    startActivityForResult(intent, 3);
                }
            }
            if (msg.what == 1) {
                // The layout tip dialog is shown before the groups are built, in both modes.
                showTipsDialog();
                if (PhotoUtils.isIsMultChoose()) {
                    // In multi-photo mode every existing child is removed first, so the photo
                    // groups replace the whole panel.
                    contentPanel.removeAllViews();
                    imageResultInfosMap = PhotoUtils.getMultyPhotoData();
                    if (imageResultInfosMap != null && imageResultInfosMap.size() > 0) {
                        setMultyPhotovoltaiGroup();
                        panelTouchListener.width = contentPanel.getWidth();
                        panelTouchListener.height = contentPanel.getHeight();
                        // A single result is zoomed to 1.2 and several results to 0.3; the value
                        // is written into the listener's scale and lastScale before scale()
                        // applies it.
                        if (imageResultInfosMap.size() == 1) {
                            multscale = 1.2f;
                        } else {
                            multscale = 0.3f;
                        }
                        panelTouchListener.scale = multscale;
                        panelTouchListener.lastScale = multscale;
                        panelTouchListener.scale(multscale);
                    }
                } else {
                    // Single mode adds one group at contentClickPoint and leaves the zoom
                    // unchanged.
                    imageResultInfo = PhotoUtils.getSinglePhotoData();
                    if (imageResultInfo != null) {
                        int rows, cols;
                        // Inclusive bounding box: for example, minCol 2 and maxCol 5 give 4
                        // columns.
                        cols = imageResultInfo.getMaxCol() - imageResultInfo.getMinCol() + 1;
                        rows = imageResultInfo.getMaxRow() - imageResultInfo.getMinRow() + 1;
                        setPhotovoltaicGroup(cols, rows, imageResultInfo.getMinCol(), imageResultInfo.getMinRow(), imageResultInfo);
                        panelTouchListener.width = contentPanel.getWidth();
                        panelTouchListener.height = contentPanel.getHeight();
                    }
                }
            }
        }
    };


    /**
     * Hides the batch button and shows the popup offering a manual group or a photo. The popup is
     * built when the field is null, which is again the case after disAddPhotoView has dismissed
     * it.
     */
    private void showAddPhotoView() {
        llCameraScanning.setVisibility(View.GONE);
        if (addButtonOrPhotoView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            addPhoto = inflater.inflate(R.layout.add_photo, null);
            // Measuring unconstrained gives a size before the popup is shown; that size is used
            // both for hit testing and for placement.
            addPhoto.measure(0, 0);
            addButton = (LinearLayout) addPhoto.findViewById(R.id.ll_add_component);
            tvAddPhoto = (LinearLayout) addPhoto.findViewById(R.id.ll_add_photo);
            addButtonOrPhotoView = new PopupWindow(addPhoto, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        addButtonOrPhotoView.setFocusable(true);
        addButtonOrPhotoView.setOutsideTouchable(true);
        showWidth = addButtonOrPhotoView.getContentView().getMeasuredWidth();
        showHeight = addButtonOrPhotoView.getContentView().getMeasuredHeight();

        // Touches inside the measured content pass through. Touches outside dismiss the popup,
        // restore the batch button, clear addPhoto and consume the event; this path leaves the
        // popup object for reuse.
        addButtonOrPhotoView.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean disAppear = false;
                if (event.getY() >= 0 && event.getY() <= (showHeight) && event.getX() >= 0 && event.getX() <= (showWidth)) {
                    disAppear = false;
                } else {
                    disAppear = true;
                    if (addButtonOrPhotoView.isShowing()) {
                        addPhoto = null;
                        addButtonOrPhotoView.dismiss();
                        llCameraScanning.setVisibility(View.VISIBLE);
                        mListener.showClickRemind(getComponents().size() == 0);
                    }
                }
                return disAppear;
            }
        });

        // Centred horizontally on the last finger-down point on the root, and placed below it by
        // half the popup's height.
        addButtonOrPhotoView.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) pointx - showWidth / 2, (int) pointy + showHeight / 2);
    }

    /**
     * Always restores the batch button; the popup is dismissed and dropped only if it is showing.
     */
    private void disAddPhotoView() {
        llCameraScanning.setVisibility(View.VISIBLE);
        if (addButtonOrPhotoView != null && addButtonOrPhotoView.isShowing()) {
            addButtonOrPhotoView.dismiss();
            addButtonOrPhotoView = null;
        }
    }

    /**
     * Dims the whole activity window while the camera/photo chooser is open.
     */
    private void setWindowGray() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.6f;
        window.setAttributes(lp);
    }

    /**
     * Restores full window opacity.
     */
    private void setWindowWhite() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1f;
        window.setAttributes(lp);
    }

    /**
     * Dims the window, then opens the centred chooser between the camera and the gallery. When the
     * chooser is already showing, only the dimming takes effect.
     */
    private void showCameraOrPhotoView() {
        setWindowGray();
        if (cameraOrPhotoView != null && cameraOrPhotoView.isShowing()) ;
        else {
            if (cameraOrPhotoView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View contentView = inflater.inflate(R.layout.choose_camera, null);
                contentView.measure(0, 0);
                tvCamera = (TextView) contentView.findViewById(R.id.tv_camera);
                tvChoosePhoto = (TextView) contentView.findViewById(R.id.tv_choose_photo);
                cameraOrPhotoView = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            cameraOrPhotoView.setFocusable(true);
            cameraOrPhotoView.setOutsideTouchable(true);
            // A touch outside the measured chooser content dismisses it, restores brightness and
            // consumes the event.
            cameraOrPhotoView.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int recWidth = cameraOrPhotoView.getContentView().getMeasuredWidth();
                    int recHeight = cameraOrPhotoView.getContentView().getMeasuredHeight();
                    boolean disAppear = false;
                    if (event.getY() >= 0 && event.getY() <= (recHeight) && event.getX() >= 0 && event.getX() <= (recWidth)) {
                        disAppear = false;
                    } else {
                        disAppear = true;
                        if (cameraOrPhotoView.isShowing()) {
                            cameraOrPhotoView.dismiss();
                            setWindowWhite();
                            mListener.showClickRemind(getComponents().size() == 0);
                        }
                    }
                    return disAppear;
                }
            });
            cameraOrPhotoView.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            tvCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger2.debug(TAG, "点击拍照按钮");
                    // The capture file is named after the current time in milliseconds, inside
                    // DCIM/Camera on external storage. Any existing file of that name is deleted
                    // and an empty one created; failures are only logged.
                    String outPathName = System.currentTimeMillis() + ".jpg";
                    File outputImage = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera", outPathName);
                    try {
                        if (outputImage.exists()) {
                            boolean deleted = outputImage.delete();
                            Logger2.debug(TAG, "delete = " + deleted);
                        }
                        if (!outputImage.createNewFile()) {
                            Logger2.debug(TAG, "createNewFile failed");
                        }
                    } catch (IOException e) {
                        Logger2.error(TAG, "outputImage", e);
                    }
                    if (Build.VERSION.SDK_INT >= 24) {
                        //通过FileProvider创建一个content类型的Uri
                        imageUri = FileProvider.getUriForFile(mContext, AppConfig.FILE_PROVIDER_AUTHORITY, outputImage);
                    } else {
                        imageUri = Uri.fromFile(outputImage);
                    }
                    // Without the camera permission, this tap only requests it with request code
                    // 100 and leaves the chooser open.
                    if (ContextCompat.checkSelfPermission(mContext,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA},
                                100);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        // Request code 1 is handled in onActivityResult by reading the file back
                        // from imageUri.
                        startActivityForResult(intent, 1);
                        disCameraOrPhotoView();
                    }
                }
            });
            tvChoosePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger2.debug(TAG, "从相册选择图片 " + PhotoUtils.isIsMultChoose());
                    disCameraOrPhotoView();
                    Intent intent ;
                    if (PhotoUtils.isIsMultChoose()) {
                        intent = new Intent(mContext, ImageShowActivity.class);
                        // Multi mode lets the picker select up to 16 images; both modes return
                        // through request code 2.
                        intent.putExtra("selectCount", 16);
                        startActivityForResult(intent, 2);
                    } else {
                        intent = new Intent(mContext, ImageShowActivity.class);
                        startActivityForResult(intent, 2);
                    }
                }
            });
        }
    }

    private void disCameraOrPhotoView() {
        setWindowWhite();
        if (cameraOrPhotoView != null && cameraOrPhotoView.isShowing()) {
            cameraOrPhotoView.dismiss();
        }
    }


    /**
     * Clears the list PhotoUtils holds, then collects the serial numbers of every module on the
     * panel into a new list. With no groups it hands over the empty list directly; otherwise
     * readBindSnInfo hands it over after each group.
     */
    private void updateBindSNList() {
        if (PhotoUtils.getBindSNList() != null) {
            PhotoUtils.getBindSNList().clear();
        }
        snbindlist = new ArrayList<>();
        List<ComponentsViewGroup> list = getComponents();
        if (list.size() < 1) {
            PhotoUtils.setBindSNList(snbindlist);
        }

        for (int i = 0; i < list.size(); i++) {
            readBindSnInfo(list.get(i));
        }
    }

    private void showTipsDialog() {
        final AlertDialogBuilder dialog = new AlertDialogBuilder(mContext);
        dialog.build();
        dialog.setTitle(getActivity().getString(R.string.hind_massage));
        dialog.setMessage(getActivity().getString(R.string.fh_physical_layout_tip));
        dialog.setPositiveButton(getActivity().getString(R.string.fh_confirm),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lays results out four to a row, 800 pixels apart, starting 200 pixels in and at 60% of the
     * screen height. For example, position 5 is column 1, row 1, giving (1000, 0.6H + 800).
     * contentClickPoint is left at the last slot.
     */
    private void setMultyPhotovoltaiGroup() {
        Set<Integer> set = imageResultInfosMap.keySet();
        for (Integer pos : set) {
            int cols = 4;
            int x = pos % cols;
            int y = pos / cols;

            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            int height = wm.getDefaultDisplay().getHeight();
            height = (int) (height * 0.6);
            contentClickPoint = new Point(x * multyWAndH + offx, height + y * multyWAndH);

            ImageResultInfo info = imageResultInfosMap.get(pos);
            if (info != null) {
                int realCols, realRows;
                realCols = info.getMaxCol() - info.getMinCol() + 1;
                realRows = info.getMaxRow() - info.getMinRow() + 1;
                setPhotovoltaicGroup(realCols, realRows, info.getMinCol(), info.getMinRow(), info);
            }
        }
    }

    /**
     * Builds one group from an analysis result. Each cell is placed relative to the start row and
     * column, since a point's x is the row and y the column. Cells with neither a module nor a
     * serial number, and cells before the start, are dropped. The group's top-left, not its
     * centre, goes at contentClickPoint.
     */
    private void setPhotovoltaicGroup(int cols, int rows, int startCol, int startRow, ImageResultInfo info) {
        ComponentsViewGroup vg = new ComponentsViewGroup(mContext);
        contentPanel.addView(vg);
        List<PvModuleInfo> list = new ArrayList<>();
        Map<Point, ResultInfo> pointResultInfoMap = info.getPointResultInfoMap();
        Set<Point> set = pointResultInfoMap.keySet();
        for (Point p : set) {
            ResultInfo resultInfo = pointResultInfoMap.get(p);
            if (!resultInfo.isExist() && resultInfo.getSn() == null) {
                continue;
            }
            if (p.x - startRow >= 0 && p.y - startCol >= 0) {
                PvModuleInfo pvModuleInfo = new PvModuleInfo();
                pvModuleInfo.setGroupXLocation(p.x - startRow);
                pvModuleInfo.setGroupYLocation(p.y - startCol);

                // A cell that holds a serial number but no detected module keeps that number as
                // its PLC serial.
                if (!resultInfo.isExist() && resultInfo.getSn() != null) {
                    pvModuleInfo.setPlcSn(resultInfo.getSn());
                }
                list.add(pvModuleInfo);
            }
        }
        vg.setAngle(info.getAngle());
        vg.initPvModuleInfos(list, rows, cols);
        vg.setX(contentClickPoint.x);
        vg.setY(contentClickPoint.y);

        vg.setOnLongClickListener(onComponentsLongClickListener);
        vg.setOnItemClick(componentItemClickListener);
        // In read-only mode the new group's clicks are disabled.
        vg.setClickable(!AppConfig.isReadOnlyMode);
        if (mListener != null) {
            mListener.showClickRemind(getComponents().size() == 0);
        }
    }

    /**
     * Reads the picked paths from the "imageSelect" extra. In multi mode each path is test-loaded
     * at width 100; failing entries stay in the list, so indices still match the selection order.
     * Single mode uses only the first path. Handler message 0 then opens the next step.
     */
    private void getPhotoFromPicker(Intent data) {
        ArrayList<String> selectedPhotos = data.getStringArrayListExtra("imageSelect");
        if (PhotoUtils.isIsMultChoose()) {
            // Paths whose bitmap cannot be loaded are replaced by null
            for (int i = 0; i < selectedPhotos.size(); i++) {
                Bitmap bitmap = PhotoUtils.getBitmapByWidth(selectedPhotos.get(i), 100, 0);
                if (bitmap == null) {
                    selectedPhotos.set(i, null);
                }
            }
            PhotoUtils.setPhotosPath(selectedPhotos);
        } else {
            PhotoUtils.setPhotoPath(selectedPhotos.get(0));
        }
        myhandler.sendEmptyMessage(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    //拍照获取图片
                    getPhoto(imageUri);
                }
                break;

            case 2:
                //相册选取图片
                if (resultCode == Activity.RESULT_OK) {
                    getPhotoFromPicker(data);
                }
                break;

            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    sendMessage();
                }
                break;
            case 4:

                if (resultCode == Activity.RESULT_OK) {
                    sendMessage();
                }
                break;
            default:
                break;

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posts message 1 so the groups are built on the handler's thread after the result callback
     * returns.
     */
    private void sendMessage() {
        myhandler.sendEmptyMessage(1);
    }

    /**
     * Turns the camera output URI into a file path through PhotoUtils; in multi mode the one path
     * is wrapped in a list so both modes feed the same later step.
     */
    private void getPhoto(Uri imageUri) {
        if (PhotoUtils.isIsMultChoose()) {
            ArrayList<String> selectedPhotos = new ArrayList<>();
            selectedPhotos.add(PhotoUtils.getPath(mContext, imageUri));
            PhotoUtils.setPhotosPath(selectedPhotos);
        } else {
            PhotoUtils.setPhotoPath(PhotoUtils.getPath(mContext, imageUri));
        }

        myhandler.sendEmptyMessage(0);
    }


    private int getComponentsNum() {
        List<ComponentsViewGroup> list = getComponents();
        return list.size();
    }

    /**
     * Returns a new list holding the panel's direct children that are groups, in child order; any
     * other children are skipped.
     */
    private List<ComponentsViewGroup> getComponents() {
        List<ComponentsViewGroup> list = new ArrayList<>();
        for (int i = 0; i < contentPanel.getChildCount(); i++) {
            View v = contentPanel.getChildAt(i);
            if (v instanceof ComponentsViewGroup) {
                list.add((ComponentsViewGroup) v);
            }
        }
        return list;
    }

    /**
     * A tap whose gesture started within 150 pixels of the root's left or right edge counts as an
     * edge tap. For example, with width 1080, x below 150 or above 930, and such a tap opens no
     * popup.
     */
    private boolean isClickOnSlide() {
        boolean isClick = false;
        if (panelTouchListener.startPoint != null) {
            int x = panelTouchListener.startPoint.x;
            if (Math.abs(x - rootView.getWidth()) < 150 || x < 150) {
                isClick = true;
            }
        }
        return isClick;
    }

    /**
     * Tap on empty space, handled in steps that each may end it: close the seek bar; tell the
     * listener and stop if it is binding; take a group out of edit mode and stop; otherwise open
     * the add popup if it is closed and a panel point is known, or close it if it is open.
     */
    private View.OnClickListener onFragmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (angleSeekLy != null) {
                rootView.removeView(angleSeekLy);
                angleSeekLy = null;
            }
            if (mListener != null) {
                if (mListener.isBinding()) {
                    mListener.onDrawUp(NO_EDIT);
                    mListener.replace();
                    llCameraScanning.setVisibility(View.VISIBLE);
                    return;
                } else {
                    mListener.replace();
                    if (!AppConfig.isReadOnlyMode) {
                        llCameraScanning.setVisibility(View.VISIBLE);
                    }
                }
            }


            if (currComponentsView != null && currComponentsView.isEditMode()) {
                currComponentsView.changeEditState(false);
                currComponentsView.setX(currComponentsView.getX() + getSolarBitmapPoint().x);
                currComponentsView.setY(currComponentsView.getY() + getSolarBitmapPoint().y);
                isEditing = false;
                return;
            }
            // contentClickPoint is null until the panel has been touched, so earlier taps open
            // nothing.
            if (contentClickPoint != null && addPhoto == null) {
                if (isClickOnSlide()) {
                    return;
                }
                addButtonBeing = true;
                showAddPhotoView();
                if (mListener != null) {
                    mListener.showClickRemind(false);
                }

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Counts the modules already placed; with more than 975 a new group is
                        // refused and the popup closed.
                        if (getPVModules().size() > MAX_SOLAR) {
                            Toast.makeText(getActivity(), getString(R.string.max_solar) + MAX_SOLAR, Toast.LENGTH_SHORT).show();
                            disAddPhotoView();
                            addPhoto = null;
                            addButtonBeing = false;
                        } else {
                            ComponentsEditDialog dialog = new ComponentsEditDialog(mContext);
                            dialog.setEditFinshCallback(new ComponentsEditDialog.EditFinshCallBack() {
                                @Override
                                public void onEditFinshCallBack(final ComponentsViewGroup componentsViewGroup) {
                                    // Shown only when this is the first group on the panel.
                                    if (getComponentsNum() == 0) {
                                        Toast.makeText(getActivity(), getString(R.string.remind_to_add_components),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    contentPanel.addView(componentsViewGroup);
                                    // Placement waits 50 ms so the new group has been laid out and
                                    // has a non-zero size before it is centred on the tapped
                                    // point. For example, point (500,700) and a 300x200 group give
                                    // a top-left of (350,600).
                                    componentsViewGroup.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Point left_top_point = getLeftTopPoint(contentClickPoint, componentsViewGroup.getWidth(), componentsViewGroup.getHeight());
                                            componentsViewGroup.setX(left_top_point.x);
                                            componentsViewGroup.setY(left_top_point.y);
                                        }
                                    }, 50);
                                    componentsViewGroup.setOnLongClickListener(onComponentsLongClickListener);
                                    componentsViewGroup.setOnItemClick(componentItemClickListener);
                                    if (mListener != null) {
                                        mListener.showClickRemind(getComponents().size() == 0);
                                    }
                                    llCameraScanning.setVisibility(View.VISIBLE);
                                }
                            });
                            dialog.show();
                            dialog.setCancelable(false);
                            if (mListener != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        mListener.showClickRemind(getComponents().size() == 0);
                                    }
                                };
                                // The reminder is refreshed again 200 ms after the dialog opens.
                                contentPanel.postDelayed(runnable, 200);

                            }
                            addPhoto = null;
                            disAddPhotoView();
                            addButtonBeing = false;
                        }
                    }
                });
                // The photo route always uses single-photo mode. The 200 ms delay lets the add
                // popup close before the camera/photo chooser opens.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Logger2.debug(TAG, "点击添加图片按钮");
                        PhotoUtils.setMultChoose(false);
                        addPhoto = null;
                        addButtonBeing = false;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                disAddPhotoView();
                                showCameraOrPhotoView();
                            }
                        };
                        myhandler.postDelayed(runnable, 200);
                    }
                };
                tvAddPhoto.setOnClickListener(onClickListener);
            } else if (addPhoto != null) {
                if (mListener != null) {
                    mListener.showClickRemind(getComponents().size() == 0);
                }
                addPhoto = null;
                disAddPhotoView();
                addButtonBeing = false;
            }
            ConnectService.checkIdleTimeout();
        }
    };
    /**
     * Records where a finger went down on the panel in panel coordinates; returning false leaves
     * the event to other handlers.
     */
    private View.OnTouchListener onContentPanelTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                contentClickPoint = new Point((int) event.getX(), (int) event.getY());
            }
            return false;
        }
    };

    public ComponentsEditFragmentNew() {
        // Required empty public constructor
    }

    /**
     * Standard factory: both strings travel in the argument bundle so they survive re-creation.
     */
    public static ComponentsEditFragmentNew newInstance(String param1, String param2) {
        ComponentsEditFragmentNew fragment = new ComponentsEditFragmentNew();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // The host activity serves as context from here on; fields that read mContext before this
        // point get null.
        mContext = getActivity();
        // Static flag set on every create, so the first onResume after it skips the reminder.
        setFirstEnter(true);
    }

    private void setFirstEnter(boolean firstEnter) {
        isFirstEnter = firstEnter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_components_edit_new, container, false);
        rootView.setBackgroundColor(0xFFCCCCCC);
        contentPanel = (SizeChangeAbleFrameLayout) rootView.findViewById(R.id.contentPanel);
        rootView.setOnClickListener(onFragmentClickListener);
        // The root gets both the tap handler and the pan/zoom listener; the panel separately
        // tracks the touch point.
        rootView.setOnTouchListener(panelTouchListener);
        contentPanel.setOnTouchListener(onContentPanelTouchListener);
        contentPanel.setBackgroundColor(0xFFCCCCCC);
        ImageView ivHelp = (ImageView) rootView.findViewById(R.id.iv_help);
        llCameraScanning = (LinearLayout) rootView.findViewById(R.id.ll_camera_scanning);
        tvBind = (TextView) rootView.findViewById(R.id.tv_bind);
        tvDelete = (TextView) rootView.findViewById(R.id.tv_delete);
        tvBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mListener.findBindOptimizer();
            }
        });
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.deleteCurrentView();
                llCameraScanning.setVisibility(View.VISIBLE);
            }
        });
        // The batch-scan button asks for confirmation, then opens the camera/photo chooser in
        // multi-photo mode.
        llCameraScanning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger2.debug(TAG, "点击批量添加按钮");
                AlertDialogBuilder dialog = new AlertDialogBuilder(mContext);
                dialog.build();
                dialog.setTitle(getString(R.string.hind_massage));
                dialog.setMessage(getActivity().getString(R.string.fh_camera_delete_tip));
                dialog.setPositiveButton(getActivity().getString(R.string.yes),new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhotoUtils.setMultChoose(true);
                        showCameraOrPhotoView();
                    }
                });
                dialog.setNegativeButton(getString(R.string.fusion_home_not), true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                dialog.show();
            }
        });
        if (AppConfig.isReadOnlyMode) {
            ivHelp.setVisibility(View.GONE);
        }
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentGuideDialog dialog = new ComponentGuideDialog(getActivity());
                dialog.showAddComponentGuide();
            }
        });
        // The help guide opens by itself only once: it is shown while the stored flag is unset and
        // the application allows it, and the flag is then set.
        boolean isHelpShown = PreferencesUtils.getInstance().getBoolean("IS_HELP_SHOW");
        if (!isHelpShown && SolarApplication.isShowComponentHelpDialog()) {
            ivHelp.performClick();
            PreferencesUtils.getInstance().putBoolean2("IS_HELP_SHOW", true);
        }
        Logger2.debug(TAG, "isShowHelpDialog == " + isHelpShown);
        return rootView;
    }


    /**
     * Turns each group into module records. The group's centre comes from its view position and
     * size, an occupancy matrix and serial map come from its cells, and PvModuleCalculator, with
     * spacing equal to the module bitmap size, places each module. The group index is the group's
     * order among the panel's children.
     */
    public List<PvModuleInfo> getPVModules() {
        Point point = getSolarBitmapPoint();
        int moduleWidth = point.x;
        int moduleHeight = point.y;
        PvModuleCalculator pvLayoutCalculator = new PvModuleCalculator();
        pvLayoutCalculator.setColumnSpacing(moduleWidth);
        pvLayoutCalculator.setRowSpacing(moduleHeight);
        List<PvModuleInfo> list = new ArrayList<>();
        List<ComponentsViewGroup> cs_list = getComponents();
        for (int i = 0; i < cs_list.size(); i++) {
            ComponentsViewGroup currCs = cs_list.get(i);
            int width = currCs.getWidth();
            int height = currCs.getHeight();
            float x = currCs.getX();
            float y = currCs.getY();
            int cols = currCs.getCols();
            int rows = currCs.getRows();
            float rotation = currCs.getRotation();
            Point p = new Point((int) x, (int) y);
            Point centerPoint = getCenterPoint(p, width, height);
            // Passes the group's current mode and uses the returned map of cells.
            Map<Point, SolarImageView> map = currCs.changeEditState(currCs.isEditMode());
            int[][] pvArray = new int[rows][cols];
            Map<Point, String> pvModuleSnMap = new HashMap<>();
            Set<Map.Entry<Point, SolarImageView>> entries = map.entrySet();
            Iterator<Map.Entry<Point, SolarImageView>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Point, SolarImageView> entry = iterator.next();
                Point pvModulePoint = entry.getKey();
                SolarImageView solarImageView = entry.getValue();
                // A point's x indexes the row and its y the column; 1 marks an occupied cell.
                pvArray[pvModulePoint.x][pvModulePoint.y] = 1;
                String pvModuleSn = solarImageView.getMsn();
                if (pvModuleSn != null) {
                    pvModuleSnMap.put(pvModulePoint, pvModuleSn);
                }
            }

            PvGroup pvModuleGroupInfo = new PvGroup(i, (int) rotation);
            pvModuleGroupInfo.setRowNum(rows);
            pvModuleGroupInfo.setColNum(cols);
            pvModuleGroupInfo.setXLocation(centerPoint.x);
            pvModuleGroupInfo.setYLocation(centerPoint.y);
            List<PvModuleInfo> pvModules = pvLayoutCalculator.calcPvModulePoints(pvModuleGroupInfo, pvArray, pvModuleSnMap);
            list.addAll(pvModules);
        }
        return list;
    }

    /**
     * Adds every non-null module serial in the group to snbindlist, which updateBindSNList must
     * have created first, and hands the list to PhotoUtils.
     */
    private void readBindSnInfo(ComponentsViewGroup currCs) {
        Map<Point, SolarImageView> map = currCs.getSolarMap();
        Set<Map.Entry<Point, SolarImageView>> entries = map.entrySet();
        Iterator<Map.Entry<Point, SolarImageView>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Point, SolarImageView> entry = iterator.next();
            Point pvModulePoint = entry.getKey();
            SolarImageView solarImageView = map.get(pvModulePoint);
            if (solarImageView.getMsn() != null) {
                snbindlist.add(solarImageView.getMsn());
            }
        }
        PhotoUtils.setBindSNList(snbindlist);
    }

    /**
     * Rebuilds groups from saved records, where each stored location is a centre. The top-left is
     * derived from module bitmap size times columns and rows, because the new views are not yet
     * laid out and have no measured size.
     */
    public void initPvModules(Map<PvGroup, List<PvModuleInfo>> pvModules) {

        Set<Map.Entry<PvGroup, List<PvModuleInfo>>> entries = pvModules.entrySet();
        Iterator<Map.Entry<PvGroup, List<PvModuleInfo>>> pviterator = entries.iterator();
        while (pviterator.hasNext()) {
            Map.Entry<PvGroup, List<PvModuleInfo>> pv = pviterator.next();
            PvGroup modeInfo = pv.getKey();
            List<PvModuleInfo> moduleInfos = pv.getValue();
            Logger2.debug(TAG, "PVModuleGroupInfo:" + modeInfo);
            ComponentsViewGroup pvModuleGroupView = new ComponentsViewGroup(mContext);
            contentPanel.addView(pvModuleGroupView);
            int cols = modeInfo.getColNum();
            int rows = modeInfo.getRowNum();
            int angle = modeInfo.getGroupAngle();
            int x = modeInfo.getXLocation();
            int y = modeInfo.getYLocation();
            int realwidth = getSolarBitmapPoint().x * cols;
            int realheight = getSolarBitmapPoint().y * rows;
            Point point = getLeftTopPoint(new Point(x, y), realwidth, realheight);
            pvModuleGroupView.initPvModuleInfos(moduleInfos, rows, cols);
            pvModuleGroupView.setX(point.x);
            pvModuleGroupView.setY(point.y);
            pvModuleGroupView.setRotation(angle);
            pvModuleGroupView.setOnLongClickListener(onComponentsLongClickListener);
            pvModuleGroupView.setOnItemClick(componentItemClickListener);
            pvModuleGroupView.setClickable(!AppConfig.isReadOnlyMode);
        }
        // Restores the zoom saved in onDestroy; a stored 0, as when nothing is saved, falls back
        // to 1.
        float scale = PreferencesUtils.getInstance().getFloat("COMPONENTS_EDIT_FRGMENT_SCALE");
        Logger2.debug(TAG, "initPvModules called scale:" + panelTouchListener.scale);
        if (scale == 0) {
            scale = 1;
        }
        panelTouchListener.width = contentPanel.getWidth();
        panelTouchListener.height = contentPanel.getHeight();
        panelTouchListener.scale = scale;
        panelTouchListener.lastScale = scale;
        panelTouchListener.scale(scale);
    }

    /**
     * Stores the type to show and redraws the panel and every child so that they pick it up.
     */
    public void updateCurrShowItem(int componentsType) {
        setCurrShowItem(componentsType);
        contentPanel.invalidate();
        for (int i = 0; i < contentPanel.getChildCount(); i++) {
            contentPanel.getChildAt(i).invalidate();
        }
    }

    public static void setCurrShowItem(int currShowItem) {
        ComponentsEditFragmentNew.currShowItem = currShowItem;
    }

    public static int getCurrShowItem() {
        return currShowItem;
    }

    /**
     * Centre from top-left; for example, (100,100) with size 60x40 gives (130,120).
     */
    private Point getCenterPoint(Point startPoint, int width, int height) {
        return new Point(startPoint.x + width / 2, startPoint.y + height / 2);
    }

    /**
     * Inverse of getCenterPoint: (130,120) with size 60x40 gives back (100,100).
     */
    private Point getLeftTopPoint(Point centerPoint, int width, int height) {
        return new Point(centerPoint.x - width / 2, centerPoint.y - height / 2);
    }

    /**
     * Intrinsic size of the module bitmap, used as grid spacing and as the edit-mode offset.
     */
    public Point getSolarBitmapPoint() {
        BitmapDrawable solarBmp = (BitmapDrawable) getResources().
                getDrawable(R.drawable.blue_panals);
        int width = solarBmp.getIntrinsicWidth();
        int height = solarBmp.getIntrinsicHeight();
        return new Point(width, height);
    }

    /**
     * The listener is set only if the host implements the interface; otherwise it stays null and
     * each null-checked callback is skipped.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callbacks to the activity that hosts this fragment.
     */
    public interface OnFragmentInteractionListener {
        List<PvModuleInfo> getExistSize();

        void onDrawUp(int editCode);

        void onFragmentInteraction(Uri uri);

        void onComponentEdit(View v);

        void onYHQBinding(Point p, View view);

        void replace();

        void onBindedYHQ(Point p, View view);

        void showClickRemind(boolean isShow);

        void findBindOptimizer();

        void deleteCurrentView();

        int getTitleHeight();

        boolean isBinding();
    }

    /**
     * Only NO_EDIT acts: it removes the panel touch listener so that contentClickPoint stops
     * updating. Any other mode changes nothing.
     */
    public void setMode(int mode) {
        if (mode == NO_EDIT) {
            contentPanel.setOnTouchListener(null);
        }
    }

    /**
     * Prefers the OpenCV library packaged with the app and falls back to async loading through the
     * OpenCV Manager. Apart from the first resume after a create, it also refreshes the
     * empty-panel reminder.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!OpenCVLoader.initDebug()) {
            Logger2.debug("", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            OpenCVLoader.initAsync("3.0.0", mContext, mLoaderCallback);
        } else {
            Logger2.debug("", "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }

        if (!isFirstEnter) {
            if (mListener != null) {
                mListener.showClickRemind(getComponents().size() == 0);
            }
        } else {
            setFirstEnter(false);
        }
    }

    /**
     * Saves the current zoom under the key that initPvModules reads, and clears the editing and
     * add-popup flags.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "onDestroy() called scale:" + panelTouchListener.scale);
        isEditing = false;
        setAddButtonBeing(false);
        PreferencesUtils.getInstance().putFloat2("COMPONENTS_EDIT_FRGMENT_SCALE", (float) panelTouchListener.scale);
    }

    /**
     * Static flag shared by every instance, so one instance's popup state is visible to all.
     */
    public static void setAddButtonBeing(boolean addButtonBeing) {
        ComponentsEditFragmentNew.addButtonBeing = addButtonBeing;
    }
    /**
     * Success is only logged. Any other status first sets the base class's mAppContext to the
     * fragment's context, then falls back to the base handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(mContext) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                    Logger2.debug("", "OpenCV loaded successfully");
                    break;
                }
                default: {
                    mAppContext = mContext;
                    super.onManagerConnected(status);
                    break;
                }
            }
        }
    };


    /**
     * Gathers each group's serial numbers in panel child order; duplicates across groups are kept.
     */
    public ArrayList<String> getExitsMsn() {
        ArrayList<String> snMsnList = new ArrayList<>();
        for (int i = 0; i < contentPanel.getChildCount(); i++) {
            View v = contentPanel.getChildAt(i);
            if (v instanceof ComponentsViewGroup) {
                ComponentsViewGroup vg = (ComponentsViewGroup) v;
                snMsnList.addAll(vg.getExitsMsn());
            }
        }
        return snMsnList;
    }

    /**
     * Public counterpart of the tap handler's first steps: it closes the seek bar, notifies the
     * listener and stops if binding, and otherwise takes an edited group out of edit mode,
     * shifting it by one module size.
     */
    public void replace() {
        if (angleSeekLy != null) {
            rootView.removeView(angleSeekLy);
            angleSeekLy = null;
        }
        if (mListener != null) {
            mListener.replace();
            if (mListener.isBinding()) {
                mListener.onDrawUp(NO_EDIT);
                return;
            }
        }

        if (currComponentsView != null && currComponentsView.isEditMode()) {
            currComponentsView.changeEditState(false);
            currComponentsView.setX(currComponentsView.getX() + getSolarBitmapPoint().x);
            currComponentsView.setY(currComponentsView.getY() + getSolarBitmapPoint().y);
            isEditing = false;
            return;
        }
    }

}
