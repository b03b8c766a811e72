/*
 * Presents the KEK keys held on the device behind a JceService as a KeyStoreSpi, with aliases of
 * the form name/index. Lookup builds a key object from the alias alone, while containment and
 * deletion ask the service about the index. The alias list comes from scanning the service's index
 * range and is cached in aliases. Setting entries, store and load do nothing, and certificate
 * queries report none. The service is created per store and closed in finalize.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.constant.KeyType;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.utils.KeyAliasUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

/**
 * KEK密钥库
 */
public class KekKeyStoreSpi extends KeyStoreSpi {
    /**
     * 服务接口实现类
     */
    private final JceService jceService;
    /**
     * Filled on the first engineAliases or engineSize call and rebuilt after a deletion through
     * this store; keys made elsewhere later are not reflected.
     */
    private Set<String> aliases = null;

    public KekKeyStoreSpi() {
        this.jceService = JceServiceFactory.createJceService();
    }

    /**
     * 从密钥库中获取对应alias的密钥
     */
    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException {
        if (alias == null) {
            throw new NoSuchAlgorithmException("alias is null");
        }
        // The device is not consulted: for "KEK/5" the result is a SecretKeySpec with the bytes of
        // "5" in the default charset and the algorithm "KEK/5". A non-numeric index throws
        // NumberFormatException.
        String[] transform = alias.split("/");
        if (transform.length <= 1) {
            throw new NoSuchAlgorithmException("transform error");
        }
        int keyIndex = Integer.parseInt(transform[1]);
        return new SecretKeySpec((keyIndex+"").getBytes(), alias);
    }


    @Override
    public Certificate[] engineGetCertificateChain(String s) {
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
     * 根据索引删除
     * @param alias 别名
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        String[] transform = alias.split("/");
        if (transform.length <= 1) {
            throw new KeyStoreException("transform error");
        }
        String algorithm = transform[0];
        // Only a KEK prefix, in any letter case, may be deleted, while lookup and containment
        // accept any prefix.
        if(!algorithm.equalsIgnoreCase("KEK")){
            throw new KeyStoreException("transform error");
        }
        int keyIndex = Integer.parseInt(transform[1]);

        // Type KEK is used for every lookup and deletion in this store.
        int ret = jceService.destroyInternalKey(KeyType.KEK, keyIndex);
        if (ret != 0) {
            throw new KeyStoreException("destroy key error");
        }
        aliases = null;
    }

    @Override
    public Enumeration<String> engineAliases() {
        return new IteratorEnumeration<>(this.getAliases().iterator());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        String[] transform = alias.split("/");
        if (transform.length <= 1) {
            return false;
        }
        // The prefix is ignored here, and the key counts as present only when the service writes
        // exactly 1 into the flag.
        int keyIndex = Integer.parseInt(transform[1]);
        int[] puiExist = new int[1];
        jceService.checkKeyExistence(KeyType.KEK, keyIndex, puiExist);

        return puiExist[0]==1;
    }

    @Override
    public int engineSize() {
        return this.getAliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String s) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String s) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate certificate) {
        return null;
    }

    @Override
    public void engineStore(OutputStream outputStream, char[] chars) {
    }

    @Override
    public void engineLoad(InputStream inputStream, char[] chars) {
    }

    @Override
    protected void finalize() throws Throwable {
        jceService.closeSession();
        super.finalize();
    }

    private Set<String> getAliases() {
        if (this.aliases == null) {
            this.aliases = new HashSet<>();
            setAliases(KeyType.KEK);
        }
        return this.aliases;
    }

    private void setAliases(int type) {

        int[] startArr = new int[1];
        int[] endArr = new int[1];
        jceService.getKeyIndexRange(type, startArr, endArr);
        // A start index of 0 is taken to mean there is no KEK range, so the set stays empty.
        if(startArr[0] == 0) return;
        // The range is inclusive: with start 1, end 3 and keys at 1 and 3, two aliases are added,
        // each built by KeyAliasUtils.getAlias. Here any nonzero flag counts, unlike in
        // engineContainsAlias.
        for(int i = startArr[0]; i<=endArr[0];i++){
            int[] existArr = new int[1];
            jceService.checkKeyExistence(type, i, existArr);
            if (existArr[0] != 0){
                aliases.add(KeyAliasUtils.getAlias(false,type,i));
            }
        }
    }

    /**
     * 迭代枚举
     */
    public static class IteratorEnumeration<E> implements Enumeration<E> {
        private Iterator<E> iterator;

        /**
         * A deletion replaces the cached set instead of changing it, so an enumeration already
         * handed out keeps listing the old aliases.
         */
        public IteratorEnumeration(Iterator<E> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasMoreElements() {
            return this.iterator.hasNext();
        }

        @Override
        public E nextElement() {
            return this.iterator.next();
        }
    }

}
