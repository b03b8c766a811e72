/*
 * Exercises keys held in the device through three paths: KeyManager calls, the "SDF" and "SDF/KEK"
 * JCA key stores, and the "/internal" generators, ciphers and signatures of the provider. One
 * provider, KeyManager and device handle are created before all tests and released after them.
 * Device state carries across tests. Each test therefore generates its keys at its own fixed
 * indices (1–4, 10–11, 20–21, 30–32, 40). The index-picking checks read whatever the device
 * already lists instead of assuming a fixed layout. The HSM handle is used as an independent
 * reference for exported public keys and direct encryption.
 */
package cn.com.ixvolio.keymgr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.implSpi.KeypairParameterSpec;
import cn.com.ixvolio.jce.provider.SyanSDFProvider;
import com.ixvadex.ebl.EblHsmEx;
import testsupport.Sm2Support;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Keys inside the device: KeyManager, the "SDF" and "SDF/KEK" key stores and the "/internal"
 * generators, from a fresh device.
 */
class DeviceKeysTest {
    /**
     * Shared plaintext for every sign, encrypt and compare step in this class.
     */
    private static final byte[] DATA = "device keys".getBytes(StandardCharsets.UTF_8);
    private static SyanSDFProvider provider;
    private static KeyManager keyManager;
    private static EblHsmEx hsm;

    @BeforeAll
    static void device() {
        provider = new SyanSDFProvider();
        keyManager = new KeyManager();
        hsm = EblHsmEx.getHardInstance();
    }

    @AfterAll
    static void close() {
        // Runs once after all tests; the handle and the provider stay open for the whole class
        // until then.
        hsm.free();
        provider.destroy();
    }

    @Test
    void keyManagerGeneratesListsAndDeletes() {
        // Types 0 to 4 map to RSA/…/1, RSA/…/0, ECC/…/1, ECC/…/0 and KEK/…, as the enumerate
        // checks below show. Index 3 is reused across types 2, 3 and 4 without a clash, so slots
        // are counted per type.
        keyManager.generateKey(0, 1, 1024, "12345678");
        keyManager.generateKey(1, 2, 1024, "12345678");
        keyManager.generateKey(2, 3, 256, "12345678");
        keyManager.generateKey(3, 3, 256, "12345678");
        keyManager.generateKey(4, 3, 128, "12345678");
        assertTrue(keyManager.isKeyExist(0, 1));
        assertFalse(keyManager.isKeyExist(0, 2));
        assertTrue(keyManager.enumerateKeys(0).contains("RSA/1/1"));
        assertTrue(keyManager.enumerateKeys(1).contains("RSA/2/0"));
        assertTrue(keyManager.enumerateKeys(2).contains("ECC/3/1"));
        assertTrue(keyManager.enumerateKeys(3).contains("ECC/3/0"));
        assertTrue(keyManager.enumerateKeys(4).contains("KEK/3"));
        // Index 3 of type 2 is already taken above, so a second generate there must be rejected.
        assertThrows(SecurityException.class, () -> keyManager.generateKey(2, 3, 256, "12345678"));

        // index 0 takes the slot below the lowest used one, or else the one above the highest
        for (int i = 0; i < 4; i++) {
            // Expected is recomputed before every call because each index-0 generate fills a slot
            // and moves the used range. Example: with only 3 used it yields 2, then 1, then
            // (lowest now 1) 4, then 5.
            int expected = nextFree(2);
            keyManager.generateKey(2, 0, 256, "12345678");
            assertTrue(keyManager.isKeyExist(2, expected));
        }
        // After four fills the lowest enumerated ECC/…/1 index must have reached 1.
        assertEquals(1, Integer.parseInt(keyManager.enumerateKeys(2).get(0).split("/")[1]));

        keyManager.deleteKey(2, 3);
        assertFalse(keyManager.isKeyExist(2, 3));
        assertFalse(keyManager.enumerateKeys(2).contains("ECC/3/1"));
        // Deleting an already deleted slot fails with ServiceException, unlike the
        // SecurityException for an occupied slot.
        assertThrows(ServiceException.class, () -> keyManager.deleteKey(2, 3));
    }

