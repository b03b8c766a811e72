/*
 * Stand-in for the GM/T 0018 cryptographic device behind SdfApi, for tests only. The JNI
 * stand-in (stubs/sdf_jni.c) hands every native call of SdfApi to the static method of the same
 * name and parameter list here. Keys, sessions and handles live in this JVM; the cryptography is
 * BouncyCastle's, computed from the caller's input. SM1 is not public, so SM1 requests are
 * computed with SM4. Licence-code and main-key calls need the device administrator, whom this
 * stand-in never logs in, and the OTP calls take handles that nothing here creates: those are
 * always refused. Parameter meanings follow the callers in src/main and GM/T 0018.
 */
package sdfstub;

import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_ALGMODNOTSUPPORT;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_ALGNOTSUPPORT;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_ENCDATAERR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_INARGERR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_INDEX_ERROR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_KEYERR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_KEYNOTEXIST;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_NOBUFFER;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_NOTSUPPORT;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_OPENDEVICE;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_OPENSESSION;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_PARDENY;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_STEPERR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_UNKNOWERR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_VERIFYERR;

import cn.com.ixvolio.sdfapi.entity.EccCipher;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;
import cn.com.ixvolio.sdfapi.entity.EccSignature;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.BigIntegers;
import org.json.JSONException;
import org.json.JSONObject;

public final class SdfDevice {

    private static final Provider BC = new BouncyCastleProvider();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2.getCurve(), SM2.getG(), SM2.getN(), SM2.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final int ECB = 1, CBC = 2, CFB = 4, OFB = 8, MAC = 0x10;
    private static final int HMAC_SM3 = 0x100001;
    /** SM2 cipher of a 16-byte key: 0x04, x, y, C3, C2. */
    private static final int SEALED_KEY_LEN = 1 + 64 + 32 + 16;

    private static long nextHandle = 0x1000;
    private static final Set<Long> devices = new HashSet<>();
    private static final Map<Long, Session> sessions = new HashMap<>();
    /** Internal keys by KeyType (0 RSA sign, 1 RSA enc, 2 SM2 sign, 3 SM2 enc, 4 KEK), then index. */
    private static final List<TreeMap<Integer, Slot>> slots = new ArrayList<>();

    static {
        // Internal keys exist only in these maps, so every JVM starts with none and loses them at
        // exit, whereas a GM/T 0018 device keeps its internal keys across sessions and restarts; a
        // test must generate a key before it uses the index.
        for (int type = 0; type <= 4; type++) {
            slots.add(new TreeMap<>());
        }
    }

    private SdfDevice() {
    }

    private static final class Slot {
        byte[] password;
        KeyPair pair;
        byte[] secret;
    }

    private static final class Session {
        final long device;
        final Set<Integer> rights = new HashSet<>();
        final Map<Long, byte[]> keys = new HashMap<>();
        Digest hash;
        HMac hmac;
        byte[] streamKey;
        int streamAlg;
        byte[] streamIv;

        Session(long device) {
            this.device = device;
        }
    }

    /** A refusal with a device return code. */
    private static final class Refused extends RuntimeException {
        final int code;

        Refused(int code) {
            this.code = code;
        }
    }

    private interface Op {
        void run() throws Exception;
    }

    private static synchronized int run(Op op) {
        try {
            op.run();
            return 0;
        } catch (Refused r) {
            return r.code;
        } catch (Exception e) {
            return SDR_UNKNOWERR;
        }
    }

    private static Session session(long handle) {
        Session s = sessions.get(handle);
        if (s == null) {
            throw new Refused(SDR_OPENSESSION);
        }
        return s;
    }

    private static Slot slot(int type, int index) {
        if (type < 0 || type > 4) {
            throw new Refused(SDR_INARGERR);
        }
        Slot slot = slots.get(type).get(index);
        if (slot == null) {
            throw new Refused(SDR_KEYNOTEXIST);
        }
        return slot;
    }

    /** The key pair of that type at index, which the session must hold the right to use. */
    private static KeyPair privateSlot(Session s, int type, int index) {
        KeyPair pair = slot(type, index).pair;
        if (!s.rights.contains(index)) {
            throw new Refused(SDR_PARDENY);
        }
        return pair;
    }

    private static byte[] key(Session s, long handle) {
        byte[] key = s.keys.get(handle);
        if (key == null) {
            throw new Refused(SDR_KEYNOTEXIST);
        }
        return key;
    }

    private static void output(byte[] result, byte[] out, int[] outLen) {
        if (out == null || out.length < result.length) {
            throw new Refused(SDR_NOBUFFER);
        }
        System.arraycopy(result, 0, out, 0, result.length);
        if (outLen != null) {
            outLen[0] = result.length;
        }
    }

    private static byte[] head(byte[] data, int len) {
        if (data == null) {
            return new byte[0];
        }
        if (len < 0 || len > data.length) {
            throw new Refused(SDR_INARGERR);
        }
        return Arrays.copyOf(data, len);
    }

