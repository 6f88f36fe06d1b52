/*
 * Dialog that asks the user to re-enter a password and repeats the login with the stored user
 * name. The constructor inflates the layout and wires the cancel button, installs the confirm
 * handler through login and the input filtering through setEtSafe, and raises DeviceConfig's alarm
 * flag, which dismiss lowers again. Confirm checks the length, saves the password, calls the
 * listener's startLogin and then LoginManager. The LoginCallback routes the result to onSuccess or
 * onFailed, which report to the same OnLoginLister. Messages go to a text view inside the layout
 * while the dialog is showing and to a custom Toast otherwise.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.app.core.service.login.api.LoginCallback;
import com.huawei.app.core.service.login.api.LoginManager;
import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.response.ChallengeErrorHandler;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pop-up box, used to enter the password again to login
 *
 */
public class ReLoginDialog extends Dialog
{

    /**
     * Toast shown while the dialog is not visible
     */
    private Toast toast = null;

    /**
     * Text view of the toast
     */
    private TextView textView = null;
    /**
     * Cancel button
     */
    private Button btcan;
    /**
     * Confirm button
     */
    private Button btconf;

    /**
     * Password field; setEtSafe filters what is typed into it and the confirm handler reads it.
     */
    private EditText etPw;
    /**
     * Set once showToast has run, so dismiss cancels the Toast only when it may have been shown.
     */
    private boolean isShowToast = false;

    private Context context;
    private static final String TAG = "ReLoginDialog";
    /**
     * Receives the cancel, start, success and failure events; it may be null, and every call site
     * checks for that.
     */
    private OnLoginLister loginLister;

    public ReLoginDialog(Context context, OnLoginLister lis)
    {
        // Theme 0 lets Dialog use its default dialog theme.
        this(context, 0, lis);
    }

