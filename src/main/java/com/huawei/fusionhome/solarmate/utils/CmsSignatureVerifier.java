/*
 * Verifies a detached CMS signature over a file, requires a time-stamp token on the signer, and
 * validates both the time-stamp authority chain and the signer chain at the token's generation
 * time. verify drives each step: it clears and refills three caches (certificates by serial,
 * newest CRL per issuer, and trust anchors), then verifies the time stamp, then the signer.
 * buildCertPath adds the non-self-issued certificates of the given store to the certificate cache
 * and runs a PKIX build through the BC provider over all cached certificates and CRLs.
 * Certificates gathered while checking the time stamp therefore also serve the signer's path.
 * Settings must be made before verify, which rebuilds all caches on each call.
 */
package com.huawei.fusionhome.solarmate.utils;

import android.annotation.TargetApi;

import com.huawei.fusionhome.solarmate.logging.Logger2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CRLReason;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.CollectionStore;

/**
 * CMS签名验证帮助类
 *
 */
public class CmsSignatureVerifier {
    private static final Logger logger = Logger
            .getLogger(CmsSignatureVerifier.class.getName());

    /**
     * Read as PEM first, and as raw DER when no PEM block is found.
     */
    private String signaturePath;
    /**
     * Detached content the signature covers; it is streamed from disk when the signer is verified.
     */
    private String signedFilePath;
    private List<String> certPaths = new ArrayList<>();
    /**
     * Read after certPaths by loadCertificates; crlBytes is likewise read after crlPaths by
     * loadCrls.
     */
    private List<byte[]> certBytes = new ArrayList<>();
    private List<String> crlPaths = new ArrayList<>();
    private List<byte[]> crlBytes = new ArrayList<>();
    /**
     * When false, CRLs are not loaded, PKIX revocation checking is off, and the time-stamp chain
     * skips checkRevocation.
     */
    private boolean revocationEnabled = true;

    /**
     * Keyed by serial number alone, so two different certificates with one serial make
     * addCertificate throw. It feeds both the PKIX cert store and the fallback in findCertificate.
     */
    private Map<BigInteger, X509Certificate> certsBySerial = new HashMap<>();
    /**
     * At most one CRL per issuer name: the one with the latest thisUpdate.
     */
    private Map<X500Principal, X509CRL> crlsByIssuer = new HashMap<>();
    /**
     * Filled only by addCertificate with self-issued certificates that pass the keyCertSign and CA
     * checks. Store certificates in buildCertPath and certificates from CRL files are filtered for
     * self-issued ones first, so anchors come only from the configured certificates.
     */
    private Set<TrustAnchor> trustAnchors = new HashSet<>();

    /**
     * 默认构造函数
     */
    public CmsSignatureVerifier() {
        // buildCertPath asks for provider "BC" by name, so the bundled provider must be the one
        // registered under that name before verify runs.
        installProvider();
    }

    /**
     * Android registers a provider of its own named "BC", and Security.addProvider adds nothing
     * when a provider of the same name is installed, so that one is replaced by the bundled one.
     */
    private static synchronized void installProvider() {
        if (!(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) instanceof BouncyCastleProvider)) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 构造函数
     *
     * @param signaturePath  签名文件路径
     * @param signedFilePath 待验证的原文件路径
     * @param certPath       证书文件路径
     * @param crlPath        CRL文件路径
     */
    public CmsSignatureVerifier(String signaturePath,
                                String signedFilePath, String[] certPath, String[] crlPath) {
        installProvider();

        this.signaturePath = signaturePath;
        this.signedFilePath = signedFilePath;

        if (certPath != null) {
            for (String p : certPath) {
                certPaths.add(p);
            }
        }

        if (crlPath != null) {
            for (String p : crlPath) {
                crlPaths.add(p);
            }
        }
    }

    /**
     * 设置开关来控制是否判断证书吊销信息
     *
     * @param enabled 如果为true则验证证书吊销信息（默认），否则不验证
     */
    public void setRevocationEnabled(boolean enabled) {
        this.revocationEnabled = enabled;
    }

