/*
 * Provides a title header with a name, five status panels and an arrow image. Every show method
 * calls hideAll first, so exactly one panel is visible, and construction starts in the normal
 * panel. isOpen is changed only by the two toggle methods, which map the same state change to
 * opposite arrow images. initStartStatusDrop changes only the image and leaves isOpen as it was.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class ImportTitleView extends FrameLayout {


    private TextView name;

    private LinearLayout normalStatus;

    private LinearLayout waitStatus;

    private LinearLayout workingStatus;

    private LinearLayout successStatus;

    private LinearLayout failStatus;

    private ImageView rightArrow;

    /**
     * Starts false, so the first openOrCloseIt call sets it true with new_drop, while the first
     * closeOrOpenIt call sets it true with arrow_up.
     */
    private boolean isOpen = false;

    public ImportTitleView(Context context, AttributeSet attr) {
        super(context,attr);
        View view = LayoutInflater.from(context).inflate(R.layout.import_title_view,this);
        name = (TextView)view.findViewById(R.id.title_name);
        normalStatus = (LinearLayout)view.findViewById(R.id.title_normal);
        waitStatus = (LinearLayout)view.findViewById(R.id.title_wait);
        workingStatus = (LinearLayout)view.findViewById(R.id.title_working);
        successStatus = (LinearLayout)view.findViewById(R.id.title_success);
        failStatus = (LinearLayout)view.findViewById(R.id.title_fail);
        rightArrow = (ImageView) view.findViewById(R.id.right_arrow);
        // Clears every panel, then shows the normal one as the starting state.
        hideAll();
        normalStatus.setVisibility(VISIBLE);

    }

    public void initStartStatusDrop() {
        rightArrow.setImageResource(R.drawable.new_drop);

    }


    /**
     * Going from open to closed shows arrow_up; going from closed to open shows new_drop.
     */
    public void openOrCloseIt () {
        if(isOpen) {
            isOpen = !isOpen;
            rightArrow.setImageResource(R.drawable.arrow_up);
        } else {
            isOpen = !isOpen;
            rightArrow.setImageResource(R.drawable.new_drop);
        }
    }

    /**
     * The opposite image mapping to openOrCloseIt: closing shows new_drop, opening shows arrow_up.
     */
    public void closeOrOpenIt () {
        if(isOpen) {
            isOpen = !isOpen;
            rightArrow.setImageResource(R.drawable.new_drop);
        } else {
            isOpen = !isOpen;
            rightArrow.setImageResource(R.drawable.arrow_up);
        }
    }


    public void setName(String s) {
        name.setText(s);
    }

    public void showNormalStatus() {
        hideAll();
        normalStatus.setVisibility(VISIBLE);
    }

    public void showWaitStatus() {
        hideAll();
        waitStatus.setVisibility(VISIBLE);
    }

    public void showWorkingStatus() {
        hideAll();
        workingStatus.setVisibility(VISIBLE);
    }
    public void showSuccessStatus() {
        hideAll();
        successStatus.setVisibility(VISIBLE);
    }
    public void showFailStatus() {
        hideAll();
        failStatus.setVisibility(VISIBLE);
    }


    /**
     * Hides all five panels; every show method relies on this call first so that panels never
     * stack.
     */
    private void hideAll() {
        normalStatus.setVisibility(GONE);
        waitStatus.setVisibility(GONE);
        workingStatus.setVisibility(GONE);
        successStatus.setVisibility(GONE);
        failStatus.setVisibility(GONE);
    }



}
