package example;

import cn.com.ixvolio.keymgr.KeyManager;
import com.ixvadex.ebl.EblHsmEx;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

/**
 * Opens the device, provisions an SM2 key pair, signs and verifies, and makes SM4 and SM2 round
 * trips. Run it with the README's example command, which puts the device stand-in on the class path.
 */
public class DeviceExample {

    public static void main(String[] args) {
        int index = 1;
        EblHsmEx.initEblHsmEx();
        KeyManager keyManager = new KeyManager();
        keyManager.generateKey(2, index, 256, "12345678");
        keyManager.generateKey(3, index, 256, "12345678");

        EblHsmEx hsm = EblHsmEx.getHardInstance();
        byte[] data = "hello, device".getBytes(StandardCharsets.UTF_8);

        String signature = hsm.sign(index, data);
        PublicKey signKey = hsm.exportPublicKey(index, true);
        System.out.println("SM2 signature (r||s): " + signature);
        System.out.println("signature verified:   " + hsm.verifySign(signKey, signature, data));

        byte[] key = hsm.generateRandom(16);
        byte[] iv = hsm.generateRandom(16);
        // the device hands the IV back advanced, so each call gets its own copy
        byte[] sm4 = hsm.sm4CbcEncryptBytes(key, iv.clone(), data);
        System.out.println("SM4 round trip:       " + new String(hsm.sm4CbcDecrypt(key, iv.clone(), sm4), StandardCharsets.UTF_8));

        byte[] sm2 = hsm.encryptEcc(hsm.exportPublicKey(index, false), data);
        System.out.println("SM2 round trip:       " + new String(hsm.decryptEcc(index, sm2), StandardCharsets.UTF_8));

        hsm.free();
        EblHsmEx.destroyEblHsm();
    }
}