    private static void putRight(BigInteger value, byte[] field) {
        byte[] bytes = BigIntegers.asUnsignedByteArray(value);
        System.arraycopy(bytes, 0, field, field.length - bytes.length, bytes.length);
    }

    // ---------------------------------------------------------------- device and sessions

    public static int init(String libraryPath) {
        return libraryPath != null && new File(libraryPath).isFile() ? 0 : SDR_OPENDEVICE;
    }

    public static int openDevice(long[] deviceHandle) {
        return run(() -> {
            deviceHandle[0] = nextHandle++;
            devices.add(deviceHandle[0]);
        });
    }

    /** The JSON names the connection; it must parse as a JSON object. */
    public static int openDeviceWithJson(byte[] byteParams, long[] deviceHandle) {
        return run(() -> {
            try {
                new JSONObject(new String(byteParams, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Refused(SDR_INARGERR);
            }
            deviceHandle[0] = nextHandle++;
            devices.add(deviceHandle[0]);
        });
    }

    /** Closing a device closes every session opened on it. */
    public static int closeDevice(long deviceHandle) {
        return run(() -> {
            if (!devices.remove(deviceHandle)) {
                throw new Refused(SDR_OPENDEVICE);
            }
            sessions.values().removeIf(s -> s.device == deviceHandle);
        });
    }

    public static int openSession(long deviceHandle, long[] sessionHandle) {
        return run(() -> {
            if (!devices.contains(deviceHandle)) {
                throw new Refused(SDR_OPENDEVICE);
            }
            sessionHandle[0] = nextHandle++;
            sessions.put(sessionHandle[0], new Session(deviceHandle));
        });
    }

    public static int closeSession(long sessionHandle) {
        return run(() -> {
            if (sessions.remove(sessionHandle) == null) {
                throw new Refused(SDR_OPENSESSION);
            }
        });
    }

    public static int generateRandom(long sessionHandle, int length, byte[] random) {
        return run(() -> {
            session(sessionHandle);
            byte[] bytes = new byte[length];
            RANDOM.nextBytes(bytes);
            output(bytes, random, null);
        });
    }

    // ---------------------------------------------------------------- internal keys

    public static int getKeyIndexRange(long sessionHandle, int keyType, int[] offset, int[] range) {
        return run(() -> {
            session(sessionHandle);
            if (keyType < 0 || keyType > 4) {
                throw new Refused(SDR_INARGERR);
            }
            TreeMap<Integer, Slot> map = slots.get(keyType);
            offset[0] = map.isEmpty() ? 0 : map.firstKey();
            range[0] = map.isEmpty() ? 0 : map.lastKey();
        });
    }

    public static int getKeyState(long sessionHandle, int keyType, int keyIndex, int[] keyState) {
        return run(() -> {
            session(sessionHandle);
            if (keyType < 0 || keyType > 4) {
                throw new Refused(SDR_INARGERR);
            }
            keyState[0] = slots.get(keyType).containsKey(keyIndex) ? 1 : 0;
        });
    }

    /** Indexes start at 1; an occupied index is refused rather than overwritten. */
    public static int generateInternalKey(long sessionHandle, int keyType, int keyBits, int keyIndex, byte[] password,
                                          int passwordLength) {
        return run(() -> {
            session(sessionHandle);
            if (keyType < 0 || keyType > 4) {
                throw new Refused(SDR_INARGERR);
            }
            if (keyIndex < 1 || slots.get(keyType).containsKey(keyIndex)) {
                throw new Refused(SDR_INDEX_ERROR);
            }
            Slot slot = new Slot();
            slot.password = head(password, passwordLength);
            if (keyType <= 1) {
                slot.pair = rsaKeyPair(keyBits);
            } else if (keyType <= 3) {
                slot.pair = sm2KeyPair(keyBits);
            } else {
                if (keyBits != 128 && keyBits != 192 && keyBits != 256) {
                    throw new Refused(SDR_INARGERR);
                }
                slot.secret = new byte[keyBits / 8];
                RANDOM.nextBytes(slot.secret);
            }
            slots.get(keyType).put(keyIndex, slot);
        });
    }

    public static int destroyInternalKey(long sessionHandle, int keyType, int keyIndex) {
        return run(() -> {
            session(sessionHandle);
            slot(keyType, keyIndex);
            slots.get(keyType).remove(keyIndex);
        });
    }

    /** Checks the password of the asymmetric keys at that index and grants this session the right. */
    public static int getPrivateKeyAccessRight(long sessionHandle, int keyIndex, byte[] password, int passwordLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            byte[] given = head(password, passwordLength);
            boolean found = false;
            for (int type = 0; type <= 3; type++) {
                Slot slot = slots.get(type).get(keyIndex);
                if (slot != null) {
                    found = true;
                    if (Arrays.equals(slot.password, given)) {
                        s.rights.add(keyIndex);
                        return;
                    }
                }
            }
            throw new Refused(found ? SDR_PARDENY : SDR_KEYNOTEXIST);
        });
    }

