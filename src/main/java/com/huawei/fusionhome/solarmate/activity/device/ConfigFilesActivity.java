/*
 * Lists the imported configuration files stored in the app database and lets the user either pick
 * one to import or mark one as the default. initData loads the names on a background task, marks
 * each against the name saved under the "choose_config_name" preference, and hands the list to
 * ConfigListAdapter. Each row offers two actions behind a confirmation dialog: tapping the name
 * finishes the screen with that name in the "chooseItemName" extra, while tapping the default area
 * saves the name to the preference and redraws the list. Leaving through the head-bar back or the
 * back key also returns the last name the user touched, if any.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.database.AppDatabaseImpl;
import com.huawei.fusionhome.solarmate.entity.ImportConfig;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.utils.HeadBarHelper;
import com.huawei.fusionhome.solarmate.utils.PreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the config list; configName holds the last name the user tapped or set as default, and it
 * is what gets returned to the caller.
 */
public class ConfigFilesActivity extends MateBaseActivity {

    private ListView configs;

    private ConfigListAdapter configAdapter;

    /**
     * Built on the background thread and read by the default-setting dialog, so it stays null
     * until the query returns a non-null list.
     */
    private List<ConfigItem> items;

    private String configName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_configs);
        // The back listener returns configName only when one was chosen; with no choice the screen
        // simply finishes and no result is set here.
        HeadBarHelper.setHeadBar(this, getString(R.string.fh_back), true, getString(R.string.config_list), "", false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!TextUtils.isEmpty(configName)){
                            setResult(Activity.RESULT_CANCELED,new Intent().putExtra("chooseItemName",configName));
                        }
                        finish();
                    }
                }, null);
        configs = (ListView)findViewById(R.id.import_list);
        configAdapter = new ConfigListAdapter();
        configs.setAdapter(configAdapter);

        initData();
    }

    /**
     * Shows a loading dialog, queries on a worker thread and fills the adapter on the main thread
     * once the query is done.
     */
    private void initData() {
        final Dialog loadingDialog = DialogUtil.showLoadingDialog(this);
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                List<ImportConfig> allConfigs = AppDatabaseImpl.getInstance().queryAllImportInfo();
                // A null query result leaves items null, and setItems(null) then shows an empty
                // list.
                if(allConfigs != null){
                    items = new ArrayList<>();
                    String chooseName = PreferencesUtils.getInstance().getString("choose_config_name");
                    for(ImportConfig config : allConfigs){
                        ConfigItem item = new ConfigItem();
                        // Only an exact name match against the stored default marks an item
                        // selected, so at most the entries sharing that one name are flagged.
                        if(chooseName.equals(config.getName())){
                            item.selected = true;
                        }else {
                            item.selected = false;
                        }
                        item.name = config.getName();
                        items.add(item);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                loadingDialog.dismiss();
                // Runs on the main thread, so the adapter is touched only there even though items
                // was built in the background.
                configAdapter.setItems(items);
            }
        }.execute();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the head-bar back: hands back configName when set, then finishes and consumes
        // the key so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if(!TextUtils.isEmpty(configName)){
                setResult(Activity.RESULT_CANCELED,new Intent().putExtra("chooseItemName",configName));
            }
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    private static class ConfigItem{
        public String name;
        public boolean selected;
    }

    /**
     * Keeps its own copy of the rows; setItems clears and refills that copy, so later changes to
     * the activity's list show only after another setItems call.
     */
    private class ConfigListAdapter extends BaseAdapter {

        private List<ConfigItem> items;

        public void setItems(List<ConfigItem> items) {
            if(this.items == null) {
                this.items = new ArrayList<>();
            }
            this.items.clear();
            if(items != null) {
                this.items.addAll(items);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Reports zero rows until setItems has run once.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses rows through a view holder stored in the view tag and rebinds the text, icon and
         * both click listeners for the given position on each call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ConfigViewHolder holder;
            if(convertView == null) {
                convertView = LayoutInflater.from(ConfigFilesActivity.this).inflate(R.layout.choose_config_item,null,false);
                holder = new ConfigViewHolder();
                holder.defaultLayout = (LinearLayout) convertView.findViewById(R.id.ll_set_default);
                holder.nameView = (TextView) convertView.findViewById(R.id.config_name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.choose_img);
                holder.descView = (TextView)convertView.findViewById(R.id.choose_desp);
                convertView.setTag(holder);
            }else {
                holder = (ConfigViewHolder) convertView.getTag();
            }
            final ConfigItem item = items.get(position);
            holder.nameView.setText(item.name);
            // The tick is driven by the stored preference, read again for each row, not by
            // ConfigItem.selected; that is why re-calling setItems after a new default is enough
            // to move it.
            if(!TextUtils.isEmpty(item.name) && item.name.equals(PreferencesUtils.getInstance().getString("choose_config_name"))){
                holder.iconView.setImageResource(R.drawable.choise);
                holder.descView.setText(R.string.default_import);
            }else if(items != null && items.size() == 1){
                holder.iconView.setImageResource(R.drawable.choise);
                holder.descView.setText(R.string.default_import);
            }else{
                holder.iconView.setImageResource(R.drawable.no_choise);
                holder.descView.setText(R.string.setting_default_import);
            }
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the name before the dialog opens, so backing out later still returns
                    // it even if the user cancels the dialog.
                    configName = items.get(position).name;
                    DialogUtil.createTwoButtonDialog(context, "",  getString(R.string.ensureimportfile),getString(R.string.make_sure), getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Returns the chosen name under "chooseItemName" with RESULT_CANCELED,
                            // the same code the back paths use.
                            setResult(Activity.RESULT_CANCELED,new Intent().putExtra("chooseItemName",configName));
                            finish();
                        }
                    });
                }
            });

            holder.defaultLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.createTwoButtonDialog(context, "",  getString(R.string.change_old_config),getString(R.string.make_sure), getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the entry at this row's position is written to the preference;
                            // the loop skips every other index.
                            if(ConfigFilesActivity.this.items!=null){
                                for (int i=0;i<ConfigFilesActivity.this.items.size();i++){
                                    if(i == position){
                                        ConfigItem ci = ConfigFilesActivity.this.items.get(i);
                                        configName = ci.name;
                                        PreferencesUtils.getInstance().putString2("choose_config_name",configName);
                                    }
                                }
                                // Resets the adapter so every visible row reloads the preference
                                // and the tick moves to the new default.
                                configAdapter.setItems(ConfigFilesActivity.this.items);
                            }
                        }
                    });
                }
            });

            return convertView;
        }

        class ConfigViewHolder{
            public LinearLayout defaultLayout;
            public TextView nameView;
            public TextView descView;
            public ImageView iconView;
        }
    }
}
