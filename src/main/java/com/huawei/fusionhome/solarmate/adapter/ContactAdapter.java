/*
 * Shows a list of key/value string pairs, with the key in the country field and the value in the
 * email field. Taps on the email field go to a ButtonClickListener that is supplied with the data,
 * and the tapped row's position is stored as that field's tag.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.StringPair;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends BaseAdapter implements View.OnClickListener {
    private List<StringPair> contacts;
    private Context context;
    private ButtonClickListener clickListener;

    /**
     * Copies the pairs into an internal list, so later changes to the caller's list only show
     * after the next call. The listener is replaced on every call and must not be null, since
     * onClick calls it without a check.
     */
    public void setContacts(List<StringPair> contacts, ButtonClickListener listener) {
        clickListener = listener;
        if(this.contacts == null){
            this.contacts = new ArrayList<>();
        }
        this.contacts.clear();
        this.contacts.addAll(contacts);
        this.notifyDataSetChanged();
    }

    public ContactAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Zero until setContacts has been called at least once.
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ContactViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.connect_lsit_item,null,false);
            viewHolder = new ContactViewHolder();
            viewHolder.countryText = (TextView) convertView.findViewById(R.id.country);
            viewHolder.emailText = (TextView) convertView.findViewById(R.id.email);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ContactViewHolder) convertView.getTag();
        }
        StringPair pair = contacts.get(position);
        viewHolder.countryText.setText(pair.getKey());
        viewHolder.emailText.setText(pair.getValue());
        // The adapter itself handles the click, and the tag set next holds this row's position, so
        // the listener can tell rows apart through view.getTag().
        viewHolder.emailText.setOnClickListener(this);
        viewHolder.emailText.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Passes on the tapped email field, whose tag is the Integer row position.
        clickListener.buttonListener(v);
    }

    class ContactViewHolder{
        public TextView countryText;
        public TextView emailText;
    }
    public interface ButtonClickListener{
        void buttonListener(View view);
    }
}
