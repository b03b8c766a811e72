/*
 * Exposes the device's key pairs as a KeyStore. Every lookup is checked against the device through
 * one JceService made by the constructor: keyType maps an alias to a key type and index, and
 * getAliases scans each type's index range for keys that exist. engineGetKey returns a public key,
 * or grants the private-key right on the store's session and returns a key that refers to it.
 * Writes, load and store change nothing, and finalize closes the session.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.constant.KeyType;
import cn.com.ixvolio.jce.constant.UserId;
import cn.com.ixvolio.jce.entity.SdfInternalPrivateKey;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.utils.KeyAliasUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 设备非对称密钥库: the RSA and SM2 key pairs (key types 0 to 3) inside the device, under the
 * aliases of KeyAliasUtils. An alias ending in "/Public" names the public key.
 */
public class SDFKeyStoreSpi extends KeyStoreSpi {
    /**
     * 服务接口实现类
     */
    private final JceService jceService;

    /**
     * Each store gets its own service, whose session finalize closes.
     */
    public SDFKeyStoreSpi() {
        this.jceService = JceServiceFactory.createJceService();
    }

    /**
     * The key type whose alias this is, or -1.
     */
    private static int keyType(String alias) {
        // The "/Public" suffix is removed first, so a public alias and its private alias yield the
        // same type.
        String base = alias.endsWith("/Public") ? alias.substring(0, alias.length() - "/Public".length()) : alias;
        String[] transform = base.split("/");
        // Only aliases with exactly three "/"-separated parts can match; anything else gives -1.
        if (transform.length != 3) {
            return -1;
        }
        // The middle part must be a decimal number; any other text makes Integer.parseInt throw
        // NumberFormatException.
        int keyIndex = Integer.parseInt(transform[1]);
        // Rebuilds the alias for each type at this index and returns the first type whose alias
        // equals the base.
        for (int type = KeyType.USK_RSA; type <= KeyType.UEK_SM2; type++) {
            if (KeyAliasUtils.getAlias(false, type, keyIndex).equals(base)) {
                return type;
            }
        }
        return -1;
    }

    /**
     * A "/Public" alias gives the public key. Any other alias grants this store's session the right
     * to the private key with the password (UserId.Pass when null) and gives a key that refers to it.
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // Checked before any device call, so an unknown alias fails without touching the session.
        if (alias == null || keyType(alias) < 0) {
            throw new NoSuchAlgorithmException("transform error");
        }
        if (alias.endsWith("/Public")) {
            // The whole alias, suffix included, is passed to loadPubKey.
            return jceService.loadPubKey(alias);
        }
        int keyIndex = Integer.parseInt(alias.split("/")[1]);
        // The password chars become a String and then bytes in the platform charset.
        byte[] pin = (password == null ? UserId.Pass : new String(password)).getBytes();
        try {
            jceService.accessPrivateKey(null, keyIndex, pin, pin.length);
        } catch (ServiceException e) {
            // A ServiceException from the grant is rethrown as UnrecoverableKeyException, keeping
            // its message.
            throw new UnrecoverableKeyException(e.getMessage());
        }
        // The key carries the first session handle and this store, so the store, whose finalize
        // closes that session, is not collected while the key is still reachable.
        return new SdfInternalPrivateKey(alias, keyIndex, jceService.getSession()[0], this);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String s) {
        // Device keys have no certificates: the chain is empty, and a single certificate or
        // creation date is null.
        return new Certificate[0];
    }

    @Override
    public Certificate engineGetCertificate(String s) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String s) {
        return null;
    }

    /**
     * Entries can't be written through this store; the key set comes only from the device.
     */
    @Override
    public void engineSetKeyEntry(String s, Key key, char[] chars, Certificate[] certificates) {
    }

    @Override
    public void engineSetKeyEntry(String s, byte[] bytes, Certificate[] certificates) {
    }

    @Override
    public void engineSetCertificateEntry(String s, Certificate certificate) {
    }

    /**
     * Destroys the key pair inside the device.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        // A "/Public" alias maps to the same type, so deleting either alias destroys the whole
        // pair.
        int type = keyType(alias);
        if (type < 0) {
            throw new KeyStoreException("transform error");
        }
        int ret = jceService.destroyInternalKey(type, Integer.parseInt(alias.split("/")[1]));
        // Any nonzero device return code is reported as a KeyStoreException.
        if (ret != 0) {
            throw new KeyStoreException("destroy key error");
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(getAliases());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        int type = keyType(alias);
        if (type < 0) {
            return false;
        }
        int[] puiExist = new int[1];
        // checkKeyExistence writes its answer into the one-element array; a nonzero value means
        // the key exists.
        jceService.checkKeyExistence(type, Integer.parseInt(alias.split("/")[1]), puiExist);
        return puiExist[0] != 0;
    }

    @Override
    public int engineSize() {
        // Counts one alias per existing key pair, found by a full device scan on each call.
        return getAliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        // Every entry in this store is a key entry, so this is the same as engineContainsAlias.
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String s) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        return null;
    }

    /**
     * Keys live in the device, so there is nothing to store or load.
     */
    @Override
    public void engineStore(OutputStream outputStream, char[] chars) {
    }

    @Override
    public void engineLoad(InputStream inputStream, char[] chars) {
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the service's session when the store is collected.
        jceService.closeSession();
        super.finalize();
    }

    /**
     * Read from the device on every call, so deleted and new keys show at once.
     */
    private Set<String> getAliases() {
        Set<String> aliases = new LinkedHashSet<>();
        for (int type = KeyType.USK_RSA; type <= KeyType.UEK_SM2; type++) {
            int[] startArr = new int[1];
            int[] endArr = new int[1];
            jceService.getKeyIndexRange(type, startArr, endArr);
            // A start index of 0 is taken to mean this type has no index range, and the type is
            // skipped.
            if (startArr[0] == 0) {
                continue;
            }
            // Both ends are inclusive: a range from 1 to 4 checks indices 1, 2, 3 and 4.
            for (int i = startArr[0]; i <= endArr[0]; i++) {
                int[] existArr = new int[1];
                jceService.checkKeyExistence(type, i, existArr);
                if (existArr[0] != 0) {
                    aliases.add(KeyAliasUtils.getAlias(false, type, i));
                }
            }
        }
        // Insertion order gives aliases grouped by type, with indices ascending within each type.
        return aliases;
    }
}
