/*
 * Stateless certificate helpers for the CMS signature verifier. They turn a PEM file, a raw file
 * or a byte array into certificates, and split a buffer of concatenated CRLs and certificates. A
 * set of checks throws AnnotatedException when a certificate lacks a key usage bit, lacks the CA
 * basic constraint, or uses an algorithm OID outside the allowed set. A last helper builds a
 * Bouncy Castle RSA signer verifier. Callers reach every method through one eagerly created
 * instance, and the only shared state is the fixed set of allowed algorithm OIDs, filled once in
 * the static block.
 */
package com.huawei.fusionhome.solarmate.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.AnnotatedException;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * 证书帮助类
 *
 */
public final class CertUtils {
    private static final Logger logger = Logger
            .getLogger(CertUtils.class.getName());
    /**
     * Dotted OID strings accepted by checkAlgorithmSupported. It holds three RSA-with-SHA-2
     * signature OIDs and the three matching bare digest OIDs, so one set serves both certificate
     * signature algorithms and message digest algorithms.
     */
    private static Set<String> allowedAlgorithms = new HashSet<>();
    /**
     * Created when the class loads; the class keeps no per-call fields, so all callers share this
     * one object.
     */
    private static final CertUtils instance = new CertUtils();

    static {
        allowedAlgorithms.add(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
        allowedAlgorithms.add(PKCSObjectIdentifiers.sha384WithRSAEncryption.getId());
        allowedAlgorithms.add(PKCSObjectIdentifiers.sha512WithRSAEncryption.getId());
        allowedAlgorithms.add(NISTObjectIdentifiers.id_sha256.getId());
        allowedAlgorithms.add(NISTObjectIdentifiers.id_sha384.getId());
        allowedAlgorithms.add(NISTObjectIdentifiers.id_sha512.getId());
    }

    /**
     * 私有构造函数
     */
    private CertUtils() {
    }

    /**
     * 获取实例
     *
     * @return CertUtils实例
     */
    public static CertUtils getInstance() {
        return instance;
    }

    /**
     * 检查证书的KeyUsage扩展信息是否满足要求
     *
     * @param cert        待检查的证书
     * @param keyUsageBit 位索引: 0-digitalSignature; 1-nonRepudiation; 2-keyEncipherment;
     *                    3-dataEncipherment; 4-keyAgreement; 5-keyCertSign;…
     * @throws AnnotatedException
     */
    public void checkKeyUsage(X509Certificate cert,
                                     int keyUsageBit) throws AnnotatedException {
        // getKeyUsage yields null when the certificate has no keyUsage extension, so callers in
        // this document run checkKeyUsagePresent first. For example, the verifier passes bit 5
        // (keyCertSign) for a self-issued root; a false entry there throws.
        boolean[] keyUsageVal = cert.getKeyUsage();

        if (!keyUsageVal[keyUsageBit]) {
            throw new AnnotatedException("Certificate does not have correct keyUsage.");
        }
    }

    /**
     * 读取PEM编码的数据
     *
     * @param encodedFile PEM编码的文件路径
     * @return 返回PEM解码的数据
     */
    public byte[] readPemBytes(String encodedFile) throws FileNotFoundException {
        // A FileNotFoundException from opening reaches the caller. Any IOException during PEM
        // parsing is swallowed and becomes a null result, which the verifier takes as a cue to
        // re-read the file as DER.
        FileInputStream fileStream = new FileInputStream(encodedFile);

        try {
            InputStreamReader fileReader = new InputStreamReader(
                    fileStream, Charset.defaultCharset()
            );
            PemReader pemReader = new PemReader(fileReader);
            // Only the first PEM block is decoded, its header type is not checked, and later
            // blocks are ignored; a file with no PEM block yields null.
            PemObject pemObject = pemReader.readPemObject();

            // Closing the reader also closes fileStream underneath it; the finally block closes
            // the stream again, which covers the path where parsing throws before this line.
            pemReader.close();

            if (pemObject != null) {
                return pemObject.getContent();
            }
        } catch (IOException ex) {
            // 不需要处理，若引发异常就认为不是PEM数据
        } finally {
            try {
                fileStream.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, encodedFile + " close failed.");
            }
        }

        return null;
    }

    /**
     * 解析ASN1对象
     *
     * @param data 待解析的数据
     * @return 返回解析得到的ASN.1对象
     * @throws AnnotatedException
     */
    public ASN1Primitive parseAsn1Object(byte[] data)
            throws AnnotatedException {
        // Null input returns null instead of throwing.
        if (data != null) {
            ASN1InputStream bIn = new ASN1InputStream(data);

            try {
                return bIn.readObject();
            } catch (IOException ex) {
                // Every parse failure is reported with the basicConstraints OID in the message,
                // whatever data was being parsed.
                throw new AnnotatedException(
                        "exception processing extension " + Extension.basicConstraints.getId(), ex
                );
            } finally {
                try {
                    bIn.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Close byte array failed.");
                }
            }
        }

        return null;
    }

