/*
 * Path checker for certificate validation that requires the extended key usage OID given to the
 * constructor on the certificates that check's conditions select. It keeps no state between
 * certificates. Because forward checking is unsupported, a PKIX validator feeds it certificates in
 * reverse order, from the trust anchor side toward the target.
 */
package com.huawei.fusionhome.solarmate.utils;

import com.huawei.fusionhome.solarmate.config.ServerConfig;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ExtendedKeyUsageChecker extends PKIXCertPathChecker {
    private String extendedKeyUsageOid;

    public ExtendedKeyUsageChecker(String oid) {
        extendedKeyUsageOid = oid;
    }

    @Override
    public void init(boolean puc) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return false;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        Set<String> set = new HashSet<String>();
        set.add(extendedKeyUsageOid);
        // Reports the constructor OID as an extension this checker handles.
        return set;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        //仅校验仍有待处理扩展或带数字签名用途的证书，其扩展密钥用途必须包含指定OID
        if (!unresolvedCritExts.contains(ServerConfig.getExtendedKeyOid()) && ((X509Certificate) cert).getKeyUsage() == null)
            throw new CertPathValidatorException("Certificate doesn't have KeyUsage.");
        // A certificate whose first key usage bit (digitalSignature) is clear, and that has no
        // pending configured OID, passes without further checks.
        if (!unresolvedCritExts.contains(ServerConfig.getExtendedKeyOid()) && !((X509Certificate) cert).getKeyUsage()[0])
            return;
        try {
            // Membership is tested against the constructor OID, while the entry removed from the
            // unresolved set is the one from ServerConfig.
            if (((X509Certificate) cert).getExtendedKeyUsage() != null && ((X509Certificate) cert).getExtendedKeyUsage().contains(extendedKeyUsageOid))
                unresolvedCritExts.remove(ServerConfig.getExtendedKeyOid());
            else
                throw new CertPathValidatorException("Certificate doesn't have ExtendedKeyUsage.");
        } catch (CertificateParsingException e) {
            throw new CertPathValidatorException("Can't parse certificate ExtendedKeyUsage.", e);
        }
    }
}
