/*
 * Stand-in for the CA behind the app's backend (gxq-core /ca/...): a small SM2 certificate authority on
 * BouncyCastle. It holds one SM2 root key and certificate (made at start), issues SM3withSM2 certificates
 * for the public keys of the PKCS#10 requests it is sent (after checking their SM2 signature), makes the
 * encryption key pairs of double certificates and wraps them for the card or the soft key store in the
 * GM/T 0010 SM2EnvelopedKey, keeps every certificate it issued with its owner and revocation state, and
 * signs with its own key (server-side "YQ" signing).
 *
 * Formats:
 *  - p7b: Base64 of a DER PKCS#7 SignedData without signers, holding the one issued certificate.
 *  - envelope (doubleEncryptedPrivateKey): Base64 of DER SEQUENCE { AlgorithmIdentifier SM4 (1.2.156.10197.1.104),
 *    SM2Cipher { x INTEGER, y INTEGER, hash OCTET STRING (C3), ciphertext OCTET STRING (C2) } of the 16-byte SM4
 *    key to the signing public key, BIT STRING 04|X|Y of the encryption public key, BIT STRING SM4-ECB of the
 *    encryption private key d as 64 bytes (32 zero bytes, then d) }.
 *  - P10 signatures are accepted as DER SEQUENCE { r, s } (the card's encoder may write r and s with the top
 *    bit set, read here unsigned) or as r|s, over SM3(Z|info) with the default ID 1234567812345678, or over
 *    SM3(info) (what the card signs for an updated request).
 */
