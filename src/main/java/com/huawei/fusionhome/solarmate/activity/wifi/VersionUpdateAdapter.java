/*
 * Backs a list of downloadable versions in which row 0 acts as a select-all entry and every other
 * row is one version with a check mark and a download state. getView binds each row through a
 * cached ViewHolder. It then installs a click listener on the check mark that rewrites the
 * ifChoose flags across the whole list and calls notifyDataSetChanged to redraw. The list is held
 * by reference, so these flags are shared with the code that passed it in, and download status or
 * progress set there appears after the next redraw.
 */
package com.huawei.fusionhome.solarmate.activity.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.util.List;

/**
 * 版本更新界面-Adapter
 */
public class VersionUpdateAdapter extends BaseAdapter {

    /**
     * Shared with the caller, not copied; index 0 is the select-all entry and the rest are
     * versions.
     */
    private List<VersionDownloadEntity> mDatas;

    private Context mContext;

    /**
     * Holds a row's child views so a recycled row skips findViewById; it is stored as the row's
     * tag.
     */
    public static class ViewHolder {
        public RelativeLayout mRlDownloadVersionInfo; // 显示下载版本信息的RelativeLayout

        public ImageView mIvDownloadCheckBox; // 勾选标记的CheckBox

        public TextView mTvDownloadVersionName; // 显示下载版本名称的TextView

        public LinearLayout mLlDownLoad;           // 文件下载布局

        public LinearLayout mLDownloadContainer; // 显示下载进度条的LinearLayout

        public ProgressBar mPDownloadProgress;   // 显示下载进度条的ProgressBar

        public TextView mTvDownLoadTxtProgress;  // 进度 %

        public ImageView mIvDownloadSuccess; // 下载成功提示图片
    }

    public VersionUpdateAdapter(Context context, List<VersionDownloadEntity> list) {
        this.mDatas = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // A null list gives an empty list view, so getItem and getView are not asked for any
        // position.
        if (mDatas == null) {
            return 0;
        }
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they change whenever the list order changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_versionupdate,
                    null, false);
            viewHolder.mRlDownloadVersionInfo = (RelativeLayout) convertView
                    .findViewById(R.id.download_version_info_rl);
            viewHolder.mIvDownloadCheckBox = (ImageView) convertView
                    .findViewById(R.id.download_version_checkbox);
            viewHolder.mTvDownloadVersionName = (TextView) convertView
                    .findViewById(R.id.download_version_name);

            viewHolder.mLDownloadContainer = (LinearLayout) convertView
                    .findViewById(R.id.download_version_container);
            viewHolder.mPDownloadProgress = (ProgressBar) convertView
                    .findViewById(R.id.download_version_progress);
            viewHolder.mTvDownLoadTxtProgress = (TextView) convertView
                    .findViewById(R.id.download_version_txt_progress);

            viewHolder.mIvDownloadSuccess = (ImageView) convertView
                    .findViewById(R.id.download_fin_tip);

