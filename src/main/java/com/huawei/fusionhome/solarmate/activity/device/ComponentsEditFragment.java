/*
 * Hosts a pannable, pinch-zoomable panel on which groups of solar module views are placed, added,
 * dragged and rotated, and turns those groups into module data and back. Touches on the panel
 * record a point that a later tap on the root view uses to show an add button, and that button
 * opens ComponentsEditDialog, whose finished group is centred on the point. A long press starts a
 * drag of a group and shows an angle panel. PanelOnTouchListener on the root view pans or scales
 * the panel and clears the root click listener while a gesture is moving, so that a drag is not
 * taken as a tap. initPvModules builds the groups from stored PvGroup centres and getPVModules
 * writes them back the same way. The static flags and the display item are shared by every
 * instance, and the zoom scale is saved in preferences on destroy and read back in initPvModules.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.AngleSeekView;
import com.huawei.fusionhome.solarmate.activity.view.ComponentsEditDialog;
import com.huawei.fusionhome.solarmate.activity.view.ComponentsViewGroup;
import com.huawei.fusionhome.solarmate.activity.view.SizeChangeAbleFrameLayout;
import com.huawei.fusionhome.solarmate.activity.view.SolarImageView;
import com.huawei.fusionhome.solarmate.task.PvModuleCalculator;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.PvGroup;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;
import com.huawei.fusionhome.solarmate.utils.ComponentGuideDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组件编辑Fragment
 */
public class ComponentsEditFragment extends Fragment {

    /**
     * Used both as the corner radius, in pixels, of the add button background and as the move
     * distance in pixels beyond which a single-finger gesture stops counting as a tap.
     */
    private static final float RADIAN = 10F;
    /**
     * 正在编辑组件
     */
    public static boolean isEditing = false;

    /**
     * True while the add button is on the panel; static, so it is shared by every instance, and it
     * is written only through the synchronized setter.
     */
    public static boolean addButtonBeing = false;

    /**
     * 最大的缩放比
     */
    private static final double MAX_SCALE = 2.5;
    /**
     * 最小的缩放比
     */
    private static final double MIN_SCALE = 0.3;

    private static final String TAG = "ComponentsEditFragment";

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * 当前正在编辑的组件视图
     */
    private ComponentsViewGroup currComponentsView;

    private String mParam1;
    private String mParam2;

    /**
     * Default display item, and also the value passed to onDrawUp to collapse the host's draw-up
     * animation and to setMode to detach the panel touch recorder.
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

    /**
     * Non-null exactly while the add button is shown; the long-press and tap handlers test it to
     * decide whether to dismiss the button instead of doing their normal work.
     */
    private Button addButton;
    private TextView seet;
    //内容面板，放置组件view和addButton
    private SizeChangeAbleFrameLayout contentPanel;
    //根布局
    private ViewGroup rootView;

    /**
     * Last ACTION_DOWN position in contentPanel coordinates; it is the centre for both the add
     * button and the group created from it, and it stays null until the panel is first touched.
     */
    private Point contentClickPoint;
    private OnFragmentInteractionListener mListener;

    /**
     * Limit checked when the add button is pressed: the dialog is refused only when getPVModules
     * already returns more than 75 modules, so with exactly 75 a new group can still be added.
     */
    public final static int MAX_SOLAR = 75;

    /**
     * Width is the button's layout width; height is used only to centre the button vertically on
     * the tap, since the real height is wrap_content.
     */
    private final static int ADD_BUTTON_HEIGHT = 100;
    private final static int ADD_BUTTON_WIDTH = 300;

    //Context
    private Context mContext;

    /**
     * Rotation panel, non-null only while shown; taps, replace() and removeView() remove it from
     * rootView and null it so the next long press inflates a fresh one.
     */
    private LinearLayout angleSeekLy;
    /**
     * 当前显示的数据项
     */
    private static int currShowItem = NO_EDIT;

    /**
     * A single instance, so its startPoint and scale are also read by isClickOnSlide,
     * initPvModules and onDestroy.
     */
    private PanelOnTouchListener panelTouchListener = new PanelOnTouchListener();

