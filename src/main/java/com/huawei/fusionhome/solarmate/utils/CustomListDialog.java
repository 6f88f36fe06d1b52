/*
 * Shows a list of scan results, each row with four on/off icons and a text line, above a title, a
 * message and one confirm button. Callers set the texts and the confirm listener before the first
 * show, because onCreate copies them into the views only once; later setter calls do not refresh
 * views already shown. The inner adapter draws rows straight from the list passed to the
 * constructor. The button only forwards to the listener and does not close the dialog.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.IvScanInfo;

import java.util.ArrayList;
import java.util.List;

public class CustomListDialog extends Dialog {
    private Context context;
    private String title;
    private String message;
    private ItemAdapter itemAdapter;
    private List<IvScanInfo> items = new ArrayList<IvScanInfo>();
    private TextView titleTv;
    private TextView messageTv;
    private String postivebuttonText;
    private ConfirmListener yesConfirmListener;
    private Button yesBtn;
    private ListView lv;


    public CustomListDialog(Context context,List<IvScanInfo> items) {
        super(context);
        this.context = context;
        // The list reference is kept as passed and later handed to the adapter, so the rows come
        // from that same list object.
        this.items = items;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.custom_dialog_listview);
        this.setCanceledOnTouchOutside(false);
        // 初始化xml布局控件
        findViews();
        // 文本赋值
        bindTexts();
        // 绑定点击事件
        bindClickListener();
        // 绑定数据, 创建适配器
        itemAdapter = new ItemAdapter(context,items);
        // Needs findViews to have run first, since lv is null until then.
        lv.setAdapter(itemAdapter);
    }

    // 绑定事件
    private void bindClickListener() {
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the button do nothing; either way the dialog stays open
                // unless the listener closes it.
                if (yesConfirmListener != null) {
                    yesConfirmListener.onConfirm();
                }
            }
        });
    }

    // 绑定文本内容
    private void bindTexts() {
        // A null field keeps whatever text the layout defines for that view.
        if (title != null)
            titleTv.setText(title);
        if (message != null)
            messageTv.setText(message);
        if (postivebuttonText != null) {
            yesBtn.setText(postivebuttonText);
        }

    }

    // 控件xml布局文件
    private void findViews() {
        yesBtn = (Button) findViewById(R.id.btn_yes);
        titleTv = (TextView) findViewById(R.id.title);
        messageTv = (TextView) findViewById(R.id.message);
        lv = (ListView) findViewById(R.id.dialog_lv);

    }


    /**
     * A null text keeps the previous button text, which is the layout's default if none was ever
     * set; the listener is replaced even when null.
     */
    public void setConfirmButton(String text, ConfirmListener listener) {
        if (text != null)
            postivebuttonText = text;
        this.yesConfirmListener = listener;
    }


    public class ItemAdapter extends BaseAdapter {
        private List<IvScanInfo> items = new ArrayList<IvScanInfo>();
        private LayoutInflater inflater;
        private Context context;

        public ItemAdapter(Context context, List<IvScanInfo> items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list yields zero rows instead of an exception.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder v;
            // Row views are recycled: a new row is inflated and its views cached in a ViewHolder
            // tag, while a reused row fetches that tag instead of searching its views again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.custom_dialog_item, null);
                v = new ViewHolder();
                v.iconOne = (ImageView) convertView.findViewById(R.id.iv_di1);
                v.iconTwo = (ImageView) convertView.findViewById(R.id.iv_di2);
                v.iconThree = (ImageView) convertView.findViewById(R.id.iv_di3);
                v.iconFour = (ImageView) convertView.findViewById(R.id.iv_di4);
                v.messageView = (TextView) convertView.findViewById(R.id.tv_msg);
                convertView.setTag(v);
            } else {
                v = (ViewHolder) convertView.getTag();
            }
            // A flag of exactly 1 shows the selected drawable; any other value, such as 0 or 2,
            // shows the unselected one.
            v.iconOne.setImageResource(items.get(position).getIvId1() == 1 ? R.drawable.select : R.drawable.unselect);
            v.iconTwo.setImageResource(items.get(position).getIvId2() == 1 ? R.drawable.select : R.drawable.unselect);
            v.iconThree.setImageResource(items.get(position).getIvId3() == 1 ? R.drawable.select : R.drawable.unselect);
            v.iconFour.setImageResource(items.get(position).getIvId4() == 1 ? R.drawable.select : R.drawable.unselect);
            // Turns the two-character sequence backslash-n in the name into a real line break, so
            // a name stored literally as Line1\nLine2 shows on two lines.
            v.messageView.setText(items.get(position).getName().replace("\\n","\n"));

            return convertView;
        }

        class ViewHolder {
            public ImageView iconOne;
            public ImageView iconTwo;
            public ImageView iconThree;
            public ImageView iconFour;
            public TextView messageView;
        }

    }


    public interface ConfirmListener {
        void onConfirm();
    }

    public void setTitleText(String message) {
        this.title = message;
    }

    public void setMessageText(String message) {
        this.message = message;
    }

}