    /**
     * 验证CMS签名，包含证书与时间戳的验证
     *
     * @return 返回true表示签名合法，否则返回false
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     * @throws CertificateException
     * @throws CMSException
     * @throws OperatorCreationException
     * @throws TSPException
     * @throws AnnotatedException 当证书存在问题时将抛出此异常
     */
    public boolean verify() throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException, CertPathBuilderException, CertificateException, CMSException, AnnotatedException,
            OperatorCreationException, TSPException {
        // 清空上一次验证的信息
        certsBySerial.clear();
        crlsByIssuer.clear();
        trustAnchors.clear();

        // 获取PEM编码的签名值
        byte[] signData;
        try {
            // readPemBytes returns null for content that is not PEM, so the file is then re-read
            // as raw DER bytes. Either read failing, including a missing file, is rethrown as an
            // AnnotatedException with this message.
            signData = CertUtils.getInstance().readPemBytes(signaturePath);

            if (signData == null)    // 如果不是PEM格式就按DER格式来处理
            {
                signData = CertUtils.getInstance().readFileBytes(signaturePath);
            }
        } catch (IOException ex) {
            Logger2.debug("ver", "Exception :" + ex.toString());
            throw new AnnotatedException("Read signature file fail.");
        }

        // 加载所有证书
        try {
            // Certificates are loaded before CRLs and before any signature parsing, because trust
            // anchors come only from this step.
            loadCertificates();
        } catch (IOException ex) {
            throw new AnnotatedException("Read certificate files fail.");
        }

        // 加载所有CRL
        if (revocationEnabled) {
            try {
                loadCrls();
            } catch (IOException ex) {
                throw new AnnotatedException("Read CRL files fail.");
            }
        }

        // 验证CMS签名
        File signedFile = new File(signedFilePath);
        CMSProcessableFile msg = new CMSProcessableFile(signedFile);
        // The content comes from signedFilePath, while signData carries only the signed-data
        // structure.
        CMSSignedData signedData = new CMSSignedData(msg, signData);
        Iterator it = signedData.getSignerInfos().iterator();

        if (!it.hasNext()) {
            throw new AnnotatedException("CMS signature does not have signer information.");
        }

        Date refDate = null;
        // Only the first signer is examined; any further signer infos are not looked at.
        SignerInformation signer = (SignerInformation) it.next();
        // The signer's digest algorithm must be one of the three allowed SHA-2 digests, or
        // verification stops with AnnotatedException.
        CertUtils.getInstance().checkAlgorithmSupported(signer.getDigestAlgOID());
        AttributeTable at = signer.getUnsignedAttributes();

        if (at != null) {
            // The signature time-stamp token is an unsigned attribute; only its first value is
            // used, re-encoded and parsed as a CMS signed-data structure.
            ASN1Set attrValues = at.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues();

            if (attrValues != null) {
                ASN1Encodable v = attrValues.getObjectAt(0);

                if (v != null) {
                    CMSSignedData s = new CMSSignedData(v.toASN1Primitive().getEncoded());
                    // The token is checked against the signer's raw signature bytes, so it shows
                    // the signature existed at the token's generation time, which becomes refDate.
                    refDate = verifyTimeStamp(
                            new CMSProcessableByteArray(
                                    signer.getSignature()), new TimeStampToken(s));
                }
            }
        }

        // A signature without a usable time stamp is rejected outright; there is no fallback to
        // the current time.
        if (refDate == null) {
            throw new AnnotatedException("CMS signature does not have time stamp.");
        }

        // 构建证书路径
        CollectionStore<X509CertificateHolder> certStore = (CollectionStore) signedData.getCertificates();
        X509CertificateHolder cert = findCertificate(
                certStore,
                signer.getSID()
        );

        X509Certificate certificate = CertUtils.getInstance().toX509Certificate(cert);
        // The signer chain is validated at refDate rather than now, so a certificate that has
        // expired since the time stamp still passes; the EKU OID here differs from the one used
        // for the time-stamp signer.
        buildCertPath(certStore, certificate, refDate, "1.3.6.1.5.5.7.3.3"); // 验证签名者证书路径

        SignerInformationVerifier signerVerifier = CertUtils.getInstance().createVerifierFromCertificate(cert);

        // Earlier checks throw on failure; only this final signature-value check reports failure
        // as false.
        return signer.verify(signerVerifier);
    }

