/*
 * Shows a grid of solar panel cells, each a SolarImageView stored in solarMap under a Point whose
 * x is the row and y is the column; the same Point is also set as the cell's tag. Cell size comes
 * from the blue_panals bitmap, and rows and cols set both the measured size and where each cell is
 * laid out. In edit mode four plus buttons around the grid grow it, and clicks on cells switch
 * them between states. Outside edit mode a click selects or reports a cell to
 * ComponentsItemClickListener, and a long press enters edit mode. refreshLayout must follow any
 * change to rows, cols or editMode so the size and scale are worked out again.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.ComponentsEditFragment;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.entity.PvModuleInfo;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A custom grid container that acts as the click and long-click listener for all of its own cells,
 * so every cell tap goes through onClick below and is looked up by its Point tag.
 */
public class ComponentsViewGroup extends ViewGroup implements View.OnClickListener, View.OnLongClickListener {

    public static final int EDIEMODE = 10001;
    public static final int NORMALMODE = 10000;
    /**
     * Upper limits used by the plus buttons and updateGrid; the lower limit checked there is 1.
     */
    public static final int MAX_ROW = 24;
    public static final int MAX_COL = 24;
    public static final String TAG = "ComponentsViewGroup";

    /**
     * Current grid size; both start at 1 to match the single cell that initSolarView creates at
     * Point(0, 0).
     */
    private int rows = 1;
    private int cols = 1;

    /**
     * Set to true by onLongClick or changeEditState; it makes onMeasure add a border of one cell
     * and makes onLayout add the plus buttons.
     */
    private boolean editMode;
    /**
     * Holds the listener given through the overridden setOnLongClickListener; it is called from
     * onLongClick with this group, not with the pressed cell.
     */
    private View.OnLongClickListener longClickListener;
    /**
     * Keyed by Point(row, col), and each cell's tag must equal its key, because onClick reads the
     * tag and looks the cell up again here.
     */
    private Map<Point, SolarImageView> solarMap = new HashMap<>();
    /**
     * The four plus buttons (top, left, bottom, right), made again on every layout pass while in
     * edit mode.
     */
    private ImageView myImageViewt;
    private ImageView myImageViewl;
    private ImageView myImageViewb;
    private ImageView myImageViewr;
    /**
     * Stored by setAngle only; nothing in this class reads it back.
     */
    private int angle;
    private ComponentsItemClickListener onItemClick;
    /**
     * The cell last selected in onClick (state 1000001 moved to 1000004, or a cell in state
     * 1000005); onLongClick reads its state to block long presses.
     */
    private SolarImageView currBindView;

    public ComponentsViewGroup(Context context) {
        super(context);
        initSolarView();
    }

