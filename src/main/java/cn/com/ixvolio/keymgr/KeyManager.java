/*
 * Manages keys held inside the device by type and index, passing each request to a JceService and
 * reading its answers from one-element arrays; a nonzero existence flag means a key is present.
 */
package cn.com.ixvolio.keymgr;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.utils.KeyAliasUtils;

import java.util.ArrayList;
import java.util.List;

public class KeyManager {

    /**
     * Created once for each KeyManager by the factory and used by every method.
     */
    private final JceService jceService = JceServiceFactory.createJceService();

    /**
     * 密钥生成接口
     *
     * @param keyType   密钥类型
     * @param keyIndex  密钥序号，为0时自动选取
     * @param keyLength 密钥长度
     * @param password  密钥口令
     */
    public void generateKey(int keyType, int keyIndex, Integer keyLength, String password) {
        // Index 0 asks for an automatic choice: with offset 5 and range 20 the key goes to index
        // 4, just below the offset; with offset 1 or 0 it goes to range + 1, here 21.
        if (keyIndex == 0) {
            int[] offSet = new int[1];
            int[] range = new int[1];
            jceService.getKeyIndexRange(keyType, offSet, range);
            int keyOffSet = offSet[0];
            int keyRange = range[0];
            if (keyOffSet > 1) {
                keyIndex = keyOffSet - 1;
            } else {
                keyIndex = keyRange + 1;
            }
        }
        int[] outFlag = new int[1];
        jceService.checkKeyExistence(keyType, keyIndex, outFlag);
        // An occupied index aborts with SecurityException before any key is generated.
        if (outFlag[0] != 0) {
            throw new SecurityException("key exist ");
        }
        // A null keyLength or password throws NullPointerException here; the password bytes use
        // the platform default charset.
        jceService.generateInternalKey(keyType, keyLength, keyIndex, password.getBytes());
    }

    /**
     * 密钥删除接口
     *
     * @param keyType  密钥类型
     * @param keyIndex 密钥序号
     */
    public void deleteKey(int keyType, int keyIndex) {
        jceService.destroyInternalKey(keyType, keyIndex);
    }

    /**
     * 密钥枚举接口
     *
     * @param keyType 密钥类型
     */
    public List<String> enumerateKeys(int keyType) {
        int[] offSet = new int[1];
        int[] range = new int[1];
        List<String> aliasList = new ArrayList<>();
        jceService.getKeyIndexRange(keyType, offSet, range);
        int keyOffSet = offSet[0];
        int keyRange = range[0];
        if (keyOffSet == 0) {
            return aliasList;
        }
        // Range is the last index and is included: offset 1 and range 3 query indexes 1, 2 and 3,
        // with one existence call each.
        for (int i = keyOffSet; i <= keyRange; i++) {
            int[] flag = new int[1];
            jceService.checkKeyExistence(keyType, i, flag);
            if (flag[0] != 0) {
                String alias = KeyAliasUtils.getAlias(false, keyType, i);
                aliasList.add(alias);
            }
        }
        return aliasList;
    }

    /**
     * 密钥存在性检查接口
     *
     * @param keyType  密钥类型
     * @param keyIndex 密钥序号
     */
    public boolean isKeyExist(int keyType, int keyIndex) {
        int[] existFlag = new int[1];
        jceService.checkKeyExistence(keyType, keyIndex, existFlag);
        return existFlag[0] != 0;
    }
}
