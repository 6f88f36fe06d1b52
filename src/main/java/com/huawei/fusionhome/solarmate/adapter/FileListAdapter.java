/*
 * List adapter for log files: each FileInfo row shows the file name, last-modified time, a
 * readable size, a short folder path and a checkbox taken from the entry's downloaded flag.
 * setFileList sorts the given list newest-first with ModifiedTimeComparator before showing it,
 * while the constructor keeps the order it is given. Rows reuse their child views through
 * ViewHolder tags.
 */
package com.huawei.fusionhome.solarmate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.entity.FileInfo;
import com.huawei.fusionhome.solarmate.utils.SolarUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListAdapter extends BaseAdapter
{
    Context context;

    List<FileInfo> fileList;

    /**
     * Orders FileInfo entries by file modification time, newest first.
     */
    private static class ModifiedTimeComparator implements Serializable,
            Comparator
    {

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareByModifiedTime((FileInfo) lhs,
                    (FileInfo) rhs);
        }

        public int compareByModifiedTime(FileInfo object1, FileInfo object2)
        {
            // The operands are swapped to get descending order: for lhs time 100 and rhs time 200,
            // 200.compareTo(100) is positive, so rhs sorts first.
            Long temp1 = object2.file.lastModified();
            Long temp2 = object1.file.lastModified();
            return temp1.compareTo(temp2);

        }

    }

    public FileListAdapter(Context context, List<FileInfo> fileList)
    {
        this.context = context;
        this.fileList = fileList;
    }

    public List<FileInfo> getFileList()
    {
        return fileList;
    }

    public void setFileList(List<FileInfo> files)
    {

        // Sorts the caller's list in place, then keeps a reference to that same list.
        Collections.sort(files, new ModifiedTimeComparator());

        fileList = files;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty, so getView is not called before a list is set.
        return fileList == null ? 0 : fileList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return fileList == null ? null : fileList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        View view = null;
        if (null == convertView)
        {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(
                    R.layout.adapter_log_manage_item, null, false);

            viewHolder.fileName = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.fileSize = (TextView) view.findViewById(R.id.tv_size);
            viewHolder.fileTime = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.cb_check);
            viewHolder.filePath = (TextView) view.findViewById(R.id.tv_path);
            view.setTag(viewHolder);
        }
        else
        {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.fileName.setText(fileList.get(position).file.getName());
        viewHolder.fileTime.setText(SolarUtils.formatDateTime(fileList
                .get(position).file.lastModified()));
        long fileLenth = fileList.get(position).file.length();
        String lengthStr = null;
        // Size units: below 1024 bytes it shows e.g. 512B; below 1 MiB it divides by 1024, so 1536
        // bytes gives 1.5, formatted with ###.00 plus KB; larger sizes are divided by 1024 twice
        // and end in M.
        if (fileLenth < 1024)
        {
            lengthStr = fileLenth + "B";
        }
        else if (fileLenth < 1024 * 1024)
        {
            BigDecimal fileSize = new BigDecimal((double) fileLenth / 1024);
            lengthStr = SolarUtils.formatDecimal(fileSize, "###.00") + "KB";
        }
        else
        {
            BigDecimal fileSize = new BigDecimal((double) fileLenth / 1024
                    / 1024);
            lengthStr = SolarUtils.formatDecimal(fileSize, "###.00") + "M";
        }

        String path = fileList.get(position).file.getAbsolutePath();
        // For emulated storage paths, the text after the first /0/ is cut to its first two
        // segments, e.g. /storage/emulated/0/Download/logs/a.txt shows Download/logs.
        if (path.indexOf("emulated") != -1 && path.indexOf("/0/") != -1)
        {
            String temp = path.split("/0/")[1];
            viewHolder.filePath.setText(temp.split("/")[0] + "/" + temp.split("/")[1]);
        }
        else
        {
            viewHolder.filePath.setText(path.split("/")[0] + "/" + path.split("/")[1]);
        }
        viewHolder.fileSize.setText(lengthStr);
        // The checkbox is set on every bind, so recycled rows never keep a previous file's state.
        viewHolder.checkBox.setChecked(fileList.get(position).downloaded);
        return view;
    }

    static class ViewHolder
    {
        TextView fileName;

        TextView fileSize;

        TextView fileTime;

        CheckBox checkBox;

        TextView filePath;
    }

}
