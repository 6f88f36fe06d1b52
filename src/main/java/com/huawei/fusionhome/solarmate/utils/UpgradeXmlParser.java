/*
 * Parses an upgrade description XML file into a flat list of CustomData. Each Release element
 * becomes an UpdateHeadData, followed by an UpdateChildData for each File element that ends before
 * the next Release starts. parseUpgradeXml runs an XmlPullParser loop, and for each event builds a
 * fresh UpgradeXmlHandler holding the list and the current release and file. After the handler
 * processes the event, the loop copies that state back. Any exception is logged, and the entries
 * gathered so far are returned. The parser is a process-wide singleton whose file path is fixed by
 * the first getInstance call.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.util.Xml;

import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.protocol.command2.CustomData;
import com.huawei.fusionhome.solarmate.protocol.command2.UpdateChildData;
import com.huawei.fusionhome.solarmate.protocol.command2.UpdateHeadData;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析升级版本文件
 *
 */
public final class UpgradeXmlParser {
    /**
     * 升级文件路径
     */
    private String filePath;

    private static UpgradeXmlParser instance;

    private UpgradeXmlParser(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Only the first call's filePath is kept. Later calls return the same instance and ignore
     * their argument.
     */
    public static UpgradeXmlParser getInstance(String filePath) {
        synchronized (UpgradeXmlParser.class) {
            if (instance == null) {
                instance = new UpgradeXmlParser(filePath);
            }
            return instance;
        }
    }

    /**
     * 解析升级xml文件
     *
     * @return List<CustomData>
     */
    public List<CustomData> parseUpgradeXml() {
        List<CustomData> parseUpgradeXmlList = new ArrayList<>();
        // These placeholders are replaced when Release and File start tags arrive.
        UpdateChildData updateChildDataCurrent = new UpdateChildData();
        UpdateHeadData updateHeadDataCurrent = new UpdateHeadData();

        InputStream inputStream = null;
        XmlPullParser pullParser = null;

        try {
            inputStream = new FileInputStream(filePath);
            pullParser = Xml.newPullParser();
            pullParser.setInput(inputStream, "utf-8");
            int eventType = pullParser.getEventType();
            UpgradeXmlHandler upgradeXmlHandler;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The handler lives for one event only. Its state survives across events through
                // these three locals, which take back whatever process() changed.
                upgradeXmlHandler = new UpgradeXmlHandler(parseUpgradeXmlList, updateChildDataCurrent,
                        updateHeadDataCurrent, pullParser, eventType).process();
                // On START_DOCUMENT the handler swaps in a new list, and this line adopts it.
                parseUpgradeXmlList = upgradeXmlHandler.getEntries();
                updateChildDataCurrent = upgradeXmlHandler.getCurrentFile();
                updateHeadDataCurrent = upgradeXmlHandler.getCurrentRelease();
                // After a nextText call inside process(), the parser already sits on that
                // element's end tag. next() then moves past it, so handleEndElement never sees end
                // tags of text elements.
                eventType = pullParser.next();
            }
        } catch (RuntimeException e) {
            // Covers NumberFormatException from Integer.parseInt, which stops parsing and leaves
            // the list partly filled.
            Logger2.error("ParseXmlManger", "getUpgradeXml", e);
        } catch (Exception exception) {
            Logger2.error("ParseXmlManger", "getUpgradeXml", exception);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (Exception ioException) {
                    Logger2.error("ParseXmlManger", "getUpgradeXml", ioException);
                }
            }

            // The pull parser is closed only when its implementation is Closeable.
            if (null != pullParser && pullParser instanceof Closeable) {
                try {
                    ((Closeable) pullParser).close();
                } catch (IOException closeException) {
                    Logger2.error("ParseXmlManger", "getUpgradeXml", closeException);
                }
            }
        }
        return parseUpgradeXmlList;
    }

    /**
     * Inner class, so it shares the outer instance. It turns one parser event into updates of the
     * list and of the current release and file.
     */
    private class UpgradeXmlHandler {

        /**
         * The same list object the caller holds; entries are appended in place.
         */
        private List<CustomData> entries;

        private UpdateChildData currentFile;

        private UpdateHeadData currentRelease;

        private XmlPullParser parser;

        private int eventType;

        public UpgradeXmlHandler(List<CustomData> entries, UpdateChildData currentFile,
                                 UpdateHeadData currentRelease, XmlPullParser parser, int eventType) {
            this.entries = entries;
            this.currentFile = currentFile;
            this.currentRelease = currentRelease;
            this.parser = parser;
            this.eventType = eventType;
        }

        public List<CustomData> getEntries() {
            return this.entries;
        }

        public UpdateChildData getCurrentFile() {
            return this.currentFile;
        }

        public UpdateHeadData getCurrentRelease() {
            return this.currentRelease;
        }

        private void parseElement() throws IOException, XmlPullParserException {
            if ("Release".equals(parser.getName())) {
                // A new header object is made for each Release tag. value stays 224 when
                // ReleaseType has any text other than the two known ones, for example "X". With no
                // ReleaseType attribute, setUpdateType is never called.
                currentRelease = new UpdateHeadData();
                // 224: 整包升级, 225: 补丁升级
                int value = 224;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if ("EquipChrtCode".equals(parser.getAttributeName(i))) {
                        this.currentRelease.setEquipChrtCode(parser.getAttributeValue(i));
                    }
                    if ("Product".equals(parser.getAttributeName(i))) {
                        this.currentRelease.setProduct(parser.getAttributeValue(i));
                    }
                    if ("ReleaseType".equals(parser.getAttributeName(i))) {
                        String releaseType = parser.getAttributeValue(i);
                        if ("WHOLE_VERSION".equals(releaseType)) {
                            value = 224;
                        } else if ("PATCH_VERSION".equals(releaseType)) {
                            value = 225;
                        }
                        this.currentRelease.setUpdateType(value);
                    }
                    if ("Version".equals(parser.getAttributeName(i))) {
                        this.currentRelease.setVersion(parser.getAttributeValue(i));
                    }
                    if ("PatchVersion".equals(parser.getAttributeName(i))) {
                        this.currentRelease.setPatchVersion(parser.getAttributeValue(i));
                    }
                }
                // The header is added at its start tag, so the files that follow come after it in
                // the list, as handleEndElement expects.
                entries.add(currentRelease);
            } else if ("File".equals(parser.getName())) {
                // Child tags fill this object until the File end tag appends it. Child tags must
                // sit inside a File: after a File ends, currentFile is null.
                currentFile = new UpdateChildData();
            } else if ("TypeName".equals(parser.getName())) {
                // nextText returns the element text and leaves the parser on the matching end tag.
                String typeName = parser.nextText();
                currentFile.setTypeName(typeName);
            } else if ("TypeCode".equals(parser.getName())) {
                String typeCode = parser.nextText();
                currentFile.setTypeCode(typeCode);
            } else if ("EquipmentType".equals(parser.getName())) {
                String deviceId = parser.nextText();
                // EquipmentType and FileLength must hold integer text, or parseInt throws and
                // parsing stops.
                currentFile.setDeviceId(Integer.parseInt(deviceId));
            } else if ("Manufacturer".equals(parser.getName())) {
                String manufacturer = parser.nextText();
                currentFile.setManufacturer(manufacturer);
            } else if ("FilePath".equals(parser.getName())) {
                String filePath = parser.nextText();
                currentFile.setFilePath(filePath);
            } else if ("TypeCode".equals(parser.getName())) {
                String typeCode = parser.nextText();
                currentFile.setTypeCode(typeCode);
            } else if ("SoftwareVersion".equals(parser.getName())) {
                String versionInfo = parser.nextText();
                currentFile.setVersionInfo(versionInfo);
            } else if ("CRCValue".equals(parser.getName())) {
                String fileCrc = parser.nextText();
                currentFile.setFileCrc(fileCrc);
            } else if ("FileLength".equals(parser.getName())) {
                String dataLength = parser.nextText();
                currentFile.setDataLength(Integer.parseInt(dataLength));
            } else if ("TypeDescription".equals(parser.getName())) {
                String typeDescription = parser.nextText();
                currentFile.setTypeDescription(typeDescription);
            }
        }

        /**
         * On an end tag, File appends the finished child. Release derives the header totals from
         * the File entries collected after its header.
         */
        private void handleEndElement() {
            if ("File".equals(parser.getName())) {
                entries.add(currentFile);
                // Cleared so a finished child is never filled again.
                currentFile = null;
            } else if ("Release".equals(parser.getName())) {
                UpdateHeadData releaseData = null;
                // The file count is the number of File entries that follow this release's header.
                int fileNum = 0;
                // releaseData tracks the latest header seen. Children count only while that header
                // is currentRelease, compared by identity. For [R1, F(100), F(50)], at the end of
                // R1 fileNum is 2, and 150 is added to R1's starting total length.
                for (CustomData cu : entries) {
                    if (cu instanceof UpdateHeadData) {
                        releaseData = (UpdateHeadData) cu;
                    } else if (cu instanceof UpdateChildData) {
                        UpdateChildData updateChildData = (UpdateChildData) cu;
                        if (null != releaseData && releaseData == currentRelease) {
                            fileNum++;
                            releaseData.setTotalLength(currentRelease.getTotalLength()
                                    + updateChildData.getDataLength());
                        }
                    }
                }
                currentRelease.setFileNum(fileNum);
            }
        }

        public UpgradeXmlHandler process() throws IOException, XmlPullParserException {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    // The first event is START_DOCUMENT, so each parse starts from a new empty
                    // list.
                    entries = new ArrayList<>();
                    break;
                case XmlPullParser.START_TAG:
                    parseElement();
                    break;
                case XmlPullParser.END_TAG:
                    handleEndElement();
                    break;
                default:
                    break;
            }
            // Returns itself so the caller can read back entries, currentFile and currentRelease.
            return this;
        }
    }

}
