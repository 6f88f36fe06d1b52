/*
 * Shows support email addresses: six fixed addresses in TextViews, filled from ServerConfig, plus
 * a five-entry list of region-name and address pairs bound through ContactAdapter. Tapping a fixed
 * address (onClick) or a list row's email button (buttonListener) opens a SendEmailDialog. Its
 * copy action puts the address on the clipboard, and its send action shows a confirmation dialog
 * before handing the address to a mail app. The shared isComeFromList flag, together with the pair
 * or view id captured by showDialog, decides which address those callbacks use. onClick clears the
 * flag and buttonListener sets it, each before calling showDialog.
 */
package com.huawei.fusionhome.solarmate.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.view.OnMeasureListView;
import com.huawei.fusionhome.solarmate.activity.view.SendEmailDialog;
import com.huawei.fusionhome.solarmate.adapter.ContactAdapter;
import com.huawei.fusionhome.solarmate.config.ServerConfig;
import com.huawei.fusionhome.solarmate.entity.StringPair;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class ConnectListActivity extends MateBaseActivity implements View.OnClickListener, ContactAdapter.ButtonClickListener
{

    private TextView addressthree;

    private TextView addressone;

    private TextView addresstwo;

    private TextView addressTu;

    private TextView addressMa;

    private TextView addressCn;
    private OnMeasureListView listView;
    /**
     * Region rows for the list; intLsitData refills it, and buttonListener indexes it with the
     * tapped view's tag.
     */
    private List<StringPair> ls = new ArrayList<StringPair>();
    /**
     * True while the open dialog came from a list row, so copy and send use the StringPair rather
     * than the fixed-address view id; it is reset after a list copy or a list send.
     */
    private boolean isComeFromList;
    /**
     * Last row index read from a tapped view's tag.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_list);
        // intLsitData must run before initView, because initView hands ls to the adapter.
        intLsitData();
        initView();
    }

    private void initView()
    {
        listView = (OnMeasureListView) findViewById(R.id.counterylistview);
        addressone = (TextView) findViewById(R.id.addressone);
        addresstwo = (TextView) findViewById(R.id.addresstwo);
        addressthree = (TextView) findViewById(R.id.addressthree);
        addressTu = (TextView) findViewById(R.id.address_tu);
        addressMa = (TextView) findViewById(R.id.address_ma);
        addressCn = (TextView) findViewById(R.id.address_cn);
        TextView tv_head_mid_item = (TextView) findViewById(R.id.tv_head_mid_item);
        TextView tv_head_left_item = (TextView) findViewById(R.id.tv_head_left_item);
        tv_head_left_item.setOnClickListener(this);
        tv_head_mid_item.setText(R.string.connectionstyle);
        addressone.setOnClickListener(this);
        addresstwo.setOnClickListener(this);
        addressthree.setOnClickListener(this);
        addressCn.setOnClickListener(this);
        addressMa.setOnClickListener(this);
        addressTu.setOnClickListener(this);
        // Each fixed TextView shows the same ServerConfig address that the copy and send branches
        // later look up by its view id, so changing one mapping needs matching edits in showDialog
        // and shouEnsureDialog.
        addressone.setText(ServerConfig.getEuInverterEmail());
        addresstwo.setText(ServerConfig.getAuInverterEmail());
        addressTu.setText(ServerConfig.getTrInverterEmail());
        addressMa.setText(ServerConfig.getApSupportEmail());
        addressCn.setText(ServerConfig.getSolarServiceEmail());
        addressthree.setText(ServerConfig.getMyeTacEmail());
        ScrollView scrollView = (ScrollView) findViewById(R.id.scrolview_list);
        ContactAdapter adapter = new ContactAdapter(context);
        adapter.setContacts(ls, this);
        listView.setAdapter(adapter);
        scrollView.smoothScrollTo(0, 0);
    }


    @Override
    public void onClick(View v)
    {
        // Cleared first so the dialog opened below resolves its address from the view id, not from
        // an earlier list pair.
        isComeFromList = false;
        int id = v.getId();
        if (id == R.id.addressone)
        {
            // Passes a null pair; the dialog callbacks read the pair only when isComeFromList is
            // true.
            showDialog(null, R.id.addressone);
        }
        else if (id == R.id.addresstwo)
        {
            showDialog(null, R.id.addresstwo);
        }
        else if (id == R.id.address_tu)
        {
            showDialog(null, R.id.address_tu);
        }
        else if (id == R.id.address_ma)
        {
            showDialog(null, R.id.address_ma);
        }
        else if (id == R.id.address_cn)
        {
            showDialog(null, R.id.address_cn);
        }
        else if (id == R.id.addressthree)
        {
            showDialog(null, R.id.addressthree);
        }
        else if (id == R.id.tv_head_left_item)
        {
            // The header's left item closes the screen instead of opening a dialog.
            finish();
        }
    }


    public void intLsitData()
    {
        // Clearing first keeps the list at five entries when this runs again from onResume, rather
        // than appending duplicates.
        ls.clear();
        StringPair yinduPair =
                new StringPair(getString(R.string.yindu),
                        ServerConfig.getIndianTacEmail());
        StringPair rihanPair = new StringPair(getString(R.string.rihan),
                ServerConfig.getJapanEscEmail());
        StringPair beimeiPair =
                new StringPair(getString(R.string.beimei),
                        ServerConfig.getNaInverterEmail());
        StringPair lameiPair = new StringPair(getString(R.string.lamei),
                ServerConfig.getLaInverterEmail());
        StringPair zhongdongfeiPair =
                new StringPair(getString(R.string.zhongdongfei),
                        ServerConfig.getMeaInverterEmail());
        ls.add(yinduPair);
        ls.add(rihanPair);
        ls.add(beimeiPair);
        ls.add(lameiPair);
        ls.add(zhongdongfeiPair);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds ls in place with the same five entries each time the activity resumes.
        intLsitData();
    }

    @Override
    public void buttonListener(View v)
    {
        // The tapped view's tag must be an Integer row index; an index outside 0 to 4 would throw
        // from ls.get.
        position = (Integer) v.getTag();
        final StringPair pair = ls.get(position);
        // Only the row's email button opens the dialog; other tagged views just update position.
        if (v.getId() == R.id.email)
        {
            isComeFromList = true;
            showDialog(pair, 0);
        }
    }


    /**
     * 弹出dialog
     */
    public void showDialog(final StringPair pair, final int addressId)
    {
        // The callbacks capture pair and addressId; copy acts at once, while send goes through a
        // confirmation dialog first.
        new SendEmailDialog(context, new SendEmailDialog.OnLoginLister()
        {

            public void send()
            {
                shouEnsureDialog(pair, addressId);// 确认发送邮件

            }

            @Override
            public void copy()
            {
                // List path copies the row's own address and then clears the flag.
                if (isComeFromList)
                {
                    copyString(pair.getValue());
                    isComeFromList = false;
                    Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Fixed path maps the view id back to the same ServerConfig address the
                    // TextView shows; an unknown id copies nothing and shows no toast.
                    if (addressId == R.id.addressone)
                    {
                        copyString(ServerConfig.getEuInverterEmail());
                        Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                    }
                    else if (addressId == R.id.addresstwo)
                    {
                        copyString(ServerConfig.getAuInverterEmail());
                        Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                    }
                    else if (addressId == R.id.addressthree)
                    {
                        copyString(ServerConfig.getMyeTacEmail());
                        Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                    }
                    else if (addressId == R.id.address_tu)
                    {
                        copyString(ServerConfig.getTrInverterEmail());
                        Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                    }
                    else if (addressId == R.id.address_ma)
                    {
                        copyString(ServerConfig.getApSupportEmail());
                        Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                    }
                    else if (addressId == R.id.address_cn)
                    {
                        copyString(ServerConfig.getSolarServiceEmail());
                        Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).showIt();

    }

    public void copyString(String value)
    {
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Trims surrounding whitespace before placing the text on the clipboard.
        cmb.setText(value.trim());
    }

    public void sendEmail(String netEmailCallBackStrings)
    {
        // ACTION_SENDTO with a mailto URI targets email apps; for the address a@b the data is
        // mailto:a@b, with empty subject and body extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + netEmailCallBackStrings));
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        try
        {
            startActivity(intent);
        }
        catch (Exception ex)
        {
            // If no activity can handle the intent, the address is copied and the same copied
            // toast is shown, so the user still gets it.
            Logger2.warn("ConnectListActivity", ex.getMessage());
            copyString(netEmailCallBackStrings);
            Toast.makeText(context, R.string.sucess2, Toast.LENGTH_SHORT).show();
        }
    }

    private void shouEnsureDialog(final StringPair pair, final int addressId)
    {

        // The confirmation uses R.string.fh_send_mail_charge_confirm as its message; the one
        // listener handles every button of that dialog.
        DialogUtil.createNetworkSettingsDialog(this, getString(R.string.tip_title), getString(R.string.fh_send_mail_charge_confirm),
                "", "", new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {

                        // The middle button opens the system Wi-Fi settings instead of sending;
                        // any other button proceeds to send.
                        if (v.getId() == R.id.btn_pos_middle)
                        {
                            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            context.startActivity(i);
                        }
                        else
                        {
                            // Same routing as copy(): the list pair when isComeFromList is set,
                            // which is then cleared, otherwise the view id selects the
                            // ServerConfig address.
                            if (isComeFromList)
                            {
                                sendEmail(pair.getValue());
                                isComeFromList = false;
                            }
                            else
                            {
                                if (addressId == R.id.addressone)
                                {
                                    sendEmail(ServerConfig.getEuInverterEmail());

                                }
                                else if (addressId == R.id.addresstwo)
                                {
                                    sendEmail(ServerConfig.getAuInverterEmail());
                                }
                                else if (addressId == R.id.addressthree)
                                {
                                    sendEmail(ServerConfig.getMyeTacEmail());
                                }
                                else if (addressId == R.id.address_tu)
                                {
                                    sendEmail(ServerConfig.getTrInverterEmail());
                                }
                                else if (addressId == R.id.address_ma)
                                {
                                    sendEmail(ServerConfig.getApSupportEmail());
                                }
                                else if (addressId == R.id.address_cn)
                                {
                                    sendEmail(ServerConfig.getSolarServiceEmail());
                                }
                            }

                        }
                    }
                }, true);

    }

}
