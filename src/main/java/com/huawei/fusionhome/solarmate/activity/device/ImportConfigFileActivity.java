/*
 * Shows a screen with a back button in the title bar and a list view backed by a
 * ConfigFileAdapter. onCreate builds an empty list, hands it to the adapter, and only then fills
 * it through getAllConfigFiles, so the entries are added after setAdapter has run.
 */
package com.huawei.fusionhome.solarmate.activity.device;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.a.ConfigFileAdapter;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.entity.ConfigFile;
import com.huawei.fusionhome.solarmate.i.TitleBarHelper;

import java.util.ArrayList;

public class ImportConfigFileActivity extends MateBaseActivity {
	/**
	 * Holds the entries for lvConfigFile; it is created in onCreate before the adapter and filled
	 * afterwards by getAllConfigFiles.
	 */
	private ArrayList<ConfigFile> configFileList;
	private ListView lvConfigFile;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_import_config_file);
		context = this;
		// The back listener only calls finish(), so leaving this screen goes straight back to
		// whatever started it.
		TitleBarHelper.a(this, getResources().getString(R.string.back), true,
				getString(R.string.import_config), null, false,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}

				}, null);
		configFileList = new ArrayList<ConfigFile>();
		lvConfigFile = (ListView) findViewById(R.id.lv_import_config);
		lvConfigFile.setAdapter(new ConfigFileAdapter(context, configFileList));
		getAllConfigFiles();
	}

	/**
	 * 获取全部的配置文件
	 */
	public void getAllConfigFiles() {
		// Builds six entries, each named "PZ-001", and appends them in order; every call adds six
		// more, so calling it again stacks duplicates onto the list.
		ConfigFile file1 = new ConfigFile("PZ-001");
		ConfigFile file2 = new ConfigFile("PZ-001");
		ConfigFile file3 = new ConfigFile("PZ-001");
		ConfigFile file4 = new ConfigFile("PZ-001");
		ConfigFile file5 = new ConfigFile("PZ-001");
		ConfigFile file6 = new ConfigFile("PZ-001");

		configFileList.add(file1);
		configFileList.add(file2);
		configFileList.add(file3);
		configFileList.add(file4);
		configFileList.add(file5);
		configFileList.add(file6);
	}
}