    /**
     * 获取证书中指定的扩展项
     *
     * @param cert 待查找的证书
     * @param oid  扩展项唯一标识
     * @return 返回找到的ASN.1对象，没找到则返回null
     * @throws AnnotatedException
     */
    public ASN1Primitive getExtension(X509Certificate cert, String oid)
            throws AnnotatedException {
        // Per the X509Extension contract, the value comes back as the DER encoding of the OCTET
        // STRING that wraps the extension. It is therefore parsed twice: once to unwrap the octet
        // string, then to parse its contents. Null means the extension is absent.
        byte[] extensionData = cert.getExtensionValue(oid);

        if (extensionData != null) {
            ASN1Primitive asn1Object = parseAsn1Object(extensionData);
            ASN1OctetString dosObject = (ASN1OctetString) asn1Object;

            return parseAsn1Object(dosObject.getOctets());
        }

        return null;
    }

    /**
     * 检查是否为CA证书
     *
     * @param cert 待检查的证书
     * @throws AnnotatedException 如果不是CA证书则抛出此异常
     */
    public void checkCaCertificate(X509Certificate cert)
            throws AnnotatedException {
        ASN1Primitive asn1Object = getExtension(cert, Extension.basicConstraints.getId());
        // A certificate without basicConstraints, or with cA false, falls through to the
        // exception; only a present extension with cA true returns normally.
        if (asn1Object != null) {
            BasicConstraints basicConstraints = BasicConstraints.getInstance(asn1Object);
            if (basicConstraints != null && basicConstraints.isCA()) {
                return;
            }
        }

        throw new AnnotatedException("Certificate is not a CA certificate.");
    }

    /**
     * 检查算法是否允许
     *
     * @param algorithm Algorithm object identifier字符串
     * @throws AnnotatedException 如果不是支持的算法则抛出此异常
     */
    public void checkAlgorithmSupported(String algorithm) throws AnnotatedException {
        // Exact string comparison on dotted OIDs: the SHA-256 digest OID passes, while the SHA-1
        // digest OID is not in the set and throws.
        if (!allowedAlgorithms.contains(algorithm)) {
            throw new AnnotatedException("Algorithm is not support.");
        }
    }

    /**
     * 检查证书的KeyUsage扩展信息是否存在
     *
     * @param cert 待检查的证书
     * @throws AnnotatedException
     */
    public void checkKeyUsagePresent(X509Certificate cert) throws AnnotatedException {
        boolean[] keyUsage = cert.getKeyUsage();

        // Only presence is checked here; individual bits are tested by checkKeyUsage.
        if (keyUsage == null) {
            throw new AnnotatedException("Certificate does not have keyUsage.");
        }
    }

    /**
     * 将证书持有者对象转化为X509Certificate对象
     *
     * @param cert 证书持有者对象
     * @return 返回经过转换后的X509Certificate对象
     * @throws CertificateException
     */
    public X509Certificate toX509Certificate(X509CertificateHolder cert) throws CertificateException {
        X509CertificateHolder info = cert;
        // Uses the converter's default JCA provider; encoding problems surface as
        // CertificateException.
        return new JcaX509CertificateConverter().getCertificate(info);
    }

