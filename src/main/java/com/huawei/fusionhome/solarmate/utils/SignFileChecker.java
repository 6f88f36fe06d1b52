/*
 * Checks the CMS signature of the device upgrade file list and reports the outcome as a boolean.
 * The signature, list and revocation files all sit in one fixed folder under external storage,
 * while the certificate is read from the app's internal files directory. All four paths are built
 * on each call and handed to CmsSignatureVerifier.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.common.SolarApplication;
import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

public class SignFileChecker {
    /**
     * Checks filelist.txt.cms as a CMS signature over filelist.txt. It uses the root CA .der file
     * in the app's own files as the certificate and filelist.txt.crl for revocation.
     */
    public static boolean verifySignFile() {
        boolean result = false;
        String signFilePath = CommonUtils.getExternalStoragePath() + File.separator
                + "FusionHome" + File.separator + "UpgradeDevice" + File.separator
                + "Package" + File.separator + "DeviceUpgrade" + File.separator
                + "filelist.txt.cms";
        String contentFilePath = CommonUtils.getExternalStoragePath()
                + File.separator + "FusionHome" + File.separator + "UpgradeDevice"
                + File.separator + "Package" + File.separator
                + "DeviceUpgrade" + File.separator + "filelist.txt";
        String[] crlFilePaths = new String[]{CommonUtils.getExternalStoragePath()
                + File.separator + "FusionHome" + File.separator + "UpgradeDevice"
                + File.separator + "Package" + File.separator
                + "DeviceUpgrade" + File.separator + "filelist.txt.crl"};
        // The certificate comes from internal app storage, not from the upgrade folder;
        // UpgradePackChecker deletes this file after each check.
        String[] certFilePaths = new String[]{SolarApplication.getContext().getFilesDir().getPath() + File.separator + "Huawei Software Integrity Protection Root CA.der"};
        CmsSignatureVerifier verifier = new CmsSignatureVerifier(signFilePath,
                contentFilePath, certFilePaths, crlFilePaths);
        verifier.setRevocationEnabled(true);
        try {
            // A false result and each of the caught checked exceptions both end in false, each
            // with its own warning log. Unchecked exceptions are not caught and reach the caller.
            result = verifier.verify();
            if (result) {
                Logger2.warn("VerifySignFileIntegrity", "verify: ok!");
                result = true;
            } else {
                Logger2.warn("VerifySignFileIntegrity", "verify: wrong!");
                result = false;
            }
        } catch (IOException | TSPException | GeneralSecurityException | CMSException | AnnotatedException
                | OperatorCreationException e) {
            Logger2.warn("VerifySignFileIntegrity", "verify: error!" + e);
            result = false;
        }
        return result;
    }
}
