/*
 * Dialog for entering a start time, an end time and a value, with an optional charge/discharge
 * selector; an OnLoginLister fills and reads its views. The mode string chooses the variant:
 * "guding" shows the selector row and a taller window, and "fenshi" hides the row. View clicks go
 * through onClick, which forwards to the listener or toggles the selector's PopupWindow, while the
 * confirm button gets its own listener in login. showIt sizes the window and passes the five views
 * to the listener's show before displaying.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.Log;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.adapter.WifiListAdapter;

import java.util.ArrayList;

/**
 * Dialog for entering a start and end time
 *
 */
public class StartAndEndTimeDialog extends Dialog implements android.view.View.OnClickListener
{
    /**
     * Cancel button
     */
    private Button btcan;
    /**
     * Confirm button
     */
    private Button btconf;
    private TextView startTime;
    private TextView endTime;
    private EditText etPw;
    private TextView name3;
    private Context context;
    private LinearLayout modeSelect;
    private String mode;// Identify fixed start and end time pop-up window or mode setting pop-up
    private OnLoginLister loginLister;
    /**
     * Adapter for the selector popup, given mList when the popup is first built.
     */
    private WifiListAdapter adapter;
    /**
     * Holds two entries, added in the constructor from the chongdian and fangdian strings.
     */
    private ArrayList<String> mList = new ArrayList<>();
    private TextView value4;
    private ImageView arrow;
    /**
     * Created by the first showPop call and reused after that.
     */
    private PopupWindow mPopupWindow;

    public StartAndEndTimeDialog(Context context, String mode, OnLoginLister lis)
    {
        // Theme 0 lets Dialog use its default dialog theme.
        this(context, 0, mode, lis);
    }

