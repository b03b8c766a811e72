/*
 * Exercises SyanSDFProvider and HDeblJCEProvider through the standard JCA factories, checking
 * their output against BouncyCastle in Sm2Support.BC or against direct EblHsmEx calls. providers()
 * registers BC and the Syan provider once, asks KeyManager for the device keys the tests use by
 * index, and opens the shared hsm handle; close frees the handle and then the provider. The
 * helpers crypt, init, mac, sign and verify set up one JCA object each, so the tests differ mainly
 * in names, keys and how input is split. The tests share the static providers, hsm and keys, so
 * their results depend on that setup having run first.
 */
package cn.com.ixvolio.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.ixvolio.jce.implSpi.KeypairParameterSpec;
import cn.com.ixvolio.jce.spec.SM2ParameterSpec;
import cn.com.ixvolio.keymgr.KeyManager;
import com.ixvadex.ebl.EblHsmEx;
import com.ixvadex.ebl.HDeblParameterSpec;
import testsupport.Sm2Support;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services of SyanSDFProvider and HDeblJCEProvider through the JCA, on the device stand-in,
 * checked against BouncyCastle.
 */
class ProviderTest {
    /**
     * DATA is 43 bytes, not a multiple of 16, so padded and stream modes always meet a partial
     * block.
     */
    private static final byte[] DATA = "the quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
    /**
     * BLOCKS is DATA with five zero bytes added, 48 bytes or three 16-byte blocks, for modes that
     * need whole blocks.
     */
    private static final byte[] BLOCKS = Arrays.copyOf(DATA, 48);
    private static Provider syan;
    private static Provider hdebl;
    private static EblHsmEx hsm;

    @BeforeAll
    static void providers() {
        // the software-key paths read PKCS#8 keys through the provider registered as "BC"
        Security.addProvider(Sm2Support.BC);
        syan = new SyanSDFProvider();
        hdebl = new HDeblJCEProvider();
        // Only the Syan provider is registered; hdebl is reached only through its own object.
        Security.addProvider(syan);
        KeyManager keyManager = new KeyManager();
        // The device keys are created before any test asks for a key pair by index, with the same
        // password that deviceKeyPair passes.
        keyManager.generateKey(2, 1, 256, "12345678");
        keyManager.generateKey(3, 1, 256, "12345678");
        keyManager.generateKey(0, 2, 2048, "12345678");
        keyManager.generateKey(1, 3, 2048, "12345678");
        // One device handle is shared by every test and released in close.
        hsm = EblHsmEx.getHardInstance();
    }

    @AfterAll
    static void close() {
        // The device handle is freed before the provider is destroyed.
        hsm.free();
        ((SyanSDFProvider) syan).destroy();
    }