    /** The index that a generator given none picks: below the lowest used one, else above the highest. */
    private static int nextFree(int type) {
        // The index is the middle field of aliases such as "ECC/3/1" or "KEK/3". The helper relies
        // on the list being non-empty and ordered by index, so that get(0) is the lowest and the
        // last entry the highest.
        List<String> used = keyManager.enumerateKeys(type);
        int lowest = Integer.parseInt(used.get(0).split("/")[1]);
        int highest = Integer.parseInt(used.get(used.size() - 1).split("/")[1]);
        // Example: used {3, 4} gives 2; used {1, 2, 3, 4} gives 5.
        return lowest > 1 ? lowest - 1 : highest + 1;
    }

    @Test
    void sdfKeyStoreListsGivesAndDeletesKeyPairs() throws Exception {
        keyManager.generateKey(2, 10, 256, "12345678");
        // The two slots get different PINs so that the wrong-PIN check on ECC/11/0 below can fail.
        keyManager.generateKey(3, 11, 256, "87654321");
        KeyStore store = KeyStore.getInstance("SDF", provider);
        // No stream or password is given; the aliases come from keys already generated in the
        // device.
        store.load(null, null);
        List<String> aliases = Collections.list(store.aliases());
        assertTrue(aliases.containsAll(Arrays.asList("ECC/10/1", "ECC/11/0")));
        assertEquals(aliases.size(), store.size());
        assertTrue(store.containsAlias("ECC/10/1"));
        assertTrue(store.isKeyEntry("ECC/11/0"));
        // Index 10 was generated only as type 2, so its type-3 alias "ECC/10/0" must be absent.
        assertFalse(store.containsAlias("ECC/10/0"));

        // The "/Public" suffix selects the public half, which must equal the device's own export
        // for slot 10 with flag true.
        PublicKey publicKey = (PublicKey) store.getKey("ECC/10/1/Public", null);
        assertEquals(hsm.exportPublicKey(10, true), publicKey);
        // The ECC/10/1 private key is obtained with a null password; the ECC/11/0 entry below
        // insists on its own PIN.
        PrivateKey privateKey = (PrivateKey) store.getKey("ECC/10/1", null);
        Signature signature = Signature.getInstance("SM3withSM2", provider);
        signature.initSign(privateKey);
        signature.update(DATA);
        assertTrue(Sm2Support.verify(publicKey, DATA, signature.sign()));
        // "12345678" is the PIN of slot 10, not slot 11, so recovery is refused.
        assertThrows(UnrecoverableKeyException.class, () -> store.getKey("ECC/11/0", "12345678".toCharArray()));
        Key encKey = store.getKey("ECC/11/0", "87654321".toCharArray());
        Cipher cipher = Cipher.getInstance("ECC", provider);
        cipher.init(Cipher.ENCRYPT_MODE, (PublicKey) store.getKey("ECC/11/0/Public", null));
        byte[] encrypted = cipher.doFinal(DATA);
        cipher.init(Cipher.DECRYPT_MODE, encKey);
        // Encrypting with the exported public key and decrypting with the PIN-unlocked private key
        // must round-trip.
        assertArrayEquals(DATA, cipher.doFinal(encrypted));

        store.deleteEntry("ECC/10/1");
        assertFalse(store.containsAlias("ECC/10/1"));
        assertFalse(Collections.list(store.aliases()).contains("ECC/10/1"));
        // The size is compared with the alias count captured before the delete, so exactly one
        // entry is gone.
        assertEquals(aliases.size() - 1, store.size());
    }

    @Test
    void kekKeyStoreListsGivesAndDeletesKeys() throws Exception {
        keyManager.generateKey(4, 20, 128, "12345678");
        keyManager.generateKey(4, 21, 128, "12345678");
        KeyStore store = KeyStore.getInstance("SDF/KEK", provider);
        store.load(null, null);
        assertTrue(Collections.list(store.aliases()).containsAll(Arrays.asList("KEK/20", "KEK/21")));
        // Captured before the delete so the final check is relative to whatever KEKs other tests
        // left.
        int size = store.size();
        assertTrue(store.containsAlias("KEK/20"));

        byte[] iv = hsm.generateRandom(16);
        Cipher cipher = Cipher.getInstance("SM4/CBC/PKCS5Padding/internal", provider);
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey("KEK/20", null), new IvParameterSpec(iv));
        // The cipher's output must match the device encrypting the same data directly with KEK 20
        // and the same IV. A copy of the IV goes to the direct call.
        assertArrayEquals(hsm.encryptBytes(20, "SM4/CBC/PKCS5Padding", iv.clone(), DATA), cipher.doFinal(DATA));