    /**
     * 验正签名值中的时间戳token
     *
     * @param content 待验证的原文
     * @param ts      时间戳token
     * @return 返回时间戳时间值
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     * @throws CertificateException
     * @throws AnnotatedException
     * @throws OperatorCreationException
     * @throws TSPException
     * @throws CMSException
     */
    private Date verifyTimeStamp(CMSProcessable content, TimeStampToken ts)
            throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException, CertPathBuilderException, CertificateException, AnnotatedException,
            OperatorCreationException, TSPException, CMSException {
        // The token carries its own certificate store, which is searched for the time-stamp
        // signer's certificate and merged into the cache by buildCertPath.
        CollectionStore certStore = (CollectionStore) ts.getCertificates();
        TimeStampTokenInfo info = ts.getTimeStampInfo();
        // The token's message-imprint hash must be one of the allowed SHA-2 digests.
        CertUtils.getInstance().checkAlgorithmSupported(info.getHashAlgorithm().getAlgorithm().getId());
        X509CertificateHolder cert = findCertificate(
                certStore,
                ts.getSID()
        );
        // The generation time is both the validation date for this chain and the value returned as
        // refDate for the signer chain.
        Date refDate = info.getGenTime();

        X509Certificate certificate = CertUtils.getInstance().toX509Certificate(cert);
        PKIXCertPathBuilderResult result = buildCertPath(certStore, certificate, refDate,
                "1.3.6.1.5.5.7.3.8"); // 验证时间戳签名者证书路径

        if (revocationEnabled) {
            // Runs after the PKIX build, over every certificate in the built path.
            checkRevocation(result);
        }

        SignerInformationVerifier signerVerifier = CertUtils.getInstance().createVerifierFromCertificate(cert);
        // validate checks the token's signature with this certificate; verifyMessageDigest then
        // ties the token to content, which validate on its own does not compare.
        ts.validate(signerVerifier);
        verifyMessageDigest(signerVerifier, content, ts);

        return refDate;
    }

    /**
     * 从证书存储中查找证书，若找不到就从本地缓存中查找
     *
     * @param certStore 证书存储
     * @param sid       入口信息
     * @return 返回匹配的证书
     * @throws CertificateEncodingException
     * @throws IOException
     */
    private X509CertificateHolder findCertificate(CollectionStore certStore, SignerId sid)
            throws IOException, CertificateEncodingException {
        // Certificates carried in the given store win over locally loaded ones. The fallback looks
        // up sid.getSerialNumber() as a key in certsBySerial.
        Collection certCollection = certStore.getMatches(sid);
        Iterator it = certCollection.iterator();

        if (it.hasNext()) {
            return (X509CertificateHolder) it.next();
        }
        X509Certificate certificate = certsBySerial.get(sid.getSerialNumber());
        // Re-encodes the cached JCA certificate into the holder type that callers convert and
        // build verifiers from.
        return new X509CertificateHolder(certificate.getEncoded());
    }

    /**
     * 查找给定证书对应的证书被吊销列表
     *
     * @param cert 给定证书
     * @return 如果找到则返回对应的CRL记录，否则返回null
     */
    private X509CRL findCrlForCertificate(X509Certificate cert) {
        if (cert != null) {
            // Every cached CRL is scanned, not only the one from the certificate's issuer. HashMap
            // order is unspecified, so when several CRLs list the certificate, any one of them may
            // be returned; null input or no listing gives null.
            for (Map.Entry<X500Principal, X509CRL> entry : crlsByIssuer.entrySet()) {
                X509CRL crl = entry.getValue();
                X509CRLEntry crlEntry = crl.getRevokedCertificate(cert);

                if (crlEntry != null) {
                    return crl;
                }
            }
        }

        return null;
    }

    /**
     * 验证摘要值
     *
     * @param signer  用于验证摘要值是否正确的验证对象
     * @param content 待验证的原文
     * @param ts      时间戳token
     * @throws IOException
     * @throws AnnotatedException
     * @throws OperatorCreationException
     * @throws CMSException
     */
    private void verifyMessageDigest(SignerInformationVerifier signer,
                                     CMSProcessable content, TimeStampToken ts)
            throws IOException, AnnotatedException, OperatorCreationException, CMSException {
        byte[] directDigest = null;

        if (content != null) {
            // The digest algorithm comes from the token rather than the signer, so the content is
            // hashed with the algorithm the token's imprint was made with.
            DigestCalculator calculator = signer.getDigestCalculator(
                    ts.getTimeStampInfo().getHashAlgorithm());
            OutputStream out = calculator.getOutputStream();

            if (out != null) {
                try {
                    content.write(out);
                    directDigest = calculator.getDigest();
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Close output stream failed.");
                    }
                }
            }
        }