    /** A handle, in this session, to the KEK at that index. KEK use needs no password. */
    public static int exportKEKHandle(long handle, int keyIndex, long[] kekHandle) {
        return run(() -> {
            Session s = session(handle);
            byte[] secret = slot(4, keyIndex).secret;
            kekHandle[0] = nextHandle++;
            s.keys.put(kekHandle[0], secret);
        });
    }

    public static int importKey(long sessionHandle, byte[] key, int keyLength, long[] sessionKeyHandle) {
        return run(() -> {
            Session s = session(sessionHandle);
            byte[] bytes = head(key, keyLength);
            sessionKeyHandle[0] = nextHandle++;
            s.keys.put(sessionKeyHandle[0], bytes);
        });
    }

    public static int destroyKey(long sessionHandle, long sessionKeyHandle) {
        return run(() -> {
            if (session(sessionHandle).keys.remove(sessionKeyHandle) == null) {
                throw new Refused(SDR_KEYNOTEXIST);
            }
        });
    }

    private static KeyPair rsaKeyPair(int bits) throws Exception {
        if (bits != 1024 && bits != 2048) {
            throw new Refused(SDR_INARGERR);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), RANDOM);
        return generator.generateKeyPair();
    }

    private static KeyPair sm2KeyPair(int bits) throws Exception {
        if (bits != 256) {
            throw new Refused(SDR_INARGERR);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        return generator.generateKeyPair();
    }

    // ---------------------------------------------------------------- symmetric

    /**
     * SM1 (computed with SM4), SM4 or AES in ECB, CBC, CFB or OFB, without padding. The IV is in/out:
     * it comes back as the value that continues the chain.
     */
    private static byte[] symmetric(int algId, byte[] key, boolean encrypt, byte[] iv, byte[] data) {
        int mode = algId & 0xFF;
        int alg = algId & ~0xFF;
        BlockCipher engine;
        // The SM1 requests are computed here by SM4Engine, and SM1 is a different cipher, so their
        // ciphertexts never match what a device running SM1 returns.
        if (alg == 0x100 || alg == 0x400) {
            engine = new SM4Engine();
        } else if (alg == 0x4000 || alg == 0x6000 || alg == 0x8000) {
            engine = AESEngine.newInstance();
        } else {
            throw new Refused(SDR_ALGNOTSUPPORT);
        }
        if (mode != ECB && mode != CBC && mode != CFB && mode != OFB) {
            throw new Refused(SDR_ALGMODNOTSUPPORT);
        }
        if ((mode == ECB || mode == CBC) && data.length % 16 != 0) {
            throw new Refused(SDR_INARGERR);
        }
        try {
            engine.init(encrypt || mode == CFB || mode == OFB, new KeyParameter(key));
        } catch (IllegalArgumentException e) {
            throw new Refused(SDR_KEYERR);
        }
        byte[] reg = iv == null ? new byte[16] : Arrays.copyOf(iv, 16);
        byte[] out = new byte[data.length];
        for (int off = 0; off < data.length; off += 16) {
            int n = Math.min(16, data.length - off);
            byte[] in = Arrays.copyOfRange(data, off, off + 16);
            byte[] block = new byte[16];
            if (mode == ECB) {
                engine.processBlock(in, 0, block, 0);
            } else if (mode == CBC && encrypt) {
                xor(in, reg);
                engine.processBlock(in, 0, block, 0);
                reg = block.clone();
            } else if (mode == CBC) {
                engine.processBlock(in, 0, block, 0);
                xor(block, reg);
                reg = in;
            } else if (mode == CFB) {
                engine.processBlock(reg, 0, block, 0);
                xor(block, in);
                if (n == 16) {
                    reg = encrypt ? block.clone() : in;
                }
            } else {
                engine.processBlock(reg, 0, block, 0);
                reg = block.clone();
                xor(block, in);
            }
            System.arraycopy(block, 0, out, off, n);
        }
        if (iv != null && mode != ECB) {
            System.arraycopy(reg, 0, iv, 0, Math.min(16, iv.length));
        }
        return out;
    }

    private static void xor(byte[] target, byte[] other) {
        for (int i = 0; i < 16; i++) {
            target[i] ^= other[i];
        }
    }

    public static int encrypt(long sessionHandle, long keyHandle, int algId, byte[] iv, byte[] input, int inputLength,
                              byte[] output, int[] outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            output(symmetric(algId, key(s, keyHandle), true, iv, head(input, inputLength)), output, outputLength);
        });
    }

    public static int decrypt(long sessionHandle, long keyHandle, int algId, byte[] iv, byte[] input, int inputLength,
                              byte[] output, int[] outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            output(symmetric(algId, key(s, keyHandle), false, iv, head(input, inputLength)), output, outputLength);
        });
    }

    /** CBC-MAC: the last block of the CBC encryption; the caller pads. */
    public static int calculateMac(long sessionHandle, long keyHandle, int algId, byte[] iv, byte[] input,
                                   int inputLength, byte[] output, int[] outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            if ((algId & 0xFF) != MAC || inputLength == 0) {
                throw new Refused((algId & 0xFF) != MAC ? SDR_ALGMODNOTSUPPORT : SDR_INARGERR);
            }
            byte[] cipher = symmetric((algId & ~0xFF) | CBC, key(s, keyHandle), true, iv, head(input, inputLength));
            output(Arrays.copyOfRange(cipher, cipher.length - 16, cipher.length), output, outputLength);
        });
    }

    public static int internalSymkeyEncrypt(long handle, int algId, int keyIndex, byte[] iv, byte[] data, int dataLength,
                                            byte[] output, int[] outputLength) {
        return run(() -> {
            session(handle);
            output(symmetric(algId, slot(4, keyIndex).secret, true, iv, head(data, dataLength)), output, outputLength);
        });
    }

    public static int internalSymkeyDecrypt(long handle, int algId, int keyIndex, byte[] iv, byte[] data, int dataLength,
                                            byte[] output, int[] outputLength) {
        return run(() -> {
            session(handle);
            output(symmetric(algId, slot(4, keyIndex).secret, false, iv, head(data, dataLength)), output, outputLength);
        });
    }

    /** Each element with its own IV (ECB: none); the IVs are left as they are. */
    public static int batchEncrypt(long handle, int algId, long keyHandle, byte[][] ivs, byte[][] inputs, byte[][] outputs) {
        return batch(handle, algId, keyHandle, true, ivs, inputs, outputs);
    }

    public static int batchDecrypt(long handle, int algId, long keyHandle, byte[][] ivs, byte[][] inputs, byte[][] outputs) {
        return batch(handle, algId, keyHandle, false, ivs, inputs, outputs);
    }

    private static int batch(long handle, int algId, long keyHandle, boolean encrypt, byte[][] ivs, byte[][] inputs,
                             byte[][] outputs) {
        return run(() -> {
            byte[] key = key(session(handle), keyHandle);
            if (outputs.length < inputs.length) {
                throw new Refused(SDR_NOBUFFER);
            }
            for (int i = 0; i < inputs.length; i++) {
                byte[] iv = ivs == null || ivs[i] == null ? new byte[16] : ivs[i].clone();
                outputs[i] = symmetric(algId, key, encrypt, iv, inputs[i]);
            }
        });
    }

    /** Streaming encryption without padding: cipherInit, cipherUpdate on whole blocks, cipherFinal. */
    public static int cipherInit(long sessionHandle, long keyHandle, int algId, byte[] iv, int ivLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            byte[] key = key(s, keyHandle);
            symmetric(algId, key, true, null, new byte[0]);
            s.streamKey = key;
            s.streamAlg = algId;
            s.streamIv = Arrays.copyOf(head(iv, ivLength), 16);
        });
    }

    public static int cipherUpdate(long sessionHandle, byte[] input, int inputLength, byte[] output, int[] outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            if (s.streamKey == null) {
                throw new Refused(SDR_STEPERR);
            }
            output(symmetric(s.streamAlg, s.streamKey, true, s.streamIv, head(input, inputLength)), output, outputLength);
        });
    }

    public static int cipherFinal(long sessionHandle, byte[] output, int outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            if (s.streamKey == null) {
                throw new Refused(SDR_STEPERR);
            }
            s.streamKey = null;
        });
    }

    // ---------------------------------------------------------------- hash and HMAC

    private static Digest digest(int algId) {
        switch (algId) {
            case 1:
                return new SM3Digest();
            case 2:
                return new SHA1Digest();
            case 4:
                return new SHA256Digest();
            case 8:
                return new SHA384Digest();
            case 0x10:
                return new SHA512Digest();
            case 0x20:
                return new SHA224Digest();
            default:
                throw new Refused(SDR_ALGNOTSUPPORT);
        }
    }

    /** With SM3 and a public key, the hash starts with the SM2 Z value of that key and ID. */
    private static Digest startHash(int algId, EccPublicKey publicKey, byte[] id, int idLength) {
        Digest digest = digest(algId);
        if (algId == 1 && publicKey != null) {
            byte[] z = z(point(publicKey.getX(), publicKey.getY()), head(id, idLength));
            digest.update(z, 0, z.length);
        }
        return digest;
    }

    private static byte[] finish(Digest digest) {
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    public static int hashInit(long sessionHandle, int algId, EccPublicKey publicKey, byte[] id, int idLength) {
        return run(() -> session(sessionHandle).hash = startHash(algId, publicKey, id, idLength));
    }

    public static int hashUpdate(long sessionHandle, byte[] input, int inputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            if (s.hash == null) {
                throw new Refused(SDR_STEPERR);
            }
            s.hash.update(head(input, inputLength), 0, inputLength);
        });
    }

    public static int hashFinal(long sessionHandle, byte[] output, int[] outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            if (s.hash == null) {
                throw new Refused(SDR_STEPERR);
            }
            if (output.length < s.hash.getDigestSize()) {
                throw new Refused(SDR_NOBUFFER);
            }
            output(finish(s.hash), output, outputLength);
            s.hash = null;
        });
    }

    public static int hash(long handle, int algId, EccPublicKey publicKey, byte[] id, int idLength, byte[] data,
                           int length, byte[] hash, int[] hashLength) {
        return run(() -> {
            session(handle);
            Digest digest = startHash(algId, publicKey, id, idLength);
            digest.update(head(data, length), 0, length);
            output(finish(digest), hash, hashLength);
        });
    }

    private static HMac hmac(int algId, byte[] key) {
        if (algId != HMAC_SM3) {
            throw new Refused(SDR_ALGNOTSUPPORT);
        }
        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        return hmac;
    }

    private static byte[] finish(HMac hmac) {
        byte[] out = new byte[hmac.getMacSize()];
        hmac.doFinal(out, 0);
        return out;
    }

    /** HMAC with the KEK at keyIndex (the callers pass the algorithm first). */
    public static int internalHMAC(long handle, int algId, int keyIndex, byte[] data, int dataLength, byte[] mac,
                                   int[] macLength) {
        return run(() -> {
            session(handle);
            HMac hmac = hmac(algId, slot(4, keyIndex).secret);
            hmac.update(head(data, dataLength), 0, dataLength);
            output(finish(hmac), mac, macLength);
        });
    }

    public static int externalHMAC(long handle, int algId, long keyHandle, byte[] data, int dataLength, byte[] mac,
                                   int[] macLength) {
        return run(() -> {
            HMac hmac = hmac(algId, key(session(handle), keyHandle));
            hmac.update(head(data, dataLength), 0, dataLength);
            output(finish(hmac), mac, macLength);
        });
    }

    public static int hmacInit(long handle, long keyHandle, int algId) {
        return run(() -> {
            Session s = session(handle);
            s.hmac = hmac(algId, key(s, keyHandle));
        });
    }

    public static int hmacUpdate(long handle, byte[] data, int dataLength) {
        return run(() -> {
            Session s = session(handle);
            if (s.hmac == null) {
                throw new Refused(SDR_STEPERR);
            }
            s.hmac.update(head(data, dataLength), 0, dataLength);
        });
    }

    public static int hmacFinal(long handle, byte[] mac, int[] macLength) {
        return run(() -> {
            Session s = session(handle);
            if (s.hmac == null) {
                throw new Refused(SDR_STEPERR);
            }
            output(finish(s.hmac), mac, macLength);
            s.hmac = null;
        });
    }

    // ---------------------------------------------------------------- SM2

    private static boolean isSm2(int algId) {
        return algId == 0x20100 || algId == 0x20200 || algId == 0x20800;
    }

    private static void checkSm2(int algId) {
        if (!isSm2(algId)) {
            throw new Refused(SDR_ALGNOTSUPPORT);
        }
    }

    private static ECPoint point(byte[] x, byte[] y) {
        try {
            return DOMAIN.getCurve().validatePoint(new BigInteger(1, x), new BigInteger(1, y));
        } catch (IllegalArgumentException e) {
            throw new Refused(SDR_INARGERR);
        }
    }

    private static ECPoint point(KeyPair pair) {
        return ((BCECPublicKey) pair.getPublic()).getQ();
    }

    private static BigInteger scalar(KeyPair pair) {
        return ((BCECPrivateKey) pair.getPrivate()).getD();
    }

    private static void putPoint(ECPoint q, byte[] x, byte[] y) {
        putRight(q.getAffineXCoord().toBigInteger(), x);
        putRight(q.getAffineYCoord().toBigInteger(), y);
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    private static byte[] z(ECPoint q, byte[] id) {
        SM3Digest digest = new SM3Digest();
        digest.update((byte) (id.length >> 5));
        digest.update((byte) (id.length << 3));
        digest.update(id, 0, id.length);
        ECFieldElement[] parts = {DOMAIN.getCurve().getA(), DOMAIN.getCurve().getB(), DOMAIN.getG().getAffineXCoord(),
                DOMAIN.getG().getAffineYCoord(), q.getAffineXCoord(), q.getAffineYCoord()};
        for (ECFieldElement part : parts) {
            digest.update(part.getEncoded(), 0, 32);
        }
        return finish(digest);
    }

    /** A "digest" that returns the last 32 bytes written, so SM2Signer signs the digest it is given. */
    private static final class GivenDigest implements Digest {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();

        public String getAlgorithmName() {
            return "SM3";
        }

        public int getDigestSize() {
            return 32;
        }

        public void update(byte in) {
            written.write(in);
        }

        public void update(byte[] in, int inOff, int len) {
            written.write(in, inOff, len);
        }

        public int doFinal(byte[] out, int outOff) {
            byte[] all = written.toByteArray();
            System.arraycopy(all, all.length - 32, out, outOff, 32);
            reset();
            return 32;
        }

        public void reset() {
            written.reset();
        }
    }

    /** Signs data as the digest when given is true, else SM3(Z || data) with the default ID. */
    private static void sm2Sign(BigInteger d, byte[] data, boolean given, EccSignature signature) throws Exception {
        if (given && data.length > 32) {
            throw new Refused(SDR_INARGERR);
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, given ? new GivenDigest() : new SM3Digest());
        signer.init(true, new ParametersWithRandom(new ECPrivateKeyParameters(d, DOMAIN), RANDOM));
        byte[] input = given ? BigIntegers.asUnsignedByteArray(32, new BigInteger(1, data)) : data;
        signer.update(input, 0, input.length);
        byte[] rs = signer.generateSignature();
        putRight(new BigInteger(1, Arrays.copyOfRange(rs, 0, 32)), signature.getR());
        putRight(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)), signature.getS());
    }

    private static void sm2Verify(ECPoint q, byte[] data, boolean given, EccSignature signature) {
        if (given && data.length > 32) {
            throw new Refused(SDR_INARGERR);
        }
        SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, given ? new GivenDigest() : new SM3Digest());
        signer.init(false, new ECPublicKeyParameters(q, DOMAIN));
        byte[] input = given ? BigIntegers.asUnsignedByteArray(32, new BigInteger(1, data)) : data;
        signer.update(input, 0, input.length);
        BigInteger r = new BigInteger(1, signature.getR());
        BigInteger s = new BigInteger(1, signature.getS());
        if (r.bitLength() > 256 || s.bitLength() > 256 || !signer.verifySignature(
                org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s)))) {
            throw new Refused(SDR_VERIFYERR);
        }
    }

    private static void sm2Encrypt(ECPoint q, byte[] data, EccCipher cipher) throws InvalidCipherTextException {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, DOMAIN), RANDOM));
        byte[] c = engine.processBlock(data, 0, data.length);
        System.arraycopy(c, 1, cipher.getX(), 32, 32);
        System.arraycopy(c, 33, cipher.getY(), 32, 32);
        cipher.setM(Arrays.copyOfRange(c, 65, 97));
        cipher.setC(Arrays.copyOfRange(c, 97, c.length));
        cipher.setL(c.length - 97);
    }

    private static byte[] sm2Decrypt(BigInteger d, EccCipher cipher) {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(4);
        c.write(cipher.getX(), 32, 32);
        c.write(cipher.getY(), 32, 32);
        c.write(cipher.getM(), 0, 32);
        c.write(cipher.getC(), 0, cipher.getL());
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
        try {
            return engine.processBlock(c.toByteArray(), 0, c.size());
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new Refused(SDR_ENCDATAERR);
        }
    }

    public static int generateKeyPairEcc(long sessionHandle, int algId, int keyBits, EccPublicKey publicKey,
                                         EccPrivateKey privateKey) {
        return run(() -> {
            session(sessionHandle);
            checkSm2(algId);
            KeyPair pair = sm2KeyPair(keyBits);
            putPoint(point(pair), publicKey.getX(), publicKey.getY());
            putRight(scalar(pair), privateKey.getK());
        });
    }

    public static int exportSignPublicKeyEcc(long sessionHandle, int keyIndex, EccPublicKey publicKey) {
        return run(() -> {
            session(sessionHandle);
            putPoint(point(slot(2, keyIndex).pair), publicKey.getX(), publicKey.getY());
        });
    }

    public static int exportEncPublicKeyEcc(long sessionHandle, int keyIndex, EccPublicKey publicKey) {
        return run(() -> {
            session(sessionHandle);
            putPoint(point(slot(3, keyIndex).pair), publicKey.getX(), publicKey.getY());
        });
    }

    public static int externalSignEcc(long sessionHandle, int algId, EccPrivateKey privateKey, byte[] data,
                                      int dataLength, EccSignature signature) {
        return run(() -> {
            session(sessionHandle);
            checkSm2(algId);
            sm2Sign(new BigInteger(1, privateKey.getK()), head(data, dataLength), true, signature);
        });
    }

    /** The SM2 sign key at keyIndex signs the digest data. */
    public static int internalSignEcc(long sessionHandle, int keyIndex, byte[] data, int dataLength,
                                      EccSignature signature) {
        return run(() -> {
            Session s = session(sessionHandle);
            sm2Sign(scalar(privateSlot(s, 2, keyIndex)), head(data, dataLength), true, signature);
        });
    }

    public static int externalVerifyEcc(long sessionHandle, int algId, EccPublicKey publicKey, byte[] data,
                                        int dataLength, EccSignature signature) {
        return run(() -> {
            session(sessionHandle);
            checkSm2(algId);
            sm2Verify(point(publicKey.getX(), publicKey.getY()), head(data, dataLength), true, signature);
        });
    }

    public static int externalEncryptEcc(long sessionHandle, int algId, EccPublicKey publicKey, byte[] data,
                                         int dataLength, EccCipher cipher) {
        return run(() -> {
            session(sessionHandle);
            checkSm2(algId);
            sm2Encrypt(point(publicKey.getX(), publicKey.getY()), head(data, dataLength), cipher);
        });
    }

    public static int externalDecryptEcc(long sessionHandle, int algId, EccPrivateKey privateKey, EccCipher cipher,
                                         byte[] data, int[] dataLength) {
        return run(() -> {
            session(sessionHandle);
            checkSm2(algId);
            output(sm2Decrypt(new BigInteger(1, privateKey.getK()), cipher), data, dataLength);
        });
    }

    /** Decrypts with the SM2 enc key at keyIndex (the callers pass the index before the algorithm). */
    public static int internalDecryptEcc(long sessionHandle, int keyIndex, int algId, EccCipher cipher, byte[] data,
                                         int[] dataLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            checkSm2(algId);
            output(sm2Decrypt(scalar(privateSlot(s, 3, keyIndex)), cipher), data, dataLength);
        });
    }

    /** SM3withSM2 over the data with the SM2 sign key at keyIndex. */
    public static int eblSign(long handle, int keyIndex, byte[] data, int dataLength, EccSignature signature) {
        return run(() -> {
            Session s = session(handle);
            sm2Sign(scalar(privateSlot(s, 2, keyIndex)), head(data, dataLength), false, signature);
        });
    }

    /** SM3withSM2 verification with the key of the certificate; the IDs are not used. */
    public static int eblVerify(long handle, byte[][] ids, int idCount, byte[] cert, int certLength, byte[] data,
                                int dataLength, EccSignature signature) {
        return run(() -> {
            session(handle);
            sm2Verify(certificateKey(head(cert, certLength)), head(data, dataLength), false, signature);
        });
    }

    private static ECPoint certificateKey(byte[] cert) {
        try {
            return ((BCECPublicKey) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(cert)).getPublicKey()).getQ();
        } catch (Exception e) {
            throw new Refused(SDR_INARGERR);
        }
    }

    /**
     * Envelope: the algorithm id (4 bytes), a fresh SM4 key encrypted (C1C3C2) under the
     * certificate's SM2 key, then the data, which the caller has padded, under that key.
     */
    public static int sealEnvelope(long handle, int algId, byte[] cert, int certLength, byte[] data, int dataLength,
                                   byte[] envelope, int[] envelopeLength) {
        return run(() -> {
            session(handle);
            if ((algId & ~0xFF) != 0x400) {
                throw new Refused(SDR_ALGNOTSUPPORT);
            }
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            byte[] content = symmetric(algId, key, true, null, head(data, dataLength));
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(certificateKey(head(cert, certLength)), DOMAIN), RANDOM));
            byte[] sealedKey = engine.processBlock(key, 0, key.length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(BigIntegers.asUnsignedByteArray(4, BigInteger.valueOf(algId)));
            out.write(sealedKey);
            out.write(content);
            output(out.toByteArray(), envelope, envelopeLength);
        });
    }

    public static int openEnvelope(long handle, int keyIndex, byte[] envelope, int envelopeLength, byte[] output,
                                   int[] outputLength) {
        return run(() -> {
            Session s = session(handle);
            BigInteger d = scalar(privateSlot(s, 3, keyIndex));
            byte[] env = head(envelope, envelopeLength);
            if (env.length < 4 + SEALED_KEY_LEN) {
                throw new Refused(SDR_ENCDATAERR);
            }
            int algId = new BigInteger(1, Arrays.copyOf(env, 4)).intValue();
            SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
            engine.init(false, new ECPrivateKeyParameters(d, DOMAIN));
            byte[] key;
            try {
                key = engine.processBlock(env, 4, SEALED_KEY_LEN);
            } catch (InvalidCipherTextException e) {
                throw new Refused(SDR_ENCDATAERR);
            }
            output(symmetric(algId, key, false, null, Arrays.copyOfRange(env, 4 + SEALED_KEY_LEN, env.length)),
                    output, outputLength);
        });
    }

    /** PKCS#10 request for the DN, with and signed (SM3withSM2) by the SM2 sign key at keyIndex. */
    public static int generateCSR(long handle, int keyIndex, byte[] dn, int dnLength, byte[] csr, int[] csrLength) {
        return run(() -> {
            Session s = session(handle);
            KeyPair pair = privateSlot(s, 2, keyIndex);
            X500Name subject;
            try {
                subject = new X500Name(new String(head(dn, dnLength), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Refused(SDR_INARGERR);
            }
            byte[] request = new JcaPKCS10CertificationRequestBuilder(subject, pair.getPublic())
                    .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(pair.getPrivate()))
                    .getEncoded();
            output(request, csr, csrLength);
        });
    }

    // ---------------------------------------------------------------- RSA

    private static void putRsaPublic(RSAPublicKey key, RsaPublicKey publicKey) {
        publicKey.setBits(key.getModulus().bitLength());
        putRight(key.getModulus(), publicKey.getM());
        putRight(key.getPublicExponent(), publicKey.getE());
    }

    private static byte[] rsa(BigInteger n, BigInteger exponent, byte[] input) {
        BigInteger x = new BigInteger(1, input);
        if (x.compareTo(n) >= 0) {
            throw new Refused(SDR_INARGERR);
        }
        return BigIntegers.asUnsignedByteArray((n.bitLength() + 7) / 8, x.modPow(exponent, n));
    }

    public static int generateKeyPairRsa(long sessionHandle, int keyBits, RsaPublicKey publicKey,
                                         RsaPrivateKey privateKey) {
        return run(() -> {
            session(sessionHandle);
            KeyPair pair = rsaKeyPair(keyBits);
            putRsaPublic((RSAPublicKey) pair.getPublic(), publicKey);
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
            privateKey.setBits(keyBits);
            putRight(key.getModulus(), privateKey.getM());
            putRight(key.getPublicExponent(), privateKey.getE());
            putRight(key.getPrivateExponent(), privateKey.getD());
            putRight(key.getPrimeP(), privateKey.getPrime()[0]);
            putRight(key.getPrimeQ(), privateKey.getPrime()[1]);
            putRight(key.getPrimeExponentP(), privateKey.getPexp()[0]);
            putRight(key.getPrimeExponentQ(), privateKey.getPexp()[1]);
            putRight(key.getCrtCoefficient(), privateKey.getCoef());
        });
    }

    public static int exportSignPublicKeyRsa(long sessionHandle, int keyIndex, RsaPublicKey publicKey) {
        return run(() -> {
            session(sessionHandle);
            putRsaPublic((RSAPublicKey) slot(0, keyIndex).pair.getPublic(), publicKey);
        });
    }

    public static int exportEncPublicKeyRsa(long sessionHandle, int keyIndex, RsaPublicKey publicKey) {
        return run(() -> {
            session(sessionHandle);
            putRsaPublic((RSAPublicKey) slot(1, keyIndex).pair.getPublic(), publicKey);
        });
    }

    public static int externalPublicKeyOperationRsa(long sessionHandle, RsaPublicKey publicKey, byte[] input,
                                                    int inputLength, byte[] output, int[] outputLength) {
        return run(() -> {
            session(sessionHandle);
            output(rsa(new BigInteger(1, publicKey.getM()), new BigInteger(1, publicKey.getE()), head(input, inputLength)),
                    output, outputLength);
        });
    }

    public static int externalPrivateKeyOperationRsa(long sessionHandle, RsaPrivateKey privateKey, byte[] input,
                                                     int inputLength, byte[] output, int[] outputLength) {
        return run(() -> {
            session(sessionHandle);
            output(rsa(new BigInteger(1, privateKey.getM()), new BigInteger(1, privateKey.getD()), head(input, inputLength)),
                    output, outputLength);
        });
    }

    /** With the RSA sign key at keyIndex, else the RSA enc key there. */
    public static int internalPrivateKeyOperationRsa(long sessionHandle, int keyIndex, byte[] input, int inputLength,
                                                     byte[] output, int[] outputLength) {
        return run(() -> {
            Session s = session(sessionHandle);
            KeyPair pair = privateSlot(s, slots.get(0).containsKey(keyIndex) ? 0 : 1, keyIndex);
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
            output(rsa(key.getModulus(), key.getPrivateExponent(), head(input, inputLength)), output, outputLength);
        });
    }

    // ---------------------------------------------------------------- refused

    /** Licence codes need the device administrator, who is never logged in here. */
    public static int genLicenseCode(long handle, byte[] params, int paramsLength, byte[] code, int[] codeLength) {
        return SDR_PARDENY;
    }

    /** Licence codes need the device administrator, who is never logged in here. */
    public static int writeLicenseCode(long handle, byte[] params, int paramsLength) {
        return SDR_PARDENY;
    }

    /** Licence codes need the device administrator, who is never logged in here. */
    public static int generateLicenseCode(long handle, byte[][] params, int paramsLength, byte[] code, int[] codeLength) {
        return SDR_PARDENY;
    }

    /** Main-key generation needs the device administrator, who is never logged in here. */
    public static int eblGenerateMK(long handle, byte[][] params, int paramsLength, byte[] key, int[] keyLength) {
        return SDR_PARDENY;
    }

    /** Writing the main key needs the device administrator, who is never logged in here. */
    public static int eblWriteMainKey(long handle, byte[] key, int keyLength) {
        return SDR_PARDENY;
    }

    /** OTP handles come from otpHandleNew, which nothing in the project calls: not supported. */
    public static int otpGenerateUserSeed(long handle, long otpHandle, byte[] param, int[] paramLength) {
        return SDR_NOTSUPPORT;
    }

    /** OTP handles come from otpHandleNew, which nothing in the project calls: not supported. */
    public static int otpVerify(long handle, long otpHandle, byte[] param, int paramLength) {
        return SDR_NOTSUPPORT;
    }
}
