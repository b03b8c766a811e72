/*
 * Builds a key store for the soft instance in @BeforeAll: a config file naming a store directory,
 * a PKCS#12 file with an SM2 key and its CA-signed certificate, and a hex SM4 key file, both for
 * index 1. It then checks each soft operation against BouncyCastle. Here the private and symmetric
 * keys are known, so even internal-key results are compared exactly. It also covers use together
 * with the hard instance, the static PKCS#7 converters, CRL revocation checks and the KeyUtil and
 * CertificateUtil helpers.
 */
package com.ixvadex.ebl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.keymgr.KeyManager;
import cn.com.ixvolio.utils.CertificateUtil;
import cn.com.ixvolio.utils.KeyUtil;
import testsupport.Sm2Support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The soft instance on a store made here from new keys, the static helpers of EblHsmEx and the
 * key and certificate utilities.
 */
class SoftInstanceTest {
    private static final byte[] DATA = "the quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
    private static KeyPair ca;
    private static KeyPair pair;
    private static X509Certificate caCert;
    private static String cert;
    private static byte[] symKey;
    private static EblHsmEx ssm;

    @BeforeAll
    static void store() throws Exception {
        // SSMCLI_CONF_PATH must be set for the run; Paths.get throws NullPointerException if it is
        // not. The store directory sits next to the config file.
        Path conf = Paths.get(System.getenv("SSMCLI_CONF_PATH"));
        Path store = conf.getParent().resolve("store");
        Files.createDirectories(store);
        // Writes a config with the absolute store path.
        Files.write(conf, ("{\"storePath\":\"" + store.toAbsolutePath() + "\"}").getBytes(StandardCharsets.UTF_8));

        ca = Sm2Support.sm2KeyPair();
        // The true argument makes a CA certificate, as keyAndCertificateUtilities checks with
        // isCA.
        caCert = Sm2Support.certificate(ca.getPublic(), ca, "CN=Test CA", true);
        pair = Sm2Support.sm2KeyPair();
        X509Certificate certificate = Sm2Support.certificate(pair.getPublic(), ca, "CN=soft", false);
        cert = Base64.getEncoder().encodeToString(certificate.getEncoded());
        KeyStore p12 = KeyStore.getInstance("PKCS12", Sm2Support.BC);
        p12.load(null, null);
        // Alias "1" and an empty password; the entry holds the end-entity certificate the CA
        // signed.
        p12.setKeyEntry("1", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p12.store(out, new char[0]);
        Files.write(store.resolve("1.p12"), out.toByteArray());
        // The stored SM4 key is the first 16 bytes of SM3(DATA), written as hex and a newline to
        // 1.key, so tests can compute the expected results.
        symKey = Sm2Support.sm3(DATA);
        symKey = Arrays.copyOf(symKey, 16);
        Files.write(store.resolve("1.key"), (Hex.toHexString(symKey) + "\n").getBytes(StandardCharsets.UTF_8));
        // Created only after both store files exist.
        ssm = EblHsmEx.getSoftInstance();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Test
    void randomHashesAndCallerKeySymmetric() throws Exception {
        // Any length can be asked for, not just multiples of 16.
        assertEquals(24, ssm.generateRandom(24).length);
        assertArrayEquals(Sm2Support.sm3(DATA), ssm.sm3Bytes(DATA));
        assertEquals(base64(Sm2Support.sm3(DATA)), ssm.sm3(DATA));
        byte[] withZ = Sm2Support.sm3WithZ(pair, DATA);
        assertArrayEquals(withZ, ssm.sm3WithPubkeyBytes(DATA, pair.getPublic()));
        assertEquals(base64(withZ), ssm.sm3WithPubkey(DATA, cert));
        assertEquals(base64(withZ), ssm.sm3WithCert(DATA, cert));

        byte[] key = ssm.generateRandom(16);
        byte[] iv = ssm.generateRandom(16);
        byte[] ecb = Sm2Support.sm4("SM4/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, DATA);
        byte[] cbc = Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, DATA);
        assertEquals(base64(ecb), ssm.sm4EcbEncrypt(key, DATA));
        assertArrayEquals(DATA, ssm.sm4EcbDecrypt(key, base64(ecb)));
        assertArrayEquals(cbc, ssm.sm4CbcEncryptBytes(key, iv, DATA));
        assertArrayEquals(DATA, ssm.sm4CbcDecrypt(key, iv, base64(cbc)));

        Mac mac = Mac.getInstance("HmacSM3", Sm2Support.BC);
        mac.init(new SecretKeySpec(key, "HmacSM3"));
        assertEquals(base64(mac.doFinal(DATA)), ssm.hmac(key, "HmacSM3", DATA));
        // The 43-byte DATA pads to 48 bytes, so the CMAC is cipher bytes 32 to 48.
        assertArrayEquals(Arrays.copyOfRange(cbc, 32, 48), ssm.CMAC(key, "SM4/CBC/PKCS5Padding", iv, DATA));
    }

    @Test
    void cipherAndFileWithCallerKey() throws Exception {
        byte[] key = ssm.generateRandom(16);
        byte[] iv = ssm.generateRandom(16);
        assertArrayEquals(Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, DATA), ssm.cipher("SM4", 0, 1, 1, key, iv.clone(), DATA));
        // In cipher, the second argument is 0 for encrypt and 1 for decrypt, the third is 0 for
        // ECB and 1 for CBC, and the fourth is 0 for no padding and 1 for PKCS#5; ECB takes a null
        // IV.
        byte[] ecb = ssm.cipher("SM4", 0, 0, 1, key, null, DATA);
        assertArrayEquals(Sm2Support.sm4("SM4/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, DATA), ecb);
        assertArrayEquals(DATA, ssm.cipher("SM4", 1, 0, 1, key, null, ecb));
        byte[] block = Arrays.copyOf(DATA, 32);
        assertArrayEquals(Sm2Support.sm4("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, block), ssm.cipher("SM4", 0, 1, 0, key, iv.clone(), block));
        // The soft instance refuses SM1.
        assertThrows(EblHsmException.class, () -> ssm.cipher("SM1", 0, 1, 1, key, iv.clone(), DATA));

        // the IV is in/out, so the 4096-byte chunks of a file chain as one CBC stream
        byte[] content = new byte[5000];
        // 5000 bytes is one 4096-byte chunk and 904 more, padded to 5008 bytes.
        Arrays.fill(content, (byte) 1);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        ssm.fileDoCipherExternal(new ByteArrayInputStream(content), encrypted, 1, "SM4", "CBC", "PKCS5Padding", key, iv.clone(), 0);
        assertArrayEquals(Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, content), encrypted.toByteArray());
        ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
        ssm.fileDoCipherExternal(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, 2, "SM4", "CBC", "PKCS5Padding", key, iv.clone(), 0);
        assertArrayEquals(content, decrypted.toByteArray());
    }

    @Test
    void storedSymmetricKey() throws Exception {
        byte[] iv = ssm.generateRandom(16);
        byte[] cbc = Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, symKey, iv, DATA);
        // The stored key is known, so results are compared exactly with BouncyCastle.
        assertEquals(base64(cbc), ssm.encrypt(1, "SM4/CBC/PKCS5Padding", iv.clone(), DATA));
        assertArrayEquals(DATA, ssm.decrypt(1, "SM4/CBC/PKCS5Padding", iv.clone(), base64(cbc)));
        assertArrayEquals(Sm2Support.sm4("SM4/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, symKey, null, DATA), ssm.encryptBytes(1, "SM4/ECB/PKCS5Padding", iv.clone(), DATA));
        byte[] block = Arrays.copyOf(DATA, 32);
        // CUSTOMPadding leaves the 32-byte block unpadded and pads the 43-byte DATA as PKCS#5
        // would.
        assertArrayEquals(Sm2Support.sm4("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, symKey, iv, block), ssm.internalCipher(0, 1, "SM4/CBC/CUSTOMPadding", iv.clone(), block));
        assertArrayEquals(cbc, ssm.internalCipher(0, 1, "SM4/CBC/CUSTOMPadding", iv.clone(), DATA));

        byte[][] batch = ssm.internalBatchCipher(0, 1, "SM4/CBC/PKCS5Padding", new byte[][]{iv, iv}, new byte[][]{DATA, block});
        assertArrayEquals(cbc, batch[0]);
        // Decrypting the batch gives back the 32-byte block as its second item.
        assertArrayEquals(block, ssm.internalBatchCipher(1, 1, "SM4/CBC/PKCS5Padding", new byte[][]{iv, iv}, batch)[1]);
        List<Map<String, String>> maps = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        map.put("key", "a");
        map.put("data", base64(DATA));
        maps.add(map);
        List<Map<String, String>> encrypted = ssm.batchEncrypt(1, "SM4/CBC/PKCS5Padding", iv, maps);
        // batchEncrypt puts base64 cipher text under "cipher"; batchDecrypt puts the plain text
        // back under "data".
        assertEquals(base64(cbc), encrypted.get(0).get("cipher"));
        assertEquals(base64(DATA), ssm.batchDecrypt(1, "SM4/CBC/PKCS5Padding", iv, encrypted).get(0).get("data"));

        byte[] content = new byte[3 * 4096 + 100];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        ByteArrayOutputStream encryptedFile = new ByteArrayOutputStream();
        ssm.fileDoCipherInternal(new ByteArrayInputStream(content), encryptedFile, 1, "SM4", "CBC", 1, iv.clone(), 0);
        // 12388 bytes padded to the next multiple of 16 is 12400, so padding is added once for the
        // whole file, not once per chunk.
        assertEquals(3 * 4096 + 112, encryptedFile.size());
        ByteArrayOutputStream decryptedFile = new ByteArrayOutputStream();
        ssm.fileDoCipherInternal(new ByteArrayInputStream(encryptedFile.toByteArray()), decryptedFile, 2, "SM4", "CBC", 1, iv.clone(), 0);
        assertArrayEquals(content, decryptedFile.toByteArray());

        // CMAC with the stored key equals the last CBC block, cipher bytes 32 to 48.
        assertArrayEquals(Arrays.copyOfRange(cbc, 32, 48), ssm.internalCMAC(1, "SM4/CBC/PKCS5Padding", iv, DATA));
        Mac mac = Mac.getInstance("HmacSM3", Sm2Support.BC);
        mac.init(new SecretKeySpec(symKey, "HmacSM3"));
        assertArrayEquals(mac.doFinal(DATA), ssm.internalMAC(1, "HmacSM3", DATA));
    }

    @Test
    void signaturesVerifyBothWays() throws Exception {
        // Digest-signing and data-signing must verify against the same DATA, so the digest is SM3
        // with Z.
        byte[] digest = Sm2Support.sm3WithZ(pair, DATA);
        String digest64 = base64(digest);
        byte[][] signatures = {
                Base64.getDecoder().decode(ssm.signDigest(1, digest64)), ssm.signDigest(1, digest),
                Base64.getDecoder().decode(ssm.signDigestRS(1, digest64)), ssm.signDigestRS(1, digest),
                Base64.getDecoder().decode(ssm.signDigestAsn1(1, digest64)), ssm.signDigestAsn1(1, digest),
                ssm.signDigestWithoutCheckPin(1, digest),
                Base64.getDecoder().decode(ssm.sign(1, DATA)), ssm.signBytes(1, DATA),
                Base64.getDecoder().decode(ssm.signRS(1, DATA)), ssm.signRSBytes(1, DATA),
                Base64.getDecoder().decode(ssm.signAsn1(1, DATA)), ssm.signAsn1Bytes(1, DATA)};
        for (byte[] signature : signatures) {
            assertTrue(Sm2Support.verify(pair.getPublic(), DATA, signature));
            String signature64 = base64(signature);
            assertTrue(ssm.verifySignDigest(cert, signature64, digest64));
            assertTrue(ssm.verifySignDigest(pair.getPublic(), signature64, digest64));
            assertTrue(ssm.verifySignDigest(pair.getPublic(), signature, digest));
            assertTrue(ssm.verifySign(cert, signature64, DATA));
            assertTrue(ssm.verifySign(cert, signature, DATA));
            assertTrue(ssm.verifySign(pair.getPublic(), signature64, DATA));
        }
        // The raw r and s form is 128 bytes.
        assertEquals(128, ssm.signRSBytes(1, DATA).length);
        // A BouncyCastle signature made with the stored private key verifies on the soft instance.
        assertTrue(ssm.verifySign(pair.getPublic(), Sm2Support.sign(pair.getPrivate(), DATA), DATA));
        byte[] tampered = ssm.signRSBytes(1, DATA);
        // Flips one bit in byte 70 of the 128-byte signature.
        tampered[70] ^= 1;
        assertFalse(ssm.verifySign(pair.getPublic(), tampered, DATA));
        // A signature over the digest with Z does not verify against plain SM3 of DATA.
        assertFalse(ssm.verifySignDigest(pair.getPublic(), ssm.signDigest(1, digest), Sm2Support.sm3(DATA)));
    }

    @Test
    void encryptionEnvelopeAndCsr() throws Exception {
        assertEquals(pair.getPublic(), ssm.exportPublicKey(1, true));
        byte[] encrypted = ssm.encryptEcc(pair.getPublic(), DATA);
        // BouncyCastle in C1C3C2 mode decrypts the default encryptEcc output, so that is the
        // layout used by default.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, ECUtil.generatePrivateKeyParameter(pair.getPrivate()));
        assertArrayEquals(DATA, engine.processBlock(encrypted, 0, encrypted.length));
        assertArrayEquals(DATA, ssm.decryptEcc(1, encrypted));
        assertEquals(base64(DATA), ssm.decryptEcc(1, ssm.encryptEcc(pair.getPublic(), base64(DATA))));

        assertEquals(base64(DATA), ssm.openEnvelope(1, ssm.sealEnvelope(cert, base64(DATA))));
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(ssm.generateCSR("CN=soft,O=Test", 1)));
        assertEquals(new X500Name("CN=soft,O=Test"), csr.getSubject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Sm2Support.BC).build(pair.getPublic())));

        // The soft instance gives null for genLicenseCode and 0 for writeLicenseCode, while the
        // device refuses both.
        assertNull(ssm.genLicenseCode("uid"));
        assertEquals(0, ssm.writeLicenseCode("code"));
    }

    @Test
    void softAndHardInstancesWorkTogether() throws Exception {
        // Opens the device and makes a key at index 1 there, then checks signatures and SM2
        // encryption between the device and the soft store in both directions.
        EblHsmEx.initEblHsmEx();
        new KeyManager().generateKey(2, 1, 256, "12345678");
        EblHsmEx hsm = EblHsmEx.getHardInstance();
        byte[] signature = hsm.signBytes(1, DATA);
        assertTrue(ssm.verifySign(hsm.exportPublicKey(1, true), signature, DATA));
        assertArrayEquals(DATA, ssm.decryptEcc(1, hsm.encryptEcc(ssm.exportPublicKey(1, false), DATA)));
        hsm.free();
        EblHsmEx.destroyEblHsm();
    }

    @Test
    void pkcs7AndRevocation() throws Exception {
        String signature = ssm.sign(1, DATA);
        String issuer = base64(caCert.getEncoded());
        for (boolean attached : new boolean[]{true, false}) {
            // Wraps the same P1 signature as attached PKCS#7, with the base64 data, or as detached
            // PKCS#7, without it.
            String p7 = attached ? EblHsmEx.fromP1ToP7a(signature, base64(DATA), issuer, cert)
                    : EblHsmEx.fromP1ToP7d(signature, issuer, cert);
            ContentInfo contentInfo = ContentInfo.getInstance(Base64.getDecoder().decode(p7));
            assertEquals("1.2.156.10197.6.1.4.2.2", contentInfo.getContentType().getId());
            SignedData signedData = SignedData.getInstance(contentInfo.getContent());
            // The two certificates are the issuer and the signer.
            assertEquals(2, signedData.getCertificates().size());
            SignerInfo signerInfo = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
            // The signer info holds the P1 signature bytes unchanged.
            assertEquals(signature, base64(signerInfo.getEncryptedDigest().getOctets()));
            if (attached) {
                assertArrayEquals(DATA, ASN1OctetString.getInstance(signedData.getContentInfo().getContent()).getOctets());
            } else {
                // The detached form leaves the content empty.
                assertNull(signedData.getContentInfo().getContent());
            }
        }

        // Same key as the soft certificate but a new serial; the CRL signed by the CA lists only
        // that serial.
        X509Certificate listed = Sm2Support.certificate(pair.getPublic(), ca, "CN=listed", false);
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA"), new Date());
        builder.addCRLEntry(listed.getSerialNumber(), new Date(), CRLReason.keyCompromise);
        byte[] crl = builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(Sm2Support.BC).build(ca.getPrivate())).getEncoded();
        assertTrue(ssm.isRevoked(base64(listed.getEncoded()), caCert.getEncoded(), new ByteArrayInputStream(crl)));
        // The soft certificate's serial is not listed.
        assertFalse(ssm.isRevoked(cert, caCert.getEncoded(), new ByteArrayInputStream(crl)));
        X509Certificate otherCa = Sm2Support.certificate(pair.getPublic(), pair, "CN=Other CA", true);
        // The CRL was not issued by this other self-signed CA, so the check fails with an
        // exception instead of returning false.
        assertThrows(EblHsmException.class, () -> ssm.isRevoked(cert, otherCa.getEncoded(), new ByteArrayInputStream(crl)));
    }

    @Test
    void keyAndCertificateUtilities() throws Exception {
        // RSA key pairs default to 2048 bits; SM2 pairs must sign and verify, and DSA is refused.
        assertEquals(2048, ((java.security.interfaces.RSAPublicKey) KeyUtil.createKeyPair("RSA").getPublic()).getModulus().bitLength());
        KeyPair sm2 = KeyUtil.createKeyPair("SM2");
        assertTrue(Sm2Support.verify(sm2.getPublic(), DATA, Sm2Support.sign(sm2.getPrivate(), DATA)));
        assertThrows(Exception.class, () -> KeyUtil.createKeyPair("DSA"));

        // Pulls the inner EC private key DER out of PKCS#8; formatPrivateKey must wrap it again
        // into PKCS#8 that KeyFactory reads with the same scalar and curve parameter.
        byte[] ecPrivateKey = PrivateKeyInfo.getInstance(sm2.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        byte[] pkcs8 = KeyUtil.formatPrivateKey(ecPrivateKey);
        ECPrivateKey parsed = (ECPrivateKey) KeyFactory.getInstance("EC", Sm2Support.BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        assertEquals(((ECPrivateKey) sm2.getPrivate()).getS(), parsed.getS());
        assertEquals("1.2.156.10197.1.301", PrivateKeyInfo.getInstance(pkcs8).getPrivateKeyAlgorithm().getParameters().toString());

        // Parsing from base64 must give a certificate equal to the original.
        assertEquals(caCert, CertificateUtil.buildX509Certificate(base64(caCert.getEncoded())));
        assertTrue(CertificateUtil.isCA(caCert));
        assertFalse(CertificateUtil.isCA(CertificateUtil.buildX509Certificate(Base64.getDecoder().decode(cert))));
    }

    @Test
    void errorPaths() {
        // Index 9 has no files in the store; unlike the device, the soft instance raises
        // EblHsmException for each failure here.
        assertThrows(EblHsmException.class, () -> ssm.signBytes(9, DATA));
        assertThrows(EblHsmException.class, () -> ssm.exportPublicKey(9, true));
        assertThrows(EblHsmException.class, () -> ssm.hmacBytes(new byte[16], "HmacSHA1", DATA));
        assertThrows(EblHsmException.class, () -> ssm.internalCipher(0, 1, "SM9/CBC/PKCS5Padding", new byte[16], DATA));
        assertThrows(EblHsmException.class, () -> ssm.encryptBytes(9, "SM4/CBC/PKCS5Padding", new byte[16], DATA));
    }
}
