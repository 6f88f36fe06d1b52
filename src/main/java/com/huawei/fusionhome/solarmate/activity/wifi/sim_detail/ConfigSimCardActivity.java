/*
 * Lets the user view and change four SIM access-point settings, each stored as text on the
 * connected device. On creation the screen registers a receiver and asks ConnectService for a
 * read. The reply, a four-element array under action "read_sim_4g_in", fills the fields edit0 to
 * edit3 in index order. On commit, each field is marked in mSend, then written through
 * ConnectService, and its reply comes back under action "152" to "155". Each reply updates mSend,
 * and check() re-enables the button and shows results once no field is still pending.
 */
package com.huawei.fusionhome.solarmate.activity.wifi.sim_detail;

import android.support.v4.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.regex.Pattern;

/**
 * 配置4G SIM卡的接入点参数
 */
public class ConfigSimCardActivity extends MateBaseActivity implements View.OnClickListener
{

	/**
	 * These indices are shared by mSend, the read result array and the write reply actions. Each
	 * one names the same field in all three.
	 */
	private final int TAG_SIM_ACCESS_POINT = 0;
	private final int TAG_SIM_ACCESS_POINT_NUMBER = 1;
	private final int TAG_SIM_ACCESS_POINT_USER = 2;
	private final int TAG_SIM_ACCESS_POINT_PASS = 3;

	/**
	 * 监听回调信息
	 */
	private BroadcastReceiver mInnerReceier = new BroadcastReceiver()
	{
		// Read replies fill the fields. Write replies are told apart by action, one action per
		// field.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			switch (action)
			{
				case "read_sim_4g_in":
					dealWithReadData(intent);
					break;
				case "152":
				case "153":
				case "154":
				case "155":
					dealWithWriteData(action, intent);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 发送信息结构:发送成功3，发送中1，发送失败2，重置为0
	 */
	private int[] mSend = new int[]{0, 0, 0, 0};
	/**
	 * Runs the delayed re-read after a successful write. Its queue is cleared in onDestroy so no
	 * read fires after the screen is gone.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sim_card4g);
		initTitle(this, getString(R.string.access_point_setting), null);
		initView();
		// readDetail registers the receiver before it starts the read, so the reply cannot arrive
		// before anything is listening for it.
		readDetail();
	}

	/**
	 * The right header view is hidden and gets the passed listener, which is null here. The left
	 * view closes the screen.
	 */
	public void initTitle(Activity activity, String titleName, View.OnClickListener onClickListener)
	{
		TextView tv_head_left = ((TextView) activity.findViewById(R.id.tv_head_left));
		TextView tv_head_mid = ((TextView) activity.findViewById(R.id.tv_head_mid));
		TextView tv_head_right = ((TextView) activity.findViewById(R.id.tv_head_right));
		tv_head_right.setVisibility(View.GONE);
		tv_head_left.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		tv_head_mid.setText(titleName);
		tv_head_right.setOnClickListener(onClickListener);
	}

	/**
	 * 初始化数据
	 */
	private void readDetail()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("read_sim_4g_in");

		intentFilter.addAction("152");
		intentFilter.addAction("153");
		intentFilter.addAction("154");
		intentFilter.addAction("155");

		// This registration is undone in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mInnerReceier, intentFilter);

		readData();
	}

	/**
	 * 读取数据
	 */
	private void readData()
	{
		showProgressDialog();
		Intent connectService = new Intent(context, ConnectService.class);
		// TAG 1086 asks the service for the read. The progress dialog stays open until
		// dealWithReadData receives the reply.
		connectService.putExtra("TAG", 1086);
		startService(connectService);
	}

	/**
	 * 初始化视图
	 */
	private void initView()
	{
		findViewById(R.id.port_commit).setOnClickListener(this);

		EditText editText = (EditText) findViewById(R.id.edit0);
		fixEditable(editText);

		EditText editText1 = (EditText) findViewById(R.id.edit1);
		fixEditable(editText1);

		EditText editText2 = (EditText) findViewById(R.id.edit2);
		fixEditable(editText2);

		EditText editText3 = (EditText) findViewById(R.id.edit3);
		fixEditable(editText3);
	}

	/**
	 * Adds a watcher that strips characters in the range U+4E00 to U+9FA5 from the field as they
	 * are typed or set.
	 */
	private void fixEditable(final EditText editText)
	{
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				Logger2.error(TAG, "beforeTextChanged:" + s.length());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// 输入中含有中文字符时删除该中文字符
				char[] chars = s.toString().toCharArray();
				// On the first character in the range U+4E00 to U+9FA5, that character is removed
				// from the text and the scan stops. setText re-enters this watcher, so the check
				// repeats until no such character is left.
				for (int i = 0; i < chars.length; i++)
				{
					char aChar = chars[i];
					String string = new String(String.valueOf(aChar));
					if (Pattern.compile("[\u4e00-\u9fa5]").matcher(string).matches())
					{
						String text = editText.getText().toString();
						// The index i from s matches the field's current text. For example, "ab中c"
						// finds the character at i=2 and becomes "abc". The cursor is then moved
						// to the end.
						editText.setText(text.substring(0, i) + text.substring(i + 1));
						editText.setSelection(editText.getText().toString().length());
						break;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				Logger2.error(TAG, "onTextChanged:" + s.length());
			}
		});
	}

