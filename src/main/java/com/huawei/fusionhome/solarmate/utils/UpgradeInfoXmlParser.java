/*
 * Reads an upgrade description XML stream with the Android pull parser and builds a map from each
 * record's dirname attribute to an UpgradeVersionInfo. Parsing is one forward pass. An inverter or
 * Optimizer start tag opens a new record, the child tags that follow write into that current
 * record, and the matching end tag stores it. Xmlversion and packageSize values go through static
 * setters on UpgradeVersionInfo rather than onto a record. The stream is given to the constructor
 * and consumed by parseUpgradeInfo.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 升级-版本和版本对应的升级包文件列表
 */
public class UpgradeInfoXmlParser {
    /**
     * The method never closes this stream, so closing it stays with whoever supplied it.
     */
    private InputStream inputStream;

    public UpgradeInfoXmlParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Parser and I/O errors propagate to the caller, and the records gathered so far are lost with
     * them. A document with no inverter or Optimizer elements yields an empty map.
     */
    @SuppressLint({"LongLogTag"})
    public HashMap<String, UpgradeVersionInfo> parseUpgradeInfo() throws IOException, XmlPullParserException {
        // This one local holds the text of whichever tag was just read, not only the Xmlversion
        // value.
        String xmlVersion;
        HashMap<String, UpgradeVersionInfo> versionInfoHashMap = new HashMap();
        ArrayList<UpgradeVersionInfo> versionInfoList = new ArrayList();
        // This placeholder gives child tags met before any record a target, but such values are
        // never stored. Storing happens only at an inverter or Optimizer end tag, and the start
        // tag before it replaces this object.
        UpgradeVersionInfo versionInfo = new UpgradeVersionInfo();
        XmlPullParser parser = Xml.newPullParser();
        // The encoding is fixed to UTF-8 rather than detected from the document.
        parser.setInput(this.inputStream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            Log.d("ParseUpgradeInfoXMLManger", "getUpgradeInfo() called eventType!=XmlPullParser.END_DOCUMENT:" + parser.getName());
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    Log.d("ParseUpgradeInfoXMLManger", "getUpgradeInfo() called START_TAG:" + parser.getName());
                    if ("Xmlversion".equals(parser.getName())) {
                        // nextText reads the element's text and leaves the parser on that
                        // element's END_TAG. The later checks in this chain still see the same
                        // name, and the next() at the loop's end steps past that END_TAG, so the
                        // END_TAG case never sees these text-only elements.
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "Xmlversion number:" + xmlVersion);
                        UpgradeVersionInfo.setXmlVersion(xmlVersion);
                    }
                    if ("packageSize".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "packageSize :" + xmlVersion);
                        // The packageSize text is passed to the static setUpgradeDir.
                        UpgradeVersionInfo.setUpgradeDir(xmlVersion);
                    }
                    if ("inverter_list".equals(parser.getName())) {
                        Log.d("ParseUpgradeInfoXMLManger", "update in ");
                    }
                    if ("inverter".equals(parser.getName())) {
                        Log.d("ParseUpgradeInfoXMLManger", "inverter or optimizer in");
                        // Starting a fresh object keeps the previous record intact, since it was
                        // already stored when its end tag was reached.
                        versionInfo = new UpgradeVersionInfo();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("dirname".equals(parser.getAttributeName(i))) {
                                Log.d("ParseUpgradeInfoXMLManger", "inverter dirname in");
                                versionInfo.setDirName(parser.getAttributeValue(i));
                            }
                            if ("newversion".equals(parser.getAttributeName(i))) {
                                Log.d("ParseUpgradeInfoXMLManger", "inverter newversion in");
                                versionInfo.setNewVersion(parser.getAttributeValue(i));
                            }
                        }
                    }
                    // The range_start text becomes the record's file name, and the range_end text
                    // below becomes its file hash.
                    if ("range_start".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter range_start in");
                        versionInfo.setFileName(xmlVersion);
                    }
                    if ("range_end".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter range_end in");
                        versionInfo.setFileHash(xmlVersion);
                    }
                    if ("Country".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter Country in");
                        versionInfo.setUpdateMode(xmlVersion);
                        Log.d("ParseUpgradeInfoXMLManger", "xmlCountry :" + xmlVersion);
                    }
                    if ("regularExpression".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter rule in");
                        versionInfo.setRule(xmlVersion);
                        Log.d("ParseUpgradeInfoXMLManger", "xmlRule :" + xmlVersion);
                    }
                    if ("mustUpgrade".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter mustUpgrade in");
                        versionInfo.setMustUpgrade(xmlVersion);
                        Log.d("ParseUpgradeInfoXMLManger", "mustUpgrade :" + xmlVersion);
                    }
                    if ("black_list".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter black_list in" + xmlVersion);
                        versionInfo.setBlackList(xmlVersion);
                    }
                    if ("support_url".equals(parser.getName())) {
                        xmlVersion = parser.nextText();
                        Log.d("ParseUpgradeInfoXMLManger", "inverter support_url in");
                        versionInfo.setSupportUrl(xmlVersion);
                    }
                    // Each Optimizer_list start attaches a new empty list to the current record,
                    // replacing any list it had.
                    if ("Optimizer_list".equals(parser.getName())) {
                        ArrayList<String> fileNameList = new ArrayList();
                        versionInfo.setFileList(fileNameList);
                        Log.d("ParseUpgradeInfoXMLManger", "Optimizer_list in :" + fileNameList);
                    }
                    // Appending relies on an Optimizer_list start tag having attached a list to
                    // the current record earlier.
                    if ("Optimizername".equals(parser.getName())) {
                        List<String> fileList = versionInfo.getFileList();
                        xmlVersion = parser.nextText();
                        fileList.add(xmlVersion);
                        Log.d("ParseUpgradeInfoXMLManger", "Optimizername in :" + xmlVersion);
                    }
                    // An Optimizer record gets its file size set to the tag name itself, the
                    // literal "Optimizer", rather than to any attribute value.
                    if ("Optimizer".equals(parser.getName())) {
                        versionInfo = new UpgradeVersionInfo();
                        versionInfo.setFileSize(parser.getName());
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("dirname".equals(parser.getAttributeName(i))) {
                                versionInfo.setDirName(parser.getAttributeValue(i));
                                Log.d("ParseUpgradeInfoXMLManger", "Optimizer setInvDirname:" + parser.getAttributeValue(i));
                            }
                            if ("newversion".equals(parser.getAttributeName(i))) {
                                versionInfo.setNewVersion(parser.getAttributeValue(i));
                                Log.d("ParseUpgradeInfoXMLManger", "Optimizer setInvNewVersion：" + parser.getAttributeValue(i));
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Records are stored only here, keyed by dirname. A later record with the same
                    // dirname replaces the earlier one in the returned map.
                    if ("inverter".equals(parser.getName()) || "Optimizer".equals(parser.getName())) {
                        Log.d("ParseUpgradeInfoXMLManger", "inverter Optimizer in");
                        versionInfoList.add(versionInfo);
                        versionInfoHashMap.put(versionInfo.getDirName(), versionInfo);
                    }
                    break;
                default:
                    break;
            }
            eventType = parser.next();
            Log.d("ParseUpgradeInfoXMLManger", "eventType" + eventType);
        }
        return versionInfoHashMap;
    }
}