package example.backend;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.math.ec.ECAlgorithms;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CertAuthority {

    static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
    static final ASN1ObjectIdentifier SM4_OID = new ASN1ObjectIdentifier("1.2.156.10197.1.104");
    private static final byte[] DEFAULT_ID = "1234567812345678".getBytes();
    private static final long YEAR = 365L * 24 * 3600 * 1000;
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** What a P10 asks for: the subject and the SM2 public key, its signature checked. */
    public static class CertRequest {
        public final X500Name subject;
        public final ECPoint key;

        CertRequest(X500Name subject, ECPoint key) {
            this.subject = subject;
            this.key = key;
        }
    }

    /** One certificate this CA issued, with the identity it was issued to. */
    public static class Issued {
        public final X509CertificateHolder cert;
        public final String idNum, name, kind;
        public X509CertificateHolder encCert;
        public volatile boolean revoked;
        /** The certificate that replaced this one on renewal, if any. */
        public volatile BigInteger renewedBy;

        Issued(X509CertificateHolder cert, String idNum, String name, String kind) {
            this.cert = cert;
            this.idNum = idNum;
            this.name = name;
            this.kind = kind;
        }

        public boolean valid() {
            return !revoked && renewedBy == null && cert.isValidOn(new Date());
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final AsymmetricCipherKeyPair rootKey;
    private final X509CertificateHolder root;
    final Map<BigInteger, Issued> issued = new ConcurrentHashMap<>();

    public CertAuthority() {
        rootKey = newKeyPair();
        X500Name name = new X500Name("CN=Example SM2 CA,O=ExampleCA,C=CN");
        ECPoint q = ((ECPublicKeyParameters) rootKey.getPublic()).getQ();
        long now = System.currentTimeMillis();
        root = build(name, name, q, new Date(now - 60_000), new Date(now + 20 * YEAR),
                new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign), true);
    }

    public X509CertificateHolder root() {
        return root;
    }

    AsymmetricCipherKeyPair newKeyPair() {
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(DOMAIN, random));
        return gen.generateKeyPair();
    }

    // ---- requests ----

    /** Reads a Base64 PKCS#10, checks that it is an SM2 request signed by its own key, and returns it. */
    public static CertRequest readP10(String base64) {
        PKCS10CertificationRequest req;
        try {
            req = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(base64));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("P10格式错误");
        }
        SubjectPublicKeyInfo spki = req.getSubjectPublicKeyInfo();
        if (!X9ObjectIdentifiers.id_ecPublicKey.equals(spki.getAlgorithm().getAlgorithm())) {
            throw new IllegalArgumentException("只支持SM2证书请求");
        }
        ECPoint q;
        byte[] info;
        try {
            q = SM2.getCurve().decodePoint(spki.getPublicKeyData().getOctets()).normalize();
            info = req.toASN1Structure().getCertificationRequestInfo().getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("P10公钥错误");
        }
        BigInteger[] rs = readSignature(req.getSignature());
        if (rs == null || !(verify(q, sm3(z(DEFAULT_ID, q), info), rs) || verify(q, sm3(info), rs))) {
            throw new IllegalArgumentException("P10签名验证失败");
        }
        return new CertRequest(req.getSubject(), q);
    }

    /** An SM2 signature as DER SEQUENCE {r, s} (values read unsigned) or as r|s of 32 bytes each. */
    static BigInteger[] readSignature(byte[] sig) {
        if (sig.length == 64) {
            return new BigInteger[]{new BigInteger(1, Arrays.copyOf(sig, 32)), new BigInteger(1, Arrays.copyOfRange(sig, 32, 64))};
        }
        if (sig.length < 8 || sig[0] != 0x30) {
            return null;
        }
        int at = (sig[1] & 0x80) != 0 ? 2 + (sig[1] & 0x7f) : 2;
        BigInteger[] out = new BigInteger[2];
        for (int i = 0; i < 2; i++) {
            if (at + 2 > sig.length || sig[at] != 0x02 || at + 2 + sig[at + 1] > sig.length) {
                return null;
            }
            out[i] = new BigInteger(1, Arrays.copyOfRange(sig, at + 2, at + 2 + sig[at + 1]));
            at += 2 + sig[at + 1];
        }
        return out;
    }

    /** Verifies an SM2 signature (r, s) of the digest e under the public key q. */
    static boolean verify(ECPoint q, byte[] e, BigInteger[] rs) {
        BigInteger n = DOMAIN.getN(), r = rs[0], s = rs[1];
        if (r.signum() <= 0 || r.compareTo(n) >= 0 || s.signum() <= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = ECAlgorithms.sumOfTwoMultiplies(DOMAIN.getG(), s, q, t).normalize();
        return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    /** Verifies an SM2 signature of a message with the default user ID (e = SM3(Z|M)). */
    public static boolean verifyMessage(ECPoint q, byte[] message, byte[] signature) {
        BigInteger[] rs = readSignature(signature);
        return rs != null && verify(q, digest(q, message), rs);
    }

    /** e = SM3(Z|M) with the default user ID: what a card signs for a message. */
    public static byte[] digest(ECPoint q, byte[] message) {
        return sm3(z(DEFAULT_ID, q), message);
    }

    static byte[] z(byte[] id, ECPoint q) {
        byte[] entl = {(byte) (id.length * 8 >> 8), (byte) (id.length * 8)};
        return sm3(entl, id, BigIntegers.asUnsignedByteArray(32, SM2.getCurve().getA().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, SM2.getCurve().getB().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, DOMAIN.getG().normalize().getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, DOMAIN.getG().normalize().getAffineYCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()),
                BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()));
    }

    static byte[] sm3(byte[]... parts) {
        SM3Digest sm3 = new SM3Digest();
        for (byte[] part : parts) {
            sm3.update(part, 0, part.length);
        }
        byte[] out = new byte[32];
        sm3.doFinal(out, 0);
        return out;
    }

    // ---- issuing ----

    /** Issues a signing certificate for the key of a request, to the given owner. */
    public Issued issueSign(CertRequest req, String idNum, String name, String kind, Date notAfter) {
        X509CertificateHolder cert = build(root.getSubject(), req.subject, req.key, new Date(System.currentTimeMillis() - 60_000),
                notAfter, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation), false);
        Issued entry = new Issued(cert, idNum, name, kind);
        issued.put(cert.getSerialNumber(), entry);
        return entry;
    }

    /** Issues the encryption certificate of a double certificate for a key pair this CA made. */
    public X509CertificateHolder issueEncryption(X500Name subject, AsymmetricCipherKeyPair pair, Date notAfter) {
        return build(root.getSubject(), subject, ((ECPublicKeyParameters) pair.getPublic()).getQ(),
                new Date(System.currentTimeMillis() - 60_000), notAfter,
                new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.dataEncipherment | KeyUsage.keyAgreement), false);
    }

    public static Date yearFrom(Date from) {
        return new Date(Math.max(from.getTime(), System.currentTimeMillis()) + YEAR);
    }

    private X509CertificateHolder build(X500Name issuer, X500Name subject, ECPoint key, Date from, Date to,
                                        KeyUsage usage, boolean ca) {
        try {
            BigInteger serial = new BigInteger(63, random).setBit(62);
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, serial, from, to, subject, spki(key));
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
            builder.addExtension(Extension.keyUsage, true, usage);
            return builder.build(signer());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SubjectPublicKeyInfo of an SM2 key: id-ecPublicKey with the named curve sm2p256v1, point uncompressed. */
    static SubjectPublicKeyInfo spki(ECPoint key) {
        return new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1),
                key.getEncoded(false));
    }

    private ContentSigner signer() {
        try {
            return new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(rootPrivate());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private PrivateKey rootPrivate() {
        ECParameterSpec spec = new ECParameterSpec(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
        return new BCECPrivateKey("EC", new ECPrivateKeySpec(((ECPrivateKeyParameters) rootKey.getPrivate()).getD(), spec),
                BouncyCastleProvider.CONFIGURATION);
    }

    /** Base64 of a DER PKCS#7 SignedData without signers that carries the certificate. */
    public static String p7b(X509CertificateHolder cert) {
        SignedData data = new SignedData(new DERSet(), new ContentInfo(CMSObjectIdentifiers.data, null),
                new DERSet(cert.toASN1Structure()), null, new DERSet());
        try {
            return Base64.getEncoder().encodeToString(new ContentInfo(CMSObjectIdentifiers.signedData, data).getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The GM/T 0010 SM2EnvelopedKey of an encryption key pair, its SM4 key encrypted to the signing key. */
    public byte[] envelope(AsymmetricCipherKeyPair encPair, ECPoint signKey) {
        byte[] symKey = new byte[16];
        random.nextBytes(symKey);
        byte[] d = new byte[64];
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) encPair.getPrivate()).getD()), 0, d, 32, 32);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(symKey));
        byte[] encD = new byte[64];
        for (int i = 0; i < 64; i += 16) {
            sm4.processBlock(d, i, encD, i);
        }
        byte[] c;
        SM2Engine sm2 = new SM2Engine(SM2Engine.Mode.C1C3C2);
        sm2.init(true, new ParametersWithRandom(new ECPublicKeyParameters(signKey, DOMAIN), random));
        try {
            c = sm2.processBlock(symKey, 0, symKey.length);
        } catch (org.bouncycastle.crypto.InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        ASN1EncodableVector cipher = new ASN1EncodableVector();
        cipher.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 1, 33))));
        cipher.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(c, 33, 65))));
        cipher.add(new DEROctetString(Arrays.copyOfRange(c, 65, 97)));
        cipher.add(new DEROctetString(Arrays.copyOfRange(c, 97, c.length)));
        ASN1EncodableVector env = new ASN1EncodableVector();
        env.add(new AlgorithmIdentifier(SM4_OID));
        env.add(new DERSequence(cipher));
        env.add(new DERBitString(((ECPublicKeyParameters) encPair.getPublic()).getQ().getEncoded(false)));
        env.add(new DERBitString(encD));
        try {
            return new DERSequence(env).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- lookup and revocation ----

    /** The certificate with this serial number, given as hex (any case) or as decimal. */
    public Issued find(String serial) {
        if (serial == null || serial.trim().isEmpty()) {
            return null;
        }
        String sn = serial.trim();
        try {
            Issued entry = issued.get(new BigInteger(sn, 16));
            if (entry == null && sn.matches("\\d+")) {
                entry = issued.get(new BigInteger(sn));
            }
            return entry;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The issued certificate a Base64 certificate is, if this CA issued it. */
    public Issued find(byte[] der) {
        try {
            X509CertificateHolder cert = new X509CertificateHolder(der);
            Issued entry = issued.get(cert.getSerialNumber());
            return entry != null && entry.cert.equals(cert) ? entry : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The SM2 public key of a certificate. */
    public static ECPoint key(X509CertificateHolder cert) {
        return SM2.getCurve().decodePoint(cert.getSubjectPublicKeyInfo().getPublicKeyData().getOctets()).normalize();
    }

    /** A detached CMS SignedData (SM3withSM2) of content, made with this CA's own key and certificate. */
    public byte[] signDetached(byte[] content) {
        try {
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            ContentSigner signer = new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(rootPrivate());
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                    .build(signer, new JcaX509CertificateConverter().setProvider(BC).getCertificate(root)));
            gen.addCertificate(root);
            return gen.generate(new CMSProcessableByteArray(content), false).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
