/*
 * Holds the metadata of one release read from a release description, plus the list of files it
 * contains. Attributes arrive as name/value string pairs through setAttribute, which stores the
 * recognised ones and derives the numeric release code. The parser then appends file entries to
 * the list returned by getFiles, and toString summarises the whole record.
 */
package com.huawei.upgrade;

import com.huawei.app.download.base.FileInfo;
import com.huawei.util.common.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class ReleaseInfo {
    private String releaseType;
    private String version;
    private String patchVersion;
    private String product ;
    private int releaseCode;
    private int equipChrtCode;
    /**
     * getFiles returns this list directly, so callers add to and read this same list; it starts
     * empty rather than null.
     */
    private List<FileInfo> files = new ArrayList<>();

    /**
     * Unrecognised attribute names fall to default and are ignored; a later value for the same
     * name overwrites the earlier one.
     */
    public void setAttribute(String attrName, String attrValue) {
        switch (attrName) {
            case "Version":
                version = attrValue;
                break;
            case "PatchVersion":
                patchVersion =attrValue;
                break;
            case "Product":
                product = attrValue;
                break;
            case "ReleaseType":
                releaseType=attrValue;
                // Only the exact string WHOLE_VERSION gives 224; any other type, e.g. "PATCH",
                // gives 225.
                releaseCode = attrValue.equals("WHOLE_VERSION")? 224:225;
                break;
            case "EquipChrtCode":
                equipChrtCode=FormatUtils.parseIntOrHex(attrValue);
                break;
            default:
                break;
        }
    }

    public String getReleaseType(){
        return releaseType;
    }

    public String getVersion(){
        return version;
    }

    public String getPatchVersion(){
        return patchVersion;
    }

    public String getProduct(){
        return product;
    }

    public int getEquipChrtCode(){
        return equipChrtCode;
    }

    public List<FileInfo> getFiles() {
        return files;
    }

    /**
     * A non-empty patch version wins: patch "P2" yields "PatchVersion=P2", while a null or empty
     * patch with version "V1" yields "Version=V1".
     */
    private String describeVersion(){
        if(getPatchVersion()==null || getPatchVersion().length()==0){
            return "Version="+getVersion();
        }else{
            return "PatchVersion="+getPatchVersion();
        }
    }

    @Override
    public String toString() {
        return "["+describeVersion()+", Product=" + getProduct() + ", EquipChrtCode=" + getEquipChrtCode() + ", ReleaseType=" + getReleaseType()+", subFileNum="+getFiles().size()+"]";
    }

    public int getReleaseCode() {
        return releaseCode;
    }
}
