/*
 * Runs a three-step wizard dialog for laying out a solar component grid: first the row and column
 * counts, then which grid cells hold components, then a rotation angle. The shared field currStep
 * records the current step. The confirm button moves it forward and the cancel button moves it
 * back, and at step 0 cancel dismisses the dialog. Each step change sets the edit state,
 * clickability and visible controls of the same ComponentsViewGroup. On the final confirm, the
 * grid is checked against a total limit and is then detached and passed to the registered
 * callback.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.device.ComponentsEditFragment;

import java.util.Map;

/**
 * 组件编辑对话框
 */

public class ComponentsEditDialog extends AlertDialog implements View.OnClickListener {

    /**
     * Wizard position: 0 is rows and columns, 1 is choosing cells, 2 is the angle. Both button
     * listeners branch on it.
     */
    private int currStep = 0;
    private Context context;

    /**
     * Working copies of the grid size. They are re-read from the text views or the component
     * before each use rather than trusted.
     */
    private int row;
    private int col;

    // 行列数编辑控制按钮
    private ImageView addRow;
    private ImageView deleteRow;
    private TextView rowNum;
    private ImageView addCol;
    private ImageView deleteCol;
    private TextView colNum;

    // 角度编辑根view
    private ViewGroup angleViewRoot;
    // 提示控件
    private TextView remindTV;
    // 确认按钮
    private Button makeSureBt;
    // 取消按钮
    private Button cancelBt;
    // 组件布局控件
    private ComponentsViewGroup component;
    // 角度拖动View
    private AngleSeekView angleSeekView;

    /**
     * Optional receiver of the finished grid. If it is null, the final step still dismisses but
     * hands nothing over.
     */
    private EditFinshCallBack editFinshCallback;

