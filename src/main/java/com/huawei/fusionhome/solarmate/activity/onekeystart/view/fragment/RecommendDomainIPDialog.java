/*
 * Shows a dialog where the user types a server address into an edit field or picks one from lists
 * built from code. setDialogData inflates the layout and adds rows in this order: recently used
 * entries read from the "lastips" preference (a "|"-joined string), one recommended entry chosen
 * from a country string, and, unless isAarSupported holds, an "others" list of the remaining known
 * domains. ipToDomain maps each domain key to a display label. Rows show the labels, and the
 * shared click listener turns a tapped label back into its domain. setSp moves the current entry
 * to the front of that history and keeps at most three. setDialogData must run before getEditip,
 * getTextok or setSp are used, because it creates the views they read.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.config.DeviceConfig;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.utils.ImportCache;
import com.huawei.fusionhome.solarmate.utils.MachineRecognitionUtils;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IP选择自定义dialog
 */
public class RecommendDomainIPDialog extends Dialog
{
    /**
     * Shared by every recent, recommended and other row. It reads the row's text, and if that text
     * is a label in ipToDomain it swaps in the matching domain key before writing it to etIP. Raw
     * addresses from the history pass through unchanged.
     */
    private View.OnClickListener onclicklister = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            String ipview = ((TextView)v).getText().toString().trim();
            if (ipToDomain.containsValue(ipview))
            {
                ipview = getKeyByValue(ipToDomain, ipview);
            }
            etIP.setText(ipview);
            try
            {
                // Puts the cursor after the inserted text; a failure here is only logged, so the
                // text stays set.
                etIP.setSelection(ipview.length());
            }
            catch (Exception e)
            {
                Logger2.error(TAG, " msg = " + e.getMessage(), e);
            }
        }
    };
    
    /**
     * Null until setDialogData inflates the layout.
     */
    private EditText etIP;
    
    private TextView textok;
    
    /**
     * Kept as a field so deleteRecentIp can hide it once the stored history is empty.
     */
    private TextView recentUsedTextView;
    
    /**
     * Keys are server domain names and values are localized labels; it is searched by key when
     * showing rows and by value when a row is tapped.
     */
    private Map<String, String> ipToDomain = new HashMap<String, String>();
    
    /**
     * Rows added as the recommended entry; their labels are struck from the "others" list.
     */
    private ArrayList<TextView> textVlist = new ArrayList<TextView>();
    
    private Context mContext;
    
    private static final String TAG = "RecommendDomainIPDialog";
    
    /**
     * In-memory copy of the "|"-separated history; deleteRecentIp and setSp rewrite it and store
     * it back under "lastips".
     */
    private String lastips;
    
    public RecommendDomainIPDialog(Context context)
    {
        super(context);
    }
    
    /**
     * Only this constructor sets mContext and fills ipToDomain; the other two leave the map empty
     * and mContext unset.
     */
    public RecommendDomainIPDialog(Context context, int theme)
    {
        super(context, theme);
        mContext = context;
        
        ipToDomain.put(ServerConfig.getEuNetecoDomainName(), mContext.getString(R.string.domain_neteco_ouzhou));
        ipToDomain.put(ServerConfig.getAuNetecoDomainName(), mContext.getString(R.string.domain_neteco_aodaliya));
        ipToDomain.put(ServerConfig.getLocusDomainName(), mContext.getString(R.string.domain_locus_energy_usa));
        ipToDomain.put(ServerConfig.getCnNetecoDomainName(), mContext.getString(R.string.domain_fusionsolar_china));
        ipToDomain.put(ServerConfig.getIntlFusionSolarDomainName(),
            mContext.getString(R.string.domain_fusionsolar_haiwai));
        ipToDomain.put(ServerConfig.getBrNetecoDomainName(), mContext.getString(R.string.domain_neteco_baxi));
        
    }
    
    protected RecommendDomainIPDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }
    
    /**
     * @param map map
     * @param Value Value 
     * @return String
     */
    public String getKeyByValue(Map map, String Value)
    {
        // Scans every entry and returns the key whose value equals Value, or "" if none does. The
        // loop does not stop early, so if two keys share a label the last one met in the map's
        // iteration order wins.
        String Key = "";
        for (Object o : map.entrySet())
        {
            Map.Entry entry = (Map.Entry)o;
            Object val = entry.getValue();
            if (val != null && val.equals(Value))
            {
                Key = (String)entry.getKey();
            }
            
        }
        
        return Key;
        
    }
    
    public TextView getTextok()
    {
        return textok;
    }
    
    public void setDialogData(String lastip, String energyCountry)
    {
        // Layout and view lookups happen here, so every later call depends on this method having
        // run. A non-null lastip prefills the field.
        setContentView(R.layout.my_ip_dialog);
        etIP = (EditText)this.findViewById(R.id.editTextip);
        if (lastip != null)
        {
            etIP.setText(lastip);
        }
        
        textok = (TextView)this.findViewById(R.id.bt_ok);
        
        final LinearLayout ipscontent = (LinearLayout)this.findViewById(R.id.ipscontent);
        // For example, "a|b|c" yields three recent rows, each with its own delete icon.
        lastips = PreferencesUtils.getInstance().getString("lastips");
        if (lastips != null && !lastips.equals(""))
        {
            final String[] ips = lastips.split("\\|");
            recentUsedTextView = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            recentUsedTextView.setText(getContext().getString(R.string.lastchoosedip));
            // The header is shown only if the history holds more than separators.
            if (!TextUtils.isEmpty(lastips.replace("|", "")))
            {
                ipscontent.addView(recentUsedTextView);
            }
            for (int i = 0; i < ips.length; i++)
            {
                
                final LinearLayout child = (LinearLayout)getLayoutInflater().inflate(R.layout.recent_tips, null, false);
                
                final TextView ipView = (TextView)child.findViewById(R.id.ip11);
                final ImageView ipView2 = (ImageView)child.findViewById(R.id.delete_recent_ip);
                int paddingtop = SolarUtils.dpToPx(mContext, 15f);
                ipView.setPadding(paddingtop, 0, 0, 0);
                // The delete listener captures this row; the icon's tag carries the raw stored
                // entry that deleteRecentIp removes.
                final int index = i;
                ipView2.setTag(ips[i]);
                ipView2.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        deleteRecentIp(v, index, ips, ipscontent, child);
                    }
                });
                
                String ips1 = ips[i];
                // Stored entries that are known domains are shown by their label; the click
                // listener maps the label back to the domain.
                if (ipToDomain.containsKey(ips[i]))
                {
                    ips1 = ipToDomain.get(ips[i]);
                }
                ipView.setText(ips1);
                ipscontent.addView(child);
                ipView.setOnClickListener(onclicklister);
                // A divider goes between rows but not after the last one.
                if (i < ips.length - 1)
                {
                    ipscontent.addView(getLayoutInflater().inflate(R.layout.myipdialog_view, null, false));
                }
                
            }
        }
        
        ImportCache importCache = ImportCache.getInstance();
        String energyCountry2 = null;
        // The import cache's entity key takes precedence; the energyCountry argument is used only
        // when the cache has no entity or yields a null key.
        if (importCache != null && importCache.getEntity() != null)
        {
            energyCountry2 = importCache.getEntityKey();
        }
        if (energyCountry2 == null)
        {
            energyCountry2 = energyCountry;
        }
        
        //根据国家划分比例，合理用户只能看到国家所在区域的"RecommendDomain"
        if (energyCountry2 != null && !energyCountry2.equals(""))
        {
            setDomainAccordingToGridCode(ipscontent, energyCountry2);
        }
        
        // All six known domain keys. Those whose label matches a recommended row are blanked, and
        // replaceNull drops them, so the rest form the "others" list.
        String[] ip = {ServerConfig.getEuNetecoDomainName(), ServerConfig.getAuNetecoDomainName(),
            ServerConfig.getCnNetecoDomainName(), ServerConfig.getLocusDomainName(),
            ServerConfig.getIntlFusionSolarDomainName(), ServerConfig.getBrNetecoDomainName()};
        
        //其他的消除掉部分recommem域名
        if (!MachineRecognitionUtils.isAarSupported())
        {
            for (int i = 0; i < textVlist.size(); i++)
            {
                String vText = textVlist.get(i).getText().toString();
                
                for (int j = 0; j < ip.length; j++)
                {
                    // For example, if the recommended row shows the label of
                    // getCnNetecoDomainName, then ip[2] becomes "" and that domain is not repeated
                    // below.
                    if (vText.equals(ipToDomain.get(ip[j])))
                    {
                        ip[j] = "";
                    }
                }
            }
            if (ip.length > 0)
            {
                TextView otherlistTitle = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
                otherlistTitle.setText(getContext().getString(R.string.others));
                ipscontent.addView(otherlistTitle);
            }
            
            // afterIp starts as domain keys and is overwritten in place with their labels for
            // display.
            String[] afterIp = replaceNull(ip);
            for (int i = 0; i < afterIp.length; i++)
            {
                TextView ipView = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
                afterIp[i] = ipToDomain.get(afterIp[i]);
                ipView.setText(afterIp[i]);
                ipscontent.addView(ipView);
                ipView.setOnClickListener(onclicklister);
                if (i < afterIp.length - 1)
                {
                    ipscontent.addView(getLayoutInflater().inflate(R.layout.myipdialog_view, null, false));
                }
            }
        }
        
        // Shows a toast when the field gains focus while it holds non-empty text that
        // SolarUtils.isValidDomain rejects; the text itself is left as it is.
        etIP.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus
                    && !TextUtils.isEmpty(etIP.getText().toString())
                    && !SolarUtils.isValidDomain(etIP.getText().toString()))
                {
                    Toast.makeText(
                        getContext(),
                        getContext().getString(R.string.please_input_right_address),
                        Toast.LENGTH_SHORT).show();
                }
                
            }
        });
        
    }
    
    /**
     * 根据国家划分比例，合理用户只能看到国家所在区域的"RecommendDomain"
     *
     * @param ipscontent 内容
     * @param energyCountry 国家
     */
    private void setDomainAccordingToGridCode(LinearLayout ipscontent, String energyCountry)
    {
        // Branches are tested in order and the first match wins: isAarSupported, then the China,
        // Australia, Brazil and United States checks, else the getEuNetecoDomainName entry. The US
        // branch is also taken whenever DeviceConfig.isInUsSeries("") holds. Country tests are
        // substring matches on a literal or a string resource, so "South Australia" takes the
        // Australia branch. Each branch adds a header and one labelled row and records that row in
        // textVlist.
        if (MachineRecognitionUtils.isAarSupported())
        {
            TextView tText = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            tText.setText(getContext().getString(R.string.recomment));
            ipscontent.addView(tText);

            TextView ipView1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
            ipView1.setText(ipToDomain.get(ServerConfig.getIntlFusionSolarDomainName()));

            ipView1.setOnClickListener(onclicklister);
            ipscontent.addView(ipView1);
            textVlist.add(ipView1);
        }
        else if ((energyCountry.indexOf("中国") != -1)
                || (energyCountry.indexOf(getContext().getString(R.string.zhongguo)) != -1))
        {
            TextView tText = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            tText.setText(getContext().getString(R.string.recomment));
            ipscontent.addView(tText);

            TextView ipView1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
            ipView1.setText(ipToDomain.get(ServerConfig.getCnNetecoDomainName()));

            ipView1.setOnClickListener(onclicklister);
            ipscontent.addView(ipView1);
            textVlist.add(ipView1);
        }
        else if ((energyCountry.indexOf("Australia") != -1)
                || (energyCountry.indexOf(getContext().getString(R.string.aodaliya)) != -1))
        {
            TextView tText = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            tText.setText(getContext().getString(R.string.recomment));
            ipscontent.addView(tText);

            // Only this branch puts a divider between the header and its row.
            ipscontent.addView(getLayoutInflater().inflate(R.layout.myipdialog_view, null, false));

            TextView ipView1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
            ipView1.setText(ipToDomain.get(ServerConfig.getAuNetecoDomainName()));
            ipscontent.addView(ipView1);
            ipView1.setOnClickListener(onclicklister);
            textVlist.add(ipView1);
        }
        else if ((energyCountry.indexOf("Brazil") != -1)
                || (energyCountry.indexOf(getContext().getString(R.string.baxi)) != -1))
        {
            TextView tText = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            tText.setText(getContext().getString(R.string.recomment));
            ipscontent.addView(tText);

            TextView ipView1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
            ipView1.setText(ipToDomain.get(ServerConfig.getBrNetecoDomainName()));

            ipView1.setOnClickListener(onclicklister);
            ipscontent.addView(ipView1);
            textVlist.add(ipView1);
        }
        else if (DeviceConfig.isInUsSeries("") || energyCountry.indexOf("United States") != -1
                 || energyCountry.indexOf("美国") != -1)
        {
            TextView tText = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            tText.setText(getContext().getString(R.string.recomment));
            ipscontent.addView(tText);
            
            TextView ipView1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
            ipView1.setText(ipToDomain.get(ServerConfig.getLocusDomainName()));
            
            ipView1.setOnClickListener(onclicklister);
            ipscontent.addView(ipView1);
            textVlist.add(ipView1);
        }
        else
        {
            TextView tText = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_titile, null, false);
            tText.setText(getContext().getString(R.string.recomment));
            ipscontent.addView(tText);
            
            TextView ipView1 = (TextView)getLayoutInflater().inflate(R.layout.myipdialog_ip, null, false);
            ipView1.setText(ipToDomain.get(ServerConfig.getEuNetecoDomainName()));
            
            ipView1.setOnClickListener(onclicklister);
            ipscontent.addView(ipView1);
            textVlist.add(ipView1);
        }
    }
    
    /**
     * 删除一个最近使用的IP
     *
     * @param v The view on which the touch is being dispatched.
     * @param index 该IP在最近使用列表中的位置
     * @param ips 最近使用的IP列表
     * @param ipscontent ipscontent
     * @param child 要移除的子视图
     */
    private void deleteRecentIp(View v, int index, String[] ips, LinearLayout ipscontent, LinearLayout child)
    {
        //移除数据逻辑
        String removeIP = (String)v.getTag();
        // Icons without a tag are ignored, and nothing is changed.
        if (TextUtils.isEmpty(removeIP))
        {
            return;
        }
        // Only the entry equal to the removed text is dropped and the rest are joined with "|"
        // again, so "a|b" minus "b" leaves "a".
        List<String> keptIps = new ArrayList<String>(Arrays.asList(lastips.split("\\|")));
        // List.remove(Object) drops only the first equal entry, so a duplicated address loses one
        // copy per tap.
        keptIps.remove(removeIP);
        lastips = TextUtils.join("|", keptIps);
        
        // The value is persisted before the UI changes because the header check below reads it
        // back from preferences.
        PreferencesUtils.getInstance().putString2("lastips", lastips);
        
        //移除UI逻辑
        ipscontent.removeView(child);
        // Hides the recent header once the stored history holds nothing but separators; the row
        // views themselves are removed one by one above.
        if (TextUtils.isEmpty(PreferencesUtils.getInstance().getString("lastips").replace("|", "")))
        {
            recentUsedTextView.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Joins the non-empty entries with ";" and splits again, which keeps order and drops blanks.
     * For example, {"a","","b"} becomes "a;b" and then {"a","b"}. A trailing blank, as in
     * {"a",""}, gives "a;", and split discards the trailing empty part. An entry that itself
     * contains ";" would be split further.
     */
    private String[] replaceNull(String[] array)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            if (!"".equals(array[i]))
            {
                sb.append(array[i]);
                if (i != array.length - 1)
                {
                    sb.append(";");
                }
            }
        }
        
        return sb.toString().split(";");
    }
    
    public EditText getEditip()
    {
        return etIP;
    }
    
    /**
     * 首页ip历史记录
     */
    public void setSp()
    {
        // Trimmed field text becomes the newest history entry.
        String currentip = etIP.getText().toString().trim();
        if (!TextUtils.isEmpty(currentip) && !TextUtils.isEmpty(lastips))
        {
            String[] ips = lastips.split("\\|");
            if (ips.length > 0)
            {
                List<String> listIps = new ArrayList(Arrays.asList(ips));
                // An existing copy is moved rather than duplicated. For example, history "b|c|d"
                // with current "c" becomes [b,d] and then [c,b,d], giving "c|b|d".
                if (listIps.indexOf(currentip) != -1)
                {
                    listIps.remove(currentip);
                }
                listIps.add(0, currentip);
                
                lastips = "";
                int size = listIps.size();
                // Only the three newest entries are kept. For example, history "b|c|d" with a new
                // entry "e" gives [e,b,c,d], which is stored as "e|b|c".
                size = size >= 3 ? 3 : size;
                for (int i = 0; i < size; i++)
                {
                    if (i == size - 1)
                    {
                        lastips = lastips + listIps.get(i);
                    }
                    else
                    {
                        lastips = lastips + listIps.get(i) + "|";
                    }
                }
            }
        }
        // With no earlier history, the current text becomes the whole history. If both are empty,
        // "" is stored.
        if (TextUtils.isEmpty(lastips))
        {
            lastips = currentip;
        }
        PreferencesUtils.getInstance().putString2("lastips", lastips);
    }
    
}
