/*
 * Lists upgrade zip packages found on external storage, lets the user delete one or browse for
 * one, and passes the chosen package to the host activity for upgrading. onActivityCreated shows a
 * progress dialog and starts a worker thread that walks storage recursively; each matching zip is
 * posted to mHandler, which filters packages whose path contains DCDC against dcversion, appends
 * them to allDatas (the list the adapter shows) and closes the dialog when the walk ends. Tapping
 * an item starts a register read through ConnectService; the "229" broadcast stores mDelayState
 * and opens the confirmation dialog. Confirming checks that state, unzips the package on an
 * AsyncTask and then calls upgradeIt at most once. The host activity is cast to
 * UpgradeDeviceActivity throughout, so it must be one.
 */
package com.huawei.fusionhome.solarmate.activity.device.upgrade;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.ActivityManager;
import com.huawei.fusionhome.solarmate.command.response.ReadResponse;
import com.huawei.fusionhome.solarmate.common.log.AppLogger;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.model.UpgradeFileItem;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.AppUtils;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.CommonDialog;
import com.huawei.fusionhome.solarmate.utils.DialogUtils;
import com.huawei.fusionhome.solarmate.utils.StorageUtils;
import com.huawei.fusionhome.solarmate.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 升级界面基类 **/
public abstract class BaseUpgradeFragment extends Fragment implements OnClickListener, OnItemClickListener,
    OnItemLongClickListener
{
    // ================================= 成员变量分隔栏  ================================== //
    /** 日志标识 **/
    public static final String TAG = "BaseUpgradeFragment";
    
    /**
     * Static, so it is shared by every instance; read only when a package path contains DCDC, and
     * while it is null no such package is ever added to the list.
     */
    public static String dcversion;
    
    /** 确认操作弹窗 **/
    private CommonDialog doUpgradeDialog;
    
    /** 列表数据适配 **/
    private FileItemAdapter fileItemAdapter;
    
    /** 是否升级 **/
    private boolean mIsUpdate = false;
    
    /** 是否为优化器升级 **/
    protected boolean mIsOptUpgrade = false;
    
    /** 升级标签 **/
    private TextView mUpgradeLabel;
    
    /** 布局适配 **/
    private LayoutInflater mLayoutInflater;
    
    /** 有效列表 **/
    private ListView mListView;
    
    /** 提示窗 **/
    private CommonDialog promptBox;
    
    /**
     * Set by onItemClick and read later by processItemClick once the delay-state broadcast
     * arrives; together with mPosition it carries the tapped row across that asynchronous gap.
     */
    protected AdapterView<?> mParent;
    
    protected int mPosition;
    
    /**
     * Filled from the register read in the broadcast receiver; processDelayState treats 1 and 2 as
     * blocking and any other value as allowing the upgrade.
     */
    protected int mDelayState;
    
    /**
     * Loading dialog shown after confirmation and dismissed when the unzip task finishes.
     */
    private Dialog scanDialog;
    
    /**
     * Time of the last accepted item click, in milliseconds, used for the 800 ms debounce in
     * onItemClick.
     */
    private long mItemClickTime;
    
    // ================================= 成员变量分隔栏  ================================== //
    
    // ================================= 常量分隔栏  ================================== //
    /** 扫描结束，关闭加载框 **/
    private static final int MSG_GET_ALL_DATA = 0;
    
    /** 刷新列表。显示某个升级包的信息 **/
    protected static final int MSG_UPDATE_DATA = 1;
    
    /** 删除升级文件 **/
    protected static final int MSG_DELETE_FILE = 3;
    
    // ================================= 常量分隔栏  ================================== //
    
    // ================================= 方法重载分隔栏  ================================== //
    
    // 创建视图
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        AppLogger.info(TAG, "base upgrade init view !");
        // getContentView runs before mLayoutInflater is stored, so an override must use the
        // inflater argument and not the field.
        View rootView = getContentView(inflater, container, savedInstanceState);
        mLayoutInflater = inflater;
        // initView needs a root view that contains lv_package_list, since initLocalMemoryList uses
        // that view without a null check; the label and hand-select button are optional.
        initView(rootView);
        IntentFilter filter = new IntentFilter();
        filter.addAction("229");
        // Registered with AppConfig.BROADCAST_PERMISSION, so only senders holding that permission
        // reach the receiver; onDestroy unregisters it, and the two must stay paired.
        getActivity().registerReceiver(receiver, filter, AppConfig.BROADCAST_PERMISSION, null);
        return rootView;
    }
    
    protected View getContentView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // Default layout, inflated with no parent; subclasses may override this to supply their
        // own view, which must still hold the ids initView looks up.
        return inflater.inflate(R.layout.device_upgrade_fragment_base, null);
    }
    
    /** 初始化列表显示 **/
    private void initLocalMemoryList(View rootView)
    {
        mListView = (ListView)rootView.findViewById(R.id.lv_package_list);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        fileItemAdapter = new FileItemAdapter();
        // The adapter keeps a reference to allDatas, not a copy, so the handler's changes to
        // allDatas appear after notifyDataSetChanged without calling setItems again.
        fileItemAdapter.setItems(allDatas);
        mListView.setAdapter(fileItemAdapter);
    }
    
    // ================================= 方法重载分隔栏  ================================== //
    
    // ================================= 方法定义分隔栏  ================================== //
    
    /**
     * 获取标识
     * 
     * @return 标签，无参数时为空串
     */
    protected String getLabel()
    {
        // 获取捆绑参数
        Bundle bundle = getArguments();
        // The label is stored in the arguments under the TAG string as key; with no arguments the
        // label is empty.
        return bundle == null ? "" : bundle.getString(TAG);
    }
    
    /**
     * 初始化视图
     * 
     * @param rootView
     *            根视图。初始化控件赋值
     */
    private void initView(View rootView)
    {
        // 找到升级标签控件
        mUpgradeLabel = (TextView)rootView.findViewById(R.id.tv_type);
        if (mUpgradeLabel != null)
        {
            mUpgradeLabel.setText(getLabel());
        }
        initLocalMemoryList(rootView);
        // The manual-select button is optional in the layout; when present its clicks go to
        // onClick, which opens the system file picker.
        if (rootView.findViewById(R.id.bt_hand_select) != null)
        {
            rootView.findViewById(R.id.bt_hand_select).setOnClickListener(this);
        }
    }
    
    // 设置显示内容
    public void setText(View parent, String text)
    {
        if (parent != null && text != null)
        {
            // Text is set only when the view is a TextView; any other view, or a null argument, is
            // silently ignored.
            if (TextView.class.isInstance(parent))
            {
                ((TextView)parent).setText(text);
            }
        }
    }
    
    // 面板销毁
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // 解注册广播
        getActivity().unregisterReceiver(receiver);
        // 移除所有handler消息
        mHandler.removeCallbacksAndMessages(null);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        AppLogger.info(TAG, "base upgrade on activity created!");
        // The scan starts only here, after the host activity exists, because startScanFiles casts
        // it and shows its progress dialog.
        startScanFiles();
    }
    
    private void startScanFiles()
    {
        // 显示加载数据对话框
        ((UpgradeDeviceActivity)getActivity()).showProgressDialog();
        // 线程执行扫描操作
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the main thread; getList and getFile reach the UI only through mHandler
                // messages, never by touching allDatas directly.
                AppLogger.info(TAG, "start can files for upgrade!");
                // 获取文件列表
                getList();
            }
        }).start();
    }
    
    /** 处理延迟激活状态，并显示信息 **/
    protected boolean processDelayState()
    {
        boolean result = false;
        // Returns true and shows the delay prompt when the stored state is 1 or 2, which makes the
        // confirm button in showUpgradeDialog stop before unzipping; other values return false and
        // nothing is shown.
        if ((1 == mDelayState) || (2 == mDelayState))
        {
            result = true;
            promptBox = DialogUtils.createPromptDialog(getActivity(), getString(R.string.delay_update)
                , new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        promptBox.dismiss();
                        promptBox = null;
                    }
                });
            promptBox.show();
        }
        return result;
    }
    
    protected void processItemClick()
    {
        // Uses the parent and position saved by onItemClick, so it must run after a click has been
        // recorded; the chosen file's path is given to the activity before the confirmation dialog
        // appears.
        UpgradeFileItem item = (UpgradeFileItem)mParent.getItemAtPosition(mPosition);
        // 设置升级包路径
        ((UpgradeDeviceActivity)getActivity()).setUpgradePath(item.file.getAbsolutePath());
        showUpgradeDialog(item);
    }
    
    /** 读寄存器的值 **/
    private void readRegister(int regAddress, int regNum, int tag)
    {
        // Sends the read request to ConnectService as extras: TAG 2, the register count, the
        // address offset and the tag under "value". Nothing is returned here, and the click flow
        // goes on only when the receiver gets a "229" action.
        Intent intent = new Intent(getActivity(), ConnectService.class);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", regNum);
        intent.putExtra("ADDR_OFFSET", regAddress);
        intent.putExtra("value", tag);
        AppLogger.warn(TAG, "查询延迟激活状态");
        getActivity().startService(intent);
    }
    
    // ================================= 方法定义分隔栏  ================================== //
    
    // ================================= 内部类定义分隔栏  ================================== //
    
    /** 列表视图适配 **/
    private class FileItemAdapter extends BaseAdapter
    {
        class ViewHolder
        {
            // 显示文件名
            public TextView versionView;
            
            // 显示路径
            public TextView pathView;
        }
        
        // 升级数据
        private ArrayList<UpgradeFileItem> items;
        
        public void setItems(ArrayList<UpgradeFileItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            // A null list counts as empty; getItem and getView index items directly and need
            // setItems to have been called first.
            int count = items == null ? 0 : items.size();
            return count;
        }
        
        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }
        
        @Override
        public long getItemId(int i)
        {
            return i;
        }
        
        @Override
        public View getView(int pos, View view, ViewGroup viewgroup)
        {
            // Standard holder pattern: a new row is inflated and its two text views cached in the
            // tag, and a recycled row reuses that holder.
            ViewHolder holder;
            
            // 空转视图
            if (view == null)
            {
                holder = new ViewHolder();
                // 加载布局
                view = mLayoutInflater.inflate(R.layout.item_upgrade_package, null, false);
                // 赋值版本标
                holder.versionView = (TextView)view.findViewById(R.id.tv_package_version);
                // 赋值路径
                holder.pathView = (TextView)view.findViewById(R.id.tv_package_path);
                // 保存持有者
                view.setTag(holder);
            }
            else
            {
                // 获取已有的持有者，复用
                holder = (ViewHolder)view.getTag();
            }
            // 填充内容
            UpgradeFileItem fileItem = items.get(pos);
            // Rows show the file name and its absolute path; a null entry leaves the recycled
            // row's old text in place.
            if (fileItem != null)
            {
                // 填充标签
                holder.versionView.setText(fileItem.file.getName());
                // 填充路径
                holder.pathView.setText(fileItem.file.getAbsolutePath());
            }
            
            return view;
        }
    }
    
    /**
     * Subclasses supply their own upgrade label text for the given context.
     */
    public abstract String getUpgradeLabel(Context ctx);
    
    // ================================= 内部类定义分隔栏  ================================== //
    
    // ================================= 待处理代码分隔栏  ================================== //
    /** 扫描计数 **/
    int scannedFileCount = 0, directoryCount = 0;
    
    /** 首轮扫描标记 **/
    boolean firstCome = true;
    
    /** 确保文件不重复 **/
    ArrayList<String> name = new ArrayList<String>();
    
    /** 升级文件列表 **/
    ArrayList<UpgradeFileItem> allDatas = new ArrayList<UpgradeFileItem>();
    
    /** 获取所有数据。扫描存储器中的升级包 **/
    private List<Map<String, Object>> getList()
    {
        AppLogger.info(TAG, "get list in base upgrade!");
        List<Map<String, Object>> tempData = new ArrayList<Map<String, Object>>();
        
        // "mounted" is the value of Environment.MEDIA_MOUNTED; when storage is not mounted nothing
        // is scanned, but the done message is still sent so the progress dialog closes.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            // 存储器路径
            String path = "";
            // 若是从升级引导跳转的话
            if (UpgradeDeviceActivity.mIsFromUpgradeTipBase)
            {
                // 应用目录
                path = StorageUtils.getRootPath() + File.separator + "FusionHome" + File.separator;
            }
            else
            {
                // 默认存在SD卡数据
                try
                {
                    path = Environment.getExternalStorageDirectory().getCanonicalPath();
                }
                catch (IOException e)
                {
                    AppLogger.error(TAG, "SDFile exception");
                }
            }
            // 扫描该文件夹
            tempData = getFile(new File(path));
        }
        // 扫描结束，关闭加载框
        mHandler.sendEmptyMessage(MSG_GET_ALL_DATA);
        return tempData;
    }
    
    /** 递归遍历方法 **/
    protected List<Map<String, Object>> getFile(File file)
    {
        // Returns null only when listFiles throws; otherwise a list, possibly empty, of maps
        // holding the path of each non-hidden regular file found under this directory.
        List<Map<String, Object>> tempData = null;
        
        if (file != null)
        {
            // 列表文件
            File[] files = null;
            try
            {
                // 获取文件列表
                files = file.listFiles();
            }
            catch (Throwable e)
            {
                // 返回结果
                return tempData;
            }
            
            tempData = new ArrayList<Map<String, Object>>();
            // 目录计数
            directoryCount++;
            // 文件列表可阅读
            if (file.canRead() && files != null && files.length > 0)
            {
                // 文件集合
                File[] tmp = file.listFiles();
                // 遍历文件列表
                for (File file2 : tmp)
                {
                    // While firstCome is true, subdirectories are skipped; once the running count
                    // equals this directory's entry count, firstCome is cleared and the same
                    // directory is scanned again, now descending. Example: a root with entries
                    // a.zip, b, c.txt counts 1, 2, 3; at c.txt the count hits 3, so the root is
                    // rescanned and b is entered. Packages found in both passes are filtered by
                    // the name list, and the rescan's own return value is not merged into
                    // tempData.
                    scannedFileCount++;
                    // 若是文件隐藏
                    if (file2.isHidden())
                    {
                        // 检测文件数量
                        if (scannedFileCount == files.length && firstCome)
                        {
                            firstCome = false;
                            getFile(file);
                        }
                        continue;
                    }
                    else
                    {
                        String path = file2.getAbsolutePath();
                        // 跳过解压用的升级文件夹
                        if (path.indexOf("FusionHome" + File.separator + "upgrade") != -1)
                        {
                            // 检测文件数量
                            if (scannedFileCount == files.length && firstCome)
                            {
                                firstCome = false;
                                getFile(file);
                            }
                            continue;
                        }
                    }
                    
                    // 若为文件夹
                    if (file2.isDirectory())
                    {
                        // 检测文件数量
                        if (scannedFileCount == files.length && firstCome)
                        {
                            firstCome = false;
                            getFile(file);
                        }
                        // During the first pass directories are skipped; the descent happens in
                        // the rescan started when the count matches.
                        if (firstCome)
                        {
                            continue;
                        }
                        String fileNameTest = file2.getName();
                        // Directories whose name contains "picture" are never descended into.
                        if (fileNameTest.indexOf("picture") != -1)
                        {
                            continue;
                        }
                        // 添加文件
                        List<Map<String, Object>> listItem = getFile(file2);
                        tempData.addAll(listItem);
                    }
                    else
                    {
                        // 建立map
                        Map<String, Object> map = new HashMap<String, Object>();
                        // 获取文件路径
                        String dirPath = file2.getParent();
                        // 拼接路径
                        String path = dirPath + "/" + file2.getName();
                        // Every non-hidden file gets a map entry under "text_content", whether or
                        // not it is a package; only matching packages are sent to the handler.
                        map.put("text_content", path);
                        // 加入临时数据列表
                        tempData.add(map);
                        // 获取文件名称
                        String fileNameTest = file2.getName();
                        // 是否为升级文件
                        if (isTargetUpgradeFile(file2))
                        {
                            boolean temp = false;
                            // Linear search over the names posted so far; a match skips this file
                            // even though its path may differ.
                            if (this.name != null && this.name.size() > 0)
                            {
                                // 检查是否已添加
                                for (String nameTemp : this.name)
                                {
                                    // 检测名称
                                    if (nameTemp.equals(fileNameTest))
                                    {
                                        temp = true;
                                    }
                                }
                            }
                            // 已存在则跳过
                            if (temp)
                            {
                                continue;
                            }
                            if (this.name != null)
                            {
                                this.name.add(fileNameTest);
                            }
                            // 新建升级包属性
                            UpgradeFileItem fileItem = new UpgradeFileItem();
                            // 升级包文件为该文件
                            fileItem.file = file2;
                            // The item is handed to the main thread, where MSG_UPDATE_DATA may
                            // still drop it through the DCDC version filter; the name is recorded
                            // here either way.
                            Message msg = Message.obtain();
                            msg.obj = fileItem;
                            msg.what = MSG_UPDATE_DATA;
                            AppLogger.info(TAG, "add file in cupgrade Fragment :" + fileNameTest);
                            // 发送信息更新数据
                            mHandler.sendMessage(msg);
                        }
                    }
                    // 检测文件数量
                    if (scannedFileCount == files.length && firstCome)
                    {
                        firstCome = false;
                        getFile(file);
                    }
                }
            }
            else
            {
                // 日志
                AppLogger.warn(TAG, "文件不可读取或为空");
            }
        }
        return tempData;
    }
    
    /** 升级弹窗展示。判断延迟激活，输出升级弹窗 **/
    protected void showUpgradeDialog(final UpgradeFileItem fileItem)
    {
        // Skips when the fragment is detached or a confirmation dialog is already on screen, so
        // quick repeated triggers do not stack dialogs.
        if (getActivity() != null && (doUpgradeDialog == null || !doUpgradeDialog.isShowing()))
        {
            // 获取升级标签
            String label = getString(R.string.do_upgrade);
            // Optimizer upgrades, flagged by subclasses through mIsOptUpgrade, show a different
            // confirmation text.
            if (mIsOptUpgrade)
            {
                label = getString(R.string.fh_opt_upgrade);
            }

            doUpgradeDialog = DialogUtils.showConfirmDialog(getActivity(), "", label
                , getString(R.string.make_sure), getString(R.string.cancel), new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The delay state is checked again on confirmation; when it blocks, the
                        // prompt replaces the upgrade and nothing is unzipped.
                        boolean isShow = !processDelayState();
                        if (isShow)
                        {
                            AppLogger.logWithContext(TAG, getLabel() + "开始!", getActivity());
                            // 显示加载数据
                            scanDialog = DialogUtils.createLoadingDialog(getActivity());
                            scanDialog.show();
                            AppLogger.info(TAG, "start scan zip!");
                            // 从路径写入zip包中获取升级必要信息
                            getXmlVersionInfo(fileItem.file.getAbsolutePath());
                        }
                    }
                });
        }
    }
    
    /** 升级确认弹窗，取消时退出应用 **/
    protected void showUpgradeDialogB(final UpgradeFileItem fileItem)
    {
        // Same guard as showUpgradeDialog, but this variant skips the delay-state check and gives
        // cancel its own action.
        if (getActivity() != null && (doUpgradeDialog == null || !doUpgradeDialog.isShowing()))
        {
            // 获取升级标签
            String label = getString(R.string.do_upgrade);
            if (mIsOptUpgrade)
            {
                label = getString(R.string.fh_opt_upgrade);
            }

            doUpgradeDialog = DialogUtils.showConfirmCancelDialog(getActivity(), "", label
                , getString(R.string.make_sure), getString(R.string.cancel), new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        AppLogger.logWithContext(TAG, getLabel() + "开始!", getActivity());
                        // 显示加载数据
                        scanDialog = DialogUtils.createLoadingDialog(getActivity());
                        scanDialog.show();
                        AppLogger.info(TAG, "start scan zip!");
                        // 从路径写入zip包中获取升级必要信息
                        getXmlVersionInfo(fileItem.file.getAbsolutePath());
                    }
                }, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Cancel closes every activity in the manager's stack and closes the
                        // logger instead of just dismissing.
                        ActivityManager.getActivityManager().popAllActivity();
                        AppLogger.close();
                    }
                });
        }
    }
    
    /** 将升级包文件写的升级文件夹内 **/
    protected void writeUpgradeFile2Folder(String zipFilePath, String destinationPath)
    {
        // Subclasses may override this to place the package contents differently; the default
        // unzips the whole archive into destinationPath.
        ZipUtils.unzip(zipFilePath, destinationPath);
    }
    
    /** 从路径写入zip包中获取升级必要信息 **/
    protected void getXmlVersionInfo(final String path)
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... v)
            {
                // 获取路径
                String unzipPath = StorageUtils.getRootPath() + File.separator + "FusionHome" + File.separator
                    + "upgrade" + File.separator;
                // 升级zip文件目录
                File fileD = new File(unzipPath);
                // 文件不存在
                if (!fileD.exists())
                {
                    // 创建文件夹，失败日志
                    if (!fileD.mkdir())
                    {
                        AppLogger.info(TAG, "Mkdir Failed.");
                    }
                }
                AppLogger.info(TAG, "unzip : " + unzipPath);
                AppLogger.info(TAG, "upgradePath " + path);
                // 删除升级包文件夹
                if (!AppUtils.deleteFolder(unzipPath))
                {
                    AppLogger.warn(TAG, "delete upgrade folder failed");
                }
                writeUpgradeFile2Folder(path, unzipPath);
                return null;
            }
            
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }
            
            @Override
            protected void onPostExecute(Void v)
            {
                // Runs on the main thread after the unzip; the loading dialog is dismissed there
                // before the activity is told to upgrade.
                onUnzipFinished(v);
            }
            
            protected void onUnzipFinished(Void v)
            {
                super.onPostExecute(v);
                // 解压后关闭dialog
                if (scanDialog != null)
                {
                    // 升级dialog接口 dismiss
                    scanDialog.dismiss();
                }
                AppLogger.info(TAG, "unzip : suc");
                // 若尚未升级，开始升级
                if (!mIsUpdate && getActivity() != null)
                {
                    ((UpgradeDeviceActivity)getActivity()).upgradeIt(path);
                    mIsUpdate = true;
                }
                
            }
        }.execute();
    }
    
    /**
     * Hook called with each package that MSG_UPDATE_DATA handles, even one the DCDC filter
     * dropped; it does nothing by default.
     */
    protected void forceUpdate(UpgradeFileItem fileItem)
    {
    }
    
    /** 判断是否为目标升级源文件 **/
    protected boolean isTargetUpgradeFile(File f)
    {
        // 文件非空
        if (f == null)
        {
            return false;
        }
        // 获取当前连接的设备型号
        String devType = AppConfig.getDeviceType();
        // The prefix rule depends on the connected device type: MA devices accept only zips with
        // the MA prefix, and any other or empty type accepts only the L prefix; both checks are
        // case-sensitive.
        if (!TextUtils.isEmpty(devType) && AppConfig.isMaDevice(devType))
        {
            // 如果是MA系列，判断zip包名是否以SUN2000MA开头，为.zip结尾
            if (f.getName().endsWith(".zip") && f.getName().startsWith("SUN2000MA"))
            {
                return true;
            }
            return false;
        }
        // 普通机型且zip包名以SUN2000L为开头，为.zip结尾
        if (f.getName().endsWith(".zip") && f.getName().startsWith("SUN2000L"))
        {
            return true;
        }
        return false;
    }
    
    // ================================= 待处理代码分隔栏  ================================== //
    
    // ================================= 逻辑代码分隔栏  ================================== //
    
    /** 消息处理 **/
    protected Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the thread whose looper the handler was built with; allDatas and the adapter
            // are changed only here and in onActivityResult.
            switch (msg.what)
            {
            // 获取所有数据
                case MSG_GET_ALL_DATA:
                    // 关闭加载数据对话框
                    FragmentActivity act = getActivity();
                    // The activity may already be gone when a late scan finishes, so the dialog is
                    // closed only when it is attached.
                    if (act != null)
                    {
                        ((UpgradeDeviceActivity)act).closeProgressDialog();
                    }
                    break;
                // 刷新升级包列表
                case MSG_UPDATE_DATA:
                    // 获取该升级包文件夹
                    UpgradeFileItem fileItem = ((UpgradeFileItem)msg.obj);
                    // 获取文件路径
                    File currentFile = fileItem.file;
                    // 路径
                    String absolutePath = null;
                    // If the canonical path cannot be resolved, absolutePath stays null and the
                    // item falls into the else branch, so it is always added.
                    try
                    {
                        // 获取文件绝对路径
                        absolutePath = currentFile.getCanonicalPath();
                    }
                    catch (java.io.IOException e)
                    {
                        AppLogger.error(TAG, "currentFile exception");
                    }
                    // DCDC升级包需匹配版本
                    if (!TextUtils.isEmpty(absolutePath) && absolutePath.indexOf("DCDC") != -1)
                    {
                        AppLogger.info(TAG, "absolutePath = " + absolutePath);
                        // A DCDC package is kept only when dcversion and the path share a marker:
                        // a dcversion containing "10H" keeps a path containing "10H" and drops one
                        // with only "7H"; a null dcversion or no shared marker drops it.
                        if (dcversion != null)
                        {
                            if (dcversion.indexOf("7H") != -1 && absolutePath.indexOf("7H") != -1)
                            {
                                allDatas.add(fileItem);
                            }
                            else if (dcversion.indexOf("10H") != -1 && absolutePath.indexOf("10H") != -1)
                            {
                                allDatas.add(fileItem);
                            }
                        }
                    }
                    else
                    {
                        AppLogger.info(TAG, "absolutePath = null");
                        allDatas.add(fileItem);
                    }
                    // 使适配器数据更替
                    fileItemAdapter.notifyDataSetChanged();
                    forceUpdate(fileItem);
                    break;
                case MSG_DELETE_FILE:
                    File delFile = (File)msg.obj;
                    // A failed delete shows a toast; if the file still exists afterwards the list
                    // is left unchanged.
                    if (!delFile.delete() && getActivity() != null)
                    {
                        Toast.makeText(getActivity(), R.string.del_file_f, Toast.LENGTH_SHORT).show();
                    }
                    if (delFile.exists())
                    {
                        break;
                    }
                    // Rebuilds the list without the entries whose canonical path equals the
                    // deleted file's; match starts true, so an entry whose path cannot be resolved
                    // is dropped as well.
                    ArrayList<UpgradeFileItem> allDatasAfterDel = new ArrayList<UpgradeFileItem>();
                    for (UpgradeFileItem item : allDatas)
                    {
                        boolean match = true;
                        try
                        {
                            match = item.file.getCanonicalPath().equals(delFile.getCanonicalPath());
                        }
                        catch (IOException e)
                        {
                            AppLogger.error(TAG, "chooseFile exception");
                        }
                        if (!match)
                        {
                            allDatasAfterDel.add(item);
                        }
                    }
                    allDatas.clear();
                    allDatas.addAll(allDatasAfterDel);
                    // 使适配器数据更替
                    fileItemAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            
        }
        
    };
    
    // 广播注册
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action != null)
            {
                // Only this action is handled; a missing or failed response is logged and the
                // click flow stops, so no confirmation dialog appears.
                if (action.equals("229"))
                {
                    // 获取读取的字节
                    ReadResponse response = (ReadResponse)intent.getSerializableExtra("RESPONSE");
                    if (response == null || !response.isSuccess())
                    {
                        AppLogger.info(TAG, "failed to read delay state!");
                        return;
                    }
                    byte[] data = response.getData();
                    // The bytes from index 9 to the end are decoded by ByteUtils.bytesToInt into
                    // mDelayState before processItemClick reads the saved row.
                    byte[] res = Arrays.copyOfRange(data, 9, response.getData().length);
                    AppLogger.info(TAG, "read delay state " + ByteUtils.bytesToHex(res));
                    mDelayState = ByteUtils.bytesToInt(res);
                    processItemClick();
                }
            }
        }
    };
    
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
    {
        // 800毫秒内重复点击无效
        if ((System.currentTimeMillis() - mItemClickTime) < 800)
        {
            // Example: a click 500 ms after the last accepted one is ignored, while one at 900 ms
            // is accepted and resets the timer.
            AppLogger.warn(TAG, "click return");
            return;
        }
        mItemClickTime = System.currentTimeMillis();
        // 记录点击项
        mParent = parent;
        mPosition = position;
        
        // 读取延迟激活状态，结果经广播返回
        readRegister(35115, 1, 229);
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        final UpgradeFileItem item = (UpgradeFileItem)parent.getItemAtPosition(position);
        if (getActivity() != null)
        {
            // Confirming posts MSG_DELETE_FILE, so the file is deleted and the list updated on the
            // handler's thread, not inside the dialog callback.
            DialogUtils.showConfirmDialog(getActivity(), getString(R.string.tip_text), getString(R.string.del_upgrade_file)
                + item.file.getName() + "?", "", "", new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // 新建信息
                    Message msg = Message.obtain();
                    // 待删除文件
                    msg.obj = item.file;
                    // 删除消息
                    msg.what = MSG_DELETE_FILE;
                    // 发送消息
                    mHandler.sendMessage(msg);
                }
            });
        }
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.bt_hand_select)
        {
            selectFile();
        }
        else
        {
            // Only the hand-select button is expected here; any other view's click is just logged.
            AppLogger.warn(TAG, "onClick :" + v.toString());
        }
    }
    
    /** 文件选择函数 **/
    private void selectFile()
    {
        // Action,打开文件内容
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // 无限制
        intent.setType("*/*");
        // 可打开类型
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try
        {
            // 打开文件选择器
            startActivityForResult(intent, 1);
        }
        catch (ActivityNotFoundException ex)
        {
            Toast.makeText(getActivity(), R.string.tip_file_manager, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes or a cancelled picker are ignored here.
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 1)
        {
            // 获取URI
            Uri uri = data.getData();
            // 升级包文件
            UpgradeFileItem item = new UpgradeFileItem();
            // A URI that AppUtils cannot resolve to a file path is rejected with a toast before
            // any check is made.
            String uriPath = AppUtils.getPathFromUri(getActivity(), uri);
            if (uriPath == null)
            {
                Toast.makeText(getActivity(), R.string.upgrade_file_f, Toast.LENGTH_SHORT).show();
                return;
            }
            // 检查是否为升级文件
            if (!checkPackage(new File(uriPath)))
            {
                return;
            }
            // 赋值
            item.file = new File(uriPath);
            // A valid picked file replaces the whole list, so scanned packages vanish and only the
            // chosen one remains.
            allDatas.clear();
            allDatas.add(item);
            fileItemAdapter.notifyDataSetChanged();
        }
    }
    
    private boolean checkPackage(File file)
    {
        // Checks run in order and each failure shows its own toast: wrong name prefix or
        // extension, then an empty file, then a size above 2097152 bytes (2 MiB); only a file
        // passing all three returns true. Example: a matching 3,000,000-byte zip fails the size
        // check.
        if (!isTargetUpgradeFile(file))
        {
            Toast.makeText(getActivity(), R.string.not_inv_upgrade_file, Toast.LENGTH_SHORT).show();
        }
        else if (file.length() == 0L) // 文件空
        {
            Toast.makeText(getActivity(), R.string.empty_file, Toast.LENGTH_SHORT).show();
        }
        else if (file.length() > 2097152L)
        {
            Toast.makeText(getActivity(), R.string.file_size_not_range, Toast.LENGTH_SHORT).show();
        }
        // 非以上三种情况，检测通过
        else
        {
            return true;
        }
        return false;
    }
    
    protected String getExitLabel()
    {
        // Subclasses may override this to show a different message when the user leaves
        // mid-upgrade.
        return getResources().getString(R.string.tip_break_inv_upgrade);
    }
    
    /** 是否显示弃升操作 **/
    public boolean showExitDialog()
    {
        // Returns true by default; subclasses override it to decide whether leaving asks for
        // confirmation.
        return true;
    }
    
    // ================================= 逻辑代码分隔栏  ================================== //
}