    public ComponentsEditDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.components_dialog);
        component = (ComponentsViewGroup) findViewById(R.id.component);
        component.setClickable(false);
        // Seeds a 2 by 3 grid. The counters then show whatever size the component reports back.
        component.updateGrid(2, 3);
        col = component.getCols();
        row = component.getRows();
        angleViewRoot = (ViewGroup) findViewById(R.id.angle_seek);
        // The angle controls stay hidden until the third step.
        angleViewRoot.setVisibility(View.GONE);

        addRow = (ImageView) findViewById(R.id.add_row);
        deleteRow = (ImageView) findViewById(R.id.delete_row);
        rowNum = (TextView) findViewById(R.id.row_num);

        addCol = (ImageView) findViewById(R.id.add_columns);
        deleteCol = (ImageView) findViewById(R.id.delete_columns);
        colNum = (TextView) findViewById(R.id.columns_num);

        rowNum.setText("" + row);
        colNum.setText("" + col);

        remindTV = (TextView) findViewById(R.id.remind_tv);

        remindTV.setText(R.string.remind_to_change_row_col);

        setEvevt(addRow, addCol, deleteRow, deleteCol);

        // Each angle change rotates the whole grid view live, so the preview follows the seek
        // control.
        angleSeekView = new AngleSeekView(context, angleViewRoot, new AngleSeekView.AngleCallBack() {
            @Override
            public void onAngleChange(int angle) {
                component.setRotation(angle);
            }
        });
        makeSureBt = (Button) findViewById(R.id.btn_pos);
        makeSureBt.setOnClickListener(rightButtonClickListener);
        cancelBt = (Button) findViewById(R.id.btn_neg);
        cancelBt.setOnClickListener(leftButtonClickListener);
    }

    /**
     * Registers this dialog as the click handler for the four row and column buttons, which are
     * routed in onClick.
     */
    private void setEvevt(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * Confirm button: advances one step, from whichever step the dialog is on.
     */
    private View.OnClickListener rightButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (currStep) {
                case 0:
                    toStepOne();
                    break;
                case 1:
                    toStepTwo();
                    break;
                case 2:
                    toStepThree();
                    break;

            }
        }
    };

    /**
     * Cancel button: at step 0 it closes the dialog, otherwise it returns one step.
     */
    private View.OnClickListener leftButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (currStep) {
                case 0:
                    dismiss();
                    break;
                case 1:
                    backToStepOne();
                    break;
                case 2:
                    backToStepTwo();
                    break;
            }
        }
    };

    /**
     * Handles the plus and minus buttons for rows and columns. The count is bounded to 1..24 by
     * disabling and greying a button when its edge is reached. The opposite button is re-enabled
     * on every press.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The displayed text is the source of the current counts. For example, "3" with add_row
        // gives row 4.
        String rowTemp = rowNum.getText().toString();
        String colTemp = colNum.getText().toString();
        row = Integer.valueOf(rowTemp);
        col = Integer.valueOf(colTemp);
        if (id == R.id.add_row) {
            row = row + 1;
            // On reaching 24, plus is greyed and made unclickable, so the count cannot pass 24
            // through this button.
            if (row == 24) {
                addRow.setImageResource(R.drawable.gray_plus);
                addRow.setClickable(false);
            }
            deleteRow.setImageResource(R.drawable.minus_sign);
            deleteRow.setClickable(true);
        } else if (id == R.id.delete_row) {
            row = row - 1;
            // On reaching 1, minus is disabled, so a dimension cannot drop to zero through this
            // button.
            if (row == 1) {
                deleteRow.setImageResource(R.drawable.gray_min);
                deleteRow.setClickable(false);
            }
            addRow.setImageResource(R.drawable.plus_sign);
            addRow.setClickable(true);
        } else if (id == R.id.add_columns) {
            col = col + 1;
            if (col == 24) {
                addCol.setImageResource(R.drawable.gray_plus);
                addCol.setClickable(false);
            }
            deleteCol.setImageResource(R.drawable.minus_sign);
            deleteCol.setClickable(true);
        } else if (id == R.id.delete_columns) {
            col = col - 1;
            if (col == 1) {
                deleteCol.setImageResource(R.drawable.gray_min);
                deleteCol.setClickable(false);
            }
            addCol.setImageResource(R.drawable.plus_sign);
            addCol.setClickable(true);
        }
        // Applies the new size, then reads it back so the labels show what the component actually
        // holds.
        component.updateGrid(row, col);

        row = component.getRows();
        col = component.getCols();

        rowNum.setText("" + row);
        colNum.setText("" + col);
    }

    private void toStepOne() { // 完成步骤一,到步骤二
        currStep = 1;
        component.changeEditState(true);
        component.setClickable(true);
        // Hides the row and column editor, so the grid size is fixed while cells are chosen.
        findViewById(R.id.edit_row_and_col).setVisibility(View.GONE);
        remindTV.setText(R.string.remind_to_change_components);
        cancelBt.setText(R.string.last_step);
    }

    private void backToStepOne() { // 返回步骤一
        currStep = 0;
        component.changeEditState(false);
        component.setClickable(false);
        // Refills every cell and re-reads the size, so going back discards the cell choices made
        // in step two.
        component.fillAll();
        col = component.getCols();
        row = component.getRows();
        rowNum.setText("" + row);
        colNum.setText("" + col);
        findViewById(R.id.edit_row_and_col).setVisibility(View.VISIBLE);
        remindTV.setText(R.string.remind_to_change_row_col);
        cancelBt.setText(R.string.cancel);
    }

    private void toStepTwo() { // 完成步骤二,到步骤三
        currStep = 2;
        // Shows the angle controls for the final step.
        angleViewRoot.setVisibility(View.VISIBLE);
        component.changeEditState(false);
        component.setClickable(false);
        // Re-lays out the grid after leaving cell edit mode, before rotation starts.
        component.refreshLayout();
        remindTV.setText(R.string.remind_to_change_angle);
        makeSureBt.setText(R.string.make_sure);
    }

    private void backToStepTwo() { // 返回步骤二
        currStep = 1;
        component.changeEditState(true);
        component.setClickable(true);
        component.refreshLayout();
        // Going back clears the rotation on both the view and the seek control, so they stay in
        // step.
        component.setRotation(0);
        angleViewRoot.setVisibility(View.GONE);
        angleSeekView.setAngle(0);
        remindTV.setText(R.string.remind_to_change_components);
        makeSureBt.setText(R.string.next_step);
    }

    private void toStepThree() {

        // Leaving edit mode returns the map of grid points to component views. Its size is the
        // number of new components.
        Map<Point, SolarImageView> solarImageViews = component.changeEditState(false);
        int activeNumber = 0;
        // The existing component count comes only from a host context that implements the
        // fragment's listener. Otherwise it is 0.
        if (context != null && context instanceof ComponentsEditFragment.OnFragmentInteractionListener) {
            activeNumber = ((ComponentsEditFragment.OnFragmentInteractionListener) context).getExistSize().size();
        }
        // 组件总数上限为75
        if (solarImageViews.size() + activeNumber > 75) {
            // Reached when new plus existing exceeds 75, for example 60 + 20 = 80. The toast is
            // shown and the dialog stays on step three.
            Toast.makeText(getContext(), getContext().getString(R.string.max_solar) + "75", Toast.LENGTH_SHORT).show();
            return;
        }
        // 回调编辑完成方法
        if (editFinshCallback != null) {
            ((ViewGroup) component.getParent()).removeView(component);
            // The component was removed from its current parent just above, because an Android
            // view can have only one parent. This lets the receiver add it to its own layout.
            editFinshCallback.onEditFinshCallBack(component);
        }
        // Clickability and unit scale are restored on the component before the dialog closes.
        component.setClickable(true);
        component.setScaleX(1);
        component.setScaleY(1);
        dismiss();
    }

    /**
     * Must be set before the final confirm for the grid to be delivered.
     */
    public void setEditFinshCallback(EditFinshCallBack editFinshCallback) {
        this.editFinshCallback = editFinshCallback;
    }

    /**
     * Called once, with the detached grid, when the final step passes the limit check.
     */
    public interface EditFinshCallBack {
        void onEditFinshCallBack(ComponentsViewGroup component);
    }
}
