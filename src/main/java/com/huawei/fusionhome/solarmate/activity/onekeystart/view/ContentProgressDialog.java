/*
 * An AlertDialog that lists OtherInverter rows under a progress bar and an "n/max" counter. The
 * layout is inflated and set in the constructor, but the list, text and progress views are looked
 * up only in show(). So setData, showConfrimButton and setContentItemClickListener work only after
 * show(); before it those fields are still null. Each row shows "SN:" plus the serial number, and
 * either a spinner while that inverter is sending or a download icon chosen by whether its
 * parameters were already sent.
 */
package com.huawei.fusionhome.solarmate.activity.onekeystart.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.onekeystart.model.OtherInverter;
import com.huawei.fusionhome.solarmate.activity.view.LinkProgressView;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ContentProgressDialog extends AlertDialog {
    private ListView content;
    private LinkProgressView progressView;
    private TextView tvProgressMsg;
    /**
     * The denominator for the progress bar and counter. It starts at 0, so setMaxListSize must
     * give it a positive value before setData is called.
     */
    private int maxListSize;

    public ContentProgressDialog(Context context) {
        super(context);
        initView();
    }

    public ContentProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        View view = View.inflate(getContext(), R.layout.content_progress_dialog, null);
        setView(view);
    }

    @Override
    public void show() {
        super.show();
        // Child views exist only once the dialog has been shown, so the lookups and the adapter
        // hookup happen here rather than in initView.
        content = (ListView) findViewById(R.id.lv_content);
        content.setAdapter(adapter);
        tvProgressMsg = (TextView) findViewById(R.id.tv_progress_msg);
        progressView = (LinkProgressView) findViewById(R.id.progress);
    }

    /**
     * setData replaces this reference with the caller's list without copying it, so the adapter
     * reads whatever list was passed last.
     */
    private List<OtherInverter> otherInverters = new ArrayList<>();

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return otherInverters.size();
        }

        @Override
        public Object getItem(int i) {
            return otherInverters.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Uses the view-holder pattern: a row is inflated only when no recycled view is
            // offered, and its child views are stored in the tag so later calls skip the
            // findViewById lookups.
            ViewHolder viewHolder;
            OtherInverter otherInverter = (OtherInverter) getItem(i);
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_other_inverter, null, false);
                viewHolder.snText = (TextView) view.findViewById(R.id.tv_sn);
                viewHolder.statusImage = (ImageView) view.findViewById(R.id.iv_status);
                viewHolder.statusProgress = (ProgressBar) view.findViewById(R.id.iv_status_bar);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.snText.setText("SN:" + otherInverter.getSn());
            boolean sendParameterAlready = otherInverter.isSendParameterAlready();
            boolean sending = otherInverter.isSending();
            // The icon is picked from the sent flag before visibility is settled, so a row that
            // stops sending shows the right icon at once.
            int downloadImageId = ImageUtils.getDownloadIcon(sendParameterAlready);
            viewHolder.statusImage.setImageResource(downloadImageId);
            // Spinner and icon are mutually exclusive: while sending, the icon is hidden and the
            // progress bar shown. Both branches set both views, so a recycled row never keeps the
            // previous row's state.
            if (sending) {
                viewHolder.statusProgress.setVisibility(View.VISIBLE);
                viewHolder.statusImage.setVisibility(View.GONE);
            } else {
                viewHolder.statusProgress.setVisibility(View.GONE);
                viewHolder.statusImage.setVisibility(View.VISIBLE);
            }
            return view;
        }
    };

    public void setData(List<OtherInverter> inverters) {
        otherInverters = inverters;
        adapter.notifyDataSetChanged();
        int size = inverters.size();
        // The percentage uses float division. For example, 3 inverters with maxListSize 10 gives 3
        // * 1f / 10 * 100 = 30, and the counter reads "3/10".
        progressView.setProgress(size * 1f / maxListSize * 100);
        tvProgressMsg.setText(size + "/" + maxListSize);
    }

    public void setMaxListSize(int maxListSize) {
        this.maxListSize = maxListSize;
    }

    /**
     * The button is looked up on every call and made visible here, so it stays hidden until a
     * caller asks for it.
     */
    public void showConfrimButton(View.OnClickListener listener) {
        Button buttom = (Button) findViewById(R.id.buttom_bt);
        buttom.setVisibility(View.VISIBLE);
        buttom.setOnClickListener(listener);
    }

    private class ViewHolder {
        public TextView snText;
        public ImageView statusImage;
        public ProgressBar statusProgress;
    }

    /**
     * content is assigned only in show(), so this must be called after the dialog has been shown.
     */
    public void setContentItemClickListener(AdapterView.OnItemClickListener listener) {
        content.setOnItemClickListener(listener);
    }
}