    /**
     * KeypairParameterSpec carries the password, key size and index, so the generator returns the
     * device key pair at that index instead of making a new software pair.
     */
    private static KeyPair deviceKeyPair(String algorithm, int keySize, int index) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, syan);
        generator.initialize(new KeypairParameterSpec("12345678", keySize, index));
        return generator.generateKeyPair();
    }

    /**
     * A null iv means init without parameters, as ECB needs; any other iv is wrapped in
     * IvParameterSpec.
     */
    private static byte[] crypt(String transformation, Provider provider, int mode, Key key, byte[] iv, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation, provider);
        if (iv == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    @Test
    void everyRegisteredClassLoads() throws Exception {
        // newInstance(null) creates every registered implementation of both providers, so a class
        // name that fails to load or a constructor that throws fails the test with the service
        // named in the message.
        for (Provider provider : new Provider[]{syan, hdebl}) {
            for (Provider.Service service : provider.getServices()) {
                assertNotNull(service.newInstance(null), service.getType() + "." + service.getAlgorithm());
            }
        }
    }

    @Test
    void randomAndKeyGenerators() throws Exception {
        byte[] random = new byte[32];
        SecureRandom.getInstance("SDF", syan).nextBytes(random);
        assertFalse(Arrays.equals(new byte[32], random));
        for (String algorithm : new String[]{"AES", "SM4", "SM1"}) {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm, syan);
            // With init(128) each key must be 16 bytes, keep the requested algorithm name, and
            // differ from the next key.
            generator.init(128);
            SecretKey key = generator.generateKey();
            assertEquals(16, key.getEncoded().length);
            assertEquals(algorithm, key.getAlgorithm());
            assertFalse(Arrays.equals(key.getEncoded(), generator.generateKey().getEncoded()));
        }
    }

    @Test
    void symmetricCiphersMatchBouncyCastle() throws Exception {
        byte[] iv = hsm.generateRandom(16);
        for (String algorithm : new String[]{"SM4", "AES"}) {
            SecretKey key = new SecretKeySpec(hsm.generateRandom(16), algorithm);
            for (String transformation : new String[]{"/ECB/PKCS5Padding", "/CBC/PKCS5Padding", "/ECB/CUSTOMPadding",
                    "/CBC/CUSTOMPadding", "/ECB/NoPadding", "/CBC/NoPadding", "/CFB/NoPadding", "/OFB/NoPadding"}) {
                String name = algorithm + transformation;
                // ECB and CBC with NoPadding need whole blocks and take BLOCKS; CFB and OFB
                // contain "FB", run as streams and take the 43 bytes of DATA.
                byte[] plain = transformation.contains("/NoPadding") && !transformation.contains("FB") ? BLOCKS : DATA;
                byte[] modeIv = transformation.startsWith("/ECB") ? null : iv;
                // BouncyCastle has no CUSTOMPadding, so PKCS5Padding serves as the reference; for
                // the 43-byte DATA both must give the same bytes.
                String bcName = name.replace("CUSTOMPadding", "PKCS5Padding");
                byte[] expected = crypt(bcName, Sm2Support.BC, Cipher.ENCRYPT_MODE, key, modeIv, plain);
                assertArrayEquals(expected, crypt(name, syan, Cipher.ENCRYPT_MODE, key, modeIv, plain), name);
                assertArrayEquals(plain, crypt(name, syan, Cipher.DECRYPT_MODE, key, modeIv, expected), name);

                Cipher cipher = Cipher.getInstance(name, syan);
                init(cipher, Cipher.ENCRYPT_MODE, key, modeIv);
                // The first update takes exactly two blocks and doFinal the remaining 11 or 16
                // bytes, and the parts must join into the one-shot result.
                byte[] first = cipher.update(Arrays.copyOf(plain, 32));
                byte[] last = cipher.doFinal(Arrays.copyOfRange(plain, 32, plain.length));
                assertArrayEquals(expected, org.bouncycastle.util.Arrays.concatenate(first, last), name + " in parts");
            }
            // CUSTOMPadding leaves whole blocks unpadded
            assertArrayEquals(crypt(algorithm + "/CBC/NoPadding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, BLOCKS),
                    crypt(algorithm + "/CBC/CUSTOMPadding", syan, Cipher.ENCRYPT_MODE, key, iv, BLOCKS));
        }
        // a re-initialised cipher starts afresh
        SecretKey key = new SecretKeySpec(hsm.generateRandom(16), "SM4");
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", syan);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.doFinal(DATA);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // BouncyCastle pads the 48 bytes of BLOCKS to 64, and the re-initialised cipher must match
        // that instead of carrying anything from the first message.
        assertArrayEquals(crypt("SM4/ECB/PKCS5Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, null, BLOCKS), cipher.doFinal(BLOCKS));

        // SM1 has no BouncyCastle counterpart, so only the round trip is checked.
        byte[] sm1 = crypt("SM1/CBC/PKCS5Padding", syan, Cipher.ENCRYPT_MODE, key, iv, DATA);
        assertArrayEquals(DATA, crypt("SM1/CBC/PKCS5Padding", syan, Cipher.DECRYPT_MODE, key, iv, sm1));
        // CBC with NoPadding on 43 bytes is not block-aligned and must raise a RuntimeException.
        assertThrows(RuntimeException.class, () -> crypt("SM4/CBC/NoPadding", syan, Cipher.ENCRYPT_MODE, key, iv, DATA));
    }

    private static void init(Cipher cipher, int mode, Key key, byte[] iv) throws GeneralSecurityException {
        if (iv == null) {
            cipher.init(mode, key);
        } else {
            cipher.init(mode, key, new IvParameterSpec(iv));
        }
    }

    @Test
    void internalKeyCiphers() throws Exception {
        byte[] iv = hsm.generateRandom(16);
        for (String algorithm : new String[]{"SM4", "SM1", "AES"}) {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm + "/internal", syan);
            generator.init(128);
            SecretKey key = generator.generateKey();
            // An "/internal" key carries a device index as decimal text in UTF-8, parsed here to
            // ask the device directly.
            int index = Integer.parseInt(new String(key.getEncoded(), StandardCharsets.UTF_8));
            for (String transformation : new String[]{"/ECB/PKCS5Padding", "/CBC/PKCS5Padding", "/CBC/CUSTOMPadding",
                    "/ECB/NoPadding", "/CFB/NoPadding", "/OFB/NoPadding"}) {
                String name = algorithm + transformation + "/internal";
                // Only ECB with NoPadding needs whole blocks; CFB and OFB take DATA as a stream.
                byte[] plain = transformation.equals("/ECB/NoPadding") ? BLOCKS : DATA;
                // The iv is passed for ECB as well, because crypt leaves it out only when it is
                // null.
                byte[] encrypted = crypt(name, syan, Cipher.ENCRYPT_MODE, key, iv, plain);
                assertArrayEquals(plain, crypt(name, syan, Cipher.DECRYPT_MODE, key, iv, encrypted), name);
                // AES results are only checked by round trip; SM4 and SM1 must also match the
                // device's own encryption at the same index.
                if (!algorithm.equals("AES")) {
                    assertArrayEquals(hsm.encryptBytes(index, algorithm + transformation, iv.clone(), plain), encrypted, name);
                }
            }
        }
    }

    @Test
    void macsMatchBouncyCastleAndTheDevice() throws Exception {
        byte[] iv = hsm.generateRandom(16);
        SecretKey key = new SecretKeySpec(hsm.generateRandom(16), "SM4");
        // A CBC-MAC is the last ciphertext block; BLOCKS encrypts to 48 bytes and DATA pads to 48,
        // so both MACs are bytes 32 to 47.
        byte[] cbc = crypt("SM4/CBC/NoPadding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, BLOCKS);
        byte[] padded = crypt("SM4/CBC/PKCS5Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, DATA);
        // The bare name "SM4" must behave as CBC with NoPadding.
        assertArrayEquals(Arrays.copyOfRange(cbc, 32, 48), mac("SM4", key, iv, BLOCKS));
        assertArrayEquals(Arrays.copyOfRange(cbc, 32, 48), mac("SM4/CBC/NoPadding", key, iv, BLOCKS));
        assertArrayEquals(Arrays.copyOfRange(padded, 32, 48), mac("SM4/CBC/PKCS5Padding", key, iv, DATA));
        byte[] sm1 = crypt("SM1/CBC/NoPadding", syan, Cipher.ENCRYPT_MODE, key, iv, BLOCKS);
        assertArrayEquals(Arrays.copyOfRange(sm1, 32, 48), mac("SM1", key, iv, BLOCKS));
        assertArrayEquals(Arrays.copyOfRange(sm1, 32, 48), mac("SM1/CBC/NoPadding", key, iv, BLOCKS));
        byte[] sm1Padded = crypt("SM1/CBC/PKCS5Padding", syan, Cipher.ENCRYPT_MODE, key, iv, DATA);
        assertArrayEquals(Arrays.copyOfRange(sm1Padded, 32, 48), mac("SM1/CBC/PKCS5Padding", key, iv, DATA));

        // The HMAC reference uses the same 16 key bytes as the block-cipher checks.
        Mac hmac = Mac.getInstance("HmacSM3", Sm2Support.BC);
        hmac.init(key);
        assertArrayEquals(hmac.doFinal(DATA), mac("HmacSM3", key, null, DATA));

        KeyGenerator generator = KeyGenerator.getInstance("SM4/internal", syan);
        // A null password with index 9 selects device key 9 directly instead of a newly picked
        // index.
        generator.init(new KeypairParameterSpec(null, 128, 9));
        SecretKey internal = generator.generateKey();
        assertArrayEquals(hsm.internalMAC(9, "HmacSM3", DATA), mac("HmacSM3/internal", internal, null, DATA));
        byte[] deviceCbc = hsm.encryptBytes(9, "SM4/CBC/NoPadding", iv.clone(), BLOCKS);
        byte[] deviceTail = Arrays.copyOfRange(deviceCbc, 32, 48);
        for (String name : new String[]{"SM4/internal", "SM4/CBC/NoPadding/internal", "SM1/internal", "SM1/CBC/NoPadding/internal"}) {
            // The SM4 names share the tail computed once above; the SM1 names ask the device for
            // an SM1 CBC tail.
            byte[] expected = name.startsWith("SM4") ? deviceTail
                    : Arrays.copyOfRange(hsm.encryptBytes(9, "SM1/CBC/NoPadding", iv.clone(), BLOCKS), 32, 48);
            assertArrayEquals(expected, mac(name, internal, iv, BLOCKS), name);
        }
        byte[] devicePadded = hsm.encryptBytes(9, "SM4/CBC/PKCS5Padding", iv.clone(), DATA);
        assertArrayEquals(Arrays.copyOfRange(devicePadded, 32, 48), mac("SM4/CBC/PKCS5Padding/internal", internal, iv, DATA));
        byte[] sm1DevicePadded = hsm.encryptBytes(9, "SM1/CBC/PKCS5Padding", iv.clone(), DATA);
        assertArrayEquals(Arrays.copyOfRange(sm1DevicePadded, 32, 48), mac("SM1/CBC/PKCS5Padding/internal", internal, iv, DATA));
    }

    /**
     * The input is split after 16 bytes to test both update forms, so data must be at least 16
     * bytes long.
     */
    private static byte[] mac(String name, Key key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(name, syan);
        if (iv == null) {
            mac.init(key);
        } else {
            mac.init(key, new IvParameterSpec(iv));
        }
        // The offset form of update runs first and the whole-array form takes the rest.
        mac.update(data, 0, 16);
        mac.update(Arrays.copyOfRange(data, 16, data.length));
        return mac.doFinal();
    }

    @Test
    void messageDigestsMatchBouncyCastle() throws Exception {
        // Each pair holds the name asked of syan and the standard name asked of BouncyCastle.
        String[][] names = {{"SM3", "SM3"}, {"SHA1", "SHA-1"}, {"SHA224", "SHA-224"}, {"SHA256", "SHA-256"},
                {"SHA384", "SHA-384"}, {"SHA512", "SHA-512"}};
        for (String[] name : names) {
            MessageDigest digest = MessageDigest.getInstance(name[0], syan);
            // A single-byte update and then the rest checks that both update paths feed the same
            // digest.
            digest.update(DATA[0]);
            digest.update(DATA, 1, DATA.length - 1);
            assertArrayEquals(MessageDigest.getInstance(name[1], Sm2Support.BC).digest(DATA), digest.digest(), name[0]);
        }
    }

    @Test
    void rsaCipherWithSoftwareAndDeviceKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", syan);
        generator.initialize(2048);
        KeyPair soft = generator.generateKeyPair();
        // The bare name "RSA" from syan must be readable by BouncyCastle's PKCS#1 v1.5 decryption,
        // so syan's default padding has to match it.
        byte[] encrypted = crypt("RSA", syan, Cipher.ENCRYPT_MODE, soft.getPublic(), null, DATA);
        assertArrayEquals(DATA, crypt("RSA/ECB/PKCS1Padding", Sm2Support.BC, Cipher.DECRYPT_MODE, soft.getPrivate(), null, encrypted));

        // The device encryption key pair comes from index 3.
        KeyPair device = deviceKeyPair("RSA/internal/enc", 2048, 3);
        byte[] bcEncrypted = crypt("RSA/ECB/PKCS1Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, device.getPublic(), null, DATA);
        assertArrayEquals(DATA, crypt("RSA", syan, Cipher.DECRYPT_MODE, device.getPrivate(), null, bcEncrypted));
        byte[] ours = crypt("RSA", syan, Cipher.ENCRYPT_MODE, device.getPublic(), null, DATA);
        assertArrayEquals(DATA, crypt("RSA", syan, Cipher.DECRYPT_MODE, device.getPrivate(), null, ours));
    }

    @Test
    void rsaSignaturesMatchBouncyCastle() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", syan);
        generator.initialize(2048);
        KeyPair soft = generator.generateKeyPair();
        String[][] names = {{"NONEwithRSA", "NONEwithRSA"}, {"SHA1withRSA", "SHA1withRSA"}, {"SHA256withRSA", "SHA256withRSA"},
                {"SHA256withRSA/PKCS1Padding", "SHA256withRSA"}};
        for (String[] name : names) {
            // PKCS#1 v1.5 signatures are deterministic, so the two providers' bytes can be
            // compared directly.
            byte[] expected = sign(name[1], Sm2Support.BC, soft, DATA);
            assertArrayEquals(expected, sign(name[0], syan, soft, DATA), name[0]);
            assertTrue(verify(name[0], syan, soft, DATA, expected), name[0]);
            assertFalse(verify(name[0], syan, soft, "other".getBytes(StandardCharsets.UTF_8), expected), name[0]);
        }
        // PSS signatures are randomised, so they are only checked by verifying across the two
        // providers.
        byte[] pss = sign("SHA256withRSA/PSS", syan, soft, DATA);
        assertTrue(verify("SHA256withRSA/PSS", Sm2Support.BC, soft, DATA, pss));
        assertTrue(verify("SHA256withRSA/PSS", syan, soft, DATA, sign("SHA256withRSA/PSS", Sm2Support.BC, soft, DATA)));
        assertFalse(verify("SHA256withRSA/PSS", syan, soft, "other".getBytes(StandardCharsets.UTF_8), pss));

        // Device signing key pairs come from index 2, checked by verifying with BouncyCastle.
        KeyPair device = deviceKeyPair("RSA/internal", 2048, 2);
        assertTrue(verify("SHA256withRSA", Sm2Support.BC, device, DATA, sign("SHA256withRSA", syan, device, DATA)));
        assertTrue(verify("SHA256withRSA/PSS", Sm2Support.BC, device, DATA, sign("SHA256withRSA/PSS", syan, device, DATA)));
    }

    private static byte[] sign(String name, Provider provider, KeyPair pair, byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(name, provider);
        signature.initSign(pair.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    private static boolean verify(String name, Provider provider, KeyPair pair, byte[] data, byte[] sig) throws GeneralSecurityException {
        Signature signature = Signature.getInstance(name, provider);
        signature.initVerify(pair.getPublic());
        signature.update(data);
        return signature.verify(sig);
    }

    @Test
    void signaturesStartAfreshForEachMessage() throws Exception {
        byte[] other = "another message".getBytes(StandardCharsets.UTF_8);
        KeyPair sm2 = deviceKeyPair("SM2/internal", 256, 1);
        KeyPair rsa = deviceKeyPair("RSA/internal", 2048, 2);
        for (String[] name : new String[][]{{"SM3withSM2", "SM3withSM2"}, {"SHA256withRSA", "SHA256withRSA"}}) {
            // Each signature name is paired with the device key of its own algorithm.
            KeyPair pair = name[0].endsWith("SM2") ? sm2 : rsa;
            Signature signer = Signature.getInstance(name[0], syan);
            signer.initSign(pair.getPrivate());
            signer.update(DATA[0]);
            signer.update(DATA, 1, DATA.length - 1);
            byte[] first = signer.sign();
            // A second initSign must clear the bytes the first update calls fed in.
            signer.initSign(pair.getPrivate());
            signer.update(DATA);
            byte[] second = signer.sign();
            // after sign() the same key signs the next message
            signer.update(other);
            byte[] third = signer.sign();
            for (byte[][] signed : new byte[][][]{{DATA, first}, {DATA, second}, {other, third}}) {
                // SM2 signatures are checked with Sm2Support.verify over the message, RSA
                // signatures with BouncyCastle.
                assertTrue(pair == sm2 ? Sm2Support.verify(pair.getPublic(), signed[0], signed[1])
                        : verify(name[1], Sm2Support.BC, pair, signed[0], signed[1]), name[0]);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", syan);
        generator.initialize(2048);
        KeyPair soft = generator.generateKeyPair();
        Signature none = Signature.getInstance("NONEwithRSA", syan);
        none.initSign(soft.getPrivate());
        none.update(DATA);
        none.sign();
        none.update(other);
        // After sign(), NONEwithRSA must sign only the next input, so the result equals
        // BouncyCastle's signature of "other" alone.
        assertArrayEquals(sign("NONEwithRSA", Sm2Support.BC, soft, other), none.sign());

        // without a hash, update(b, off, len) takes len bytes at off, added to what came before
        byte[] digest = hsm.sm3WithPubkeyBytes(DATA, sm2.getPublic());
        // framed is 5 zero bytes, the 32-byte digest and 3 zero bytes; the two updates take bytes
        // 5 to 14 and 15 to 36, exactly the digest.
        byte[] framed = org.bouncycastle.util.Arrays.concatenate(new byte[5], digest, new byte[3]);
        Signature raw = Signature.getInstance("NONEwithSM2", syan);
        raw.initSign(sm2.getPrivate());
        raw.update(framed, 5, 10);
        raw.update(framed, 15, 22);
        // The raw signature verifies against DATA because the device digest already includes Z.
        assertTrue(Sm2Support.verify(sm2.getPublic(), DATA, raw.sign()));
        // SM3withSM2_EX hashes the message itself, here fed in two parts.
        Signature ex = Signature.getInstance("SM3withSM2_EX", syan);
        ex.initSign(sm2.getPrivate());
        ex.update(DATA, 0, 10);
        ex.update(DATA, 10, DATA.length - 10);
        assertTrue(Sm2Support.verify(sm2.getPublic(), DATA, ex.sign()));
    }

    @Test
    void macsTakeSingleBytes() throws Exception {
        SecretKey key = new SecretKeySpec(hsm.generateRandom(16), "SM4");
        Mac hmac = Mac.getInstance("HmacSM3", syan);
        hmac.init(key);
        // The first byte goes through the single-byte update and the rest through the offset form.
        hmac.update(DATA[0]);
        hmac.update(DATA, 1, DATA.length - 1);
        Mac expected = Mac.getInstance("HmacSM3", Sm2Support.BC);
        expected.init(key);
        assertArrayEquals(expected.doFinal(DATA), hmac.doFinal());

        byte[] iv = hsm.generateRandom(16);
        Mac cbcMac = Mac.getInstance("SM4/CBC/PKCS5Padding", syan);
        cbcMac.init(key, new IvParameterSpec(iv));
        cbcMac.update(DATA[0]);
        // One byte pads to a single block, so its MAC equals the whole 16-byte padded encryption.
        assertArrayEquals(crypt("SM4/CBC/PKCS5Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, new byte[]{DATA[0]}), cbcMac.doFinal());
    }

    @Test
    void ciphersAndMacsHoldUnalignedInputAndStartAfreshAfterDoFinal() throws Exception {
        SecretKey key = new SecretKeySpec(hsm.generateRandom(16), "SM4");
        byte[] iv = hsm.generateRandom(16);
        byte[] expected = crypt("SM4/CBC/PKCS5Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, DATA);
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", syan);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // These 7 bytes are held back as an incomplete block.
        cipher.update(DATA, 0, 7);
        // a new init drops what the last one held back
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // each mode twice: the second message after doFinal, on the same init
        for (int round = 0; round < 4; round++) {
            // Rounds 0 and 1 encrypt, rounds 2 and 3 decrypt; only round 2 re-initialises, this
            // time with AlgorithmParameters instead of an IvParameterSpec.
            int mode = round < 2 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (round == 2) {
                java.security.AlgorithmParameters parameters = java.security.AlgorithmParameters.getInstance("SM4", Sm2Support.BC);
                parameters.init(new IvParameterSpec(iv));
                cipher.init(mode, key, parameters);
            }
            byte[] in = mode == Cipher.ENCRYPT_MODE ? DATA : expected;
            // The inputs are split 5, 20 and the rest, so neither update ends on a block boundary;
            // DATA leaves 18 bytes for doFinal and the 48-byte ciphertext leaves 23.
            byte[] out = org.bouncycastle.util.Arrays.concatenate(cipher.update(in, 0, 5), cipher.update(in, 5, 20),
                    cipher.doFinal(in, 25, in.length - 25));
            assertArrayEquals(mode == Cipher.ENCRYPT_MODE ? expected : DATA, out);
        }

        Mac mac = Mac.getInstance("SM4/CBC/PKCS5Padding", syan);
        mac.init(key, new IvParameterSpec(iv));
        // doFinal must reset the MAC to the same key and IV, so both rounds yield the last block
        // of expected.
        for (int round = 0; round < 2; round++) {
            mac.update(DATA, 0, 5);
            mac.update(DATA, 5, 20);
            mac.update(DATA, 25, DATA.length - 25);
            assertArrayEquals(Arrays.copyOfRange(expected, 32, 48), mac.doFinal());
        }
        byte[] whole = crypt("SM4/CBC/PKCS5Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, BLOCKS);
        // BLOCKS padded becomes 64 bytes, so its MAC is bytes 48 to 63.
        assertArrayEquals(Arrays.copyOfRange(whole, 48, 64), mac.doFinal(BLOCKS));
    }

    @Test
    void servicesWithoutInitOrInputAndAfterDoFinal() throws Exception {
        // a key generator that was never initialised makes 128-bit keys
        assertEquals(16, KeyGenerator.getInstance("SM4", syan).generateKey().getEncoded().length);
        // a digest with no input is that of the empty message, whatever another digest did
        MessageDigest empty = MessageDigest.getInstance("SM3", syan);
        // A second, separate instance digests DATA; the first must still give the empty-message
        // digest.
        MessageDigest.getInstance("SM3", syan).digest(DATA);
        assertArrayEquals(MessageDigest.getInstance("SM3", Sm2Support.BC).digest(), empty.digest());
        // an HMAC takes the next message after doFinal
        SecretKey key = new SecretKeySpec(hsm.generateRandom(16), "SM4");
        Mac hmac = Mac.getInstance("HmacSM3", syan);
        hmac.init(key);
        Mac expected = Mac.getInstance("HmacSM3", Sm2Support.BC);
        expected.init(key);
        // The result of this first message is dropped; the next doFinal must cover DATA alone.
        hmac.doFinal(BLOCKS);
        assertArrayEquals(expected.doFinal(DATA), hmac.doFinal(DATA));
        // SM3withSM2_EX signs with device keys only
        KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", syan);
        // A plain "SM2" generator makes a software key pair, which SM3withSM2_EX must refuse at
        // sign time.
        generator.initialize(256);
        Signature ex = Signature.getInstance("SM3withSM2_EX", syan);
        ex.initSign(generator.generateKeyPair().getPrivate());
        ex.update(DATA);
        assertThrows(java.security.SignatureException.class, ex::sign);
    }

    @Test
    void rsaWithA1024BitCallerKey() throws Exception {
        // The 1024-bit key comes from BouncyCastle, not from syan.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", Sm2Support.BC);
        generator.initialize(1024);
        KeyPair soft = generator.generateKeyPair();
        for (String name : new String[]{"SHA256withRSA", "SHA1withRSA", "NONEwithRSA"}) {
            assertTrue(verify(name, Sm2Support.BC, soft, DATA, sign(name, syan, soft, DATA)), name);
        }
        byte[] bcEncrypted = crypt("RSA/ECB/PKCS1Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, soft.getPublic(), null, DATA);
        assertArrayEquals(DATA, crypt("RSA", syan, Cipher.DECRYPT_MODE, soft.getPrivate(), null, bcEncrypted));
    }

    @Test
    void cipherOutputBuffersAndRefusedPaddings() throws Exception {
        SecretKey key = new SecretKeySpec(hsm.generateRandom(16), "SM4");
        byte[] iv = hsm.generateRandom(16);
        byte[] expected = crypt("SM4/CBC/PKCS5Padding", Sm2Support.BC, Cipher.ENCRYPT_MODE, key, iv, BLOCKS);
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding", syan);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Closing the stream calls doFinal, which writes the padding block.
        try (javax.crypto.CipherOutputStream stream = new javax.crypto.CipherOutputStream(out, cipher)) {
            stream.write(BLOCKS);
        }
        assertArrayEquals(expected, out.toByteArray());
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] output = new byte[expected.length + 2];
        // doFinal writes at offset 2 of a larger buffer and returns the 64 bytes written.
        assertEquals(expected.length, cipher.doFinal(BLOCKS, 0, BLOCKS.length, output, 2));
        assertArrayEquals(expected, Arrays.copyOfRange(output, 2, output.length));

        // OAEP and a non-ECB RSA mode are refused when the cipher is requested, which the JCA
        // reports as a GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", syan));
        assertThrows(GeneralSecurityException.class, () -> Cipher.getInstance("RSA/CBC/PKCS1Padding", syan));
        assertNotNull(Cipher.getInstance("RSA/ECB/PKCS1Padding", syan));
    }

    @Test
    void internalKeyGeneratorPicksAFreeIndexEachTime() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES/internal", syan);
        generator.init(128);
        // The encoded key is the index text, so two keys in a row must carry different indexes.
        String first = new String(generator.generateKey().getEncoded(), StandardCharsets.UTF_8);
        String second = new String(generator.generateKey().getEncoded(), StandardCharsets.UTF_8);
        assertFalse(first.equals(second));
    }

    @Test
    void eccCiphersInBothLayouts() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", syan);
        generator.initialize(256);
        KeyPair soft = generator.generateKeyPair();
        KeyPair device = deviceKeyPair("SM2/internal/enc", 256, 1);
        String[] names = {"ECC", "ECCwithC1C3C2", "ECCwithC1C2C3"};
        for (String name : names) {
            // The bare name "ECC" is checked as C1C3C2, the same as the explicit name.
            SM2Engine engine = new SM2Engine(name.endsWith("C1C2C3") ? SM2Engine.Mode.C1C2C3 : SM2Engine.Mode.C1C3C2);
            engine.init(false, ECUtil.generatePrivateKeyParameter(soft.getPrivate()));
            byte[] encrypted = crypt(name, syan, Cipher.ENCRYPT_MODE, soft.getPublic(), null, DATA);
            assertArrayEquals(DATA, engine.processBlock(encrypted, 0, encrypted.length), name);

            // The single-argument ParametersWithRandom supplies a default SecureRandom for
            // BouncyCastle's encryption.
            engine.init(true, new ParametersWithRandom(ECUtil.generatePublicKeyParameter(soft.getPublic())));
            byte[] bcEncrypted = engine.processBlock(DATA, 0, DATA.length);
            assertArrayEquals(DATA, crypt(name, syan, Cipher.DECRYPT_MODE, soft.getPrivate(), null, bcEncrypted), name);

            // The device key pair is only checked by round trip through syan.
            byte[] forDevice = crypt(name, syan, Cipher.ENCRYPT_MODE, device.getPublic(), null, DATA);
            assertArrayEquals(DATA, crypt(name, syan, Cipher.DECRYPT_MODE, device.getPrivate(), null, forDevice), name);
        }
    }

    @Test
    void sm2SignaturesWithSoftwareAndDeviceKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("SM2", syan);
        generator.initialize(256);
        KeyPair soft = generator.generateKeyPair();
        KeyPair device = deviceKeyPair("SM2/internal", 256, 1);
        for (KeyPair pair : new KeyPair[]{soft, device}) {
            byte[] signature = sign("SM3withSM2", syan, pair, DATA);
            assertTrue(Sm2Support.verify(pair.getPublic(), DATA, signature));
            assertTrue(verify("SM3withSM2", syan, pair, DATA, signature));
            // A wrong message may end in a RuntimeException instead of false; both count as
            // rejection.
            assertFalse(verifiesOrFalse(() -> verify("SM3withSM2", syan, pair, "other".getBytes(StandardCharsets.UTF_8), signature)));

            // NONEwithSM2 signs a ready digest; the software pair's digest comes from Sm2Support,
            // the device pair's from the device itself.
            byte[] digest = Sm2Support.sm3WithZ(soft, DATA);
            if (pair == device) {
                digest = hsm.sm3WithPubkeyBytes(DATA, device.getPublic());
            }
            byte[] raw = sign("NONEwithSM2", syan, pair, digest);
            // The raw signature verifies against DATA because the digest already includes Z.
            assertTrue(Sm2Support.verify(pair.getPublic(), DATA, raw));
            assertTrue(verify("NONEwithSM2", syan, pair, digest, raw));
        }

        byte[] id = "ALICE123@YAHOO.COM".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SM3withSM2", syan);
        // The custom user ID has to be set before initSign so that Z is built from it.
        signer.setParameter(new SM2ParameterSpec(id));
        signer.initSign(soft.getPrivate());
        signer.update(DATA);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SM3withSM2", Sm2Support.BC);
        verifier.setParameter(new SM2ParameterSpec(id));
        verifier.initVerify(soft.getPublic());
        verifier.update(DATA);
        // syan's SM2 signature is r || s in two 64-byte halves, so it is turned into DER before
        // BouncyCastle checks it with the same ID.
        assertTrue(verifier.verify(toDer(signature)));
        // Sm2Support.verify uses the default ID, so this signature must not verify there.
        assertFalse(Sm2Support.verify(soft.getPublic(), DATA, signature));
    }

    /**
     * r is read from bytes 0 to 63 and s from bytes 64 to 127, both as unsigned values.
     */
    private static byte[] toDer(byte[] rs) throws Exception {
        return new org.bouncycastle.asn1.DERSequence(new org.bouncycastle.asn1.ASN1Encodable[]{
                new org.bouncycastle.asn1.ASN1Integer(new java.math.BigInteger(1, Arrays.copyOf(rs, 64))),
                new org.bouncycastle.asn1.ASN1Integer(new java.math.BigInteger(1, Arrays.copyOfRange(rs, 64, 128)))}).getEncoded();
    }

    private interface Check {
        boolean run() throws Exception;
    }

    /**
     * Only RuntimeException counts as a failed check; checked exceptions still reach the test.
     */
    private static boolean verifiesOrFalse(Check check) throws Exception {
        try {
            return check.run();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Test
    void proprietarySm2SignatureVerifiesWithCertificate() throws Exception {
        KeyPair device = deviceKeyPair("SM2/internal", 256, 1);
        // The certificate for the device public key is issued with a separately generated SM2 key
        // pair.
        byte[] cert = Sm2Support.certificate(device.getPublic(), Sm2Support.sm2KeyPair(), "CN=device", false).getEncoded();
        byte[] signature;
        // A ServiceException is turned into an assertion failure carrying its code in hex.
        try { signature = sign("SM3withSM2_EX", syan, device, DATA); } catch (cn.com.ixvolio.jce.exception.ServiceException e) { throw new AssertionError(Integer.toHexString(e.getCode())); }
        assertTrue(Sm2Support.verify(device.getPublic(), DATA, signature));

        Signature verifier = Signature.getInstance("SM3withSM2_EX", syan);
        // Verification with SM3withSM2_EX needs an HDeblParameterSpec with the certificate;
        // without it verify throws SignatureException.
        verifier.setParameter(new HDeblParameterSpec(new String[]{"1"}, cert));
        verifier.initVerify(device.getPublic());
        verifier.update(DATA);
        assertTrue(verifier.verify(signature));
        // Input after the first verify must not verify against the same signature.
        verifier.update("other".getBytes(StandardCharsets.UTF_8));
        assertFalse(verifiesOrFalse(() -> verifier.verify(signature)));

        Signature withoutSpec = Signature.getInstance("SM3withSM2_EX", syan);
        withoutSpec.initVerify(device.getPublic());
        withoutSpec.update(DATA);
        assertThrows(java.security.SignatureException.class, () -> withoutSpec.verify(signature));
    }
}