            viewHolder.mLlDownLoad = (LinearLayout)convertView.findViewById(R.id.download_ll);
            convertView.setTag(viewHolder);
        } else {
            // Recycled row: its holder comes from the tag set at inflation, and it may still show
            // another position's state, which the code below overwrites.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final VersionDownloadEntity entity = mDatas.get(position);
        viewHolder.mTvDownloadVersionName.setText(entity.getDownloadVersionName());

        // Row 0 hides its own views; both branches set every visibility explicitly so a recycled
        // row never keeps the other branch's settings.
        if (position == 0) {
            viewHolder.mLlDownLoad.setVisibility(View.GONE);
            viewHolder.mRlDownloadVersionInfo.setVisibility(View.GONE);
            viewHolder.mIvDownloadCheckBox.setVisibility(View.GONE);
            viewHolder.mTvDownloadVersionName.setVisibility(View.GONE);
            // While the select-all flag is set, binding row 0 marks every entry chosen so all
            // flags agree with it.
            if (entity.isIfChoose()) {
                for (VersionDownloadEntity versionDownloadEntity : mDatas) {
                    versionDownloadEntity.setIfChoose(true);
                }
            }

        } else {
            viewHolder.mLlDownLoad.setVisibility(View.VISIBLE);
            viewHolder.mRlDownloadVersionInfo.setVisibility(View.VISIBLE);
            viewHolder.mIvDownloadCheckBox.setVisibility(View.VISIBLE);
            viewHolder.mTvDownloadVersionName.setVisibility(View.VISIBLE);
            viewHolder.mTvDownloadVersionName.setText(entity.getDownloadVersionName());
        }
        if (entity.isIfChoose()) {
            viewHolder.mIvDownloadCheckBox.setImageResource(R.drawable.choose_checkbox);
        } else {
            viewHolder.mIvDownloadCheckBox.setImageResource(R.drawable.nochoose_checkbox);
        }
        // A new listener on each bind replaces the old one, so a recycled row's click acts on the
        // current position and entity captured as finals.
        viewHolder.mIvDownloadCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 第一项为全选项
                if (position == 0) {
                    // Select-all toggle: its current flag decides whether every entry, itself
                    // included, is cleared or set.
                    if (entity.isIfChoose()) {
                        for (VersionDownloadEntity item : mDatas) {
                            item.setIfChoose(false);
                            notifyDataSetChanged();
                        }
                    } else {
                        // 全选
                        for (VersionDownloadEntity item : mDatas) {
                            item.setIfChoose(true);
                            notifyDataSetChanged();
                        }
                    }
                } else {
                    // Choosing a version then checks whether all rows from index 1 onward are
                    // chosen and sets the select-all flag to match; e.g. with entries 0, 1, 2
                    // where 1 is already chosen, choosing 2 leaves none unchosen, so entry 0
                    // becomes chosen.
                    if (!entity.isIfChoose()) {
                        entity.setIfChoose(true);

                        boolean isAllChoose = true;
                        for (int i = 0; i < mDatas.size(); i++) {
                            Logger2.debug("isAllChoose", "isAllChoose1" + isAllChoose);
                            if (i != 0) {
                                VersionDownloadEntity entity1 = mDatas.get(i);

                                if (!entity1.isIfChoose()) {
                                    // 没有全选
                                    Logger2.debug("isAllChoose", "isAllChoose2" + isAllChoose);
                                    isAllChoose = false;
                                    break;
                                }
                            }
                        }
                        Logger2.debug("isAllChoose", "isAllChoose3" + isAllChoose);
                        if (isAllChoose) {
                            mDatas.get(0).setIfChoose(true);
                        } else {
                            mDatas.get(0).setIfChoose(false);
                        }
                        notifyDataSetChanged();
                    } else {
                        // Unchoosing any version means not all are chosen, so the select-all flag
                        // is cleared along with this entry.
                        if (mDatas.get(0).isIfChoose()) {
                            mDatas.get(0).setIfChoose(false);
                        }
                        entity.setIfChoose(false);
                        notifyDataSetChanged();
                    }
                }
            }
        });
        // 下载进度
        Logger2.info("adapter", position + "entity.getDownLoadStatus() :"
                + entity.getDownLoadStatus() + "----" + entity.getDownLoadVersionProgress());
        // Status 1 is in progress, 2 success, 3 failure; other values hide the progress and icon.
        if (entity.getDownLoadStatus() == 1) {
            viewHolder.mLDownloadContainer.setVisibility(View.VISIBLE);
            // The same progress value drives the bar and the text, e.g. 42 fills the bar to 42 and
            // shows 42%.
            viewHolder.mPDownloadProgress.setProgress(entity.getDownLoadVersionProgress());
            viewHolder.mTvDownLoadTxtProgress.setText("" + entity.getDownLoadVersionProgress() + "%");
            viewHolder.mIvDownloadSuccess.setVisibility(View.GONE);
        } else if (entity.getDownLoadStatus() == 2) {// 下载成功
            viewHolder.mLDownloadContainer.setVisibility(View.VISIBLE);
            // The bar and text are set to 100 before the container is hidden, so the success icon
            // shows alone.
            viewHolder.mPDownloadProgress.setProgress(100);
            viewHolder.mTvDownLoadTxtProgress.setText("100%");
            viewHolder.mLDownloadContainer.setVisibility(View.GONE);
            viewHolder.mIvDownloadSuccess.setImageResource(R.drawable.pack_download_success);
            viewHolder.mIvDownloadSuccess.setVisibility(View.VISIBLE);
        } else if (entity.getDownLoadStatus() == 3) {
            viewHolder.mLDownloadContainer.setVisibility(View.GONE);
            viewHolder.mIvDownloadSuccess.setImageResource(R.drawable.download_failed_icon);
            viewHolder.mIvDownloadSuccess.setVisibility(View.VISIBLE);
        } else {
            // Any other status hides both, which also resets a recycled row that last showed
            // progress or a result icon.
            viewHolder.mLDownloadContainer.setVisibility(View.GONE);
            viewHolder.mIvDownloadSuccess.setVisibility(View.GONE);
        }

        return convertView;
    }

}