        store.deleteEntry("KEK/21");
        assertFalse(store.containsAlias("KEK/21"));
        assertFalse(Collections.list(store.aliases()).contains("KEK/21"));
        assertEquals(size - 1, store.size());
    }

    @Test
    void keyPairGeneratorsHandOutDeviceKeys() throws Exception {
        keyManager.generateKey(2, 30, 256, "12345678");
        keyManager.generateKey(3, 30, 256, "12345678");
        // Slot 30 holds both ECC types, while RSA uses separate slots 31 (type 0) and 32 (type 1).
        keyManager.generateKey(0, 31, 2048, "12345678");
        keyManager.generateKey(1, 32, 2048, "12345678");
        // Each row holds the algorithm, key size, index and the alias the returned private key
        // must report. The "/enc" names map to the aliases ending in 0.
        Object[][] cases = {{"SM2/internal", 256, 30, "ECC/30/1"}, {"SM2/internal/enc", 256, 30, "ECC/30/0"},
                {"RSA/internal", 2048, 31, "RSA/31/1"}, {"RSA/internal/enc", 2048, 32, "RSA/32/0"}};
        for (Object[] c : cases) {
            KeyPair pair = generate((String) c[0], (Integer) c[1], (Integer) c[2], "12345678");
            assertEquals(c[3], pair.getPrivate().getAlgorithm());
            // The private key reports its alias as its algorithm and its slot index as its format
            // string.
            assertEquals(String.valueOf(c[2]), pair.getPrivate().getFormat());
        }
        // The "/enc" public key matches the device export with flag false, as the ECC/…/1 key
        // matched flag true.
        assertEquals(hsm.exportPublicKey(30, false), generate("SM2/internal/enc", 256, 30, "12345678").getPublic());

        KeyPair rsa = generate("RSA/internal", 2048, 31, "12345678");
        Signature signature = Signature.getInstance("SHA256withRSA", provider);
        signature.initSign(rsa.getPrivate());
        signature.update(DATA);
        Signature verifier = Signature.getInstance("SHA256withRSA", Sm2Support.BC);
        verifier.initVerify(rsa.getPublic());
        verifier.update(DATA);
        // The signature is made inside the device and checked by BouncyCastle with the exported
        // RSA public key.
        assertTrue(verifier.verify(signature.sign()));

        // "00000000" is not the PIN of slot 30, so generation fails.
        assertThrows(ServiceException.class, () -> generate("SM2/internal", 256, 30, "00000000"));
    }

    /**
     * The spec carries PIN, key size and index of a key already created through keyManager. The
     * tests expect the returned pair to describe that slot.
     */
    private static KeyPair generate(String algorithm, int keySize, int index, String pin) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
        generator.initialize(new KeypairParameterSpec(pin, keySize, index));
        return generator.generateKeyPair();
    }

    @Test
    void keyGeneratorsMakeKeysInsideTheDevice() throws Exception {
        KeyGenerator sm4 = KeyGenerator.getInstance("SM4/internal", provider);
        // With no PIN and index 40, the key is created in KEK slot 40.
        sm4.init(new KeypairParameterSpec(null, 128, 40));
        SecretKey key = sm4.generateKey();
        // The encoded form of an internal secret key is its slot index as text, not key material.
        assertEquals("40", new String(key.getEncoded(), StandardCharsets.UTF_8));
        assertTrue(keyManager.isKeyExist(4, 40));
        KeyGenerator occupied = KeyGenerator.getInstance("SM1/internal", provider);
        occupied.init(new KeypairParameterSpec(null, 128, 40));
        // A different algorithm still cannot claim KEK slot 40 once it is occupied.
        assertThrows(SecurityException.class, occupied::generateKey);

        // no index: the slot next to the used range of KEKs
        int expected = nextFree(4);
        KeyGenerator aes = KeyGenerator.getInstance("AES/internal", provider);
        // Only a size is given, so the generator picks the index; the expected value is computed
        // first.
        aes.init(128);
        int picked = Integer.parseInt(new String(aes.generateKey().getEncoded(), StandardCharsets.UTF_8));
        assertEquals(expected, picked);
        assertTrue(keyManager.isKeyExist(4, picked));

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding/internal", provider);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(DATA);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The slot-40 key round-trips data through the device's internal AES cipher.
        assertArrayEquals(DATA, cipher.doFinal(encrypted));
    }
}
