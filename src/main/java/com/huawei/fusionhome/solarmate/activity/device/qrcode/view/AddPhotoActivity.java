/*
 * Lets the user add either one photo or a grid of photos, by camera capture or by the picker, runs
 * `ImageRecognize` on them on worker threads, and then previews how many of the recognized serial
 * numbers can be bound. The mode is read from `PhotoUtils.isIsMultChoose()`. `PhotoUtils` also
 * holds the photo paths, the bound and pending SN lists, and the `isMLoading` / `isSLoading` flags
 * that let the Stop button end a running recognition. Worker threads report to `myhandler` with
 * message codes 0 (refresh thumbnails), 1 (a result arrived) and 2 (reset after an empty single
 * result). The handler drives a progress popup, whose finish button opens the preview popup;
 * Confirm there returns `RESULT_OK`.
 */
package com.huawei.fusionhome.solarmate.activity.device.qrcode.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.activity.MateBaseActivity;
import com.huawei.fusionhome.solarmate.activity.device.addmodel.OptimizerFileData;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.DragGridView;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.ImageRecognize;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.MyGridAdapter;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.MySingleGridAdapter;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.PhotoUtils;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.PreShowListViewAdapter;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ImageResultInfo;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.PhotoVoltaicInfo;
import com.huawei.fusionhome.solarmate.activity.device.qrcode.model.ResultInfo;
import com.huawei.fusionhome.solarmate.activity.view.SmoothLinkProgressView;
import com.huawei.fusionhome.solarmate.config.AppConfig;
import com.huawei.fusionhome.solarmate.utils.DialogUtil;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  添加图片的页面
 */
public class AddPhotoActivity extends MateBaseActivity {
    Context mContext;

    DragGridView gvSingleGridView;

    LinearLayout tvBack;

    TextView tvTitle;

    TextView tvTitleTips;

    Button btNext;

    ImageRecognize dataCodeRecognize;

    ImageRecognize multyImageRecognize;

    /**
     * Single-mode image held in a one-slot array, so that `MySingleGridAdapter` and
     * `ImageRecognize` are given the same array and see a new `matDatas[0]` without being rebuilt;
     * null means no photo yet.
     */
    Bitmap[] matDatas = { null };

    /**
     * Multi-mode thumbnails, one slot per grid position. The index matches the index in
     * `PhotoUtils.getPhotosPath()`, and a null slot is shown as an add cell.
     */
    Bitmap[] mMultyDatas = new Bitmap[16];

    MyGridAdapter mMultyAdapter;

    MySingleGridAdapter mySingleGridAdapter;

    ImageResultInfo imageResultInfo;

    ListView lvPreshowListview;

    PreShowListViewAdapter preShowAdapter;

    private Uri imageUri;

    TextView tvCamera;

    TextView tvChoosePhoto;

    List<PhotoVoltaicInfo> photoVoltaincInfos;

    /**
     * Grid position last tapped, so a photo that comes back from the camera or the picker is
     * stored in that slot.
     */
    int currentIndex = 0;

    /**
     * Number of photos expected in the current multi run; it is the denominator of the progress
     * percentage in message 1.
     */
    int multCount = 0;

    PopupWindow cameraOrPhotoView;

    PopupWindow singleProgresspop;

    PopupWindow preShowPop;

    PopupWindow multyProgresspop;

    /**
     * Seconds of simulated single-mode progress, stepped by `singlerun`; the bar shows `singlepro
     * * 10` percent, so 10 is full.
     */
    int singlepro = 0;

    /**
     * Multi-mode bar value; it starts at 2 so the bar is not empty before the first result, and it
     * is reset to 2 on every cancel.
     */
    int multypro = 2;

    /**
     * True once the single run has a result. It decides whether the popup's finish button opens
     * the preview or cancels recognition.
     */
    boolean isSFinish = false;

    boolean isMFinish = false;

    private SmoothLinkProgressView multyprogress;

    private SmoothLinkProgressView singleprogress;

    TextView tvTips;

    TextView tvStoporfinish;

    TextView tvPreshowCancle;

    TextView tvPreshowConfirm;

    FrameLayout flSinglePhoto;

    TextView tvPhotoDelete;

    DragGridView gvGridView;

    public static LinearLayout tvMultyPhotoDelete;

    public static TextView tvMultyPhotoDeleteTip;

    // 拆分多张图片时的map
    Map<Integer, ImageResultInfo> imageResultInfosMap;