    /**
     * 读取文件内容
     *
     * @param file 文件路径
     * @return 返回文件字节内容
     * @throws IOException 当读取失败或读取字节长度小于文件大小时将抛出此异常
     */
    public byte[] readFileBytes(String file) throws IOException {
        File sigFile = new File(file);
        byte[] data;
        FileInputStream inStream = new FileInputStream(sigFile);

        try {
            long size = sigFile.length();
            // The whole file goes into one array sized from File.length. A single read must return
            // exactly that many bytes or IOException is thrown, so a short read counts as failure
            // and is not retried. An empty file yields an empty array.
            data = new byte[(int) size];

            if (inStream.read(data) != size) {
                throw new IOException("Read file error.");
            }
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, file + " close failed.");
            }
        }

        return data;
    }

    /**
     * 载入证书文件
     *
     * @param certPath 证书文件路径
     * @return 加载得到的证书
     * @throws FileNotFoundException
     * @throws CertificateException
     */
    public X509Certificate loadCertificateFile(String certPath)
            throws FileNotFoundException, CertificateException {
        FileInputStream inStream = new FileInputStream(certPath);

        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");

            // CertificateFactory accepts DER or Base64 PEM input and returns only the first
            // certificate in the stream.
            return (X509Certificate) certFactory.generateCertificate(inStream);
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, certPath + " close failed.");
            }
        }
    }

    /**
     * 载入证书
     *
     * @param encoded 编码的证书
     * @return 加载得到的证书
     * @throws IOException
     * @throws CertificateException
     */
    public X509Certificate loadCertificate(byte[] encoded) throws IOException, CertificateException {
        // A null array fails as IOException before the factory is created; an empty array reaches
        // the factory and fails there as CertificateException.
        if (encoded == null) {
            throw new IOException("Certificate data is empty.");
        }

        InputStream inStream = new ByteArrayInputStream(encoded);

        try {
            CertificateFactory certFactory = CertificateFactory
                    .getInstance("X.509");

            return (X509Certificate) certFactory.generateCertificate(inStream);
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Close byte array failed.");
            }
        }
    }

    /**
     * 从文件中加载CRL列表
     *
     * @param crlPath CRL文件路径
     * @throws IOException
     * @throws CertificateException
     */
    public void loadCrlsAndCertsFromFile(String crlPath, List<X509CRL> crls,
                                                List<X509Certificate> certs)
            throws IOException, CertificateException {
        // Results are appended to the caller's lists, so several files can be gathered into the
        // same pair of lists.
        byte[] data = readFileBytes(crlPath);
        parseCrlsAndCerts(data, crls, certs);
    }

    /**
     * 将字节数组解析为X509CRL列表和证书列表
     *
     * @param encoded 编码的X.509证书吊销列表
     * @param crls    返回CRL列表
     * @param certs   返回证书列表
     * @throws IOException
     * @throws CertificateException
     */
    public void parseCrlsAndCerts(byte[] encoded, List<X509CRL> crls,
                                         List<X509Certificate> certs)
            throws IOException, CertificateException {
        // Null input leaves both lists unchanged; an empty array never enters the loop because
        // available() already reads 0.
        if (encoded != null) {
            int size = encoded.length;
            InputStream inStream = new ByteArrayInputStream(encoded);
            int len = inStream.available();

            try {
                while (len != 0) {
                    try {
                        // Each item is first tried as a CRL. The mark lets a failed CRL parse
                        // rewind to the start of the item so the same bytes are re-read as a
                        // certificate. The mark limit is the whole buffer size, so no read can
                        // invalidate it.
                        inStream.mark(size);
                        CertificateFactory cf = CertificateFactory
                                .getInstance("X.509");
                        X509CRL crl = (X509CRL) cf.generateCRL(inStream);
                        crls.add(crl);
                        len = inStream.available();
                    } catch (CRLException ex) {
                        // If the bytes are neither a CRL nor a certificate, the
                        // CertificateException propagates and aborts the whole buffer, leaving
                        // items parsed so far in the lists.
                        inStream.reset();
                        CertificateFactory cf = CertificateFactory
                                .getInstance("X.509");
                        X509Certificate cert = (X509Certificate) cf
                                .generateCertificate(inStream);

                        // Self-issued certificates are dropped, so a root shipped inside a CRL
                        // file never reaches the caller's list.
                        if (!isSelfIssued(cert)) {
                            certs.add(cert);
                        } else // 自颁的不是CRL，应该忽略
                        {
                            logger.log(
                                    Level.WARNING,
                                    "CRL has a selfissued certificate. It don't participate in CRL verification."
                            );
                        }

                        // The loop ends once all bytes are consumed. For a buffer holding one CRL
                        // and then one intermediate certificate, the first pass adds the CRL. The
                        // second pass fails as a CRL, rewinds and adds the certificate, after
                        // which available() reads 0.
                        len = inStream.available();
                    }
                }
            } finally {
                try {
                    inStream.close();
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Close byte array failed.");
                }
            }
        }
    }

    /**
     * 判断是否是自颁证书
     *
     * @param cert 被判断的证书
     * @return 如果是自颁证书则为true，否则为false
     */
    public boolean isSelfIssued(X509Certificate cert) {
        Principal certSubjectName = cert.getSubjectDN();
        Principal certIssuerName = cert.getIssuerDN();

        // Compares subject and issuer names only; no signature is checked, so any certificate
        // whose issuer name equals its subject name counts as self-issued.
        return certSubjectName.equals(certIssuerName);
    }

    /**
     * 创建Verifier
     *
     * @param cert 证书
     * @return 返回Verifier
     */
    public SignerInformationVerifier createVerifierFromCertificate(X509CertificateHolder cert)
            throws OperatorCreationException {
        // The lightweight builder handles RSA keys only; the default finders and the digest
        // provider resolve algorithm identifiers and digests from the signer info when
        // verification runs.
        return new BcRSASignerInfoVerifierBuilder(
                new DefaultCMSSignatureAlgorithmNameGenerator(),
                new DefaultSignatureAlgorithmIdentifierFinder(),
                new DefaultDigestAlgorithmIdentifierFinder(),
                new BcDigestCalculatorProvider()).build(cert);
    }

}
