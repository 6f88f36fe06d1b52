/*
 * Builds a dialog where the user types or picks a server address. setDialogData must run first: it
 * inflates the layout, fills the address field, and lists clickable addresses in up to three
 * groups: recent choices from preferences, recommended domains picked by country, and the
 * remaining "others" from a string-array resource. Tapping any listed address copies it into the
 * field. setSp is called afterwards to push the entered address to the front of a three-entry
 * history that is kept as one underscore-joined preference string.
 */
package com.huawei.fusionhome.solarmate.activity.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MyIpChooseDialog extends Dialog
{
    /**
     * Address field; null until setDialogData has run, so getEditip and setSp depend on that call.
     */
    private EditText etIP;
    
    /**
     * Underscore-joined history that setDialogData loads from preferences and setSp rewrites. It
     * stays null when history is not loaded.
     */
    private String lastips;
    
    /**
     * One listener is shared by every listed address view. The clicked view's text becomes the
     * field's content.
     */
    private View.OnClickListener onclicklister = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View paramView)
        {
            String s = ((TextView)paramView).getText().toString().trim();
            
            etIP.setText(s);
            // Puts the cursor after the copied text so the user can keep typing at its end.
            etIP.setSelection(s.length());
        }
    };
    
    /**
     * The OK view; callers fetch it through getTextok to attach their own action, and it is null
     * before setDialogData.
     */
    private TextView textok;
    
    /**
     * Recommended address views. Their texts are removed from the "others" list so that no address
     * is offered twice.
     */
    private ArrayList<TextView> textVlist = new ArrayList<TextView>();
    
    public MyIpChooseDialog(Context context)
    {
        super(context);
    }
    
    public MyIpChooseDialog(Context context, int theme)
    {
        super(context, theme);
    }
    
    protected MyIpChooseDialog(Context context, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }
    
    public TextView getTextok()
    {
        return textok;
    }
    
    /**
     * Inflates the layout and appends views to the ipscontent container in a fixed order: history,
     * recommendations, then others. ips, when not null, pre-fills the field. country selects
     * recommendations unless the import cache overrides it.
     */
    public void setDialogData(String ips, String country)
    {
        setContentView(R.layout.my_ip_dialog);
        etIP = (EditText)this.findViewById(R.id.editTextip);
        if(ips!=null)
        {
            etIP.setText(ips);
        }
        textok = (TextView)this.findViewById(R.id.bt_ok);
        LinearLayout ll = (LinearLayout)this.findViewById(R.id.ipscontent);
        
        // History is only read when isAarVersion is false. Otherwise lastips stays null, and setSp then
        // stores just the current entry.
        if(!SolarApplication.isAarVersion)
        {
            lastips = PreferencesUtils.getInstance().getString("lastips");
            if(lastips!=null&&!lastips.equals(""))
            {
                // Splits the stored history into entries. Because String.split drops trailing
                // empty strings, a stored value ending in "_" adds no blank entry.
                String[] last = lastips.split("_");
                TextView tv = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile,null,false);
                tv.setText(getContext().getString(R.string.lastchoosedip));
                ll.addView(tv);
                for(int i=0;i<last.length;i++)
                {
                    TextView textIP = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                    textIP.setText(last[i]);
                    ll.addView(textIP);
                    textIP.setOnClickListener(onclicklister);
                    // A separator view goes between history entries, so none follows the last one.
                    if(i<last.length - 1)
                    {
                        ll.addView(getLayoutInflater().inflate(R.layout.myipdialog_view,null,false));
                    }
                }
            }
            
            String countryStr = null;
            ImportCache location = ImportCache.getInstance();
            // When the import cache holds an entity, its grid name replaces the country
            // argument.
            if(location != null 
            		&& location.getEntity() != null)
            {
            	countryStr = location.getEntityKey();
            }
            if(countryStr != null)
            {
            	country = countryStr;
            }
            // The country tests below are independent substring checks. A string matching several
            // of them adds several recommended groups.
            if(country!=null&&!country.equals(""))
            {
                // Matches either English spelling case or the localized name from resources. Both
                // of its domains go into textVlist.
                if(country.contains("China") || country.contains("CHINA") || country.contains(getContext().getString(R.string.zhongguo)))
                {
                    
                    TextView ipname1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile,null,false);
                    ipname1.setText(getContext().getString(R.string.recomment));
                    ll.addView(ipname1);
                    
                    TextView myip11 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                    myip11.setText("home.solarportal.example");
                    textVlist.add(myip11);
                    ll.addView(myip11);
                    myip11.setOnClickListener(onclicklister);
                    
                    ll.addView(getLayoutInflater().inflate(R.layout.myipdialog_view,null,false));
                    
                    TextView myip12 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                    myip12.setText("cn.solarportal.example");
                    ll.addView(myip12);
                    myip12.setOnClickListener(onclicklister);
                    textVlist.add(myip12);
                    
                }
                if(country.contains("United Kingdom")
                		|| country.contains(getContext().getString(R.string.yinguo)))
                {
                    TextView ipname1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile,null,false);
                    ipname1.setText(getContext().getString(R.string.recomment));
                    ll.addView(ipname1);
                    
                    TextView myip11 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                    myip11.setText("eu.solarportal.example");
                    myip11.setOnClickListener(onclicklister);
                    ll.addView(myip11);
                    textVlist.add(myip11);
                }
                if(country.contains("Australia")
                		|| country.contains(getContext().getString(R.string.aodaliya)))
                {
                    TextView ipname1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile,null,false);
                    ipname1.setText(getContext().getString(R.string.recomment));
                    ll.addView(ipname1);
                    
                    TextView myip11 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                    // The first Australian entry comes from ServerConfig rather than a literal, so
                    // it follows whatever domain that class returns.
                    myip11.setText(ServerConfig.getAuNetecoDomainName());
                    ll.addView(myip11);
                    myip11.setOnClickListener(onclicklister);
                    textVlist.add(myip11);
                    
                    ll.addView(getLayoutInflater().inflate(R.layout.myipdialog_view,null,false));
                    
                    TextView myip12 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                    myip12.setText("au1.solarportal.example");
                    ll.addView(myip12);
                    myip12.setOnClickListener(onclicklister);
                    textVlist.add(myip12);
                }
                
            }
        
        }
        String[] ips_list = null;
        // Picks the "others" resource array by build flavour. In the isAarVersion case textVlist
        // is always empty here, because recommendations are only built in the other branch.
        if(SolarApplication.isAarVersion)
        {
            ips_list=getContext().getResources().getStringArray(R.array.ips_lists_china);
        }
        else
        {
            ips_list=getContext().getResources().getStringArray(R.array.ips_lists_other);
        }
        for(int j=0;j<textVlist.size();j++)
        {
            String content = textVlist.get(j).getText().toString();
            for(int i=0;i<ips_list.length;i++)
            {
                if(content.equals(ips_list[i]))
                {
                    // Matched entries are blanked in place instead of removed, which keeps the
                    // array length. Later loops skip blanks. The comparison is exact, so it is
                    // case-sensitive.
                    ips_list[i] = "";
                }
            }
        }
        if(ips_list.length>0)
        {
            TextView ipname1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile,null,false);
            ipname1.setText(getContext().getString(R.string.others));
            ll.addView(ipname1);            
        }
        // num counts blanked entries. Example: 5 entries with 1 blank gives separators only after
        // the first three shown entries.
        int num = 0;
        int shown = 0;
        for(int i=0;i<ips_list.length;i++)
        {
            if(ips_list[i].equals(""))
            {
                num++;
            }
        }
        for(int i=0;i<ips_list.length;i++)
        {
            if(ips_list[i].equals(""))
            {
                
            }
            else
            {
                
                TextView otherip11 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip,null,false);
                otherip11.setText(ips_list[i]);
                ll.addView(otherip11);
                otherip11.setOnClickListener(onclicklister);
                shown++;
                // ips_list.length-num is the number of visible entries. A separator follows each
                // shown entry except the last shown one.
                if(shown<(ips_list.length-num))
                {
                    ll.addView(getLayoutInflater().inflate(R.layout.myipdialog_view,null,false));
                }
            }
        }
        
        // Validation runs only when the field gains focus with text in it, and it only shows a
        // toast; the text is never changed or rejected.
        etIP.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus && !TextUtils.isEmpty(etIP.getText().toString()))
                {
                    //为IP正则表达式
                    Pattern patternIp = Pattern.compile("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");
                    //为域名正则表达式
                    Pattern patternDomain = Pattern.compile("^(([A-Za-z0-9~-]+)\\.)+([A-Za-z0-9~\\/-])+$");
                    //域名无协议
                    String url = etIP.getText().toString();
                    // The IP pattern has no anchors and is used with find, so text that contains a
                    // dotted address anywhere passes. The domain pattern is anchored with ^ and $,
                    // so it must match the whole text.
                    if(!patternIp.matcher(url).find() && !patternDomain.matcher(url).find()){
                        Toast.makeText(getContext(), getContext().getString(R.string.please_input_right_address), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
    
    public EditText getEditip()
    {
        return etIP;
    }
    
    /**
     * Moves the trimmed field text to the front of the recent-address history, keeps at most three
     * entries, and saves the result. Call it only after setDialogData has created etIP.
     */
    public void setSp()
    {
        // Empty or whitespace-only input leaves the stored history untouched.
        if(etIP.getText().toString().trim().equals(""))
        {
            return;
        }
        if(lastips!=null&&!lastips.equals(""))
        {
            String[] ips_list=lastips.split("_");
            // Holds three slots; stored entries beyond the third are dropped. Unfilled slots stay
            // null, and a null never equals the entered text.
            String nu[] = new String[3];
            for(int i=0;i<ips_list.length&&i<nu.length;i++)
            {
                nu[i] = ips_list[i];
            }
            boolean isOld = false;
            // The old front entry is saved before nu[0] is overwritten, because it has to move to
            // slot 1 when a later entry is promoted.
            String first = nu[0];
            for(int i=0;i<nu.length;i++)
            {
                if(etIP.getText().toString().trim().equals(nu[i]))
                {
                    isOld = true;
                    nu[0] = etIP.getText().toString().trim();
                    if(i==0)
                    {
                        
                    }
                    else
                    {
                        // Shifts the entries that sat before the match down by one. Example:
                        // [A,B,C] with C entered gives nu[0]=C, then i=1 copies B into slot 2, and
                        // nu[1]=A, ending with [C,A,B]. With B entered, i becomes 0, the loop is
                        // skipped, and the result is [B,A,C].
                        i--;
                        while(i>0)
                        {
                            nu[i+1] = nu[i];
                            --i;
                        }
                        nu[1] =first;                        
                    }
                    break;
                }
                
            }
            // A new address shifts every entry right and drops the last one. Example: [A,B,C] plus
            // D gives [D,A,B].
            if(!isOld)
            {
                for(int i=nu.length-1;i>0;i--)
                {
                    nu[i] = nu[i-1];
                }
                nu[0] = etIP.getText().toString().trim();
            }
            // The string is rebuilt from the slots, stopping at the first null. [D,A,null] becomes
            // "D_A_", and that trailing underscore disappears when the value is split on the next
            // load.
            lastips = "";
            for(int i=0;i<nu.length;i++)
            {
                if(nu[i]!=null)
                {
                    if(i<nu.length-1)
                    {
                        lastips = lastips + nu[i]+"_";
                    }
                    if(i==nu.length-1)
                    {
                        lastips = lastips + nu[i];
                    }
                }
                else
                {
                    break;
                }
            }
            
        }
        // Covers no loaded history, including the isAarVersion case where lastips was never read,
        // so only the current entry is stored.
        if(lastips==null||lastips.equals(""))
        {
            lastips = etIP.getText().toString().trim();
        }
        // Saved under the same "lastips" key that setDialogData reads.
        PreferencesUtils.getInstance().putString2("lastips", lastips);
    }
    
}
