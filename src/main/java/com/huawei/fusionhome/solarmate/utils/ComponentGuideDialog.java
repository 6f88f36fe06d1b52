/*
 * Walks the user through a three-step help sequence: adding a component, editing it, then binding
 * an optimizer. showAddComponentGuide builds its own dialog from a layout. The other two steps
 * come from DialogUtil.showHelpDialog and are kept in fields so their button handlers can dismiss
 * them. Continue moves forward one step and back moves one step back; each move dismisses the
 * current dialog and opens a new one. Finish on the last step only closes it.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;

public class ComponentGuideDialog {
    private final Context context;
    /**
     * Assigned from showHelpDialog's return value; the handlers read it only on click, after that
     * assignment has completed.
     */
    private Dialog editGuideDialog = null;
    private Dialog bindGuideDialog = null;

    public ComponentGuideDialog(Context context) {
        this.context = context;
    }

    public void showAddComponentGuide() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.add_compontent_dialog, null, false);
        RelativeLayout rl = (RelativeLayout) layout.findViewById(R.id.rl_help_dialog);
        TextView title = (TextView) layout.findViewById(R.id.tv_title);
        TextView content = (TextView) layout.findViewById(R.id.tv_content);
        TextView goOn = (TextView) layout.findViewById(R.id.tv_continue);
        title.setText(context.getString(R.string.how_to_add_component));
        content.setText(context.getString(R.string.how_to_add_component_tips));
        goOn.setText(context.getString(R.string.goon));
        goOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showEditGuide();
            }
        });
        dialog.setContentView(layout);
        // Only the continue button closes this step; touching outside leaves it open.
        dialog.setCanceledOnTouchOutside(false);

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();

        // The cast holds only if the parent of rl_help_dialog gives it FrameLayout.LayoutParams;
        // otherwise it throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rl
                .getLayoutParams();
        // Size is a fraction of the screen: on a 1080×1920 display the panel becomes 900×1536
        // pixels.
        params.width = width * 5 / 6;
        params.height = height * 4 / 5;
        rl.setLayoutParams(params);
        dialog.show();
    }

    private void showEditGuide() {
        editGuideDialog = DialogUtil.showHelpDialog(context, context.getString(R.string.how_to_edit_component), context.getString(R.string.how_to_edit_component_tips),
                R.drawable.edit_component, context.getString(R.string.new_back), context.getString(R.string.goon), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editGuideDialog.dismiss();
                        showAddComponentGuide();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The next dialog is stored in bindGuideDialog, a separate field, so
                        // opening it before the dismiss does not change which dialog
                        // editGuideDialog refers to.
                        showBindOptimizerGuide();
                        editGuideDialog.dismiss();
                    }
                });
    }

    private void showBindOptimizerGuide() {
        bindGuideDialog = DialogUtil.showHelpDialog(context, context.getString(R.string.how_to_bind_optimizer), context.getString(R.string.how_to_bind_optimizer_tips),
                R.drawable.bind_optimizer, context.getString(R.string.new_back), context.getString(R.string.finish), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back on the last step reopens the edit step, which reassigns
                        // editGuideDialog but leaves bindGuideDialog pointing at this dialog for
                        // the dismiss that follows.
                        showEditGuide();
                        bindGuideDialog.dismiss();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bindGuideDialog.dismiss();
                    }
                });
    }
}
