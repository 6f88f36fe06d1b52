/*
 * Dialog for entering a decimal number within an inclusive range. setAction must run before the
 * dialog is shown: it inflates the layout, fills the title and range label, and wires the buttons
 * and a text watcher. The watcher trims input, cuts it to seven decimals and drops a last
 * character that will not parse. It also sets the shared isOutofRange flag and the warning label
 * through setOutofRange and setInRange. The confirm button reads that flag, writes a formatted
 * value back into the field, then calls the caller's listener, which can read the result through
 * getContent.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.text.DecimalFormat;

public class MyFloatValueDialog extends Dialog {
    private Context context;

    private EditText content;
    
    private TextView cancel;
    
    private TextView sure;

    private Float starts;

    private Float ends;
    
    /**
     * Changed only by setAction, setOutofRange and setInRange; confirm shows a toast instead of
     * accepting while it is true.
     */
    private boolean isOutofRange = false;
    private TextView warning;

    public MyFloatValueDialog(Context context) {
        super(context);
        this.context = context;
        // Only this constructor removes the title bar and keeps a touch outside from closing the
        // dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
    }

    public MyFloatValueDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    protected MyFloatValueDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    /**
     * paramOne and paramTwo are the lower and upper bounds, str the starting text and title the
     * heading; onClickListener runs only when confirm is pressed with an in-range value.
     * getWarning and getContent return null until this has run.
     */
    public void setAction(float paramOne, float paramTwo, String str,
            String title,final View.OnClickListener onClickListener) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.expert_edit, null);
        setContentView(view, new ViewGroup.LayoutParams(
                SolarUtils.dpToPixels(context,280.0F),
                SolarUtils.dpToPixels(context,190.0F)));
        sure = (TextView) findViewById(R.id.sure);
        cancel = (TextView) findViewById(R.id.cancel);
        TextView tvTitle = (TextView) findViewById(R.id.name);
 
        TextView tvRange =  (TextView) findViewById(R.id.tv_range);
        warning = (TextView) findViewById(R.id.tv_range_toast);
        
       content = (EditText) findViewById(R.id.edit_value);
       content.setInputType(0x00003002);
        isOutofRange = false;
        starts = paramOne;
        ends = paramTwo;
        tvTitle.setText(title);
        // Shows the bounds with seven decimals, e.g. 0 and 100 appear as [0.0000000,100.0000000].
        DecimalFormat df1 = new DecimalFormat("0.0000000");
        tvRange.setText(context.getResources().getString(R.string.rang1)+"["+df1.format(starts)+","+df1.format(ends)+"]");
        
        cancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                MyFloatValueDialog.this.dismiss();
            }
        });
        sure=(TextView) findViewById(R.id.sure);
        sure.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                /**
                 * 点击确定按钮时，输入超出范围则弹出 toast 提示
                 */
                if(!isOutofRange){
                	String value = content.getText().toString().trim();
                    // If the text does not parse, d stays 0 and that is what gets formatted.
                    double d = 0f;
                    try {
						 d = Double.valueOf(value);
					} catch (NumberFormatException e) {
						Logger2.debug("MyFloatValueDialog", "NumberFormatException");
					}
                    // The formatted value goes back into the field before the listener runs, so
                    // the caller reads it from getContent.
                    String parameter = DeviceConfig.formatDouble(d,10000000);
                    content.setText(parameter);
                    onClickListener.onClick(v);
                }else{
                	Toast.makeText(context, R.string.tip_input_valid_value, Toast.LENGTH_SHORT).show();
                }
                
            }
        });
        
        // The text is set before the watcher is added, so it is not checked and isOutofRange stays
        // false until the user edits.
        content.setText(str);
        warning.setText(R.string.tip_input_correct_value);
        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentStrInput =  content.getText().toString();
            	String currentStr = content.getText()
                        .toString().trim();
                // Rewrites only when trimming changed something; the setText inside fires this
                // watcher again with the trimmed text.
                if (currentStr.length() > 0 && !currentStr.equals(currentStrInput)) {
                    setCurrentStr(currentStr);
                }
               
                    // 小数点位数的校验
                	
                	if(currentStr.equals("")){
                		content.setSelection(0);
                		setOutofRange();
                		return;
                	}
                	if(currentStr.equals("-")){
                		setOutofRange();
                		return;
                	}
                    if (currentStr.contains(".")) {
                        // Counts digits after the point, e.g. "1.123456789" gives 11 - 1 - 1 = 9,
                        // which is over 7, so it is cut to "1.1234567".
                        int subLength = currentStr.length()
                                - 1
                                - currentStr.indexOf('.');
                        if (subLength > 7) {
                        	CharSequence outCutterCurrentStr = currentStr.subSequence(
                                    0,
                                    currentStr
                                            .indexOf('.')
                                            + 7
                                            + 1);
                            setCurrentStr(outCutterCurrentStr);
                        }
                    }
                    // 上下限的校验
                    double currentValue;
                    try{
                    	currentValue = Double.valueOf(currentStr);
                    }catch(Exception exception){
                    	Logger2.debug("MyFloatValueDialog", "NumberFormatException "+currentStr.length());
                    	// Drops the last character, e.g. "1.2." becomes "1.2"; the rewrite runs
                    	// this watcher again on the shorter text.
                    	String cur = currentStr.substring(0, currentStr.length()-1);
                    	setCurrentStr(cur);
                    	
                    	return;
                    }
                    // Both bounds are inclusive: with [0,100], 100 is accepted and 100.5 is
                    // flagged.
                    if (currentValue > ends ||currentValue < starts ) {
                     	setOutofRange();
                     }else{
                     	setInRange();
                     }
                    
                    
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //DO NOTHING
            }

            @Override
            public void afterTextChanged(Editable s) {
                //DO NOTHING
            }
        });
    }
    
	/**
	 * Replaces the field text and moves the cursor to its end. setText runs the watcher again,
	 * which may shorten the text, so the saved end position can be past the end and setSelection
	 * can throw; that is logged and ignored.
	 */
	private void setCurrentStr(CharSequence str) {
		currentStr = str;
		endPosition = currentStr.length();
		content.setText(currentStr);
		try{
			content.setSelection(endPosition);
		}catch(Exception ex){
			Logger2.debug("MyFloatValueDialog", "setSelection ex currentStr:"+currentStr);
		}
		
	}
    private CharSequence currentStr;
    private int endPosition;
    
    
    private void setOutofRange(){
    	isOutofRange = true;
    	warning.setText(R.string.tip_input_valid_value);
    	warning.setTextColor(context.getResources().getColor(R.color.red));
    }
    private void setInRange(){
    	isOutofRange = false;
    	warning.setText(R.string.tip_input_correct_value);
    	warning.setTextColor(context.getResources().getColor(R.color.common_light_gray));
    }

	public TextView getWarning() {
		return warning;
	}
	public EditText getContent() {
		return content;
	}
    
}