    // 多选返回时的数量
    int multResultCount = 0;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity. Worker threads therefore only send messages here and never touch views
     * themselves.
     */
    private Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // 选择相册返回图片后加载数据
                if (PhotoUtils.isIsMultChoose()) {
                    // Code 0 is sent after a photo is added; the adapters read the shared bitmap
                    // arrays, so only a redraw is needed.
                    mMultyAdapter.notifyDataSetChanged();
                } else {
                    mySingleGridAdapter.notifyDataSetChanged();
                }

            }

            if (msg.what == 1) {
                // 获取到图片识别结果
                if (PhotoUtils.isIsMultChoose()) {
                    multResultCount++;
                    // One result per photo: with `multCount` 3 the bar goes 2, 33, 66 and then is
                    // set to 100 on the third result, which also switches the popup to its preview
                    // state.
                    int pro = (multResultCount * 100) / multCount;
                    // 进度条处理
                    if (multResultCount == multCount) {
                        pro = 100;
                    }

                    // Keeps the bar from moving backwards; for example, after a reset to 2 an
                    // early value below 2 would not lower it.
                    if (multypro < pro) {
                        multypro = pro;
                    }

                    multyprogress.setProgress(multypro);
                    if (multypro == 100) {
                        tvTips.setText(getString(R.string.fh_physical__layout_complete));
                        tvStoporfinish.setText(getString(R.string.fh_preview));
                        isMFinish = true;
                        // Cleared so the next run counts from zero; the finished map is also
                        // pushed to `PhotoUtils`.
                        multResultCount = 0;
                        if (imageResultInfosMap != null) {
                            PhotoUtils.setMultyPhotoData(imageResultInfosMap);
                        }
                    }
                } else {
                    // 进度条处理
                    if (singlepro < 10) {
                        // A real result ends the timed animation early and jumps the bar to 100,
                        // whatever second it had reached.
                        myhandler.removeCallbacks(singlerun);
                        singlepro = 10;
                        singleprogress.setProgress(singlepro * 10);
                    }

                    if (imageResultInfo != null) {
                        PhotoUtils.setSinglePhotoData(imageResultInfo);
                        tvTips.setText(getString(R.string.fh_physical__layout_complete));
                        tvStoporfinish.setText(getString(R.string.fh_preview));
                    } else {
                        // An empty result shows 100 briefly, then code 2 fires after 300 ms to
                        // reset. The button is disabled meanwhile so the preview cannot be opened
                        // on a null result.
                        myhandler.sendEmptyMessageDelayed(2, 300);
                        tvStoporfinish.setEnabled(false);
                    }

                    // Set even for a null result; code 2 sets it back to false 300 ms later.
                    isSFinish = true;
                }

            }

            if (msg.what == 2) {
                // Code 2 closes the single popup, asks the user to choose another image, and puts
                // the popup's text and bar back to their starting state for the next try.
                disSingleProgressDialog();
                tvStoporfinish.setEnabled(true);
                Toast.makeText(context, R.string.fh_re_selection_img, Toast.LENGTH_SHORT).show();
                if (PhotoUtils.isIsMultChoose()) {
                    multypro = 2;
                    multyprogress.setProgress(multypro);
                    isMFinish = false;
                } else {
                    singlepro = 0;
                    singleprogress.setProgress(singlepro);
                    isSFinish = false;
                }
                tvTips.setText(getString(R.string.fh_scanning_need_time));
                tvStoporfinish.setText(getString(R.string.fh_stop_scanning));
            }
        }
    };

    /**
     * Timed progress for single mode. With a first post after 1 s, run k sets `singlepro` to k and
     * the bar to 10k percent; on run 11 the value passes 10 and the chain stops. A full bar
     * therefore appears after about 10 s even without a result.
     */
    Runnable singlerun = new Runnable() {

        @Override
        public void run() {
            if (singleprogress != null) {
                singlepro++;
                if (singlepro > 10) {
                    myhandler.removeCallbacks(singlerun);
                } else {
                    myhandler.postDelayed(singlerun, 1000);
                    singleprogress.setProgress(singlepro * 10);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_photo_view);
        // `initView` must run first because `initData` and `initListener` use the views it looks
        // up.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitMessage();
            }
        });

        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next starts recognition for whichever mode is active, after checking that there
                // is at least one image.
                if (PhotoUtils.isIsMultChoose()) {
                    // 拆分多张图片的数据
                    boolean islast = true;
                    // Any filled thumbnail slot is enough to start a multi run.
                    for (int i = 0; i < mMultyDatas.length; i++) {
                        if (mMultyDatas[i] != null) {
                            islast = false;
                            break;
                        }
                    }

                    if (islast) {
                        Toast.makeText(mContext, getString(R.string.fh_first_add_photo), Toast.LENGTH_LONG).show();
                    } else {
                        showMultyProgressDialog();
                        PhotoUtils.isMLoading = true;
                        // The expected count comes from the photo list built by
                        // `PhotoUtils.setPhotosList()`, not from the filled thumbnail slots.
                        multCount = PhotoUtils.getPhotosList().size();
                        multyImageRecognize = new ImageRecognize(mContext);
                        new Thread() {
                            @Override
                            public void run() {
                                // Clears results from a previous run; `getMultyQRInfos` creates
                                // the map again on the first result.
                                imageResultInfosMap = null;
                                for (int i = 0; i < PhotoUtils.getPhotosPath().length; i++) {
                                    String photoPath = PhotoUtils.getPhotosPath()[i];
                                    // Stop sets `isMLoading` to false, so the loop ends before the
                                    // next photo; the photo being recognized finishes, but its
                                    // result is dropped.
                                    if (!PhotoUtils.isMLoading) {
                                        break;
                                    }
                                    if (photoPath != null) {
                                        Bitmap bitmap = null;
                                        try {
                                            bitmap = decodeUri(PhotoUtils.getImageStreamFromExternal(photoPath));
                                        } catch (Exception e) {
                                            Logger2.logException(TAG, "bitmpa", e);
                                        }
                                        if (bitmap != null) {
                                            // The grid index `i` is passed as the map key, so each
                                            // result stays tied to its slot.
                                            getMultyQRInfos(i, bitmap);
                                        }
                                    }
                                }
                            }
                        }.start();
                    }
                } else {
                    // 单张图片拆分
                    if (matDatas[0] != null) {
                        showSingleProgressDialog();
                        // The timer starts 1 s after the popup appears and runs alongside the
                        // recognition thread that `getQRInfos` starts.
                        myhandler.postDelayed(singlerun, 1000);
                        getQRInfos();
                    } else {
                        Toast.makeText(mContext, getString(R.string.fh_first_add_photo), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        gvSingleGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An empty single slot offers camera or picker; a filled one opens the full-size
                // view with no extras.
                if (matDatas[0] == null) {
                    showCameraOrPhotoView();
                } else {
                    Intent intent = new Intent(mContext,PhotoShowActivity.class);
                    startActivity(intent);
                }
            }
        });

        gvGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Recorded before either branch, so a photo added from this tap goes into this
                // slot.
                currentIndex = position;
                if (mMultyDatas[position] == null) {
                    // 添加图片操作
                    showCameraOrPhotoView();
                } else {
                    // 查看大图操作
                    int pos = PhotoUtils.getIndexOfPotosList(PhotoUtils.getPhotosPath()[position]);
                    // The slot's path is converted to its index in the photo list, and that index
                    // is passed as the `photopathlist` extra.
                    Intent intent = new Intent(mContext,PhotoShowActivity.class);
                    intent.putExtra("photopathlist", pos);
                    startActivity(intent);
                }
            }
        });
    }

    // 返回提示退出
    private void exitMessage() {
        // Only the first button has a listener, and that listener closes the activity; any other
        // choice leaves the page as it is.
        DialogUtil.createTwoButtonDialog(this,
            getString(R.string.tip_title),
                getString(R.string.fh_sure_to_exit),
            getString(R.string.yes),
            getString(R.string.fusion_home_not),
            new View.OnClickListener() {

                @Override
                public void onClick(View dialogView) {
                    finish();
                }
            });
    }

    // 识别一张图片，并将结果放入多张图片的拆分结果map
    private void getMultyQRInfos(int position, Bitmap imagePath) {
        // Runs on the worker thread. A result produced after Stop is discarded, and the map is
        // cleared, so a cancelled run leaves no partial map behind.
        ImageResultInfo infodata = multyImageRecognize.imageRecognition(imagePath);
        if (PhotoUtils.isMLoading) {
            if (imageResultInfosMap == null) {
                imageResultInfosMap = new HashMap<>();
            }
            // Keys are grid positions, and a null `infodata` is stored as well; the preview counts
            // a null entry as a photo with all counts 0.
            imageResultInfosMap.put(position, infodata);
            Message message = Message.obtain();
            message.what = 1;
            myhandler.sendMessage(message);
        } else {
            imageResultInfosMap = null;
        }
    }

    // 获取一张图片时的拆分结果
    private void getQRInfos() {
        // The flag must be set before the thread starts; the popup's Stop clears it, which
        // suppresses message 1 for this run.
        PhotoUtils.isSLoading = true;
        dataCodeRecognize = new ImageRecognize(mContext, matDatas);
        new Thread() {
            @Override
            public void run() {
                // The result is always stored in the field, but the handler is only told about it
                // if no Stop came first.
                imageResultInfo = dataCodeRecognize.imageRecognition(matDatas[0]);
                if (PhotoUtils.isSLoading) {
                    myhandler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    // 多张图片识别时加载页面
    private void showMultyProgressDialog() {
        // The window is dimmed before the early return, so it also dims when the popup is already
        // open.
        setWindowGray();
        if (multyProgresspop != null && multyProgresspop.isShowing()) {
            return;
        }
        // The popup is inflated once and reused. `measure(0, 0)` gives the content a measured
        // size, which the touch interceptor uses as the popup bounds.
        if (multyProgresspop == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.single_progress_view, null);
            view.measure(0, 0);
            multyprogress = (SmoothLinkProgressView) view.findViewById(R.id.progress);
            tvTips = (TextView) view.findViewById(R.id.tv_tips);
            tvStoporfinish = (TextView) view.findViewById(R.id.tv_stop_or_finish);
            multyProgresspop = new PopupWindow(view,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        }
        multyprogress.setProgress(2);
        multyProgresspop.setFocusable(true);
        multyProgresspop.setOutsideTouchable(true);
        // A touch outside the measured content closes the popup and undims the window. Returning
        // true consumes that touch; any other touch is passed on.
        multyProgresspop.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = multyProgresspop.getContentView().getMeasuredWidth();
                int height = multyProgresspop.getContentView().getMeasuredHeight();
                if (event.getY() < 0 || event.getY() > height || event.getX() < 0 || event.getX() > width) {
                    if (multyProgresspop.isShowing()) {
                        multyProgresspop.dismiss();
                        setWindowWhite();
                    }
                    return true;
                }
                return false;
            }
        });
        multyProgresspop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        tvStoporfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves two roles: after a finished run it opens the preview, and
                // before that it stops the run and clears the partial results and count.
                disMultyProgressDialog();
                if (isMFinish) {
                    showPreShowView();
                } else {
                    multypro = 2;
                    PhotoUtils.isMLoading = false;
                    imageResultInfosMap = null;
                    multResultCount = 0;
                }
            }
        });
    }

    private void disMultyProgressDialog() {
        setWindowWhite();
        if (multyProgresspop != null && multyProgresspop.isShowing()) {
            multyProgresspop.dismiss();
        }
    }

    // 单张图片识别时加载页面
    private void showSingleProgressDialog() {
        // Same popup handling as in multi mode, but it starts at 0 and does not call
        // `setOutsideTouchable`.
        setWindowGray();
        if (singleProgresspop != null && singleProgresspop.isShowing()) {
            return;
        }
        if (singleProgresspop == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.single_progress_view, null);
            view.measure(0, 0);
            singleprogress = (SmoothLinkProgressView) view.findViewById(R.id.progress);
            tvTips = (TextView) view.findViewById(R.id.tv_tips);
            tvStoporfinish = (TextView) view.findViewById(R.id.tv_stop_or_finish);
            singleProgresspop = new PopupWindow(view,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        }
        singleprogress.setProgress(0);
        singleProgresspop.setFocusable(true);
        singleProgresspop.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = singleProgresspop.getContentView().getMeasuredWidth();
                int height = singleProgresspop.getContentView().getMeasuredHeight();
                if (event.getY() < 0 || event.getY() > height || event.getX() < 0 || event.getX() > width) {
                    if (singleProgresspop.isShowing()) {
                        singleProgresspop.dismiss();
                        setWindowWhite();
                    }
                    return true;
                }
                return false;
            }
        });
        singleProgresspop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        tvStoporfinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disSingleProgressDialog();
                if (isSFinish) {
                    showPreShowView();
                } else {
                    // Cancelling stops the timer and clears `isSLoading`; the recognition thread
                    // still completes, but it sends no message.
                    myhandler.removeCallbacks(singlerun);
                    singlepro = 0;
                    PhotoUtils.isSLoading = false;
                }

            }
        });
    }

    private void disSingleProgressDialog() {
        setWindowWhite();
        if (singleProgresspop != null && singleProgresspop.isShowing()) {
            singleProgresspop.dismiss();
        }
    }

    private void initView() {
        mContext = this;
        flSinglePhoto = (FrameLayout) findViewById(R.id.fl_single_photo);
        gvSingleGridView = (DragGridView) findViewById(R.id.gv_add_photo_image);
        tvBack = (LinearLayout) findViewById(R.id.tv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitleTips = (TextView) findViewById(R.id.tv_title_tips);
        btNext = (Button) findViewById(R.id.bt_add_photo_next);
        tvPhotoDelete = (TextView) findViewById(R.id.tv_photo_delete);
        tvMultyPhotoDelete = (LinearLayout) findViewById(R.id.tv_multy_photo_delete);
        tvMultyPhotoDeleteTip = (TextView) findViewById(R.id.tv_multy_photo_delete_tip);
        gvGridView = (DragGridView) findViewById(R.id.gv_multy_photo);
    }

    private void initData() {
        // Multi mode rebuilds the thumbnails for every stored path, then builds the photo list
        // that `multCount` and the full-size view use.
        if (PhotoUtils.isIsMultChoose()) {
            flSinglePhoto.setVisibility(View.GONE);
            gvGridView.setVisibility(View.VISIBLE);
            tvTitle.setText(getString(R.string.fh_multy_scanning));
            tvTitleTips.setText(getString(R.string.fh_multy_delete_tip));
            if (PhotoUtils.getPhotosPath() != null) {
                for (int i = 0; i < PhotoUtils.getPhotosPath().length; i++) {
                    String photoPath = PhotoUtils.getPhotosPath()[i];
                    if (photoPath != null) {
                        getSkeletonizePhoto(i, photoPath);
                    }
                }
                PhotoUtils.setPhotosList();
            }
            mMultyAdapter = new MyGridAdapter(mContext,mMultyDatas);
            gvGridView.setAdapter(mMultyAdapter);
        } else {
            Bitmap bitmap = null;
            try {
                // If decoding fails, `matDatas[0]` stays null and the single grid shows its add
                // cell.
                bitmap = decodeUri(PhotoUtils.getImageStreamFromExternal(PhotoUtils.getPhotoPath()));
            } catch (Exception e) {
                Logger2.logException(TAG, "bitmap", e);
            }
            matDatas[0] = bitmap;
            mySingleGridAdapter = new MySingleGridAdapter(mContext,matDatas);
            gvSingleGridView.setAdapter(mySingleGridAdapter);
        }
    }

    // 预览弹出框
    private void showPreShowView() {
        // Shows the per-photo counts. The counting in `loadPhotVoltaicView` runs on every opening,
        // because Cancel lets the user rescan.
        setWindowGray();
        if (preShowPop != null && preShowPop.isShowing()) {
            return;
        }

        if (preShowPop == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.pre_show_view, null);
            view.measure(0,0);
            lvPreshowListview = (ListView) view.findViewById(R.id.lv_preshow_listview);
            lvPreshowListview.setClickable(false);
            tvPreshowCancle = (TextView) view.findViewById(R.id.tv_preshow_cancle);
            tvPreshowConfirm = (TextView) view.findViewById(R.id.tv_preshow_confirm);
            preShowPop = new PopupWindow(view,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);

        }
        loadPhotVoltaicView();
        preShowPop.setFocusable(true);
        preShowPop.setOutsideTouchable(true);
        preShowPop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        tvPreshowCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel throws away the pending SN list through `disPreShowView` and resets the
                // progress popup. The next Next click then shows the popup at its start again.
                disPreShowView();
                if (PhotoUtils.isIsMultChoose()) {
                    multypro = 2;
                    multyprogress.setProgress(multypro);
                    isMFinish = false;
                } else {
                    singlepro = 0;
                    singleprogress.setProgress(singlepro);
                    isSFinish = false;
                }
                tvTips.setText(getString(R.string.fh_scanning_need_time));
                tvStoporfinish.setText(getString(R.string.fh_stop_scanning));
            }
        });
        tvPreshowConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm does not call `disPreShowView`, so the SN list built for the preview
                // stays in `PhotoUtils.setFutureBindSNList`.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    private void disPreShowView() {
        setWindowWhite();
        // Sets the pending list back to the already-bound list, undoing whatever the preview
        // added.
        PhotoUtils.setFutureBindSNList(PhotoUtils.getBindSNList());
        if (preShowPop != null && preShowPop.isShowing()) {
            preShowPop.dismiss();
        }
    }

    /**
     * Counts are rebuilt from scratch each time; the list is reused and cleared, not replaced.
     */
    private void loadPhotVoltaicView() {
        if (photoVoltaincInfos == null) {
            photoVoltaincInfos = new ArrayList<>();
        }

        photoVoltaincInfos.clear();
        if (PhotoUtils.isIsMultChoose()) {
            // In multi mode the pending list starts empty, so serial numbers are compared only
            // across the photos of this preview.
            PhotoUtils.setFutureBindSNList(null);
            if (imageResultInfosMap.size() > 0) {
                for (int position : imageResultInfosMap.keySet()) {
                    ImageResultInfo resultInfo = imageResultInfosMap.get(position);
                    getSingPhotoInfo(position,resultInfo);
                }
            }
            PhotoUtils.setMultyPhotoData(imageResultInfosMap);
        } else {
            // In single mode the pending list starts from the already-bound serial numbers, so a
            // number that is already bound counts as a repeat.
            PhotoUtils.setFutureBindSNList(PhotoUtils.getBindSNList());
            getSingPhotoInfo(0, imageResultInfo);
            PhotoUtils.setSinglePhotoData(imageResultInfo);
        }
        preShowAdapter = new PreShowListViewAdapter(context,photoVoltaincInfos);
        lvPreshowListview.setAdapter(preShowAdapter);
    }

    /**
     * Adds one summary row for a photo. A null result gives a row with all counts 0. Otherwise it
     * walks every recognized point and sorts each one into problem, not-in-list, repeat or new,
     * adding new serial numbers to the shared pending list.
     */
    private void getSingPhotoInfo(int position,ImageResultInfo imageResultInfo) {
        if (imageResultInfo == null) {
            PhotoVoltaicInfo pinfo = new PhotoVoltaicInfo();
            pinfo.setPosition(position);
            pinfo.setBindcount(0);
            pinfo.setBp(0);
            pinfo.setRepeatCount(0);
            pinfo.setNonListCount(0);
            photoVoltaincInfos.add(pinfo);
        } else {
            // 此为组串识别，应根据识别的序列号列
            // 表判断是否能够绑定优化器数量
            // 判定绑定时已有优化器，问题点处理数量
            // 优化器已绑定数量
            int bindcount = 0;
            // 优化器问题数量
            int bp = 0;
            // 未导入优化器列表数量
            int nonListCount = 0;
            // 重复优化器数量
            int repeatCount = 0;
            // The pending list is shared across calls, so a serial number seen in an earlier photo
            // makes the same number in a later photo a repeat.
            List<String> saveList = PhotoUtils.getFutureBindSNList();
            if (saveList == null) {
                saveList = new ArrayList<>();
            }
            Map<String, OptimizerFileData.PLCItem> plcmap = AppConfig.getPlcItemMap();
            if (plcmap != null) {
                Iterator<Point> keys = imageResultInfo.getPointResultInfoMap().keySet().iterator();
                while (keys.hasNext()) {
                    Point key = keys.next();
                    ResultInfo resultInfo = imageResultInfo.getPointResultInfoMap().get(key);
                    // Points already flagged count as problems. Points flagged during this pass
                    // end up here on a later pass, so reopening the preview on the same results
                    // moves them into `bp`.
                    if (resultInfo.isExist()) {
                        bp++;
                    } else {
                        if (resultInfo.getSn() != null) {
                            bindcount++;
                            // Example: with the PLC map holding A and B and an empty list, points
                            // A, A, C give A added; then A as a repeat; then C as not-in-list.
                            // That yields `bindcount` 3, `repeatCount` 1 and `nonListCount` 1;
                            // which A counts as the repeat depends on map order.
                            if (saveList.size() > 0) {
                                OptimizerFileData.PLCItem plcItem =
                                        plcmap.get(resultInfo.getSn());
                                // A serial number that is missing from the imported optimizer map
                                // is flagged and skipped, without being compared to the list.
                                if (plcItem == null) {
                                    nonListCount++;
                                    resultInfo.setExist(true);
                                    continue;
                                }
                                boolean isAdd = true;
                                for (String sn : saveList) {
                                    if (sn.equals(resultInfo.getSn())) {
                                        repeatCount++;
                                        isAdd = false;
                                        resultInfo.setExist(true);
                                        break;
                                    }
                                }
                                if (isAdd) {
                                    saveList.add(resultInfo.getSn());
                                }
                            } else {
                                // With an empty list nothing can repeat, so only membership in the
                                // map is checked.
                                OptimizerFileData.PLCItem plcItem =
                                        plcmap.get(resultInfo.getSn());
                                if (plcItem == null) {
                                    nonListCount++;
                                    resultInfo.setExist(true);
                                } else {
                                    saveList.add(resultInfo.getSn());
                                }
                            }
                        }
                    }
                }
            } else {// 优化器列表没有导入数据
                // With no imported map, every point that has a serial number is counted as
                // bindable and also as not in the list, and is flagged.
                Iterator<Point> keys =
                        imageResultInfo.getPointResultInfoMap().keySet().iterator();
                while (keys.hasNext()) {
                    Point key = keys.next();
                    ResultInfo resultInfo = imageResultInfo.getPointResultInfoMap().get(key);
                    if (resultInfo.isExist()) {
                        bp++;
                    } else {
                        if (resultInfo.getSn() != null) {
                            bindcount++;
                            nonListCount++;
                            resultInfo.setExist(true);
                        }
                    }
                }
            }

            // Stored back so that the next photo, and the caller after Confirm, see the numbers
            // gathered so far.
            PhotoUtils.setFutureBindSNList(saveList);

            PhotoVoltaicInfo pinfo = new PhotoVoltaicInfo();
            pinfo.setPosition(position);
            pinfo.setBindcount(bindcount);
            pinfo.setBp(bp);
            pinfo.setRepeatCount(repeatCount);
            pinfo.setNonListCount(nonListCount);
            photoVoltaincInfos.add(pinfo);
        }
    }

    private void showCameraOrPhotoView() {
        setWindowGray();
        // The chooser popup wraps its content and is inflated once; the click listeners are
        // attached again each time it opens.
        if (cameraOrPhotoView != null && cameraOrPhotoView.isShowing()) {
            return;
        }
        if (cameraOrPhotoView == null) {
            View cview = LayoutInflater.from(mContext).inflate(R.layout.choose_camera, null);
            cview.measure(0, 0);
            tvCamera = (TextView) cview.findViewById(R.id.tv_camera);
            tvChoosePhoto = (TextView) cview.findViewById(R.id.tv_choose_photo);
            cameraOrPhotoView = new PopupWindow(cview,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        }
        cameraOrPhotoView.setFocusable(true);
        cameraOrPhotoView.setOutsideTouchable(true);
        cameraOrPhotoView.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int width = cameraOrPhotoView.getContentView().getMeasuredWidth();
                int height = cameraOrPhotoView.getContentView().getMeasuredHeight();
                if (event.getY() < 0 || event.getY() > height || event.getX() < 0 || event.getX() > width) {
                    if (cameraOrPhotoView.isShowing()) {
                        cameraOrPhotoView.dismiss();
                        setWindowWhite();
                    }
                    return true;
                }
                return false;
            }
        });
        cameraOrPhotoView.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name comes from the current time in milliseconds; any existing file
                // with that name is replaced by an empty one for the camera to write into.
                String pathName = System.currentTimeMillis() + ".jpg";
                File outputImage =
                    new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera", pathName);
                try {
                    if (outputImage.exists()) {
                        boolean deletObj = outputImage.delete();
                        Logger2.log(TAG, "delete = " + deletObj);
                    }
                    if (!outputImage.createNewFile()) {
                        Logger2.log(TAG, "createNewFile failed");
                    }
                } catch (IOException e) {
                    Logger2.logException(TAG, "outputImage", e);
                }
                //判断当前手机版本是否不低于7.0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(mContext,
                        AppConfig.FILE_PROVIDER_AUTHORITY, outputImage);
                } else {
                    imageUri = Uri.fromFile(outputImage);
                }
                // Without the camera permission it only requests it with code 100 and leaves the
                // chooser open. Capture starts only from a tap made while the permission is held.
                if (ContextCompat.checkSelfPermission(mContext,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(AddPhotoActivity.this,
                            new String[] {
                                Manifest.permission.CAMERA
                            },
                        100);
                } else {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    // The photo is written to `imageUri`, which `onActivityResult` reads back for
                    // request code 1.
                    startActivityForResult(intent, 1);
                    disCameraOrPhotoView();
                }
            }
        });
        tvChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到自定义相册页面
                Intent imageShowIntent = new Intent(mContext,ImageShowActivity.class);
                // Request code 2 returns the chosen paths in the `imageSelect` extra.
                startActivityForResult(imageShowIntent, 2);
                disCameraOrPhotoView();
            }
        });
    }

    private void disCameraOrPhotoView() {
        setWindowWhite();
        if (cameraOrPhotoView != null && cameraOrPhotoView.isShowing()) {
            cameraOrPhotoView.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the camera and code 2 is the picker; cancelled results change nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getPhoto(imageUri);
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                getPhotoFromPicker(data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getPhotoFromPicker(Intent intent) {
        ArrayList<String> photoList = null;
        try {
            photoList = intent.getStringArrayListExtra("imageSelect");
        } catch (Exception e) {
            Logger2.logException(TAG, "photoList", e);
        }
        // A missing or empty selection returns without storing anything or refreshing.
        if (photoList == null || photoList.size() == 0) {
            return;
        }

        // Only the first selected path is used, for either mode.
        String photoPath = photoList.get(0);

        // 多张
        if (PhotoUtils.isIsMultChoose()) {
            for (int i = 0; i < photoList.size(); i++) {
                Bitmap bitmap = PhotoUtils.getBitmapByWidth(photoPath, 100, 0);
                if (bitmap == null) {
                    photoPath = null;
                }
            }
            // The path goes into the slot tapped last, and then the list and the thumbnail for
            // that slot are rebuilt.
            PhotoUtils.setPhotosPath(currentIndex, photoPath);
            PhotoUtils.setPhotosList();
            getSkeletonizePhoto(currentIndex, photoPath);
        } else {// 单张

            // Single mode stores the path and decodes the full image from it; if decoding fails,
            // `matDatas[0]` is set to null.
            PhotoUtils.setPhotoPath(photoPath);
            Bitmap bitmap = null;
            try {
                bitmap = decodeUri(PhotoUtils.getImageStreamFromExternal(PhotoUtils.getPhotoPath()));
            } catch (Exception e) {
                Logger2.logException(TAG, "bitmap", e);
            }
            matDatas[0] = bitmap;
        }
        // Refresh through the handler, which redraws the adapter of the active mode.
        myhandler.sendEmptyMessage(0);

    }

    private void getPhoto(Uri uri) {
        try {
            // The captured URI is turned into a file path, because `PhotoUtils` stores paths. Any
            // failure on the way is logged, and then no refresh is sent.
            String photoPath = PhotoUtils.getPath(mContext,uri);
            if (PhotoUtils.isIsMultChoose()) {
                // 多相片选择
                PhotoUtils.setPhotosPath(currentIndex, photoPath);
                PhotoUtils.setPhotosList();
                getSkeletonizePhoto(currentIndex, photoPath);
            } else {
                PhotoUtils.setPhotoPath(photoPath);
                // Single mode decodes straight from the URI, not from the stored path.
                Bitmap bitmap = decodeUri(uri);
                matDatas[0] = bitmap;
            }
            myhandler.sendEmptyMessage(0);
        } catch (Exception e) {
            Logger2.logException(TAG, "getPhoto", e);
        }
    }

    private void getSkeletonizePhoto(int index,String imagePath) {
        // Builds a 200-wide thumbnail and rotates it. If no bitmap comes back, the slot keeps its
        // previous content.
        Bitmap bitmap = PhotoUtils.getBitmapByWidth(imagePath, 200, 0);
        if (bitmap != null) {
            bitmap = PhotoUtils.getRotateBitmap(2, bitmap);
            mMultyDatas[index] = bitmap;
        }
    }

    private void setWindowGray() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Dims the activity window behind an open popup; `setWindowWhite` restores full opacity
        // when the popup closes.
        lp.alpha = 0.6f;
        window.setAttributes(lp);
    }

    private void setWindowWhite() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 1.0f;
        window.setAttributes(lp);
    }

    private Bitmap decodeUri(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        try {
            // `decodeStream` returns null for data it cannot decode, and callers treat null as no
            // image.
            return BitmapFactory.decodeStream(in);
        } finally {
            // The stream is closed even when decoding throws; a failure to close is only logged,
            // so the decoded bitmap is still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.logException(TAG, "close", e);
                }
            }
        }
    }

}