    /**
     * @param mode
     *            Fixed start and end time pop-up window or mode Set pop
     */
    public StartAndEndTimeDialog(Context context, int theme, String mode, final OnLoginLister listener)
    {
        super(context, theme);
        this.context = context;
        this.loginLister = listener;
        this.mode = mode;
        adapter = new WifiListAdapter(context);
        mList.add(context.getString(R.string.chongdian));
        mList.add(context.getString(R.string.fangdian));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.startandendtimedialog, null, false);
        // setContentView comes after requestWindowFeature, as Dialog requires.
        this.setContentView(view);
        btcan = (Button)view.findViewById(R.id.btn_can);
        btconf = (Button)view.findViewById(R.id.btn_conf);
        etPw = (EditText)view.findViewById(R.id.value3);
        startTime = (TextView)view.findViewById(R.id.value1);
        endTime = (TextView)view.findViewById(R.id.value2);
        name3 = (TextView)view.findViewById(R.id.name3);
        modeSelect = (LinearLayout)view.findViewById(R.id.llfour);
        // charging and discharging
        value4 = (TextView)view.findViewById(R.id.value4);
        arrow = (ImageView)view.findViewById(R.id.arrow);
        // mode must not be null; any value other than these two leaves the row as the layout
        // declares it.
        if (mode.equals("guding"))
        {
            modeSelect.setVisibility(View.VISIBLE);
        }
        else if (mode.equals("fenshi"))
        {
            modeSelect.setVisibility(View.GONE);
        }
        startTime.setOnClickListener(this);
        endTime.setOnClickListener(this);
        // The confirm button is not registered here; login gives it its own listener.
        etPw.setOnClickListener(this);
        btcan.setOnClickListener(this);
        value4.setOnClickListener(this);
        arrow.setOnClickListener(this);
        login(listener);
        setEtSafe();// security considerations
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Cancel only calls closeLogin; the dialog stays open unless the listener dismisses it.
        if (id == R.id.btn_can)
        {
            if (loginLister != null)
            {
                loginLister.closeLogin();
            }
        }
        else if (id == R.id.value1)
        {
            if (loginLister != null)
            {
                // The listener receives the text view itself, so it can write the chosen time into
                // it.
                loginLister.startTime(startTime);
            }
        }
        else if (id == R.id.value2)
        {
            if (loginLister != null)
            {
                loginLister.edTime(endTime);
            }
        }
        else if (id == R.id.value3)
        {
            if (loginLister != null)
            {
                // Tapping the value field only writes a log line.
                Log.i("StartAndEndTimeDialog", "value3");
            }
        }
        // The drop down box to select charge and discharge
        else if (id == R.id.value4 || id == R.id.arrow)
        {
            showPop();
        }
    }

    /**
     * Create a pop-up window of choice
     */
    private void showPop()
    {
        // Three cases: a built but hidden popup is shown again, a showing one is dismissed, and if
        // none exists one is built; each showing anchors it 20 px below etPw.
        if (mPopupWindow != null && !mPopupWindow.isShowing())
        {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAsDropDown(etPw, 0, 20);
        }
        else if (mPopupWindow != null && mPopupWindow.isShowing())
        {
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.dismiss();
        }
        else
        {
            View contentView = LayoutInflater.from(context).inflate(R.layout.expert_list_view, null, false);
            ListView expertList = (ListView)contentView.findViewById(R.id.expert_list);
            expertList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Object obj = parent.getItemAtPosition(position);
                    // The chosen entry's text becomes value4's label, and then the popup closes.
                    value4.setText(obj.toString());
                    mPopupWindow.dismiss();
                }
            });
            expertList.setAdapter(adapter);
            adapter.setItems(mList);
            // Width copies value4's width at that moment; the popup is created focusable and is
            // then set not focusable below.
            mPopupWindow = new PopupWindow(contentView, value4.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mPopupWindow.setOutsideTouchable(true);
            // When you click on the pop-up window other than the pop-up window area, dismiss the pop-up window and no longer handle the event;
            mPopupWindow.setBackgroundDrawable(new ColorDrawable());
            mPopupWindow.setFocusable(false);
            mPopupWindow.showAsDropDown(etPw, 0, 20);
        }

    }

    /**
     * login
     */
    public void login(final OnLoginLister listener)
    {
        // Confirm only reports startLogin; reading the fields is left to the listener.
        btconf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.startLogin();
                }
            }
        });
    }

    public void showIt()
    {
        WindowManager.LayoutParams a = getWindow().getAttributes();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Height is 32% of the display height for fenshi and 39% for guding, for example 614 or
        // 748 px on a 1920 px tall display; any other mode keeps the existing height.
        if (mode.equals("fenshi"))
        {
            a.height = (int)(display.getHeight() * 0.32); // high
        }
        else if (mode.equals("guding"))
        {
            a.height = (int)(display.getHeight() * 0.39); // high
        }

        a.width = (int)(display.getWidth() * 0.7); // wide
        // dimAmount 0 leaves the content behind the dialog undimmed, and y shifts the window by
        // -200 px.
        a.dimAmount = 0;
        a.y = -200;
        getWindow().setAttributes(a);
        getWindow().setGravity(Gravity.CENTER_HORIZONTAL);
        this.setCanceledOnTouchOutside(false);

        if (loginLister != null)
        {
            // Runs before show() so the listener can fill in the five views before the dialog
            // appears.
            loginLister.show(startTime, endTime, etPw, name3, value4);
        }
        show();
    }

    /**
     * Set the input box security
     */
    private void setEtSafe()
    {
        etPw.setCustomSelectionActionModeCallback(new DisabledActionModeCallback());
        InputFilter[] filters = { new InputFilter.LengthFilter(20) };// limit the input length
        // setFilters replaces any filters the layout gave the field.
        etPw.setFilters(filters);
    }

    /**
     * Every callback refuses, so no selection action mode opens on etPw.
     */
    private static final class DisabledActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
        }
    }

    /**
     * Implemented by the caller: closeLogin, startLogin, startTime and edTime come from clicks,
     * and show comes from showIt.
     */
    public interface OnLoginLister
    {
        /** Login Cancel */
        void closeLogin();

        /** Login */
        void startLogin();

        void startTime(TextView startTime);

        void edTime(TextView endTime);

        /**
         * Receives the views passed by showIt, in the order start time, end time, value field,
         * value label and selector.
         */
        void
            show(TextView startTime, TextView endTime, EditText etPw, TextView name3, TextView value4);
    }

}
