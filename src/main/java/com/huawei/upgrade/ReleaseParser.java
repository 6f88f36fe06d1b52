/*
 * Reads a release description XML file into a ReleaseInfo by walking pull-parser events. The
 * Release element's attributes are fed to ReleaseInfo.setAttribute, and each File element opens a
 * FileInfo rooted at the base directory. Child elements inside a File become properties through
 * applyProperty, and the closing File tag appends the entry to the release's file list. Parse and
 * I/O errors are logged rather than thrown, and the stream and parser are closed in every case.
 */
package com.huawei.upgrade;

import android.util.Xml;

import com.huawei.app.download.base.FileInfo;
import com.huawei.util.log.Logger2;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReleaseParser {

    /**
     * The path is plain concatenation, so baseDir must end with a separator, e.g. "/data/up/" +
     * "release.xml". On an exception the partly filled ReleaseInfo is returned, or null if the
     * file could not be opened.
     */
    public static ReleaseInfo parse(String baseDir,String releaseFile){
        InputStream is = null;
        XmlPullParser xmlParser = null;
        ReleaseInfo releaseInfo = null;
        try {
            is = new FileInputStream(baseDir+releaseFile);
            xmlParser = Xml.newPullParser();
            xmlParser.setInput(is, "utf-8");
            int eventType = xmlParser.getEventType();
            FileInfo fileInfo = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The parser reports START_DOCUMENT first after setInput, so the result
                        // object exists before any Release or File tag is seen.
                        releaseInfo = new ReleaseInfo();
                        break;
                    case XmlPullParser.START_TAG:
                        if ("Release".equals(xmlParser.getName())) {
                            for (int i = 0; i < xmlParser.getAttributeCount(); ++i) {
                                if (releaseInfo == null) {
                                    continue;
                                }
                                releaseInfo.setAttribute(xmlParser.getAttributeName(i), xmlParser.getAttributeValue(i));
                            }
                        } else if("File".equals(xmlParser.getName())){
                            fileInfo = new FileInfo();
                            fileInfo.setBasePath(baseDir);
                        } else {
                            if (fileInfo != null){
                                // Any tag other than Release or File is treated as a file property
                                // only while a File is open. nextText reads its text and leaves
                                // the parser on that element's end tag, so the next() below moves
                                // past it.
                                fileInfo.applyProperty(xmlParser.getName(),xmlParser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("File".equals(xmlParser.getName())) {
                            if (releaseInfo != null) {
                                releaseInfo.getFiles().add(fileInfo);
                                // Clearing the reference keeps later property tags outside a File
                                // from being applied to the entry already added.
                                fileInfo = null;
                            }
                        }
                        break;
                }
                eventType = xmlParser.next();
            }
            return releaseInfo;
        } catch (XmlPullParserException e) {
            Logger2.info("",e.getMessage());
        } catch (FileNotFoundException e) {
            Logger2.info("",e.getMessage());
        } catch (IOException e) {
            Logger2.info("",e.getMessage());
        } finally {
            closeQuietly(is,xmlParser);
        }
        return releaseInfo;
    }

    /**
     * Each close failure is logged and swallowed so the other resource is still closed; the parser
     * is closed only if it implements Closeable.
     */
    private static void closeQuietly(InputStream is, XmlPullParser xmlParser) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Logger2.info("",e.getMessage());
            }
        }
        if (xmlParser != null && xmlParser instanceof Closeable) {
            try {
                ((Closeable) xmlParser).close();
            } catch (IOException e) {
                Logger2.info("",e.getMessage());
            }
        }
    }
}