    private View.OnTouchListener onContentPanelTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only the down position matters; returning false leaves the event to the panel's
            // normal touch handling.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                contentClickPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
            }
            return false;
        }
    };

    /**
     * 组件长按监听
     */
    private View.OnLongClickListener onComponentsLongClickListener = new View.OnLongClickListener() {

        // If the add button is showing, a long press only dismisses it; otherwise it starts a drag
        // of the pressed group, shows the angle panel for it and puts the fragment in editing
        // state. Returning false leaves the long click unconsumed.
        @Override
        public boolean onLongClick(final View componentsView) {

            // While the host is in binding mode, its draw-up animation is collapsed before
            // anything else.
            if (null != mListener && mListener.isBinding()) {
                mListener.onDrawUp(NO_EDIT);
            }
            if (addButton == null) {
                final ComponentsViewGroup componentsViewGroup = (ComponentsViewGroup) componentsView;
                //阴影
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(componentsViewGroup) {
                    @Override
                    public void onDrawShadow(Canvas canvas) {
                        View view = getView();
                        // Rotates the canvas about the view's centre by the view's rotation so the
                        // shadow is drawn at the same angle as the group.
                        canvas.rotate(view.getRotation(), view.getWidth() / 2f, view.getHeight() / 2f);
                        super.onDrawShadow(canvas);
                    }
                };
                // Starts a system drag; its events go to the panel drag listener installed just
                // below.
                componentsViewGroup.startDrag(null, new View.DragShadowBuilder(), null, 0);
                componentsViewGroup.performHapticFeedback(0, 2);
                // Each long press installs a new listener on the panel, replacing the previous
                // one, so startX and startY belong to the current drag only.
                contentPanel.setOnDragListener(new View.OnDragListener() {

                    private float startX;
                    private float startY;
                    @Override
                    public boolean onDrag(View view, DragEvent dragEvent) {

                        int dragEventAction = dragEvent.getAction();
                        float x = dragEvent.getX();
                        float y = dragEvent.getY();
                        switch (dragEventAction) {
                            case DragEvent.ACTION_DRAG_STARTED:
                                // The start position is the reference for the 5 px threshold
                                // below.
                                startX = x;
                                startY = y;
                                Logger2.info(TAG, "Start dragging");
                                break;

                            case DragEvent.ACTION_DRAG_ENTERED:
                                Logger2.info(TAG, "Drag and drop the view into the listening view");
                                break;

                            case DragEvent.ACTION_DRAG_EXITED:
                                Logger2.info(TAG, "The dragged view leaves the listener's view");
                                break;

                            case DragEvent.ACTION_DROP:
                                Logger2.info(TAG, "Release the dragged view");
                                Logger2.info(TAG, "Release the position of the dragged view in the monitor view:" + "x =" + x + ",y=" + y);
                                // On drop the group's click listener is cleared.
                                componentsViewGroup.setOnClickListener(null);
                                break;

                            //拖动中，组件跟随移动
                            case DragEvent.ACTION_DRAG_LOCATION:
                                // Moves only after the pointer is more than 5 px from the start,
                                // comparing squared distances to avoid a square root (dx 3, dy 4
                                // gives 25, not more than 25, so no move), and only while x and y
                                // exceed half the group size minus one module bitmap size; for a
                                // 300 px wide group with a 120 px bitmap, x must be above 30.
                                if (Math.pow(x - startX, 2) + Math.pow(y - startY, 2) > Math.pow(5, 2)// 判断半径
                                        && x > (componentsViewGroup.getWidth() / 2 - getSolarBitmapPoint().x)
                                        && y > (componentsViewGroup.getHeight() / 2 - getSolarBitmapPoint().y)) {
                                    // Centres the group on the pointer, so the group follows the
                                    // finger instead of its top-left corner.
                                    componentsViewGroup.setX(x - componentsViewGroup.getWidth() / 2f);
                                    componentsViewGroup.setY(y - componentsViewGroup.getHeight() / 2f);
                                }

                                break;

                            case DragEvent.ACTION_DRAG_ENDED:
                                Logger2.info(TAG, "End drag");
                            default:
                                break;
                        }
                        // Returning true keeps this listener receiving every later event of the
                        // drag.
                        return true;
                    }


                });

    /*显示角度调节面板*/
                if (angleSeekLy == null) {
                    // The panel is inflated only when none is shown, so while one is already
                    // visible it stays bound to the group it was first created for.
                    LayoutInflater lay = LayoutInflater.from(mContext);
                    angleSeekLy = (LinearLayout) lay.inflate(R.layout.angle_seek, null);
                    // The callback rotates the captured group directly; the initial angle is the
                    // group's current rotation truncated to an int.
                    new AngleSeekView(mContext, angleSeekLy, new AngleSeekView.AngleCallBack() {
                        @Override
                        public void onAngleChange(int angle) {
                            componentsViewGroup.setRotation(angle);
                        }
                    }).setAngle((int) componentsViewGroup.getRotation());

                    // Added to rootView rather than contentPanel, so the panel is not panned or
                    // scaled with the content.
                    rootView.addView(angleSeekLy,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            /*
           旋转面板距离顶部的位置
            */
                    int panelToTop = SolarUtils.dpToPixels(getActivity(), 100);
                    // Placed 150 px in from the root's right edge and 100 dp below its top.
                    angleSeekLy.setX(rootView.getWidth() - 150);
                    angleSeekLy.setY(panelToTop);


                }
                // Remembered so that a later tap or replace() can take this group out of edit
                // mode.
                currComponentsView = componentsViewGroup;
                setIsEditing(true);
                if (null != mListener) {
                    mListener.onComponentEdit(componentsView);
                }
            } else {
                // Long press while the add button is shown only removes the button and clears its
                // flag.
                contentPanel.removeView(addButton);
                addButton = null;
                setAddButtonBeing(false);
            }
            // Called at the end of the handler, as the other interaction handlers in this fragment
            // also do.
            ConnectService.checkIdleTimeout();
            return false;
        }
    };

    /**
     * Both static setters are synchronized on the class, so writes to the shared flags are
     * serialized.
     */
    public synchronized static void setIsEditing(boolean isEditing) {
        ComponentsEditFragment.isEditing = isEditing;
    }

    public synchronized static void setAddButtonBeing(boolean addButtonBeing) {
        ComponentsEditFragment.addButtonBeing = addButtonBeing;
    }

    private ComponentsViewGroup.ComponentsItemClickListener componentItemClickListener = new ComponentsViewGroup.ComponentsItemClickListener() {

        @Override
        public void onItemClick(Point point, View view, int viewId) {
            // Routes by the item's view id: one id starts binding, three others open an
            // already-bound item, and any other id is ignored; the idle check runs in every case.
            switch (viewId) {
                case 1000004:
                    if (null != mListener) {
                        mListener.onYHQBinding(point, view);
                    }
                    break;
                case 1000005:
                case 1000006:
                case 1000009:
                    if (null != mListener) {
                        mListener.onBindedYHQ(point, view);
                    }
                    break;
                default:
                    break;
            }
            ConnectService.checkIdleTimeout();
        }
    };

    private View.OnClickListener onFragmentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Order of precedence on a tap: hide the angle panel; in binding mode collapse,
            // replace and stop; otherwise end an active edit; otherwise show or hide the add
            // button.
            if (angleSeekLy != null) {
                rootView.removeView(angleSeekLy);
                angleSeekLy = null;
            }
            if (null != mListener) {
                if (mListener.isBinding()) {
                    mListener.onDrawUp(NO_EDIT);
                    mListener.replace();
                    return;
                } else {
                    mListener.replace();
                }
            }
            /*点击空白区域时编辑界面的组件停止编辑*/
            if (currComponentsView != null && currComponentsView.isEditMode()) {
                // After leaving edit mode the group is shifted right and down by one module bitmap
                // size; replace() applies the same shift.
                currComponentsView.changeEditState(false);

                currComponentsView.setX(currComponentsView.getX() + getSolarBitmapPoint().x);
                currComponentsView.setY(currComponentsView.getY() + getSolarBitmapPoint().y);
                setIsEditing(false);
                return;
            }

            // The add button appears only when a touch point has been recorded and no button is
            // shown, and not when the gesture began within 150 px of a root edge.
            if (null != contentClickPoint && addButton == null) {
                if (isClickOnSlide()) return;

                //添加按钮
                setAddButtonBeing(true);
                addButton = new Button(mContext);
                addButton.setText(R.string.add_component);
                addButton.setTextSize(13);
                addButton.setTextColor(Color.WHITE);
                contentPanel.addView(addButton, new ViewGroup.LayoutParams(ADD_BUTTON_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Centres the button on the tap: a tap at (400, 300) puts its top-left at (250,
                // 250).
                addButton.setX(contentClickPoint.x - ADD_BUTTON_WIDTH / 2);
                addButton.setY(contentClickPoint.y - ADD_BUTTON_HEIGHT / 2);
                if (mListener != null) {
                    mListener.showClickRemind(false);
                }
                // Eight values, an x and y radius for each of the four corners, all 10 px.
                RoundRectShape roundRectShape = new RoundRectShape(new float[]{RADIAN, RADIAN, RADIAN, RADIAN, RADIAN, RADIAN, RADIAN, RADIAN},
                        null, null);
                ShapeDrawable bg = new ShapeDrawable(roundRectShape);
                bg.getPaint().setColor(getResources().getColor(R.color.red));
                bg.getPaint().setStyle(Paint.Style.FILL);
                addButton.setBackground(bg);

                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts modules across all groups before opening the dialog; above the
                        // limit a toast shows and the button is removed without a dialog.
                        if (getPVModules().size() > MAX_SOLAR) {
                            Toast.makeText(getActivity(), getString(R.string.max_solar) + MAX_SOLAR, Toast.LENGTH_SHORT).show();
                            contentPanel.removeView(addButton);
                            addButton = null;
                            setAddButtonBeing(false);
                            return;
                        }
                        //自定义Dialog
                        ComponentsEditDialog componentsEditDialog = new ComponentsEditDialog(mContext);

                        componentsEditDialog.setEditFinshCallback(new ComponentsEditDialog.EditFinshCallBack() {
                            @Override
                            public void onEditFinshCallBack(final ComponentsViewGroup viewGroup) {
                                Toast.makeText(getActivity(), getString(R.string.remind_to_add_components), Toast.LENGTH_LONG).show();
                                // The group is added at once but positioned after 50 ms, because
                                // its width and height are still 0 until layout has run and
                                // centring needs them.
                                contentPanel.addView(viewGroup);

                                //等待布局完成后再设置位置
                                viewGroup.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Converts the tap centre to a top-left point with the
                                        // group's measured size.
                                        Point leftTopPoint = getLeftTopPoint(contentClickPoint, viewGroup.getWidth(), viewGroup.getHeight());
                                        viewGroup.setX(leftTopPoint.x);
                                        viewGroup.setY(leftTopPoint.y);
                                    }
                                }, 50);
                                viewGroup.setOnLongClickListener(onComponentsLongClickListener);
                                viewGroup.setOnItemClick(componentItemClickListener);
                                if (mListener != null) {
                                    // The click reminder is shown only when the panel holds no
                                    // groups.
                                    mListener.showClickRemind(getComponents().size() == 0);
                                }

                            }
                        });
                        componentsEditDialog.show();
                        componentsEditDialog.setCancelable(false);
                        // The button is removed as soon as the dialog is shown, without waiting
                        // for the dialog's result.
                        contentPanel.removeView(addButton);
                        if (mListener != null) {
                            Runnable removeRemindRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mListener.showClickRemind(getComponents().size() == 0);
                                }
                            };
                            // Rechecks the reminder after 200 ms, once the panel's children have
                            // settled.
                            contentPanel.postDelayed(removeRemindRunnable,200);
                        }
                        addButton = null;
                        setAddButtonBeing(false);
                    }
                });
            } else if (addButton != null) {
                //移除添加按钮
                contentPanel.removeView(addButton);
                if (mListener != null) {
                    mListener.showClickRemind(getComponents().size() == 0);
                }
                addButton = null;
                setAddButtonBeing(false);
            }
            ConnectService.checkIdleTimeout();
        }
    };

    private int getComponentsNum() {
        return getComponents().size();
    }

    /**
     * 获取所有的组件
     *
     * @return
     */
    private List<ComponentsViewGroup> getComponents() {
        // Only direct children that are ComponentsViewGroup count, so the add button is never
        // included; the list follows child order.
        List<ComponentsViewGroup> componentsViews = new ArrayList<>();
        for (int i = 0; i < contentPanel.getChildCount(); i++) {
            View child = contentPanel.getChildAt(i);
            if (child instanceof ComponentsViewGroup) {
                componentsViews.add((ComponentsViewGroup) child);
            }
        }
        return componentsViews;
    }

    /**
     * True when the current single-finger gesture began within 150 px of any root edge; for a 1080
     * px wide root, a start x of 1000 is 80 px from the right edge and returns true. Returns false
     * if no gesture has started.
     */
    private boolean isClickOnSlide() {
        int clickX = 0;
        int clickY = 0;

        if (null != panelTouchListener.startPoint) {
            clickX = panelTouchListener.startPoint.x;
            clickY = panelTouchListener.startPoint.y;
            return (Math.abs(clickX - rootView.getWidth()) < 150 || clickX < 150 ||
                    Math.abs(clickY - rootView.getHeight()) < 150 || clickY < 150);
        }
        return false;
    }

    public ComponentsEditFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ComponentsEditFragment.
     */
    public static ComponentsEditFragment newInstance(String param1, String param2) {
        // The two strings are stored as arguments so they are restored with the fragment.
        ComponentsEditFragment fragment = new ComponentsEditFragment();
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
        // The activity context is kept for creating views and dialogs later.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_components_edit, container, false);
        rootView.setBackgroundColor(0xffcccccc);
        contentPanel = rootView.findViewById(R.id.contentPanel);


        //根容器的点击事件
        rootView.setOnClickListener(onFragmentClickListener);
        rootView.setOnTouchListener(panelTouchListener);
        contentPanel.setOnTouchListener(onContentPanelTouchListener);
        contentPanel.setBackgroundColor(0xffcccccc);
        seet = rootView.findViewById(R.id.setting_panel);
        final ImageView ivHelp =  rootView.findViewById(R.id.iv_help);
        //导出模式，隐藏提示图标
        if(DeviceConfig.isExportEnabled()){
            // In export mode the help icon is hidden.
            ivHelp.setVisibility(View.GONE);
        }
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ComponentGuideDialog dialog = new ComponentGuideDialog(getActivity());
                dialog.showAddComponentGuide();

            }
        });
        // The guide opens automatically only when the preference flag is unset and the application
        // allows it; the flag is then written so the guide is not opened again automatically.
        boolean isShowHelpDialog = PreferencesUtils.getInstance().getBoolean("IS_HELP_SHOW");
        //首次进入时显示帮助
        if (!isShowHelpDialog && SolarApplication.isShowComponentHelpDialog() ) {
            // performClick runs the help icon's listener set just above.
            ivHelp.performClick();
            PreferencesUtils.getInstance().putBoolean2("IS_HELP_SHOW",true);
        }

        Logger2.debug(TAG, "isShowHelpDialog == "+ isShowHelpDialog);
        return rootView;
    }

    /**
     * 初始化光伏模块
     *
     * @param pvGroupMap
     */
    public void initPvModules(Map<PvGroup, List<PvModuleInfo>> pvGroupMap) {
        // Clears every child, the add button included, before rebuilding one group per map entry.
        contentPanel.removeAllViews();

        for (Map.Entry<PvGroup, List<PvModuleInfo>> entry : pvGroupMap.entrySet()) {
            PvGroup group = entry.getKey();
            List<PvModuleInfo> moduleInfos = entry.getValue();
            ComponentsViewGroup componentsView = new ComponentsViewGroup(mContext);
            contentPanel.addView(componentsView);


            int columnNum = group.getColNum();
            int rowCount = group.getRowNum();
            int angle = group.getGroupAngle();
            int x = group.getXLocation();
            int y = group.getYLocation();

            // Stored x and y are the group's centre, so the top-left is derived from the grid
            // size: with a 120x80 bitmap, 3 columns, 2 rows and centre (500, 400), the size is
            // 360x160 and the top-left is (320, 320).
            int width = getSolarBitmapPoint().x * columnNum;
            int height = getSolarBitmapPoint().y * rowCount;
            Point centerPoint = getLeftTopPoint(new Point(x, y), width, height);

            componentsView.initPvModuleInfos(moduleInfos, rowCount, columnNum);
            componentsView.setX(centerPoint.x);
            componentsView.setY(centerPoint.y);
            // Rotation is applied after positioning.
            componentsView.setRotation(angle);
            componentsView.setOnLongClickListener(onComponentsLongClickListener);
            componentsView.setOnItemClick(componentItemClickListener);

            // In export mode groups are not clickable.
            boolean isClickAble = !DeviceConfig.isExportEnabled();
            componentsView.setClickable(isClickAble);


        }
        // A saved value of 0, which is what an absent key gives here, is treated as the default
        // scale of 1.
        float scale = PreferencesUtils.getInstance().getFloat("COMPONENTS_EDIT_FRGMENT_SCALE");
        Logger2.debug(TAG, "initPvModules called scale:" + panelTouchListener.scale);
        if(scale==0){
            scale=1;
        }
        // The current panel size becomes the baseline for scale(); passing the scale itself as the
        // ratio means a saved 0.5 divides the width and height by 0.5, doubling them.
        panelTouchListener.width = contentPanel.getWidth();
        panelTouchListener.height = contentPanel.getHeight();
        panelTouchListener.scale = scale;
        panelTouchListener.lastScale = scale;
        panelTouchListener.scale(scale);

    }

    /**
     * 设置显示项
     *
     * @param showItem
     */
    public void setCurrShowItem(int showItem) {
        // Static, so the value is seen by every instance; the panel and each child are invalidated
        // so they redraw with the new item.
        currShowItem = showItem;
        contentPanel.invalidate();
        final int childCount = contentPanel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = contentPanel.getChildAt(i);
            child.invalidate();
        }
    }

    public static int getCurrShowItem() {
        return currShowItem;
    }

    /**
     * Inverse of getLeftTopPoint, using integer halves: top-left (100, 50) with size 301x200 gives
     * centre (250, 150).
     */
    private Point getCenterPoint(Point leftTop, int width, int height) {
        return new Point(leftTop.x + width / 2, leftTop.y + height / 2);
    }

    private Point getLeftTopPoint(Point centerPoint, int width, int height) {
        return new Point(centerPoint.x - width / 2, centerPoint.y - height / 2);
    }

    /**
     * 获取太阳板图片的宽高，以像素为单位
     *
     * @return
     */
    public Point getSolarBitmapPoint() {
        // The drawable is loaded on every call; its intrinsic size is in pixels, so it already
        // reflects the screen density.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.blue_panals);
        int width = bitmapDrawable.getIntrinsicWidth();
        int height = bitmapDrawable.getIntrinsicHeight();
        return new Point(width, height);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement the interface, mListener stays null and every callback
        // in this fragment is skipped.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a detached host.
        mListener = null;
    }

    /**
     * 获取光伏模块数据
     */
    public List<PvModuleInfo> getPVModules() {
        // The module bitmap size is used as the column and row spacing, the same unit
        // initPvModules uses to size groups.
        Point solarBitmapPoint = getSolarBitmapPoint();
        PvModuleCalculator moduleCalculator = new PvModuleCalculator();
        moduleCalculator.setColumnSpacing(solarBitmapPoint.x);
        moduleCalculator.setRowSpacing(solarBitmapPoint.y);
        List<PvModuleInfo> pvModules = new ArrayList<>();
        final List<ComponentsViewGroup> components = getComponents();
        for (int i = 0; i < components.size(); i++) {
            ComponentsViewGroup component = components.get(i);
            //组件宽
            int componentWidth = component.getWidth();
            //组件高
            int componentHeight = component.getHeight();
            //组件x 左上角
            float x = component.getX();
            //组件y 左上角
            float y = component.getY();
            //组件行数
            int rows = component.getRows();
            //组件列数
            int cols = component.getCols();

            //获得旋转角度
            float rotation = component.getRotation();
            //获取中心点
            Point componentCenterPoint = getCenterPoint(new Point((int) x, (int) y), componentWidth, componentHeight);
            // Passes the group's current edit state back in and uses the returned map of occupied
            // cells.
            Map<Point, SolarImageView> existSolarMap = component.changeEditState(component.isEditMode());
            int[][] modules = new int[rows][cols];
            Map<Point, String> devicesMap = new HashMap<>();
            for (Map.Entry<Point, SolarImageView> entry : existSolarMap.entrySet()) {
                Point key = entry.getKey();
                final SolarImageView value = entry.getValue();
                // Keys index the grid as row then column, matching the rows-by-cols array;
                // unoccupied cells stay 0.
                modules[key.x][key.y] = 1;
                String exitMsn = value.getMsn();

                // Only cells whose view has a non-null value are added to the device map.
                if (exitMsn != null) {
                    devicesMap.put(key, exitMsn);
                }
            }
            //设置组串数据，方向
            PvGroup pvGroup = new PvGroup(i, (int) rotation);
            pvGroup.setRowNum(rows);
            pvGroup.setColNum(cols);
            pvGroup.setXLocation(componentCenterPoint.x);
            pvGroup.setYLocation(componentCenterPoint.y);
            List<PvModuleInfo> infos = moduleCalculator.calcPvModulePoints(pvGroup, modules, devicesMap);
            pvModules.addAll(infos);

        }
        return pvModules;
    }

    /**
     * Only NO_EDIT has an effect: it detaches the panel touch recorder, so contentClickPoint stops
     * updating; other values do nothing.
     */
    public void setMode(int modeClear) {
        switch (modeClear) {
            case NO_EDIT:
                contentPanel.setOnTouchListener(null);
                break;
        }
    }

    public void removeView(View view) {
        // Also removes the angle panel and refreshes the reminder so it shows when the last group
        // is gone.
        contentPanel.removeView(view);
        if (angleSeekLy != null) {
            rootView.removeView(angleSeekLy);
            angleSeekLy = null;
        }
        if (mListener != null) {
           mListener.showClickRemind(getComponents().size() == 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.debug(TAG, "onDestroy() called scale:" + panelTouchListener.scale);

        // The static flags outlive the instance, so they are reset here; the current zoom is saved
        // for the next initPvModules.
        setIsEditing(false);
        setAddButtonBeing(false);
        PreferencesUtils.getInstance().putFloat2("COMPONENTS_EDIT_FRGMENT_SCALE",  (float)(panelTouchListener.scale));
    }

    public ArrayList<String> getExitsMsn() {
        // Concatenates each group's list in child order; duplicates across groups are kept.
        ArrayList<String> msnList = new ArrayList<>();
        for (int i = 0; i < contentPanel.getChildCount(); i++) {
            View view = contentPanel.getChildAt(i);
            if (view instanceof ComponentsViewGroup) {
                ComponentsViewGroup componentsViewGroup = (ComponentsViewGroup) view;
                msnList.addAll(componentsViewGroup.getExitsMsn());
            }
        }
        return msnList;
    }

    private void changeAllClickAble(boolean flag) {
        // Only ComponentsViewGroup children are changed.
        for (int i = 0; i < contentPanel.getChildCount(); i++) {
            View child = contentPanel.getChildAt(i);
            if (child instanceof ComponentsViewGroup) {
                ((ComponentsViewGroup) child).setClickable(flag);
            }
        }
    }

    /**
     * Same clean-up as a tap, but the host's replace() runs before the binding check; in binding
     * mode the host is collapsed and the method returns without ending the edit.
     */
    public void replace() {
        if (angleSeekLy != null) {
            rootView.removeView(angleSeekLy);
            angleSeekLy = null;
        }
        if (null != mListener) {
            mListener.replace();
            if (mListener.isBinding()) {
                mListener.onDrawUp(NO_EDIT);
                return;
            }

        }
        /*点击空白区域时编辑界面的组件停止编辑*/
        if (currComponentsView != null && currComponentsView.isEditMode()) {
            currComponentsView.changeEditState(false);

            currComponentsView.setX(currComponentsView.getX() + getSolarBitmapPoint().x);
            currComponentsView.setY(currComponentsView.getY() + getSolarBitmapPoint().y);
            setIsEditing(false);
            return;
        }
    }


    /**<p><h1>屏幕缩放监听</h1></p>
     * <p>
     * <li> 实现onTouch
     * <li> 单指拖拽
     * <li> 双指捏放
     *
     */
    public class PanelOnTouchListener implements View.OnTouchListener {

        /**
         * 起点坐标
         */
        Point startPoint;

        /**
         * 之前拉伸宽度
         */
        int width;

        /**
         * 之前拉伸高度
         */
        int height;
        /**
         * 缩放比
         */
        double scale = 1f;

        /**
         * 之前缩放比
         */
        double lastScale = 1f;

        /**
         * 中点
         */
        float xMid = 0;

        /**
         * 中点
         */
        float yMid = 0;

        /**
         * 两指中点
         */
        Point centerPoint;

        /**
         * x坐标移动
         */
        float translationX;

        /**
         * y坐标移动
         */
        float translationY;
        /**
         * Created on each two-finger down and removed from the panel on pointer up.
         */
        private TextView centerText;

        /**
         * 两指 开始距离
         */
        double owrDis;
        /**
         * 内容面板在窗口中的位置
         */
        int[] location = new int[2];
        /**
         * 两指之间 的距离
         */
        double lastDis;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // One pointer pans and can resize the panel; two pointers zoom. Returning false leaves
            // the event to the root view's own click handling.
            int action = event.getAction();
            int count = event.getPointerCount();

            if (count == 1) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Snapshots the start point, translation, size and window position; every
                        // pan move is computed against these baseline values rather than the
                        // previous move.
                        startPoint = new Point((int) event.getX(), (int) event.getY());
                        translationX = contentPanel.getTranslationX();
                        translationY = contentPanel.getTranslationY();
                        width = contentPanel.getWidth();
                        height = contentPanel.getHeight();
                        contentPanel.getLocationInWindow(location);
                        break;
                    case MotionEvent.ACTION_UP:
                        // A zero start distance marks that no pinch is active, which re-enables
                        // panning.
                        owrDis = 0;
                        translationX = contentPanel.getTranslationX();
                        translationY = contentPanel.getTranslationY();
                        //恢复根布局的点击监听
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                rootView.setOnClickListener(onFragmentClickListener);
                            }
                        };
                        // The delay keeps the listener absent while this gesture's own click is
                        // processed, so a pan that cleared it does not end as a tap.
                        rootView.postDelayed(runnable, 50);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY();
                        float xDistance = x - startPoint.x;
                        float yDistance = y - startPoint.y;
                        int titleHeight = 0;
                        if (null != mListener) {
                            titleHeight = mListener.getTitleHeight();
                        }

                        // Panning runs only when no pinch distance is recorded.
                        if (owrDis == 0) {

                            //拉伸组件面板
                            float targetXDistance = translationX + xDistance;
                            float targetYDistance = translationY + yDistance;

                            //x 移动
                            if (targetXDistance < 0) {
                                contentPanel.setTranslationX(targetXDistance);
                                if (xDistance < 0) {
                                    // The zero check avoids dividing by a zero scale.
                                    double w = scale == 0 ? xDistance : xDistance / scale;
                                    contentPanel.setwidth((int) (width - w));
                                }
                            } else if (location[0] + xDistance <= 0) {
                                contentPanel.setTranslationX(targetXDistance);
                            }
                            //y 移动
                            if (targetYDistance < 0) {
                                contentPanel.setTranslationY(targetYDistance);

                                if (yDistance < 0) {
                                    double h = scale == 0 ? yDistance : yDistance / scale;
                                    contentPanel.setHeight((int) (height - h));
                                }
                            } else if (location[1] + yDistance <= titleHeight) {
                                contentPanel.setTranslationY(targetYDistance);
                            }

                            // An upward drag of between 100 and 200 px drives the host animation
                            // with the distance minus 100; a 150 px drag passes -250.
                            if (-100 > yDistance && yDistance > -200) {
                                if (mListener != null) {

                                    mListener.onDrawUp((int) (yDistance - 100));

                                }

                            }
                        }
                        // Moving more than 10 px on either axis drops the root click listener, so
                        // the gesture is not treated as a tap.
                        if (Math.abs(xDistance) > RADIAN || Math.abs(yDistance) > RADIAN) {
                            rootView.setOnClickListener(null);
                        }
                        break;
                    default:
                        break;
                }
            } else if (count == 2) {
                //缩放
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // The start distance is measured from the first finger's down point to the
                        // second finger; a start at (100, 100) and second finger at (400, 500)
                        // gives 500.
                        float x1 = event.getX(1);
                        float y1 = event.getY(1);
                        float xDistance = x1 - startPoint.x;
                        float yDistance = y1 - startPoint.y;
                        //两点的距离
                        owrDis = Math.sqrt(Math.pow((x1 - startPoint.x), 2) + Math.pow((y1 - startPoint.y), 2));
                        lastDis = owrDis;
                        xMid = x1 + xDistance / 2;
                        yMid = y1 + yDistance / 2;

                        // A pinch is never a tap, so the click listener is removed at once.
                        rootView.setOnClickListener(null);
                        width = contentPanel.getWidth();
                        height = contentPanel.getHeight();

                        centerText = new TextView(getActivity());
                        centerText.setTextColor(Color.RED);
                        translationX = contentPanel.getTranslationX();
                        translationY = contentPanel.getTranslationY();
                        //中心点
                        centerPoint = getCenterPointer(event.getX(0), event.getY(0), event.getX(1), event.getY(1));


                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        width = contentPanel.getWidth();
                        height = contentPanel.getHeight();
                        // Stores the accepted scale so the next pinch multiplies from it.
                        lastScale = scale;
                        contentPanel.removeView(centerText);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x1 = event.getX(1);
                        y1 = event.getY(1);
                        // getX() without an index reads pointer 0.
                        xDistance = x1 - event.getX();
                        yDistance = y1 - event.getY();
                        //两点的距离
                        double nowDis = Math.sqrt(Math.pow(xDistance, 2) + Math.pow(yDistance, 2));
                        //缩放度
                        double dVal = nowDis / owrDis;
                        double ds = lastScale * dVal;

                        //缩放范围在0.3-2.5之间
                        if (MIN_SCALE < ds && ds < MAX_SCALE) {
                            scale = ds;
                            // The ratio, not the absolute scale, is passed so scale() can resize
                            // the panel from the pinch's baseline size.
                            scale(dVal);
                        }

                        lastDis = nowDis;
                        break;
                }
            }
            ConnectService.checkIdleTimeout();
            return false;
        }

        private Point getCenterPointer(float x0, float y0, float x1, float y1) {
            // Midpoint of the two fingers divided by the scale, then shifted by the panel's window
            // position, with the title height removed from the vertical part. At scale 1, fingers
            // at (100, 200) and (300, 400) with the panel at (0, 150) and a 150 px title give
            // (200, 300).
            Point centerPoint = new Point((int) ((x0 + x1) / 2 / scale), (int) ((y0 + y1) / 2 / scale));
            int titleHeight = 0;
            if (null != mListener) {
                titleHeight = mListener.getTitleHeight();
            }
            int[] locationArray = new int[2];
            contentPanel.getLocationInWindow(locationArray);

            //默认初始值
            if (scale == 0 || scale == 1) {
                if (locationArray[0] == 0 && locationArray[1] == 0) {
                    return centerPoint;
                } else {
                    return new Point((int) (centerPoint.x - locationArray[0] / scale), (int) (centerPoint.y - (locationArray[1] - titleHeight) / scale));
                }
            }

            centerPoint = new Point((int) (centerPoint.x - locationArray[0] / scale), (int) (centerPoint.y - (locationArray[1] - titleHeight) / scale));


            return centerPoint;
        }

        public void scale(double dVal) {
            int[] locationArray = new int[2];
            // The pivot defaults to the pinch centre, or to the origin when no pinch has happened
            // yet.
            Point point = centerPoint;
            contentPanel.getLocationInWindow(locationArray);
            int titleHeight = 0;
            if (null != mListener) {
                titleHeight = mListener.getTitleHeight();
            }
            if (centerPoint == null) {
                point = new Point(0, 0);
            } else {
                // When zooming out about the pinch centre would bring the panel's top below the
                // title or its left edge inside the window, the pivot moves to the origin and
                // translation on that axis is cleared.
                double scaleW = centerPoint.x - (scale * centerPoint.x);
                double scaleH = centerPoint.y - (scale * centerPoint.y) + translationY;
                boolean xOut = scaleH + locationArray[1] > (titleHeight + 1);
                boolean yOut = scaleW + locationArray[0] > 1;
                if ((xOut || yOut) && dVal < 1) {
                    point = new Point(0, 0);
                    if (xOut) {
                        contentPanel.setTranslationY(0);
                    }
                    if (yOut) {
                        contentPanel.setTranslationX(0);
                    }
                }
            }
            // Below scale 1 the panel is always anchored at its origin with no translation.
            if (scale < 1) {
                point = new Point(0, 0);
                contentPanel.setTranslationX(0);
                contentPanel.setTranslationY(0);
            }
            contentPanel.setPivotX(point.x);
            contentPanel.setPivotY(point.y);
            contentPanel.setScaleX((float) scale);
            contentPanel.setScaleY((float) scale);


            // At scale 1 or below the layout size is divided by the ratio, so a 1000 px wide
            // baseline at a ratio of 0.8 becomes 1250 px.
            if(scale <= 1) {
                contentPanel.setwidth((int) (width / dVal));
                contentPanel.setHeight((int) (height / dVal));
            }
        }

    }

    /**
     * This interface is implemented by the hosting activity to receive
     * interactions from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

        /**
         * 绑定优化器
         *
         * @param point
         * @param view
         */
        void onYHQBinding(Point point, View view);

        /**
         * When true, taps and long presses first collapse the host's draw-up state.
         */
        boolean isBinding();

        /**
         * Receives NO_EDIT to collapse, or a pan-derived length of roughly -300 to -200 during an
         * upward drag.
         */
        void onDrawUp(int animLength);

        /**
         * 点击已绑定的优化器
         *
         * @param point
         * @param view
         */
        void onBindedYHQ(Point point, View view);

        /**
         * Called after a long press has started editing the given group.
         */
        void onComponentEdit(View componentsView);

        /**
         * 获取当前已存在的组件信息
         */
        List<PvModuleInfo> getExistSize();

        /**
         * Called on each tap on the root view and from replace().
         */
        void replace();

        /**
         * Passed true when the panel holds no groups, false while the add button is shown.
         */
        void showClickRemind(boolean isShow);

        /**
         * Offset used to limit vertical panning and to correct the pinch centre; 0 is used when
         * there is no listener.
         */
        int getTitleHeight();
    }

}