	/**
	 * 发送数据
	 */
	private void sendData()
	{
		// The button stays disabled until check() finds no field still marked pending.
		findViewById(R.id.port_commit).setEnabled(false);
		showProgressDialog();

		// 重置数据
		mSend = new int[]{0, 0, 0, 0};

		String value0 = ((EditText) findViewById(R.id.edit0)).getText().toString();
		String value1 = ((EditText) findViewById(R.id.edit1)).getText().toString();
		String value2 = ((EditText) findViewById(R.id.edit2)).getText().toString();
		String value3 = ((EditText) findViewById(R.id.edit3)).getText().toString();

		// Status per field is 0 not sent, 1 pending, 2 failed and 3 done. Only non-empty fields
		// of at most 30 characters are marked pending; longer ones are marked failed, and empty
		// ones stay 0 and count as finished. All marks are set before any write starts.
		if (!TextUtils.isEmpty(value0))
		{
			mSend[TAG_SIM_ACCESS_POINT] = value0.length() <= 30 ? 1 : 2;
		}
		if (!TextUtils.isEmpty(value1))
		{
			mSend[TAG_SIM_ACCESS_POINT_NUMBER] = value1.length() <= 30 ? 1 : 2;
		}
		if (!TextUtils.isEmpty(value2))
		{
			mSend[TAG_SIM_ACCESS_POINT_USER] = value2.length() <= 30 ? 1 : 2;
		}
		if (!TextUtils.isEmpty(value3))
		{
			mSend[TAG_SIM_ACCESS_POINT_PASS] = value3.length() <= 30 ? 1 : 2;
		}
		// The field addresses are 16 apart and each write passes length 16. The flag sent as
		// "expert_name" matches the reply action the receiver maps back to a field.
		sendData(43500, 16, value0, 152);
		sendData(43516, 16, value1, 153);
		sendData(43532, 16, value2, 154);
		sendData(43548, 16, value3, 155);
		// This call handles the case where nothing is pending. If all fields are empty, all marks
		// stay 0 and the success toast shows at once. A field over 30 characters is marked 2 and
		// shows its failure toast without any write being sent.
		check();
	}