        // Null content, or a calculator without an output stream, leaves directDigest null and
        // fails the check; the comparison runs in constant time.
        if (directDigest == null || !Arrays.constantTimeAreEqual(
                directDigest, ts.getTimeStampInfo().getMessageImprintDigest())) {
            throw new AnnotatedException("MessageImprint digest value does not match calculated value.");
        }
    }

    /**
     * 添加证书到证书缓存中
     *
     * @param cert 证书
     * @throws AnnotatedException
     */
    private void addCertificate(X509Certificate cert) throws AnnotatedException {
        // Every cached certificate, including those from signature stores and CRL files, must use
        // an allowed signature OID and carry keyUsage, or the whole verify call fails.
        CertUtils.getInstance().checkAlgorithmSupported(
                cert.getSigAlgOID());
        CertUtils.getInstance().checkKeyUsagePresent(cert);
        BigInteger certSerialNumber = cert.getSerialNumber();

        if (certsBySerial.containsKey(certSerialNumber)) {
            // 缓存中已存在序列号一样的证书：若两个证书不一样，则抛出异常
            X509Certificate c1 = certsBySerial.get(certSerialNumber);

            // X509Certificate.equals compares encodings, so re-adding the same certificate is a
            // no-op.
            if (!c1.equals(cert)) {
                throw new AnnotatedException("Certificates has conflict.");
            }
        } else {
            // 加入到本地缓存
            certsBySerial.put(certSerialNumber, cert);

            // 检查自颁证书，如果自颁则加入到授信列表
            if (CertUtils.getInstance().isSelfIssued(cert)) {
                // A self-issued certificate becomes an anchor only if keyUsage bit 5 (keyCertSign)
                // is set and basicConstraints marks it a CA; either failing check throws and ends
                // verify.
                CertUtils.getInstance().checkKeyUsage(cert, 5);   // 检查证书的KeyUsage扩展信息
                CertUtils.getInstance().checkCaCertificate(cert);                // 检查证书是否CA证书
                // Anchor created with no name constraints.
                trustAnchors.add(new TrustAnchor(cert, null));
            }
        }
    }

    /**
     * 添加CRL记录到缓存中
     *
     * @param crl CRL记录
     */
    private void addCrl(X509CRL crl) {
        X500Principal issuer = crl.getIssuerX500Principal();

        if (crlsByIssuer.containsKey(issuer)) {
            // 缓存中已存在签发者一样的证书被吊销列表，把最新的一个加入到缓存中
            X509CRL crl1 = crlsByIssuer.get(issuer);

            // Only a strictly newer thisUpdate replaces the cached CRL, so of two CRLs with equal
            // thisUpdate the first one added stays.
            if (crl.getThisUpdate().after(crl1.getThisUpdate())) {
                crlsByIssuer.remove(issuer);
                crlsByIssuer.put(issuer, crl);
            }
        } else {
            crlsByIssuer.put(crl.getIssuerX500Principal(), crl);
        }
    }

    /**
     * 加载证书
     *
     * @throws IOException
     * @throws CertificateException
     * @throws AnnotatedException
     */
    private void loadCertificates()
            throws IOException, CertificateException, AnnotatedException {
        // 加载文件中的证书
        for (String certP : certPaths) {
            // Files are read before byte arrays; in either source, a duplicate serial with
            // different content throws.
            X509Certificate cert = CertUtils.getInstance().loadCertificateFile(certP);
            addCertificate(cert);
        }

        // 加载字节数组中的证书
        for (byte[] certData : certBytes) {
            X509Certificate cert = CertUtils.getInstance().loadCertificate(certData);
            addCertificate(cert);
        }
    }

    /**
     * 加载设置的吊销列表文件
     *
     * @throws IOException
     * @throws CertificateException
     * @throws AnnotatedException
     */
    private void loadCrls() throws IOException, CertificateException, AnnotatedException {
        ArrayList<X509CRL> crls = new ArrayList<>();
        ArrayList<X509Certificate> certs = new ArrayList<>();

        // 加载文件中的CRLs
        for (String crlP : crlPaths) {
            CertUtils.getInstance().loadCrlsAndCertsFromFile(crlP, crls, certs);
        }

        // 加载字节数组中的CRLs
        for (byte[] crlData : crlBytes) {
            CertUtils.getInstance().parseCrlsAndCerts(crlData, crls, certs);
        }

        // CRLs are cached before the certificates found in the same files. Those certificates then
        // pass the same checks as configured ones, with self-issued ones already dropped by
        // parseCrlsAndCerts.
        for (X509CRL crl : crls) {
            addCrl(crl);
        }

        for (X509Certificate cert : certs) {
            addCertificate(cert);
        }
    }

    /**
     * 构建证书路径
     *
     * @param info      证书存储
     * @param cert      待验证证书
     * @param refDate   参考时间
     * @param eku 扩展密钥使用
     * @throws InvalidAlgorithmParameterException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws CertPathBuilderException
     * @throws AnnotatedException
     */
    private PKIXCertPathBuilderResult buildCertPath(
            CollectionStore info, X509Certificate cert, Date refDate,
            String eku) throws InvalidAlgorithmParameterException,
            CertificateException, NoSuchAlgorithmException,
            NoSuchProviderException, CertPathBuilderException, AnnotatedException {
        // The target certificate must carry keyUsage with bit 0 (digitalSignature) set;
        // intermediates are not checked for this here.
        CertUtils.getInstance().checkKeyUsagePresent(cert);
        CertUtils.getInstance().checkKeyUsage(cert, 0);      // 验证证书的数字签名
        X509CertSelector certSelector = new X509CertSelector();
        // The selector pins the end of the path to exactly this certificate.
        certSelector.setCertificate(cert);

        Iterator it = info.iterator();
        while (it.hasNext()) {
            X509Certificate x509Cert = CertUtils.getInstance().toX509Certificate((X509CertificateHolder) it.next());

            // 忽略掉自颁证书
            if (!CertUtils.getInstance().isSelfIssued(x509Cert)) {
                // Store certificates are cached so they reach the PKIX store below; self-issued
                // ones are skipped so a signature cannot supply its own root.
                addCertificate(x509Cert);
            }
        }

        CertPathBuilder pathBuilder = CertPathBuilder.getInstance("PKIX", "BC");
        // An empty trust-anchor set makes this constructor throw
        // InvalidAlgorithmParameterException.
        PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustAnchors, certSelector);

        // 构建参数
        // 收集证书
        ArrayList collectionStoreElements = collectCertStoreEntries();

        // 设置构建的路径长度
        builderParams.setMaxPathLength(collectionStoreElements.size());

        // 设置证书
        CertStore collectionStore = CertStore
                .getInstance(
                        "Collection",
                        new CollectionCertStoreParameters(collectionStoreElements),
                        "BC"
                );
        // The store holds every cached certificate and CRL. The maximum path length set above
        // equals their combined count; for example, 3 certificates and 1 CRL give 4.
        builderParams.addCertStore(collectionStore);


        // 设置ExtendedKeyUsage检查器
        ExtendedKeyUsageChecker ekuChecker = new ExtendedKeyUsageChecker(eku);
        // ExtendedKeyUsageChecker is handed the caller's EKU OID and runs as a PKIX path checker
        // during the build.
        builderParams.addCertPathChecker(ekuChecker);

        // 设置是否检查证书吊销
        builderParams.setRevocationEnabled(revocationEnabled);

        // 设置参考时间，用时间戳的时间来验证证书是否在有效期内
        if (refDate != null) {
            // Both callers pass the time stamp's generation time, so certificate validity is
            // judged at that moment.
            builderParams.setDate(refDate);
        }

        // 构建证书路径并验证
        return (PKIXCertPathBuilderResult) pathBuilder.build(builderParams);
    }

    /**
     * 收集所有的证书和CRL
     *
     * @return 证书收集结果
     */
    private ArrayList collectCertStoreEntries() {
        // Certificates and CRLs share one untyped list because a Collection CertStore serves both
        // kinds from the same collection.
        ArrayList result = new ArrayList();
        Iterator it = certsBySerial.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            result.add(entry.getValue());
        }

        it = crlsByIssuer.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            result.add(entry.getValue());
        }

        return result;
    }

    /**
     * 检查证书路径是否被吊销
     *
     * @param result 证书路径构建结果
     * @throws AnnotatedException 当证书被吊销时将抛出此异常
     */
    @TargetApi(24)
    private void checkRevocation(PKIXCertPathBuilderResult result)
            throws AnnotatedException {
        // The built path excludes the trust anchor, so the root itself is not looked up in the
        // CRLs here.
        Iterator it = result.getCertPath().getCertificates().iterator();

        while (it.hasNext()) {
            X509Certificate cert = (X509Certificate) it.next();
            X509CRL crl = findCrlForCertificate(cert);

            if (crl != null) {
                X509CRLEntry crlEntry = crl.getRevokedCertificate(cert);

                if (crlEntry != null) {
                    CRLReason reason = crlEntry.getRevocationReason();

                    // Revocation for affiliation change, supersession or cessation of operation is
                    // tolerated. Any other reason throws, including an entry without a reason
                    // code, for which getRevocationReason returns null.
                    if (!(reason == CRLReason.AFFILIATION_CHANGED ||
                            reason == CRLReason.SUPERSEDED ||
                            reason == CRLReason.CESSATION_OF_OPERATION)) {
                        throw new AnnotatedException("Certificate has revoked\u3002");
                    }
                }
            }
        }
    }
}