    public ReLoginDialog(final Context context, final int theme, final OnLoginLister listener)
    {
        super(context, theme);
        this.context = context;
        this.loginLister = listener;
        // Raised when the dialog is built; dismiss lowers it only while the dialog is showing.
        DeviceConfig.setAlarm(true);
        // Window features must be requested before setContentView, which runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(R.layout.view_relogin_dialog, null, false);
        btcan = (Button)view.findViewById(R.id.btn_can);
        btconf = (Button)view.findViewById(R.id.btn_conf);
        etPw = (EditText)view.findViewById(R.id.et_relogin_pwd);
        btcan.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Cancel dismisses first and then tells the listener, so the listener sees the
                // dialog already closed.
                dismiss();
                if (listener != null)
                {
                    listener.closeLogin();
                }
            }
        });
        // A touch outside the window does not close it; only the buttons or a dismiss call do.
        this.setCanceledOnTouchOutside(false);
        // login and setEtSafe use btconf and etPw, so they must run after the findViewById lookups
        // above.
        login(listener);
        setEtSafe();// security considerations
        this.setContentView(view);
        // Builds the fallback Toast that showToast uses when the dialog is not on screen.
        initToast();
    }

    /**
     * Init Toast
     */
    private void initToast()
    {
        // The Toast's whole view is a bare TextView, so showToast only has to set its text before
        // showing it.
        toast = new Toast(context);
        textView = new TextView(context);
        LinearLayout.LayoutParams linearParams =
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(linearParams);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);

        textView.setGravity(Gravity.CENTER);
        // White, centred text over the toast_back drawable, which is set on the Toast's own view.
        int toastjkColor = context.getResources().getColor(R.color.color_white);
        textView.setTextColor(toastjkColor);
        toast.getView().setBackgroundResource(R.drawable.toast_back);
        textView.setGravity(Gravity.CENTER);
        isShowToast = false;
    }

    public void showToast(final String msg)
    {
        // While the dialog is showing, the message appears in the showtoast view of the layout and
        // is hidden again 2000 ms later; otherwise the custom Toast is shown.
        if (this != null && isShowing())
        {
            final TextView toastView = (TextView)findViewById(R.id.showtoast);
            toastView.setText(msg);
            toastView.setVisibility(View.VISIBLE);
            toastView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    toastView.setVisibility(View.GONE);
                }
            }, 2000);
        }
        else
        {
            textView.setText(msg);
            toast.show();
        }
        // Tells dismiss that the Toast needs cancelling.
        isShowToast = true;
    }

    public void login(final OnLoginLister listener)
    {
        btconf.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String password = etPw.getText().toString();
                // Accepted lengths are 6 to 20 characters inclusive: 5 characters shows
                // psw_length, while 6 or 20 go on to the login.
                if (etPw.getText().length() < 6 || etPw.getText().length() > 20)
                {
                    showToast(context.getString(R.string.psw_length));
                }
                else
                {
                    // The password is saved under USER_PWD before the login runs, whatever the
                    // login's outcome.
                    PreferencesUtils.getInstance().putString2("USER_PWD", password);
                    if (listener != null)
                    {
                        // The listener hears startLogin before the request is sent.
                        listener.startLogin();
                    }

                    sendChallengeLoginRequest(password);
                }
            }
        });

    }

    /**
     * Two times login
     *
     * @param password
     *            password
     */
    private void sendChallengeLoginRequest(final String password)
    {
        // The user name comes from preferences under USER_NAME; this dialog supplies only the
        // password.
        String username = PreferencesUtils.getInstance().getString("USER_NAME");
        // The callback is built with the application's handler, and its two overrides forward to
        // this dialog's onSuccess and onFailed.
        LoginCallback callback = new LoginCallback(SolarApplication.getInstance().getHandler())
        {
            @Override
            public void onSuccess(int defaultPasswordFlag)
            {
                // The flag the login reports is stored under IS_DEFAULT_PSW before the dialog
                // handles the success.
                PreferencesUtils.getInstance().putInt2("IS_DEFAULT_PSW", defaultPasswordFlag);
                ReLoginDialog.this.onSuccess();
            }

            @Override
            public void onFailureDetail(int secondChallengeCode, int errorCode)
            {
                ReLoginDialog.this.onFailed(secondChallengeCode, errorCode);
            }
        };
        LoginManager.getInstance().login(username, password, callback);
    }

    /**
     * cancel and confirm only dismiss; the button listeners set in the constructor and in login do
     * the login handling.
     */
    public void cancel(View view)
    {
        dismiss();
    }

    public void confirm(View view)
    {
        dismiss();
    }

    public void showIt()
    {
        // Width is 70% of the default display width, for example 756 px on a 1080 px wide screen;
        // the height stays as the layout sets it.
        WindowManager.LayoutParams a = getWindow().getAttributes();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        a.width = (int)(display.getWidth() * 0.7); // wide
        getWindow().setAttributes(a);
        getWindow().setGravity(Gravity.CENTER);
        show();
    }

    @Override
    public void dismiss()
    {
        // Lowers the alarm flag only when a visible dialog goes away, so repeated calls clear it
        // at most once per showing.
        if (this.isShowing())
        {
            super.dismiss();
            DeviceConfig.setAlarm(false);
        }
        // Cancels the Toast only after showToast has run at least once.
        if (isShowToast)
        {
            toast.cancel();
        }
    }

    /**
     * Set the input box security
     */
    public void setEtSafe()
    {
        // Returning false from onCreateActionMode stops the selection menu from opening, so text
        // in the field cannot be copied or pasted through it.
        etPw.setCustomSelectionActionModeCallback(new DisabledActionModeCallback());
        etPw.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String edittext = etPw.getText().toString();
                Pattern p = Pattern.compile("[^a-zA-Z0-9]"); // Remove every character that is not a letter or digit
                Matcher m = p.matcher(edittext);
                // For example "ab#1 " becomes "ab1".
                String ed = m.replaceAll("").trim();
                if (!TextUtils.isEmpty(edittext))
                {
                    // More than 20 characters only shows a warning; the text is not cut here.
                    if (edittext.length() > 20)
                    {
                        showToast(context.getString(R.string.numberlenth));
                    }
                }
                // Writing the stripped text back calls onTextChanged again, but then edittext
                // equals ed, so the rewrite happens once; setSelection puts the cursor at the end.
                if (!edittext.equals(ed))
                {
                    showToast(context.getString(R.string.pleaseinputnumberor));
                    etPw.setText(ed);
                    etPw.setSelection(ed.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * Used by setEtSafe; every callback refuses or does nothing, so no selection action mode
     * starts.
     */
    private static class DisabledActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            return false;
        }
    }

    /**
     * Implemented by the caller: closeLogin and startLogin come from the buttons, onSuccess and
     * onFailure from the login result.
     */
    public interface OnLoginLister
    {
        /** Login Cancel */
        void closeLogin();

        /** Login */
        void startLogin();

        /** Login success */
        void onSuccess();

        /** Login Failure */
        void onFailure();
    }

    /**
     * Handle successful logins
     */
    private void onSuccess()
    {
        Logger2.debug(TAG, "The Two Challenges is all Completed Successfully!");
        success();
        // Runs after the listener's onSuccess has returned.
        PreferencesUtils.getInstance().putBoolean2("allow_reconnect", Boolean.TRUE);
    }

    /**
     * Processing failure to log in
     * 
     * @param secondChallengeCode
     *            The second challenge to return the error code
     * @param errorCode
     *            error code
     */
    private void onFailed(int secondChallengeCode, int errorCode)
    {
        // Every branch calls failure and leaves the dialog open so the password can be entered
        // again; only the first case also shows an error for errorCode through
        // ChallengeErrorHandler.
        switch (secondChallengeCode)
        {
            /* The second challenge failed */
            case 196865:
                failure();
                Logger2.debug(TAG, "The Second Challenge Response is Failed.");
                ChallengeErrorHandler.showError(context, errorCode);
                break;

            /* The second challenge mac failed */
            case 196864:
                failure();
                Logger2.debug(TAG, "MAC from APP is different from the Inverter.");
                break;

            // Any code not listed above takes this branch.
            default:
                failure();
                Logger2.debug(TAG, "Second Challenge Response is null.");
                break;
        }
    }

    /**
     * The success callback listener
     * 
     */
    private void success()
    {
        // Dismissing first lowers the alarm flag before the listener runs.
        this.dismiss();
        if (loginLister != null)
        {
            loginLister.onSuccess();
        }
    }

    /**
     * Failed to call a callback listener
     * 
     */
    private void failure()
    {
        // The dialog stays open here, unlike success.
        if (loginLister != null)
        {
            loginLister.onFailure();
        }
    }
}
