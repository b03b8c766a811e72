/*
 * Provisions keys at one index on the device and runs each EblHsmEx operation on one shared hard
 * instance: random and SM3, SM4 with caller and device keys, file streaming, HMAC and CMAC, SM2
 * signing, verifying and encryption, envelopes, CSRs and the raw JceService. Results are compared
 * with BouncyCastle through Sm2Support where it can compute the same value; where the key never
 * leaves the device, round trips and repeatability are checked instead. The @BeforeAll method
 * fills the shared static fields: the instance, a CA key pair, the exported signing public key and
 * two certificates that CA signs. @AfterAll frees the instance and closes the device.
 */
package com.ixvadex.ebl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.keymgr.KeyManager;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;
import testsupport.Sm2Support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every HSM operation on the device stand-in, checked against BouncyCastle where it has the answer.
 */
class HsmTest {
    /**
     * Key index used for provisioning and for every internal-key call below.
     */
    private static final int INDEX = 1;
    /**
     * 43 bytes, not a multiple of 16, so PKCS#5 padding brings SM4 output to 48 bytes and the last
     * cipher block is bytes 32 to 48.
     */
    private static final byte[] DATA = "the quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
    private static EblHsmEx hsm;
    private static KeyPair ca;
    private static PublicKey signKey;
    private static String signCert;
    private static String encCert;

    @BeforeAll
    static void provision() throws Exception {
        EblHsmEx.initEblHsmEx();
        KeyManager keyManager = new KeyManager();
        // Generates three keys at INDEX under the PIN that pinIsCheckedForPrivateKeyUse later
        // sets.
        keyManager.generateKey(2, INDEX, 256, "12345678");
        keyManager.generateKey(3, INDEX, 256, "12345678");
        keyManager.generateKey(4, INDEX, 128, "12345678");
        hsm = EblHsmEx.getHardInstance();
        ca = Sm2Support.sm2KeyPair();
        // true selects the signing public key, which verifies the signatures below; false, in the
        // next line, the encryption key used for envelopes.
        signKey = hsm.exportPublicKey(INDEX, true);
        // The false argument makes an end-entity certificate, as CertificateUtil.isCA shows in
        // SoftInstanceTest.
        signCert = base64(Sm2Support.certificate(signKey, ca, "CN=sign", false).getEncoded());
        encCert = base64(Sm2Support.certificate(hsm.exportPublicKey(INDEX, false), ca, "CN=enc", false).getEncoded());
    }