    public ComponentsViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSolarView();
    }

    /**
     * Also invalidates each cell in solarMap, so a redraw request on the grid reaches every panel
     * image.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        for (SolarImageView imgView : solarMap.values()) {
            imgView.invalidate();
        }
    }

    /**
     * Creates the first cell at Point(0, 0) with this group as its click and long-click listener,
     * matching the starting rows = cols = 1.
     */
    private void initSolarView() {
        SolarImageView img = new SolarImageView(getContext());
        Point point = new Point(0, 0);
        img.setTag(point);
        solarMap.put(point, img);
        addView(img);
        img.setImageResource(R.drawable.blue_panals);
        img.setOnClickListener(this);
        img.setOnLongClickListener(this);
    }

    /**
     * Ignores the parent's size limits: the result of super.onMeasure is overwritten with a size
     * based only on the cell bitmap and the grid size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Every cell is assumed to be the size of this bitmap; the cast needs the resource to be a
        // BitmapDrawable.
        Drawable drawable = getResources().getDrawable(R.drawable.blue_panals);
        Bitmap drawBitmap = ((BitmapDrawable) drawable).getBitmap();
        int bitmapWidth = drawBitmap.getWidth();
        int bitmapHeith = drawBitmap.getHeight();

        // In edit mode two more cells are added to each dimension to leave room for the plus
        // buttons; for example a 100x60 bitmap with 3 cols and 2 rows gives 300x120 normally and
        // 500x240 in edit mode.
        int mWidth = 0, mHeith = 0;
        if (editMode) {
            mWidth = bitmapWidth * (cols + 2);
            mHeith = bitmapHeith * (rows + 2);
        } else {
            mWidth = bitmapWidth * cols;
            mHeith = bitmapHeith * rows;
        }
        setMeasuredDimension(mWidth, mHeith);
    }

    /**
     * this is need to call of show solarView
     */
    public void refreshLayout() {
        // Starts a new measure and layout, then waits 100 ms so the new measured size is ready
        // before the scale is worked out.
        requestLayout();
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The diagonal of the measured size; for example 300x400 gives 500.
                double val = Math.sqrt(Math.pow(getMeasuredWidth(), 2) + Math.pow(getMeasuredHeight(), 2));
                View parentView = (View) (getParent());
                if (null != parentView) {
                    // The scale is the parent width divided by the diagonal, so a parent 250 wide
                    // gives 0.5; it is applied only when below 1, so the grid is shrunk to fit but
                    // never enlarged here.
                    double blv = parentView.getWidth() / val;
                    if (blv < 1) {
                        setScaleX((float) blv);
                        setScaleY((float) blv);
                    }
                }
            }
        }, 100);
    }

    /**
     * Places the cells in a centred block, sets cell states while in edit mode, and then removes
     * and adds the plus buttons again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int mWidth = getWidth();
        int mHeith = getHeight();

        Drawable drawable = getResources().getDrawable(R.drawable.blue_panals);
        Bitmap drawBitmap = ((BitmapDrawable) drawable).getBitmap();
        int bitmapWidth = drawBitmap.getWidth();
        int bitmapHeith = drawBitmap.getHeight();

        int viewWidth = bitmapWidth * cols;
        int viewHeith = bitmapHeith * rows;

        // Centres the grid; for example a width of 500 and a grid 300 wide give a left edge of
        // 100, leaving one cell of space on each side for the plus buttons.
        int l = mWidth / 2 - viewWidth / 2;
        int t = mHeith / 2 - viewHeith / 2;
        int old_l = l;
        int old_t = t;

        // Walks row by row: l moves right one cell width per column and goes back to old_l at the
        // end of each row, while t moves down one cell height per row.
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                int r = l + bitmapWidth;
                int b = t + bitmapHeith;

                Point point = new Point(i, j);
                SolarImageView v = solarMap.get(point);
                if (v != null) {
                    // On every layout pass in edit mode, cells in state 1000007 or 1000002 are set
                    // to 1000002 with their msn cleared, and all other cells are set to 1000003.
                    if (editMode) {
                        if (v.getImagestate() == 1000007 || v.getImagestate() == 1000002) {
                            v.setImagestate(1000002);
                            v.setMsn(null);
                        } else {
                            v.setImagestate(1000003);
                        }
                    }
                    v.layout(l, t, r, b);
                }

                l += bitmapWidth;
            }
            l = old_l;
            t += bitmapHeith;
        }

        // Outside edit mode the plus buttons are only taken off; the fields still point to the
        // detached views.
        if (!editMode) {
            if (null != myImageViewt) {
                removeView(myImageViewt);
            }
            if (null != myImageViewl) {
                removeView(myImageViewl);
            }
            if (null != myImageViewr) {
                removeView(myImageViewr);
            }
            if (null != myImageViewb) {
                removeView(myImageViewb);
            }
        }

        // The old buttons are removed before new ones are made, so each layout pass in edit mode
        // leaves exactly four plus buttons attached.
        if (editMode) {
            if (null != myImageViewt) {
                removeView(myImageViewt);
            }
            if (null != myImageViewl) {
                removeView(myImageViewl);
            }
            if (null != myImageViewr) {
                removeView(myImageViewr);
            }
            if (null != myImageViewb) {
                removeView(myImageViewb);
            }

            // The ids 100001 to 100004 set below are what clickListener switches on to tell the
            // top, left, right and bottom buttons apart.
            Bitmap plusBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.plus)).getBitmap();

            myImageViewt = new ImageView(getContext());
            myImageViewl = new ImageView(getContext());
            myImageViewr = new ImageView(getContext());
            myImageViewb = new ImageView(getContext());

            addView(myImageViewt);
            myImageViewt.setId(100001);
            myImageViewt.setImageBitmap(plusBitmap);
            addView(myImageViewl);
            myImageViewl.setId(100002);
            myImageViewl.setImageBitmap(plusBitmap);
            addView(myImageViewr);
            myImageViewr.setId(100003);
            myImageViewr.setImageBitmap(plusBitmap);
            addView(myImageViewb);
            myImageViewb.setId(100004);
            myImageViewb.setImageBitmap(plusBitmap);

            // The left and right buttons sit at the outer edges of the view, centred vertically.
            l = 0;
            t = mHeith / 2 - plusBitmap.getHeight() / 2;
            myImageViewl.layout(l, t, plusBitmap.getWidth(), mHeith / 2 + plusBitmap.getHeight() / 2);

            l = mWidth - plusBitmap.getWidth();
            t = mHeith / 2 - plusBitmap.getHeight() / 2;
            myImageViewr.layout(l, t, mWidth, mHeith / 2 + plusBitmap.getHeight() / 2);

            // above the panel grid
            l = mWidth / 2 - plusBitmap.getWidth() / 2;
            // old_t is the top edge of the grid, so the top button ends exactly where the first
            // row starts.
            t = old_t - plusBitmap.getHeight();
            myImageViewt.layout(l, t, mWidth / 2 + plusBitmap.getWidth() / 2, old_t);

            // below the panel grid
            l = mWidth / 2 - plusBitmap.getWidth() / 2;
            t = old_t + viewHeith;
            myImageViewb.layout(l, t, mWidth / 2 + plusBitmap.getWidth() / 2, t + plusBitmap.getHeight());

            // The buttons use clickListener, not this group's onClick, because they have no Point
            // tag.
            myImageViewr.setOnClickListener(clickListener);
            myImageViewl.setOnClickListener(clickListener);
            myImageViewb.setOnClickListener(clickListener);
            myImageViewt.setOnClickListener(clickListener);
        }

    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Stores the angle and runs the scaling and redraw again.
     */
    public void setAngle(int angle) {
        this.angle = angle;
        refreshLayout();
        invalidate();
    }

    /**
     * Handles the plus buttons: top and left insert a row or column at index 0 and shift the
     * existing cells, while right and bottom add one at the end through updateGrid.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Adding a row would go past MAX_ROW, so a toast shows the allowed range and
                // nothing changes.
                case 100001: {
                    if (rows + 1 > MAX_ROW) {
                        Toast.makeText(getContext(), getContext().getString(R.string.row_limited) + "1 ~ " + MAX_ROW, Toast
                                .LENGTH_SHORT).show();
                    } else {
                        // add onToppanel
                        addOrDeleteRowTop(1);
                        // rows is increased only after addOrDeleteRowTop, because that method uses
                        // the old row count to shift the existing cells.
                        rows++;
                        refreshLayout();
                    }
                }
                break;

                // Same as the top case, but for columns: the limit is checked, then
                // addOrDeleteColLeft shifts cells right using the old cols before cols is
                // increased.
                case 100002: {
                    if (cols + 1 > MAX_COL) {
                        Toast.makeText(getContext(), getContext().getString(R.string.col_limited) + "1 ~ " + MAX_COL, Toast
                                .LENGTH_SHORT).show();
                    } else {
                        // add onLeftPanel
                        addOrDeleteColLeft(1);
                        cols++;
                        refreshLayout();
                    }
                }
                break;

                // The right button adds a column at the end; updateGrid checks the limit and shows
                // the toast.
                case 100003: {
                    updateGrid(rows, cols + 1);
                }
                break;

                // The bottom button adds a row at the end through updateGrid.
                case 100004: {
                    updateGrid(rows + 1, cols);
                }
                break;
            }
        }
    };

    /**
     * Resizes the grid by adding cells to, or removing them from, the bottom rows and the right
     * columns; cells at other positions keep their keys.
     */
    public void updateGrid(int newRows, int newCols) {
        // The column range is checked first, so when both are out of range only the column toast
        // is shown.
        if (1 <= newCols && newCols <= MAX_COL) {
            if (1 <= newRows && newRows <= MAX_ROW) {
                // addOrDeleteRow reads the old rows as its starting index, so rows is set only
                // afterwards; the column change then uses the new row count. For example 2x3 to
                // 3x4 first adds Point(2,0..2), then adds Point(0..2,3).
                if (newRows != rows) {
                    addOrDeleteRow(newRows - rows);
                }
                rows = newRows;
                if (newCols != cols) {
                    addOrDeleteCol(newCols - cols);
                }
                cols = newCols;
                refreshLayout();
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.row_limited) + "1 ~ " + MAX_ROW,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.col_limited) + "1 ~ " + MAX_COL,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A positive dcols appends columns at indexes cols to cols+dcols-1 for every row; a negative
     * one removes columns from the right end, starting at cols-1.
     */
    private void addOrDeleteCol(int dcols) {
        // New cells start in state 1000002 in edit mode and in the default state otherwise.
        if (dcols > 0) {
            //add
            for (int i = 0; i < dcols; i++) {
                for (int j = 0; j < rows; j++) {
                    Point point = new Point(j, cols + i);
                    SolarImageView imgView = null;
                    if (editMode) {
                        imgView = new SolarImageView(getContext(), 1000002);
                    } else {
                        imgView = new SolarImageView(getContext());
                    }
                    imgView.setOnClickListener(this);
                    imgView.setOnLongClickListener(this);
                    imgView.setImageResource(R.drawable.blue_panals);
                    imgView.setTag(point);
                    solarMap.put(point, imgView);
                    addView(imgView);
                }
            }
        } else {
            //delete
            for (int i = 0; i > dcols; i--) {
                for (int j = 0; j < rows; j++) {
                    // With i going 0, -1, ... the column removed is cols-1, then cols-2, and so
                    // on; cols itself is not changed here.
                    Point point = new Point(j, cols + i - 1);
                    SolarImageView v = solarMap.get(point);
                    if (null != v) {
                        v.setOnClickListener(null);
                        solarMap.remove(point);
                        removeView(v);
                        // In edit mode each removed cell is replaced at once, under the same key,
                        // by a new cell in state 1000002.
                        if (editMode) {
                            SolarImageView imgView = new SolarImageView(getContext(), 1000002);
                            imgView.setTag(point);
                            solarMap.put(point, imgView);
                            imgView.setOnClickListener(this);
                            imgView.setOnLongClickListener(this);
                            addView(imgView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like addOrDeleteCol but for rows: it appends rows rows to rows+drows-1 across every
     * column, or removes rows from the bottom starting at rows-1.
     */
    private void addOrDeleteRow(int drows) {
        if (drows > 0) {
            //add
            for (int i = 0; i < drows; i++) {
                for (int j = 0; j < cols; j++) {
                    // New rows are keyed from the current rows value, so this must run before rows
                    // is updated.
                    Point point = new Point(rows + i, j);
                    SolarImageView imgView = null;
                    if (editMode) {
                        imgView = new SolarImageView(getContext(), 1000002);
                    } else {
                        imgView = new SolarImageView(getContext());
                    }
                    imgView.setOnClickListener(this);
                    imgView.setOnLongClickListener(this);
                    imgView.setImageResource(R.drawable.blue_panals);
                    imgView.setTag(point);
                    solarMap.put(point, imgView);
                    addView(imgView);
                }
            }
        } else {
            //delete
            for (int i = 0; i > drows; i--) {
                for (int j = 0; j < cols; j++) {
                    // Removes row rows-1, then rows-2, and so on; if a cell is missing at a key,
                    // that key is skipped.
                    Point point = new Point(rows + i - 1, j);
                    SolarImageView v = solarMap.get(point);
                    if (null != v) {
                        v.setOnClickListener(null);
                        solarMap.remove(point);
                        removeView(v);
                        // As with columns, in edit mode each removed cell is swapped for a new
                        // cell in state 1000002 at the same key.
                        if (editMode) {
                            SolarImageView imgView = new SolarImageView(getContext(), 1000002);
                            imgView.setTag(point);
                            imgView.setOnClickListener(this);
                            imgView.setOnLongClickListener(this);
                            solarMap.put(point, imgView);
                            addView(imgView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts addRows rows at the top by building a new map: new cells go at rows 0 to addRows-1,
     * and every old cell moves down by addRows.
     */
    private void addOrDeleteRowTop(int addRows) {
        Map<Point, SolarImageView> imgViewMap = new HashMap<>();
        if (addRows > 0) {
            for (int i = 0; i < addRows; i++) {
                for (int j = 0; j < cols; j++) {
                    Point point = new Point(i, j);
                    SolarImageView imgView = null;
                    // New top cells are made only in edit mode; the plus buttons that call this
                    // exist only in edit mode.
                    if (editMode) {
                        imgView = new SolarImageView(getContext(), 1000002);
                        imgView.setOnClickListener(this);
                        imgView.setOnLongClickListener(this);
                        imgView.setImageResource(R.drawable.blue_panals);
                        imgView.setTag(point);
                        imgViewMap.put(point, imgView);
                        addView(imgView);
                    }
                }
            }

            // Each existing cell moves from row i-addRows to row i; for example with rows 2 and
            // addRows 1, (0,j) becomes (1,j) and (1,j) becomes (2,j).
            for (int i = addRows; i < rows + addRows; i++) {
                for (int j = 0; j < cols; j++) {
                    Point oldPoint = new Point(i - addRows, j);
                    Point newPoint = new Point(i, j);
                    SolarImageView imgView = solarMap.get(oldPoint);
                    // The tag has to change along with the key so that onClick finds the cell
                    // under its new position.
                    imgView.setTag(newPoint);
                    imgViewMap.put(newPoint, imgView);
                }
            }

            // Replaces the whole map, so any copy taken earlier through getSolarMap no longer
            // shows these positions.
            solarMap = imgViewMap;
        } else {
            // A zero or negative count changes nothing apart from this log line.
            Logger2.info(TAG, "rows Less than or equal to zero, no action");
        }

    }

    /**
     * Inserts addCols columns on the left in the same way: new cells at columns 0 to addCols-1,
     * and old cells shifted right by addCols.
     */
    private void addOrDeleteColLeft(int addCols) {
        Map<Point, SolarImageView> imgViewMap = new HashMap<>();
        if (addCols > 0) {
            for (int i = 0; i < addCols; i++) {
                for (int j = 0; j < rows; j++) {
                    Point point = new Point(j, i);
                    SolarImageView imgView = null;
                    if (editMode) {
                        imgView = new SolarImageView(getContext(), 1000002);
                    } else {
                        imgView = new SolarImageView(getContext());
                    }
                    imgView.setOnClickListener(this);
                    imgView.setOnLongClickListener(this);
                    imgView.setImageResource(R.drawable.blue_panals);
                    imgView.setTag(point);
                    imgViewMap.put(point, imgView);
                    addView(imgView);
                }
            }

            // Each old cell moves from column i-addCols to column i and is tagged again; for
            // example with cols 2 and addCols 1, (j,0) becomes (j,1).
            for (int i = addCols; i < cols + addCols; i++) {
                for (int j = 0; j < rows; j++) {
                    Point oldPoint = new Point(j, i - addCols);
                    Point newPoint = new Point(j, i);
                    SolarImageView imgView = solarMap.get(oldPoint);
                    imgView.setTag(newPoint);
                    imgViewMap.put(newPoint, imgView);
                }
            }

            // The old map is replaced wholesale, the same as in addOrDeleteRowTop.
            solarMap = imgViewMap;
        } else {
            //delete
            for (int i = 0; i > addCols; i--) {
                for (int j = 0; j < rows; j++) {
                    Point point = new Point(j, cols + i - 1);
                    SolarImageView v = solarMap.get(point);
                    if (null != v) {
                        v.setOnClickListener(null);
                        solarMap.remove(point);
                        removeView(v);
                        if (editMode) {
                            SolarImageView imgView = new SolarImageView(getContext(), 1000002);
                            imgView.setTag(point);
                            solarMap.put(point, imgView);
                            imgView.setOnClickListener(this);
                            imgView.setOnLongClickListener(this);
                            addView(imgView);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles taps on grid cells; the plus buttons have their own listener.
     */
    @Override
    public void onClick(View v) {
        Logger2.debug(TAG, "onClick() called with: v = [" + v + "]");
        // Static flags in ComponentsEditFragment block all cell clicks while they are set;
        // isEditing blocks them only when this grid is not in edit mode.
        if (ComponentsEditFragment.addButtonBeing) {
            return;
        }

        if (!editMode && ComponentsEditFragment.isEditing) {
            return;
        }

        // The tag is the Point key; views without a Point tag are ignored.
        Object tag = v.getTag();
        if (null != tag && tag instanceof Point) {
            Point point = (Point) tag;
            SolarImageView imgView = solarMap.get(point);
            if (null != imgView) {
                // In edit mode a click only switches the cell: 1000002 becomes 1000003, and
                // 1000003 goes back to 1000002 (and loses its msn) only while more than one cell
                // is 1000003, so at least one cell always stays in that state.
                if (editMode) {
                    if (imgView.getImagestate() == 1000002) {
                        imgView.setImagestate(1000003);
                        return;
                    } else if (imgView.getImagestate() == 1000003) {
                        // For example with two cells in 1000003, clicking one gives a count of 2
                        // and it is switched back; clicking the last one gives 1 and nothing
                        // changes.
                        if (getMinusStateNum() > 1) {
                            imgView.setImagestate(1000002);
                            imgView.setMsn(null);
                        }
                        return;
                    }
                }

                // 不可点击时,只有导出模式下特定状态的组件仍响应点击
                if ((!isClickable()) && (!DeviceConfig.isExportEnabled() || (imgView.getImagestate() != 1000005 &&
                        imgView.getImagestate() != 1000006 && imgView.getImagestate() != 1000009))) {
                    return;
                }

                // Selects a cell in state 1000001 by moving it to 1000004; a different cell that
                // was selected before in 1000004 goes back to 1000001, so at most one cell is
                // selected this way.
                if (imgView.getImagestate() == 1000001) {
                    if (currBindView != null && currBindView != imgView && currBindView.getImagestate() == 1000004) {
                        currBindView.setImagestate(1000001);
                    }
                    imgView.setImagestate(1000004);
                    currBindView = imgView;
                }

                // A cell in state 1000005 is remembered as the current cell without any change of
                // state.
                if (imgView.getImagestate() == 1000005) {
                    currBindView = imgView;
                }

                // The listener receives the state after the changes above, so a cell that was
                // 1000001 is reported as 1000004.
                if (onItemClick != null) {
                    onItemClick.onItemClick(point, imgView, imgView.getImagestate());
                }
            }
        }
    }

    /**
     * Counts the cells in state 1000003 across every value in solarMap, not only those inside the
     * current rows and cols.
     */
    private int getMinusStateNum() {
        int num = 0;
        Collection<SolarImageView> icons = solarMap.values();
        for (SolarImageView view : icons) {
            if (view.getImagestate() == 1000003) {
                num += 1;
            }
        }
        return num;
    }

    /**
     * A long press on any cell lands here; returning true consumes it only when it switches the
     * grid into edit mode.
     */
    @Override
    public boolean onLongClick(View v) {
        // The same fragment flags as in onClick block long presses.
        if (ComponentsEditFragment.addButtonBeing) {
            return false;
        }

        if (!editMode && ComponentsEditFragment.isEditing) {
            return false;
        }

        // No long press is handled while the current cell is in state 1000004 or 1000008.
        if (currBindView != null) {
            if (currBindView.getImagestate() == 1000004 ||
                    currBindView.getImagestate() == 1000008) {
                return false;
            }
        }

        if (!isClickable()) {
            return false;
        }

        // The outside listener is called before the mode changes, whether or not edit mode is
        // already on.
        if (null != longClickListener) {
            longClickListener.onLongClick(this);
        }
        // editMode is set directly, without changeEditState; the cell states for edit mode are
        // then set by onLayout when refreshLayout runs.
        if (editMode) {
            return false;
        } else {
            editMode = true;
            refreshLayout();
            return true;
        }
    }

    /**
     * Keeps the listener instead of calling super, so the group itself never gets a View
     * long-click listener; the stored listener is called only from onLongClick.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        longClickListener = l;
    }

    /**
     * Switches the mode and returns the cells that were in use, meaning those not in state 1000002
     * or 1000007; the returned map holds the same view objects, not copies of their states.
     */
    public Map<Point, SolarImageView> changeEditState(boolean editMode) {
        Map<Point, SolarImageView> undoEditMap = new HashMap<>();
        for (Map.Entry<Point, SolarImageView> entry : solarMap.entrySet()) {
            Point point = entry.getKey();
            SolarImageView view = entry.getValue();
            // Cells are checked before their state is changed below, so the result shows which
            // cells were in use before the switch.
            if (view.getImagestate() != 1000002 && view.getImagestate() != 1000007) {
                undoEditMap.put(point, view);
            }

            // When leaving edit mode, 1000002 becomes 1000007, and 1000003 becomes 1000001 without
            // an msn or 1000005 with one; entering edit mode changes no cells here, because
            // onLayout does that.
            if (!editMode) {
                if (view.getImagestate() == 1000002) {
                    view.setImagestate(1000007);
                } else if (view.getImagestate() == 1000003) {
                    if (view.getMsn() == null) {
                        view.setImagestate(1000001);
                    } else {
                        view.setImagestate(1000005);
                    }
                }
            }
        }
        // The field is set only after the loop, and refreshLayout then redoes the measure and the
        // plus buttons for the new mode.
        this.editMode = editMode;
        refreshLayout();
        return undoEditMap;
    }

    public int getCols() {
        return cols;
    }

    public int getRows() {
        return rows;
    }

    public void setOnItemClick(ComponentsItemClickListener onItemClick) {
        this.onItemClick = onItemClick;
    }

    /**
     * Rebuilds the grid from saved module records: one cell per record at Point(groupXLocation,
     * groupYLocation), with its state taken from the matching optimizer item, and then a filler
     * cell for each empty position.
     */
    public void initPvModuleInfos(List<PvModuleInfo> pvList, int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        // The old cells are removed and the map is cleared here; rows and cols are replaced by the given sizes.
        for (SolarImageView oldView : solarMap.values()) {
            removeView(oldView);
        }
        solarMap.clear();
        for (PvModuleInfo pvModuleInfo : pvList) {
            int l = pvModuleInfo.getGroupXLocation();
            int t = pvModuleInfo.getGroupYLocation();
            String optSn = pvModuleInfo.getPlcSn();
            // The string number stored on the cell is the group number plus one.
            int strNo = pvModuleInfo.getGroupNo() + 1;
            int index = pvModuleInfo.getOppositeLocNo();
            Point point = new Point(l, t);
            SolarImageView view = new SolarImageView(getContext());
            // Cells without a serial keep the default state and get no msn, string number or
            // location index.
            if (!optSn.isEmpty()) {
                Map<String, OptimizerFileData.PLCItem> plcItemMap = DeviceConfig.getPlcItems();
                // When there is no item map at all, the serial is still stored but the state is
                // left unchanged.
                if (plcItemMap != null) {
                    OptimizerFileData.PLCItem plc = plcItemMap.get(optSn);
                    if (plc != null) {
                        // With export off, any known optimizer gives state 1000005; with export
                        // on, the state depends on the item's status.
                        if (!DeviceConfig.isExportEnabled()) {
                            view.setImagestate(1000005);
                        } else {
                            int status = plc.getStatu();
                            // For items with isPlcData set, only status 1 gives 1000005 and
                            // anything else gives 1000006.
                            if (plc.isPlcData) {
                                if (status == 1) {
                                    view.setImagestate(1000005);
                                } else {
                                    view.setImagestate(1000006);
                                }
                            } else {
                                // Otherwise statuses 1, 12 and 4 give 1000005, status 3 gives
                                // 1000009, and any other status gives 1000006.
                                switch (status) {
                                    case 1:
                                    case 12:
                                        view.setImagestate(1000005);
                                        break;
                                    case 3:
                                        view.setImagestate(1000009);
                                        break;
                                    case 4:
                                        view.setImagestate(1000005);
                                        break;
                                    default:
                                        view.setImagestate(1000006);
                                        break;
                                }
                            }
                        }
                    } else {
                        // A serial not found in the item map is dropped, so the cell gets a null
                        // msn but still gets the string number and index.
                        optSn = null;
                    }
                }
                view.setMsn(optSn);
                view.setStringNo(strNo);
                view.setLactionindex(index);
            }
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            addView(view);
            view.setTag(point);
            solarMap.put(point, view);
        }

        // 补齐网格中没有组件的空位
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                // Any position inside the new rows and cols with no module gets a cell in state
                // 1000007.
                Point point = new Point(i, j);
                SolarImageView imgView = solarMap.get(point);
                if (imgView == null) {
                    imgView = new SolarImageView(getContext());
                    imgView.setImagestate(1000007);
                    imgView.setTag(point);
                    imgView.setOnClickListener(this);
                    imgView.setOnLongClickListener(this);
                    addView(imgView);
                    solarMap.put(point, imgView);
                }
            }
        }
    }

    public interface ComponentsItemClickListener {
        public void onItemClick(Point point, View imageView, int currenState);
    }

    /**
     * Gathers the non-empty msn of every SolarImageView child by walking the child views, not
     * solarMap; a serial used on two cells is listed twice.
     */
    public ArrayList<String> getExitsMsn() {
        ArrayList<String> exits = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View view = this.getChildAt(i);
            if (view instanceof SolarImageView) {
                String msn = ((SolarImageView) view).getMsn();
                if (msn != null && !msn.isEmpty()) {
                    exits.add(msn);
                }
            }
        }
        return exits;
    }

    /**
     * Sets every cell inside the current rows and cols to state 1000001; keys outside that range
     * are not touched.
     */
    public void fillAll() {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                Point point = new Point(i, j);
                SolarImageView view = solarMap.get(point);
                if (view != null) {
                    view.setImagestate(1000001);
                }
            }
        }
    }

    /**
     * Returns a new map holding the same cell views, so adding or removing keys in it does not
     * change the grid, but changing a view does.
     */
    public Map<Point, SolarImageView> getSolarMap() {
        Map<Point, SolarImageView> hashMap = new HashMap<>();
        if (solarMap.size() > 0) {
            for (Point point : solarMap.keySet()) {
                hashMap.put(point, solarMap.get(point));
            }
        }

        return hashMap;
    }
}
