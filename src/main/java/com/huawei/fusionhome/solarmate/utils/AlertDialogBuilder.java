/*
 * Wraps an Android Dialog built from the view_alertdialog layout, with a title, message, detail
 * line, optional embedded view and up to three buttons. build() must run first: it inflates the
 * layout, looks up each child view, hides the optional ones and creates the dialog. The setters
 * fill views and raise flags. show() then calls updateVisibility, which reads those flags to pick
 * which views appear and which button backgrounds to use, and then shows the dialog.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.R;

public class AlertDialogBuilder {
    private LinearLayout rootLayout;// 对话框的根部局
    private TextView titleView;
    private TextView messageView;
    protected Button positiveButton;
    protected Button negativeButton;
    protected View middleButton;
    private TextView hintView;
    private ImageView lineView;
    private Dialog dialog;
    private Context context;
    private Display display;
    /**
     * These four flags are read only by updateVisibility when show() runs. build() never resets
     * them, so after a second build() the flags from earlier setter calls still apply.
     */
    private boolean titleSet = false;
    private boolean messageSet = false;
    private boolean positiveSet = false;
    private boolean negativeSet = false;
    private ViewGroup expandView;
    private LinearLayout alertLayout;
    private View bottomLine;

    /**
     * Only the default display is captured here; build() later reads its width to size the dialog.
     */
    public AlertDialogBuilder(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    /**
     * Each call inflates a fresh layout and creates a new Dialog, replacing the views and dialog
     * held before. Until it has run the view fields are null, and most setters throw
     * NullPointerException; setMessage logs instead, and setExpandView just returns.
     */
    public AlertDialogBuilder build() {// 设置默认属性
        View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog,
                null);
        rootLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        negativeButton = (Button) view.findViewById(R.id.btn_neg);
        negativeButton.setVisibility(View.GONE);
        positiveButton = (Button) view.findViewById(R.id.btn_pos);
        positiveButton.setVisibility(View.GONE);
        lineView = (ImageView) view.findViewById(R.id.img_line);
        lineView.setVisibility(View.GONE);
        hintView = (TextView) view.findViewById(R.id.tv_hint);
        hintView.setVisibility(View.GONE);
        middleButton = view.findViewById(R.id.btn_pos_middle);
        middleButton.setVisibility(View.GONE);
        alertLayout = (LinearLayout) view.findViewById(R.id.alertdialog_ll);
        expandView = (ViewGroup) view.findViewById(R.id.expand_middle_view);
        bottomLine = view.findViewById(R.id.bottom_line);

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);

        // 调整对话框的大小
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The root layout set above is 85 percent of the display width, truncated to int: on a
        // 1080-pixel-wide display that is 918 pixels, while the height follows the content.
        return this;
    }

    /**
     * Hides the bottom line and both main buttons. If this is called before show(), only the line
     * stays hidden, because updateVisibility makes at least one of the two buttons visible again
     * in every case.
     */
    public void hideButtons() {
        bottomLine.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }


    public AlertDialogBuilder setTitle(String title) {
        titleSet = true;
        // Only an exact empty string falls back to the default title resource; null does not match
        // and goes straight to setText.
        if ("".equals(title)) {
            titleView.setText(R.string.title);
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public AlertDialogBuilder setMessage(String msg) {
        messageSet = true;
        if (null != messageView) {
            // TextUtils.isEmpty treats null and empty alike, so both show the default content
            // resource.
            if (TextUtils.isEmpty(msg)) {
                messageView.setText(R.string.content);
            } else {
                messageView.setText(msg);
            }
        } else {
            Logger2.info("AlertDialog", "NullPointerException happened to txtMsg");
        }

        return this;
    }

    public void setButtonColors(int positiveColor, int negativeColor) {
        positiveButton.setTextColor(positiveColor);
        negativeButton.setTextColor(negativeColor);
    }

    public void setMessageHtml(String htmlMsg) {
        // Setting the flag lets updateVisibility reveal the message view, which build() left
        // hidden.
        messageSet = true;
        messageView.setText(Html.fromHtml(htmlMsg));
    }

    /**
     * Style 2 sets the message flush to the start, as long messages under a title are shown;
     * any other style centres it.
     */
    public AlertDialogBuilder setStyle(int style) {
        messageView.setGravity(style == 2 ? android.view.Gravity.START : android.view.Gravity.CENTER);
        return this;
    }

    /**
     * Shows a detail line under the message.
     */
    public AlertDialogBuilder setDetail(String detail) {
        hintView.setText(detail);
        // A null or empty detail hides the line again, so passing an empty string clears it.
        hintView.setVisibility(TextUtils.isEmpty(detail) ? View.GONE : View.VISIBLE);
        return this;
    }

    /**
     * Shows the remaining time of a countdown in the detail line.
     */
    public void setCountdownText(String text) {
        // Each countdown tick replaces the previous text, and an empty text hides the line.
        setDetail(text);
    }

    public AlertDialogBuilder setMessageAlignment(int align) {
        messageView.setTextAlignment(align);
        return this;
    }

    public void setMessageLineSpacing(float add, float multi) {
        messageView.setLineSpacing(add, multi);
    }

    /**
     * Unlike setDetail, the hint line is shown even for empty text, and as a side effect the
     * negative button's text turns red.
     */
    public AlertDialogBuilder setHint(String hint) {
        hintView.setText(hint);
        hintView.setVisibility(View.VISIBLE);
        negativeButton.setTextColor(context.getResources().getColor(R.color.red));
        return this;
    }

    public AlertDialogBuilder setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    /**
     * No flag tracks the middle button, so it shows at once, updateVisibility leaves it alone, and
     * a click does not dismiss the dialog. The cast expects btn_pos_middle to be a Button.
     */
    public AlertDialogBuilder setMiddleButton(String text, final View.OnClickListener listener) {
        if ("".equals(text)) {
            ((Button) middleButton).setText(R.string.connect);
        } else {
            ((Button) middleButton).setText(text);
        }
        middleButton.setVisibility(View.VISIBLE);
        middleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * The dialog is dismissed after the listener returns, and also when listener is null.
     */
    public AlertDialogBuilder setPositiveButton(String text, final View.OnClickListener listener) {
        positiveSet = true;
        if ("".equals(text)) {
            positiveButton.setText(R.string.make_sure);
        } else {
            positiveButton.setText(text);
        }
        positiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    /**
     * isDismissAfterCallback is fixed when the button is set: with false the dialog stays open
     * after the listener runs, leaving dismissal to the caller.
     */
    public AlertDialogBuilder setNegativeButton(String text,
                                                final boolean isDismissAfterCallback,
                                                final View.OnClickListener listener) {
        negativeSet = true;
        if ("".equals(text)) {
            negativeButton.setText(R.string.cancel);
        } else {
            negativeButton.setText(text);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger2.info("AlertDialog", "cancel click");
                if (listener != null) {
                    listener.onClick(v);
                }
                if (isDismissAfterCallback) {
                    dialog.dismiss();
                }
            }
        });
        return this;
    }

    /**
     * Maps the flags to visible views. If neither title nor message is set, a default hint text
     * fills the title. The buttons follow four exclusive cases. With neither set, one dismissing
     * positive button appears. With both set, they get left and right backgrounds and the divider
     * line. With only one set, that button shows alone with the single background.
     */
    private void updateVisibility() {
        if (!titleSet && !messageSet) {
            titleView.setText(R.string.hind_massage);
            titleView.setVisibility(View.VISIBLE);
        }

        if (titleSet) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (messageSet) {
            messageView.setVisibility(View.VISIBLE);
        }
        if (!positiveSet && !negativeSet) {
            positiveButton.setText(R.string.make_sure);
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton
                    .setBackgroundResource(R.drawable.alertdialog_single_selector);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        if (positiveSet && negativeSet) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton
                    .setBackgroundResource(R.drawable.alertdialog_right_selector);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton
                    .setBackgroundResource(R.drawable.alertdialog_left_selector);
            lineView.setVisibility(View.VISIBLE);
        }
        if (positiveSet && !negativeSet) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton
                    .setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
        if (!positiveSet && negativeSet) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton
                    .setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }

    public void show() {
        // Any exception from updateVisibility or Dialog.show is logged instead of reaching the
        // caller.
        try {
            updateVisibility();

            // updateVisibility runs on every call, but the dialog is shown only if it is not
            // already showing.
            if (null != dialog && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception e) {
            Logger2.logException("AlertDialog", "show ", e);
        }

    }

    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        if (null != dialog) {
            return dialog.isShowing();
        } else {
            return false;
        }
    }

    /**
     * Before build() expandView is null and the call is ignored. Otherwise any earlier child is
     * removed, so the container holds only the given view.
     */
    public void setExpandView(View view) {
        if (expandView == null) {
            return;
        }
        expandView.setVisibility(View.VISIBLE);
        expandView.removeAllViews();
        expandView.addView(view);
    }
}