	/**
	 * 发送数据edit
	 */
	private void sendData(int address, int mLength, String value, int flag)
	{
		// Uses the same rule as the marks in sendData(). Empty or over-long values start no write,
		// so their marks are never changed by a reply.
		if (value != null && value.length() <= 30 && value.length() != 0)
		{
			Intent connectService = new Intent(context, ConnectService.class);
			connectService.putExtra("TAG", 1069);
			connectService.putExtra("value", value);
			connectService.putExtra("expert_name", flag);
			connectService.putExtra("1070", address + "");
			connectService.putExtra("1071", mLength + "");
			startService(connectService);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.port_commit:
				sendData();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mInnerReceier);
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 处理发送返回的数据
	 */
	private void dealWithWriteData(String action, Intent intent)
	{
		// An action outside "152" to "155" would leave key at 0. The receiver's filter admits only
		// those four write actions.
		int key = 0;
		switch (action)
		{
			case "152":
				key = TAG_SIM_ACCESS_POINT;
				break;
			case "153":
				key = TAG_SIM_ACCESS_POINT_NUMBER;
				break;
			case "154":
				key = TAG_SIM_ACCESS_POINT_USER;
				break;
			case "155":
				key = TAG_SIM_ACCESS_POINT_PASS;
				break;
			default:
				break;
		}

		Response response = (Response) intent.getSerializableExtra("RESPONSE");
		if (response != null && response.isResolveOk())
		{
			// Each successful write schedules its own re-read after 1000 ms, so up to four reads
			// can follow one commit.
			mHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					readData();
				}
			}, 1000);
			mSend[key] = 3;
		} else
		{
			mSend[key] = 2;
			Logger2.error(TAG, "deal with err write data :" + action);
		}

		check();
	}

	/**
	 * Only status 1 (pending) counts as unfinished. The statuses 0, 2 and 3 all count as done.
	 */
	private boolean checkOk(int i)
	{
		return i != 1;
	}

	/**
	 * Example: marks {3,0,2,1} keep the dialog open. When the last field's reply fails, {3,0,2,2}
	 * closes the dialog and shows failure toasts for the fields at indices 2 and 3.
	 */
	private void check()
	{
		int send0 = mSend[TAG_SIM_ACCESS_POINT];
		int send1 = mSend[TAG_SIM_ACCESS_POINT_NUMBER];
		int send2 = mSend[TAG_SIM_ACCESS_POINT_USER];
		int send3 = mSend[TAG_SIM_ACCESS_POINT_PASS];

		// 检查当前状态
		if (checkOk(send0) && checkOk(send1) && checkOk(send2) && checkOk(send3))
		{
			findViewById(R.id.port_commit).setEnabled(true);
			closeProgressDialog();
			// 展示结果
			if (send3 != 2 && send2 != 2 && send1 != 2 && send0 != 2)
			{
				Toast.makeText(ConfigSimCardActivity.this, getString(R.string.send_success), Toast.LENGTH_SHORT).show();
			} else
			{
				if (send3 == 2)
				{
					Toast.makeText(ConfigSimCardActivity.this,
							getString(R.string.access_point_pass) + " " + getString(R.string.send_failed),
							Toast.LENGTH_SHORT).show();
				}
				if (send2 == 2)
				{
					Toast.makeText(ConfigSimCardActivity.this,
							getString(R.string.access_point_user) + " " + getString(R.string.send_failed),
							Toast.LENGTH_SHORT).show();
				}
				if (send1 == 2)
				{
					Toast.makeText(ConfigSimCardActivity.this,
							getString(R.string.access_point_number) + " " + getString(R.string.send_failed),
							Toast.LENGTH_SHORT).show();
				}
				if (send0 == 2)
				{
					Toast.makeText(ConfigSimCardActivity.this,
							getString(R.string.access_point_label) + " " + getString(R.string.send_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 处理读数据
	 */
	private void dealWithReadData(Intent intent)
	{
		// A null array means the whole read failed and shows a failure toast. A null element only
		// logs, and that field keeps its current text.
		String[] result = intent.getStringArrayExtra("value");
		closeProgressDialog();

		if (result == null)
		{
			Toast.makeText(context, R.string.new_verification_failed, Toast.LENGTH_SHORT).show();
		} else
		{
			for (int i = 0, resultLength = result.length; i < resultLength; i++)
			{
				String item = result[i];
				if (item == null)
				{
					log(i);
					continue;
				}
				handleData(i, item);
			}
		}
	}

	/**
	 * 开始处理数据
	 */
	private void handleData(int i, String item)
	{
		// setText here also runs the fixEditable watcher on the read value.
		switch (i)
		{
			case TAG_SIM_ACCESS_POINT:
				((EditText) findViewById(R.id.edit0)).setText(item);
				break;
			case TAG_SIM_ACCESS_POINT_NUMBER:
				((EditText) findViewById(R.id.edit1)).setText(item);
				break;
			case TAG_SIM_ACCESS_POINT_USER:
				((EditText) findViewById(R.id.edit2)).setText(item);
				break;
			case TAG_SIM_ACCESS_POINT_PASS:
				((EditText) findViewById(R.id.edit3)).setText(item);
				break;
			default:
				break;
		}
	}

	/**
	 * 发送日志
	 */
	private void log(int i)
	{
		// Logs which field came back null. Indices outside 0 to 3 are ignored.
		switch (i)
		{
			case TAG_SIM_ACCESS_POINT:
				Logger2.error(TAG, "TAG_SIM_ACCESS_POINT" + " " + "handle err data!");
				break;
			case TAG_SIM_ACCESS_POINT_NUMBER:
				Logger2.error(TAG, "TAG_SIM_ACCESS_POINT_NUMBER" + " " + "handle err data!");
				break;
			case TAG_SIM_ACCESS_POINT_USER:
				Logger2.error(TAG, "TAG_SIM_ACCESS_POINT_USER" + " " + "handle err data!");
				break;
			case TAG_SIM_ACCESS_POINT_PASS:
				Logger2.error(TAG, "TAG_SIM_ACCESS_POINT_PASS" + " " + "handle err data!");
				break;
			default:
				break;
		}
	}
}
