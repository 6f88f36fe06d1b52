/*
 * Pairs a file with two list flags, downloaded and selected for batch actions, both starting
 * false.
 */
package com.huawei.fusionhome.solarmate.entity;

import java.io.File;
import java.io.Serializable;

public class FileInfo implements Serializable{

    //是否已下载
    public boolean downloaded = false;

    //是否选中(批量操作)
    public boolean selected = false;

    public File file ;


}