    @AfterAll
    static void close() {
        hsm.free();
        EblHsmEx.destroyEblHsm();
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Several 4096-byte blocks, one ending in 0x01 as PKCS#5 padding would, and a tail. */
    private static byte[] fileContent() {
        // 3 * 4096 + 100 = 12388 bytes, filled with a non-repeating pattern.
        byte[] content = new byte[3 * 4096 + 100];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7 + 3);
        }
        // The last byte of the first 4096-byte chunk is 1, so that chunk looks as if it ended in a
        // PKCS#5 pad; the round trip only matches if padding is stripped from the final chunk
        // alone.
        content[4095] = 1;
        return content;
    }

    @Test
    void randomAndSm3() throws Exception {
        assertEquals(32, hsm.generateRandom(32).length);
        // Two 16-byte draws must differ.
        assertFalse(Arrays.equals(hsm.generateRandom(16), hsm.generateRandom(16)));
        assertArrayEquals(Sm2Support.sm3(DATA), hsm.sm3Bytes(DATA));
        assertEquals(base64(Sm2Support.sm3(DATA)), hsm.sm3(DATA));

        KeyPair pair = Sm2Support.sm2KeyPair();
        String cert = base64(Sm2Support.certificate(pair.getPublic(), ca, "CN=hash", false).getEncoded());
        // Expected value is SM3 over the Z value of the pair's public key followed by DATA.
        byte[] expected = Sm2Support.sm3WithZ(pair, DATA);
        assertArrayEquals(expected, hsm.sm3WithPubkeyBytes(DATA, pair.getPublic()));
        assertEquals(base64(expected), hsm.sm3WithPubkey(DATA, pair.getPublic()));
        // sm3WithPubkey also accepts a base64 certificate in place of a PublicKey.
        assertEquals(base64(expected), hsm.sm3WithPubkey(DATA, cert));
        assertArrayEquals(expected, hsm.sm3WithCertBytes(DATA, cert));
        assertEquals(base64(expected), hsm.sm3WithCert(DATA, cert));
    }

    @Test
    void sm4WithCallerKey() throws Exception {
        byte[] key = hsm.generateRandom(16);
        byte[] iv = hsm.generateRandom(16);
        // ECB takes no IV, so the reference is given null.
        byte[] ecb = Sm2Support.sm4("SM4/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, DATA);
        byte[] cbc = Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, DATA);

        assertArrayEquals(ecb, hsm.sm4EcbEncryptBytes(key, DATA));
        assertEquals(base64(ecb), hsm.sm4EcbEncrypt(key, DATA));
        assertArrayEquals(DATA, hsm.sm4EcbDecrypt(key, ecb));
        assertArrayEquals(DATA, hsm.sm4EcbDecrypt(key, base64(ecb)));
        // Each call gets its own IV copy, so it starts from the same IV even if a call writes back
        // into the array.
        assertArrayEquals(cbc, hsm.sm4CbcEncryptBytes(key, iv.clone(), DATA));
        assertEquals(base64(cbc), hsm.sm4CbcEncrypt(key, iv.clone(), DATA));
        assertArrayEquals(DATA, hsm.sm4CbcDecrypt(key, iv.clone(), cbc));
        assertArrayEquals(DATA, hsm.sm4CbcDecrypt(key, iv.clone(), base64(cbc)));
        // cipher with 0, 1, 1 matches SM4/CBC/PKCS5Padding encryption; SoftInstanceTest shows 1 as
        // the first of these decrypts, and 0 in the next two picks ECB and no padding.
        assertArrayEquals(cbc, hsm.cipher("SM4", 0, 1, 1, key, iv.clone(), DATA));
        // SoftInstanceTest shows the soft instance refusing SM1, so only a round trip is checked.
        byte[] sm1 = hsm.cipher("SM1", 0, 1, 1, key, iv.clone(), DATA);
        assertArrayEquals(DATA, hsm.cipher("SM1", 1, 1, 1, key, iv.clone(), sm1));
    }

    @Test
    void fileCiphersPadTheLastChunkOnly() throws Exception {
        byte[] key = hsm.generateRandom(16);
        byte[] iv = hsm.generateRandom(16);
        // 4090 bytes fits in one chunk and pads to 4096; 8192 is exactly two chunks, so a whole
        // 16-byte pad block is added; 12388 is three chunks and a tail.
        for (int size : new int[]{4090, 8192, 3 * 4096 + 100}) {
            byte[] content = Arrays.copyOf(fileContent(), size);
            ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
            // Mode 1 encrypts and 2 decrypts; the output must equal one-shot encryption of the
            // whole content.
            hsm.fileDoCipherExternal(new ByteArrayInputStream(content), encrypted, 1, "SM4", "CBC", "PKCS5Padding", key, iv.clone(), 0);
            // The size is the failure message, so a failing case names itself.
            assertArrayEquals(Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, content), encrypted.toByteArray(), "" + size);
            ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
            hsm.fileDoCipherExternal(new ByteArrayInputStream(encrypted.toByteArray()), decrypted, 2, "SM4", "CBC", "PKCS5Padding", key, iv.clone(), 0);
            assertArrayEquals(content, decrypted.toByteArray(), "" + size);
        }
        // a stream that returns a short read before its end
        byte[] content = Arrays.copyOf(fileContent(), 10000);
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // SequenceInputStream reads at most 3000 bytes on the first call, so the cipher must keep
        // reading until a chunk is full or the stream ends.
        hsm.fileDoCipherExternal(new SequenceInputStream(new ByteArrayInputStream(content, 0, 3000),
                new ByteArrayInputStream(content, 3000, 7000)), encrypted, 1, "SM4", "ECB", "PKCS5Padding", key, iv.clone(), 0);
        assertArrayEquals(Sm2Support.sm4("SM4/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, key, null, content), encrypted.toByteArray());

        content = Arrays.copyOf(fileContent(), 4090);
        ByteArrayOutputStream encryptedFile = new ByteArrayOutputStream();
        // The key at INDEX stays on the device, so only the round trip can be checked.
        hsm.fileDoCipherInternal(new ByteArrayInputStream(content), encryptedFile, 1, "SM4", "CBC", INDEX, iv.clone(), 0);
        ByteArrayOutputStream decryptedFile = new ByteArrayOutputStream();
        hsm.fileDoCipherInternal(new ByteArrayInputStream(encryptedFile.toByteArray()), decryptedFile, 2, "SM4", "CBC", INDEX, iv.clone(), 0);
        assertArrayEquals(content, decryptedFile.toByteArray());
    }

    @Test
    void hmacAndCmacWithCallerKey() throws Exception {
        byte[] key = hsm.generateRandom(16);
        byte[] iv = hsm.generateRandom(16);
        // Reference HMAC from the BouncyCastle provider in Sm2Support.
        Mac mac = Mac.getInstance("HmacSM3", Sm2Support.BC);
        mac.init(new SecretKeySpec(key, "HmacSM3"));
        byte[] expected = mac.doFinal(DATA);
        assertArrayEquals(expected, hsm.hmacBytes(key, "HmacSM3", DATA));
        assertEquals(base64(expected), hsm.hmac(key, "HmacSM3", DATA));

        byte[] cbc = Sm2Support.sm4("SM4/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, DATA);
        // CMAC here equals the last 16-byte block of SM4-CBC with PKCS#5 padding under the same
        // key and IV: bytes 32 to 48 for the 43-byte DATA.
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 16, cbc.length), hsm.CMAC(key, "SM4/CBC/PKCS5Padding", iv.clone(), DATA));
    }

    @Test
    void internalKeySymmetricCiphers() {
        byte[] iv = hsm.generateRandom(16);
        // Copying to 32 cuts DATA to two whole blocks, which the modes without PKCS#5 padding
        // need.
        byte[] block = Arrays.copyOf(DATA, 32);
        for (String mode : new String[]{"ECB", "CBC", "CFB", "OFB"}) {
            for (String padding : new String[]{"PKCS5Padding", "CUSTOMPadding", "NoPadding"}) {
                String algID = "SM4/" + mode + "/" + padding;
                // Only PKCS5Padding gets the 43-byte DATA; the other paddings get the 32-byte
                // block.
                byte[] plain = padding.equals("PKCS5Padding") ? DATA : block;
                String enc = hsm.encrypt(INDEX, algID, iv.clone(), plain);
                // The base64 and byte forms must give the same cipher text.
                assertEquals(enc, base64(hsm.encryptBytes(INDEX, algID, iv.clone(), plain)), algID);
                assertArrayEquals(plain, hsm.decrypt(INDEX, algID, iv.clone(), enc), algID);
                // decrypt takes the cipher text as base64 or as raw bytes.
                assertArrayEquals(plain, hsm.decrypt(INDEX, algID, iv.clone(), Base64.getDecoder().decode(enc)), algID);
            }
        }
        // SM1 with the device key is checked only by round trip.
        byte[] sm1 = hsm.encryptBytes(INDEX, "SM1/CBC/PKCS5Padding", iv.clone(), DATA);
        assertArrayEquals(DATA, hsm.decrypt(INDEX, "SM1/CBC/PKCS5Padding", iv.clone(), sm1));
        // CUSTOMPadding leaves whole blocks as they are and pads anything else as PKCS#5 does
        assertArrayEquals(hsm.encryptBytes(INDEX, "SM4/CBC/NoPadding", iv.clone(), block),
                hsm.encryptBytes(INDEX, "SM4/CBC/CUSTOMPadding", iv.clone(), block));
        // DATA is not a whole number of blocks, so CUSTOMPadding must match PKCS5Padding here.
        assertArrayEquals(hsm.encryptBytes(INDEX, "SM4/CBC/PKCS5Padding", iv.clone(), DATA),
                hsm.encryptBytes(INDEX, "SM4/CBC/CUSTOMPadding", iv.clone(), DATA));
    }

    @Test
    void internalKeyBatchFileAndMacs() throws Exception {
        byte[] iv = hsm.generateRandom(16);
        byte[][] data = {DATA, "second".getBytes(StandardCharsets.UTF_8)};
        // 0 encrypts and 1 decrypts; each item gets its own IV, and each result must equal
        // encryptBytes on that item alone.
        byte[][] batch = hsm.internalBatchCipher(0, INDEX, "SM4/CBC/PKCS5Padding", new byte[][]{iv.clone(), iv.clone()}, data);
        for (int i = 0; i < data.length; i++) {
            assertArrayEquals(hsm.encryptBytes(INDEX, "SM4/CBC/PKCS5Padding", iv.clone(), data[i]), batch[i]);
        }
        // assertArrayEquals on byte[][] compares each inner array.
        assertArrayEquals(data, hsm.internalBatchCipher(1, INDEX, "SM4/CBC/PKCS5Padding", new byte[][]{iv.clone(), iv.clone()}, batch));

        // Each map carries a "key" label and base64 "data"; batchEncrypt adds "cipher" and
        // batchDecrypt restores "data" while keeping "key".
        List<Map<String, String>> maps = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("key", "k" + i);
            map.put("data", base64(data[i]));
            maps.add(map);
        }
        List<Map<String, String>> encrypted = hsm.batchEncrypt(INDEX, "SM4/CBC/PKCS5Padding", iv, maps);
        // Batch map encryption must give the same cipher text as internalBatchCipher for the same
        // item.
        assertEquals(base64(batch[1]), encrypted.get(1).get("cipher"));
        List<Map<String, String>> decrypted = hsm.batchDecrypt(INDEX, "SM4/CBC/PKCS5Padding", iv, encrypted);
        assertEquals(base64(data[0]), decrypted.get(0).get("data"));
        assertEquals("k1", decrypted.get(1).get("key"));

        byte[] content = fileContent();
        ByteArrayOutputStream encryptedFile = new ByteArrayOutputStream();
        // The whole 12388-byte file under the device key must equal one encryptBytes call, so its
        // chunks chain as one CBC stream.
        hsm.fileDoCipherInternal(new ByteArrayInputStream(content), encryptedFile, 1, "SM4", "CBC", INDEX, iv.clone(), 0);
        assertArrayEquals(hsm.encryptBytes(INDEX, "SM4/CBC/PKCS5Padding", iv.clone(), content), encryptedFile.toByteArray());
        ByteArrayOutputStream decryptedFile = new ByteArrayOutputStream();
        hsm.fileDoCipherInternal(new ByteArrayInputStream(encryptedFile.toByteArray()), decryptedFile, 2, "SM4", "CBC", INDEX, iv.clone(), 0);
        assertArrayEquals(content, decryptedFile.toByteArray());

        byte[] cbc = hsm.encryptBytes(INDEX, "SM4/CBC/PKCS5Padding", iv.clone(), DATA);
        // CMAC with the device key is checked against the last block of the device's own CBC
        // output.
        assertArrayEquals(Arrays.copyOfRange(cbc, cbc.length - 16, cbc.length), hsm.internalCMAC(INDEX, "SM4/CBC/PKCS5Padding", iv.clone(), DATA));
        // HMAC with the device key has no reference, so it is checked for length, repeatability
        // and dependence on the input.
        byte[] mac = hsm.internalMAC(INDEX, "HmacSM3", DATA);
        assertEquals(32, mac.length);
        assertArrayEquals(mac, hsm.internalMAC(INDEX, "HmacSM3", DATA));
        assertFalse(Arrays.equals(mac, hsm.internalMAC(INDEX, "HmacSM3", data[1])));
    }

    @Test
    void sm2SignaturesVerifyWithBouncyCastle() throws Exception {
        // Digest-signing and data-signing must verify against the same DATA, so the digest is SM3
        // with the Z value of the signing key.
        byte[] digest = hsm.sm3WithPubkeyBytes(DATA, signKey);
        String digest64 = base64(digest);
        // Thirteen signatures, one for each signing method in base64 and raw form; each must pass
        // BouncyCastle and every verify overload.
        byte[][] signatures = {
                Base64.getDecoder().decode(hsm.signDigest(INDEX, digest64)), hsm.signDigest(INDEX, digest),
                Base64.getDecoder().decode(hsm.signDigestRS(INDEX, digest64)), hsm.signDigestRS(INDEX, digest),
                Base64.getDecoder().decode(hsm.signDigestAsn1(INDEX, digest64)), hsm.signDigestAsn1(INDEX, digest),
                Base64.getDecoder().decode(hsm.sign(INDEX, DATA)), hsm.signBytes(INDEX, DATA),
                Base64.getDecoder().decode(hsm.signRS(INDEX, DATA)), hsm.signRSBytes(INDEX, DATA),
                Base64.getDecoder().decode(hsm.signAsn1(INDEX, DATA)), hsm.signAsn1Bytes(INDEX, DATA),
                hsm.signDigestWithoutCheckPin(INDEX, digest)};
        for (byte[] signature : signatures) {
            assertTrue(Sm2Support.verify(signKey, DATA, signature));
            String signature64 = base64(signature);
            assertTrue(hsm.verifySignDigest(signCert, signature64, digest64));
            assertTrue(hsm.verifySignDigest(signKey, signature64, digest64));
            assertTrue(hsm.verifySignDigest(signKey, signature, digest));
            assertTrue(hsm.verifySign(signCert, signature64, DATA));
            assertTrue(hsm.verifySign(signCert, signature, DATA));
            assertTrue(hsm.verifySign(signKey, signature64, DATA));
            assertTrue(hsm.verifySign(signKey, signature, DATA));
        }
        // The first signature form is 128 bytes.
        assertEquals(128, signatures[0].length);
        // A BouncyCastle signature from an unrelated new key must not verify against signKey.
        byte[] bcSignature = Sm2Support.sign(Sm2Support.sm2KeyPair().getPrivate(), DATA);
        assertFalse(verifiesOrFalse(() -> hsm.verifySign(signKey, bcSignature, DATA)));
        byte[] tampered = hsm.signBytes(INDEX, DATA);
        // Flips one bit in byte 100 of the 128-byte signature.
        tampered[100] ^= 1;
        assertFalse(verifiesOrFalse(() -> hsm.verifySignDigest(signKey, tampered, digest)));
        assertFalse(verifiesOrFalse(() -> hsm.verifySign(signCert, tampered, "other".getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * Lets a verify call that may throw be passed as a lambda.
     */
    private interface Check {
        boolean run();
    }

    /** A failed verification may come back as false or as an exception. */
    private static boolean verifiesOrFalse(Check check) {
        try {
            return check.run();
        } catch (EblHsmException e) {
            return false;
        }
    }

    @Test
    void pinIsCheckedForPrivateKeyUse() {
        // In order: signing without the PIN check is refused first, a wrong PIN makes the checked
        // calls fail, and the provisioning PIN makes them work.
        EblHsmEx other = EblHsmEx.getHardInstance();
        byte[] digest = hsm.sm3Bytes(DATA);
        // without the PIN check the session must already hold the right to the key
        assertThrows(EblHsmException.class, () -> other.signDigestWithoutCheckPin(INDEX, digest));
        other.setPin("87654321");
        assertThrows(EblHsmException.class, () -> other.signDigest(INDEX, digest));
        assertThrows(EblHsmException.class, () -> other.signRSBytes(INDEX, DATA));
        other.setPin("12345678");
        // Once the right PIN is set, both the checked and the unchecked call succeed.
        assertEquals(128, other.signDigest(INDEX, digest).length);
        assertEquals(128, other.signDigestWithoutCheckPin(INDEX, digest).length);
        other.free();
    }

    @Test
    void sm2EncryptionInBothLayouts() throws Exception {
        // The HSM type has encryptEcc and decryptEcc overloads with a layout flag that EblHsmEx
        // lacks.
        HSM device = (HSM) hsm;
        PublicKey encKey = hsm.exportPublicKey(INDEX, false);
        // Default layout, with raw bytes and then base64.
        assertArrayEquals(DATA, hsm.decryptEcc(INDEX, hsm.encryptEcc(encKey, DATA)));
        assertEquals(base64(DATA), hsm.decryptEcc(INDEX, hsm.encryptEcc(encKey, base64(DATA))));
        assertArrayEquals(DATA, device.decryptEcc(INDEX, device.encryptEcc(encKey, DATA, false), false));

        KeyPair soft = Sm2Support.sm2KeyPair();
        // Each layout is checked both ways against SM2Engine: the device encrypts to a software
        // key for BouncyCastle to decrypt, and BouncyCastle encrypts to the device key for the
        // device to decrypt; true is C1C3C2.
        for (boolean c1c3c2 : new boolean[]{true, false}) {
            SM2Engine engine = new SM2Engine(c1c3c2 ? SM2Engine.Mode.C1C3C2 : SM2Engine.Mode.C1C2C3);
            engine.init(false, ECUtil.generatePrivateKeyParameter(soft.getPrivate()));
            byte[] cipher = device.encryptEcc(soft.getPublic(), DATA, c1c3c2);
            assertArrayEquals(DATA, engine.processBlock(cipher, 0, cipher.length));

            // The same engine is initialised again for encryption with the device public key and
            // default randomness.
            engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(encKey)));
            byte[] bcCipher = engine.processBlock(DATA, 0, DATA.length);
            assertArrayEquals(DATA, device.decryptEcc(INDEX, bcCipher, c1c3c2));
        }
    }

    @Test
    void envelopeCsrAndLicence() throws Exception {
        // Sealed to the encryption certificate and opened with the private key at INDEX.
        String envelope = hsm.sealEnvelope(encCert, base64(DATA));
        assertEquals(base64(DATA), hsm.openEnvelope(INDEX, envelope));

        // The CSR comes back as base64 DER PKCS#10; its signature verifying with signKey shows the
        // signing key at INDEX signed it.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
                Base64.getDecoder().decode(hsm.generateCSR("CN=device,O=Test", INDEX)));
        assertEquals(new X500Name("CN=device,O=Test"), csr.getSubject());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(Sm2Support.BC).build(signKey)));

        // licence codes need the device administrator: the device refuses them
        assertThrows(EblHsmException.class, () -> hsm.genLicenseCode("uid"));
        assertThrows(EblHsmException.class, () -> hsm.writeLicenseCode(base64(DATA)));
    }

    @Test
    void jceServiceStreamingCipherAndHashes() throws Exception {
        // Raw service with its own session, closed at the end of the test.
        JceService service = JceServiceFactory.createJceService();
        byte[] key = hsm.generateRandom(16);
        byte[] iv = hsm.generateRandom(16);
        byte[] block = Arrays.copyOf(DATA, 48);
        long[] handle = new long[1];
        // importKey writes the new key handle into handle[0].
        service.importKey(key, handle);
        byte[] oneShot = new byte[48];
        // The assertion shows 0x402 gives SM4 CBC without padding; 48 bytes is three blocks.
        service.encrypt(handle[0], 0x402, iv.clone(), block, oneShot, new int[1]);
        assertArrayEquals(Sm2Support.sm4("SM4/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, block), oneShot);

        // Init, one update per 16-byte block, then final must equal the one-shot output, so CBC
        // state carries across updates.
        service.cipherInit(handle[0], 0x402, iv.clone(), 16);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        for (int off = 0; off < 48; off += 16) {
            byte[] out = new byte[16];
            int[] outLen = new int[1];
            assertEquals(0, service.cipherUpdate(Arrays.copyOfRange(block, off, off + 16), out, outLen));
            streamed.write(out, 0, outLen[0]);
        }
        // Final with no input left must return status 0.
        assertEquals(0, service.cipherFinal(new byte[16], 16));
        assertArrayEquals(oneShot, streamed.toByteArray());

        KeyPair pair = Sm2Support.sm2KeyPair();
        // Sixteen-byte user ID that goes into the Z value.
        byte[] id = "1234567812345678".getBytes(StandardCharsets.UTF_8);
        byte[] hash = new byte[32];
        // Algorithm 1 with no key or ID gives plain SM3; with a public key and ID it gives SM3
        // with Z.
        service.hash(1, null, null, 0, DATA, hash, new int[1]);
        assertArrayEquals(Sm2Support.sm3(DATA), hash);
        service.hash(1, EccPublicKey.parsePubKey(pair.getPublic()), id, id.length, DATA, hash, new int[1]);
        assertArrayEquals(Sm2Support.sm3WithZ(pair, DATA), hash);
        assertArrayEquals(Sm2Support.sm3WithZ(pair, DATA), service.getHash(1, DATA, id, pair.getPublic()));
        // The assertions show ids 4, 2 and 0x10 give SHA-256, SHA-1 and SHA-512.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), service.getHash(4, DATA, null, null));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), service.getHash(2, DATA, null, null));
        assertArrayEquals(MessageDigest.getInstance("SHA-512").digest(DATA), service.getHash(0x10, DATA, null, null));
        service.destroyKey(handle);
        service.closeSession();
    }

    @Test
    void errorPaths() {
        byte[] iv = new byte[16];
        // An unknown algorithm, a CTR mode and HmacSHA1 fail as ServiceException, as does
        // exporting from the empty index 99 below; other failures are EblHsmException.
        assertThrows(ServiceException.class, () -> hsm.internalCipher(0, INDEX, "SM5/CBC/PKCS5Padding", iv, DATA));
        assertThrows(ServiceException.class, () -> hsm.internalCipher(0, INDEX, "SM4/CTR/PKCS5Padding", iv, DATA));
        assertThrows(ServiceException.class, () -> hsm.hmacBytes(new byte[16], "HmacSHA1", DATA));
        assertThrows(EblHsmException.class, () -> hsm.CMAC(new byte[16], "AES/CBC/PKCS5Padding", iv, DATA));
        // 43 bytes of DATA with NoPadding is not whole blocks.
        assertThrows(EblHsmException.class, () -> hsm.encryptBytes(INDEX, "SM4/CBC/NoPadding", iv, DATA));
        assertThrows(EblHsmException.class, () -> hsm.encryptBytes(99, "SM4/CBC/PKCS5Padding", iv, DATA));
        assertThrows(EblHsmException.class, () -> hsm.signBytes(99, DATA));
        assertThrows(ServiceException.class, () -> hsm.exportPublicKey(99, true));
    }
}
