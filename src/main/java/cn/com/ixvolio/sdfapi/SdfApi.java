package cn.com.ixvolio.sdfapi;

import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.sdfapi.entity.DeviceInfo;
import cn.com.ixvolio.sdfapi.entity.EccCipher;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;
import cn.com.ixvolio.sdfapi.entity.EccSignature;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.io.IOException;

/**
 * JNI binding to the cryptographic device. Each native method is linked by its name and parameter
 * types. Renaming one, or adding, removing, reordering or retyping its parameters, breaks the link
 * to the loaded native code. Parameter names play no part. The only instance comes from
 * getInstance, since the constructor is private.
 */
public class SdfApi {
    /**
     * Chooses which native libraries the constructor loads, compared case-insensitively. "java"
     * loads none. "sjj2210" loads the client library bundled in the jar. Any other value on Linux
     * loads /usr/lib/libxamm_<model>.so. This class reads it only while building the single
     * instance, so set it before the first getInstance call; later changes have no effect.
     */
    public static String model = "sjj2210";
    public static String type = "jni";

    /**
     * Lazy, thread-safe singleton. The first call initialises SdfApiHolder, which the JVM does
     * exactly once, and that is when the native libraries load. Every later call returns the same
     * object.
     */
    public static SdfApi getInstance() {
        return SdfApiHolder.holder;
    }

    /**
     * Loads the native libraries for the current platform, then passes the client library path to
     * init. init is itself native, so it can only run once the JNI library is loaded, and it is
     * always the last step. Unsupported combinations throw ServiceException with code -1 before
     * init is reached.
     */
    private SdfApi() throws IOException {
        // With model "java", no library is loaded here and init is never called.
        if (!model.equalsIgnoreCase("java")) {
            String osName = System.getProperty("os.name").toLowerCase();
            String path = null;
            // Windows is detected by "win" anywhere in the lower-cased os.name. Only sjj2210 is
            // accepted there, and this check runs before any DLL is loaded.
            if (osName.contains("win")) {
                if (!model.equalsIgnoreCase("sjj2210")) {
                    throw new ServiceException(-1, "加密卡不支持windows平台");
                }
                // The DLLs are loaded one at a time in exactly this order. Windows resolves a
                // DLL's imports when the DLL loads, so a library loaded before one it depends on
                // can fail. Keep the order when adding or removing entries.
                NativeUtils.loadLibraryFromJar("/win/libdl.dll");
                NativeUtils.loadLibraryFromJar("/win/libwinpthread-1.dll");
                NativeUtils.loadLibraryFromJar("/win/libgcc_s_seh-1.dll");
                NativeUtils.loadLibraryFromJar("/win/libstdc++-6.dll");
                NativeUtils.loadLibraryFromJar("/win/libjsoncpp.dll");
                NativeUtils.loadLibraryFromJar("/win/libeay32.dll");
                NativeUtils.loadLibraryFromJar("/win/libcurl-4.dll");
                // Only the libssmcli result is kept; it is the path init receives.
                path = NativeUtils.loadLibraryFromJar("/win/libssmcli.dll");
                NativeUtils.loadLibraryFromJar("/win/libsdf-jni.dll");
                init(path);
            } else if (osName.startsWith("mac") || osName.startsWith("darwin")) {
                // Names starting with "mac" or "darwin" are rejected with code -1, and nothing is
                // loaded.
                throw new ServiceException(-1, "不支持mac平台");
            } else {
                // Matched by prefix of the lower-cased os.arch. Values starting with "loongarch"
                // or "amd64" get their own files; every other value takes the arm64 files.
                String osArch = System.getProperty("os.arch").toLowerCase();
                if (osArch.startsWith("loongarch")) {
                    // The JNI library loads first and the client library second, each by its exact
                    // resource name including the suffix. Example:
                    // /linux/jni/x64/libsdf-jni.so.0.2.4.
                    NativeUtils.loadLibraryFromJar("/linux/jni/loongarch/libsdf-jni.so" + ".0.2.4");
                    // The bundled client library is loaded only for sjj2210. For any other model,
                    // path stays null until the block below sets it.
                    if (model.equalsIgnoreCase("sjj2210")) {
                        path = NativeUtils.loadLibraryFromJar("/linux/sjj2210/loongarch/libssmcli.so" + ".0.6.7");
                    }
                } else if (osArch.startsWith("amd64")) {
                    NativeUtils.loadLibraryFromJar("/linux/jni/x64/libsdf-jni.so" + ".0.2.4");
                    if (model.equalsIgnoreCase("sjj2210")) {
                        path = NativeUtils.loadLibraryFromJar("/linux/sjj2210/x64/libssmcli.so" + ".0.6.7");
                    }
                } else {
                    NativeUtils.loadLibraryFromJar("/linux/jni/arm64/libsdf-jni.so" + ".0.2.4");
                    if (model.equalsIgnoreCase("sjj2210")) {
                        path = NativeUtils.loadLibraryFromJar("/linux/sjj2210/arm64/libssmcli.so" + ".0.6.7");
                    }
                }
                // Other models use a library installed on the host rather than one from the jar:
                // model "xyz" gives /usr/lib/libxamm_xyz.so. System.load needs an absolute path.
                // If the file is absent or cannot be loaded it throws UnsatisfiedLinkError, which
                // is an Error, so neither this constructor nor the holder catches it.
                if (!model.equalsIgnoreCase("sjj2210")) {
                    path = "/usr/lib/libxamm_" + model + ".so";
                    System.load(path);
                }
                // Given the branches above, path is null here only when loadLibraryFromJar
                // returned null for the sjj2210 client library.
                if (path == null) {
                    throw new ServiceException(-1, "不支持的平台");
                }
                // Runs after every library is loaded, with either the bundled or the host library
                // path.
                init(path);
            }
        }
    }

    /**
     * Holder idiom. This nested class is initialised only on first access from getInstance.
     * Touching SdfApi itself, such as assigning model, does not build the instance or load any
     * library.
     */
    private static class SdfApiHolder {
        /**
         * Final and assigned once. Every failure path in the static block throws, so a half-built
         * instance is never handed out.
         */
        private final static SdfApi holder;

        static {
            // A failure here escapes class initialisation. The first caller of getInstance gets
            // ExceptionInInitializerError, or the Error itself if one was thrown. The class is
            // then marked failed, and every later call gets NoClassDefFoundError, so retrying in
            // the same class loader cannot succeed.
            try {
                holder = new SdfApi();
            } catch (IOException e) {
                // This is thrown from a static initialiser, so ServiceException must be unchecked.
                // An IOException from loading becomes code -1.
                throw new ServiceException(-1, "加载动态库失败");
            }
        }
    }

    /**
     * 打开设备
     *
     * @param deviceHandle 设备句柄
     */
    public native int openDevice(long[] deviceHandle);

    /**
     * Variant of openDevice that also hands byteParams to the native side. The device handle comes
     * back through deviceHandle, as in openDevice.
     */
    public native int openDeviceWithJson(byte[] byteParams, long[] deviceHandle);

    /**
     * 关闭设备
     *
     * @param deviceHandle 设备句柄
     */
    public native int closeDevice(long deviceHandle);

    /**
     * 打开会话
     *
     * @param deviceHandle  设备句柄
     * @param sessionHandle 会话句柄
     */
    public native int openSession(long deviceHandle, long[] sessionHandle);

    /**
     * 关闭会话
     *
     * @param sessionHandle 会话句柄
     */
    public native int closeSession(long sessionHandle);

    /**
     * 获取设备信息
     *
     * @param sessionHandle 会话句柄
     * @param deviceInfo    设备信息
     */
    public native int getDeviceInfo(long sessionHandle, DeviceInfo deviceInfo);

    /**
     * 生成随机数
     *
     * @param sessionHandle 会话句柄
     * @param length        随机数长度
     * @param random        随机数
     */
    public native int generateRandom(long sessionHandle, int length, byte[] random);

    /**
     * 获取私钥使用权限
     *
     * @param sessionHandle  会话句柄
     * @param keyIndex       密钥索引
     * @param password       密钥口令
     * @param passwordLength 密钥口令长度
     */
    public native int getPrivateKeyAccessRight(long sessionHandle, int keyIndex, byte[] password, int passwordLength);

    /**
     * 释放私钥使用权限
     *
     * @param sessionHandle 会话句柄
     * @param keyIndex      密钥索引
     */
    public native int releasePrivateKeyAccessRight(long sessionHandle, int keyIndex);

    /**
     * 导出RSA签名公钥
     *
     * @param sessionHandle 会话句柄
     * @param keyIndex      密钥索引
     * @param publicKey     公钥
     */
    public native int exportSignPublicKeyRsa(long sessionHandle, int keyIndex, RsaPublicKey publicKey);

    /**
     * 导出RSA加密公钥
     *
     * @param sessionHandle 会话句柄
     * @param keyIndex      密钥索引
     * @param publicKey     公钥
     */
    public native int exportEncPublicKeyRsa(long sessionHandle, int keyIndex, RsaPublicKey publicKey);

    /**
     * 生成RSA密钥对
     *
     * @param sessionHandle 会话句柄
     * @param keyBits       密钥长度
     * @param publicKey     公钥
     * @param privateKey    私钥
     */
    public native int generateKeyPairRsa(long sessionHandle, int keyBits, RsaPublicKey publicKey, RsaPrivateKey privateKey);

    /**
     * 生成会话密钥并用内部RSA公钥加密输出
     *
     * @param sessionHandle  会话句柄
     * @param keyBits        会话密钥长度
     * @param keyIndex       内部RSA公钥索引
     * @param encKey         被加密的会话密钥
     * @param encKeyLength   被加密的会话密钥长度
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateKeyWithIpkRsa(long sessionHandle, int keyBits, int keyIndex, byte[] encKey, int[] encKeyLength, long[] sessionKeyHandle);

    /**
     * 生成会话密钥并用外部RSA公钥加密输出
     *
     * @param sessionHandle  会话句柄
     * @param keyBits        会话密钥
     * @param publicKey      外部公钥
     * @param encKey         被加密的会话密钥
     * @param encKeyLength   被加密的会话密钥长度
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateKeyWithEpkRsa(long sessionHandle, int keyBits, RsaPublicKey publicKey, byte[] encKey, int[] encKeyLength, long[] sessionKeyHandle);

    /**
     * 导入会话密钥并用内部RSA私钥解密
     *
     * @param sessionHandle  会话句柄
     * @param keyIndex       内部RSA密钥索引
     * @param encKey         被加密对会话密钥
     * @param encKeyLength   被加密对会话密钥长度
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int importKeyWithIskRsa(long sessionHandle, int keyIndex, byte[] encKey, int encKeyLength, long[] sessionKeyHandle);

    /**
     * 基于RSA算法的数字信封转换
     *
     * @param sessionHandle  会话句柄
     * @param keyIndex       内部RSA密钥索引
     * @param publicKey      外部加密公钥
     * @param input          数字信封
     * @param inputLength    数字信封长度
     * @param output         数字信封
     * @param outputLength   数字信封长度
     */
    public native int exchangeDigitEnvelopeBaseOnRsa(long sessionHandle, int keyIndex, RsaPublicKey publicKey, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 导出ECC签名公钥
     *
     * @param sessionHandle 会话句柄
     * @param keyIndex      密钥索引
     * @param publicKey     公钥
     */
    public native int exportSignPublicKeyEcc(long sessionHandle, int keyIndex, EccPublicKey publicKey);

    /**
     * 导出ECC加密公钥
     *
     * @param sessionHandle 会话句柄
     * @param keyIndex      密钥索引
     * @param publicKey     公钥
     */
    public native int exportEncPublicKeyEcc(long sessionHandle, int keyIndex, EccPublicKey publicKey);

    /**
     * 生成ECC密钥对
     *
     * @param sessionHandle 会话句柄
     * @param algId         算法
     * @param keyBits       密钥长度
     * @param publicKey     公钥
     * @param privateKey    私钥
     */
    public native int generateKeyPairEcc(long sessionHandle, int algId, int keyBits, EccPublicKey publicKey, EccPrivateKey privateKey);

    /**
     * 生成会话密钥并用内部ECC公钥加密输出
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param keyBits        密钥长度
     * @param eccPublicKey   被加密的会话密钥
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateKeyWithIpkEcc(long sessionHandle, int algId, int keyBits, EccCipher eccPublicKey, long[] sessionKeyHandle);

    /**
     * 生成会话密钥并用外部ECC公钥加密输出
     *
     * @param sessionHandle 会话句柄
     * @param algId         算法ID
     * @param keyBits       密钥长度
     * @param publicKey     公钥
     * @param cipher        加密密钥
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateKeyWithEpkEcc(long sessionHandle, int algId, int keyBits, EccPublicKey publicKey, EccCipher cipher, long[] sessionKeyHandle);

    /**
     * 导入会话密钥并用内部ECC私钥解密
     *
     * @param sessionHandle  会话句柄
     * @param keyIndex       密钥索引
     * @param publicKey      被加密的会话密钥
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int importKeyWithIskEcc(long sessionHandle, int keyIndex, EccCipher publicKey, long[] sessionKeyHandle);

    /**
     * 生成密钥协商参数并输出协商句柄
     *
     * @param sessionHandle    会话句柄
     * @param algId            算法ID
     * @param keyBits          密钥长度
     * @param id               协商用户ID
     * @param idn              协商用户ID长度
     * @param senderPublicKey  发送方公钥
     * @param responsePublicKey 响应方公钥
     * @param agreementHandle  协商句柄
     */
    public native int generateAgreementDataWithEcc(long sessionHandle, int algId, int keyBits, byte[] id, int idn, EccPublicKey senderPublicKey, EccPublicKey responsePublicKey, long[] agreementHandle);

    /**
     * 计算会话密钥
     *
     * @param sessionHandle    会话句柄
     * @param id               协商用户ID
     * @param idn              协商用户ID长度
     * @param senderPublicKey  发送方公钥
     * @param responsePublicKey 响应方公钥
     * @param agreementHandle  协商句柄
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateKeyWithEcc(long sessionHandle, byte[] id, int idn, EccPublicKey senderPublicKey, EccPublicKey responsePublicKey, long agreementHandle, long[] sessionKeyHandle);

    /**
     * 密钥协商参数并计算会话密钥
     *
     * @param sessionHandle    会话句柄
     * @param algId            算法ID
     * @param keyBits          密钥长度
     * @param id               协商用户ID
     * @param idn              协商用户ID长度
     * @param responseId       响应方用户ID
     * @param responseIdn      响应方用户ID长度
     * @param senderPublicKey  发送方公钥
     * @param responsePublicKey 响应方公钥
     * @param tempPublicKey    临时公钥
     * @param responseTempPublicKey 响应方临时公钥
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateAgreementDataAndKeyWithEcc(long sessionHandle, int algId, int keyBits, byte[] id, int idn, byte[] responseId, int responseIdn, EccPublicKey senderPublicKey, EccPublicKey responsePublicKey, EccPublicKey tempPublicKey, EccPublicKey responseTempPublicKey, long[] sessionKeyHandle);

    /**
     * 基于ECC算法的数字信封转换
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param keyIndex       密钥索引
     * @param publicKey      公钥
     * @param inputEncData   输入加密数据
     * @param outputEncData  输出加密数据
     */
    public native int exchangeDigitEnvelopeOnEcc(long sessionHandle, int algId, int keyIndex, EccPublicKey publicKey, EccCipher inputEncData, EccCipher outputEncData);

    /**
     * 生成会话密钥并用密钥加密密钥加密输出
     *
     * @param sessionHandle   会话句柄
     * @param algId           算法ID
     * @param keyBits         密钥长度
     * @param kekIndex        密钥加密密钥索引
     * @param encData         加密数据
     * @param encDataLength   加密数据长度
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int generateKeyWithKek(long sessionHandle, int algId, int keyBits, int kekIndex, byte[] encData, int[] encDataLength, long[] sessionKeyHandle);

    /**
     * 导入会话密钥并用密钥加密密钥解密
     *
     * @param sessionHandle   会话句柄
     * @param algId           算法ID
     * @param kekIndex        密钥加密密钥索引
     * @param encData         加密数据
     * @param encDataLength   加密数据长度
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int importKeyWithKek(long sessionHandle, int algId, int kekIndex, byte[] encData, int encDataLength, long[] sessionKeyHandle);

    /**
     * 导入明文对称密钥
     *
     * @param sessionHandle   会话句柄
     * @param key             密钥
     * @param keyLength       密钥长度
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int importKey(long sessionHandle, byte[] key, int keyLength, long[] sessionKeyHandle);

    /**
     * 销毁会话密钥
     *
     * @param sessionHandle   会话句柄
     * @param sessionKeyHandle 会话密钥句柄
     */
    public native int destroyKey(long sessionHandle, long sessionKeyHandle);

    /**
     * 外部公钥RSA运算
     *
     * @param sessionHandle  会话句柄
     * @param publicKey      公钥
     * @param input          输入数据
     * @param inputLength    输入数据长度
     * @param output         输出数据
     * @param outputLength   输出数据长度
     */
    public native int externalPublicKeyOperationRsa(long sessionHandle, RsaPublicKey publicKey, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 外部私钥RSA运算
     *
     * @param sessionHandle  会话句柄
     * @param privateKey     私钥
     * @param input          输入数据
     * @param inputLength    输入数据长度
     * @param output         输出数据
     * @param outputLength   输出数据长度
     */
    public native int externalPrivateKeyOperationRsa(long sessionHandle, RsaPrivateKey privateKey, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 内部公钥RSA运算
     *
     * @param sessionHandle  会话句柄
     * @param keyIndex       密钥索引
     * @param input          输入数据
     * @param inputLength    输入数据长度
     * @param output         输出数据
     * @param outputLength   输出数据长度
     */
    public native int internalPublicKeyOperationRsa(long sessionHandle, int keyIndex, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 内部私钥RSA运算
     *
     * @param sessionHandle   会话句柄
     * @param keyIndex        密钥索引
     * @param input           输入数据
     * @param inputLength     输入数据长度
     * @param output          输出数据
     * @param outputLength    输出数据长度
     */
    public native int internalPrivateKeyOperationRsa(long sessionHandle, int keyIndex, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 外部私钥ECC签名
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param privateKey     私钥
     * @param data           输入数据
     * @param dataLength     输入数据长度
     * @param signature      签名
     */
    public native int externalSignEcc(long sessionHandle, int algId, EccPrivateKey privateKey, byte[] data, int dataLength, EccSignature signature);

    /**
     * 外部公钥ECC验签
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param publicKey      公钥
     * @param data           输入数据
     * @param dataLength     输入数据长度
     * @param signature      签名
     */
    public native int externalVerifyEcc(long sessionHandle, int algId, EccPublicKey publicKey, byte[] data, int dataLength, EccSignature signature);

    /**
     * 内部私钥ECC签名
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param data           输入数据
     * @param dataLength     输入数据长度
     * @param signature      签名
     */
    public native int internalSignEcc(long sessionHandle, int algId, byte[] data, int dataLength, EccSignature signature);

    /**
     * 内部公钥ECC验签
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param data           输入数据
     * @param dataLength     输入数据长度
     * @param signature      签名
     */
    public native int internalVerifyEcc(long sessionHandle, int algId, byte[] data, int dataLength, EccSignature signature);

    /**
     * 外部公钥ECC加密
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param publicKey      公钥
     * @param data           输入数据
     * @param dataLength     输入数据长度
     * @param cipher         加密数据
     */
    public native int externalEncryptEcc(long sessionHandle, int algId, EccPublicKey publicKey, byte[] data, int dataLength, EccCipher cipher);

    /**
     * 外部私钥ECC解密
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param privateKey     私钥
     * @param cipher         加密数据
     * @param data           输出数据
     * @param dataLength     输出数据长度
     */
    public native int externalDecryptEcc(long sessionHandle, int algId, EccPrivateKey privateKey, EccCipher cipher, byte[] data, int[] dataLength);

    /**
     * 内部公钥ECC加密
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param keyIndex       密钥索引
     * @param data           输入数据
     * @param dataLength     输入数据长度
     * @param cipher         加密数据
     */
    public native int internalEncryptEcc(long sessionHandle, int algId, int keyIndex, byte[] data, int dataLength, EccCipher cipher);

    /**
     * 内部私钥ECC解密
     *
     * @param sessionHandle  会话句柄
     * @param algId          算法ID
     * @param keyIndex       密钥索引
     * @param cipher         加密数据
     * @param data           输出数据
     * @param dataLength     输出数据长度
     */
    public native int internalDecryptEcc(long sessionHandle, int algId, int keyIndex, EccCipher cipher, byte[] data, int[] dataLength);

    /**
     * 对称加密
     *
     * @param sessionHandle  会话句柄
     * @param keyHandle      密钥句柄
     * @param algId          算法ID
     * @param iv             初始化向量
     * @param input          输入
     * @param inputLength    输入长度
     * @param output         输出
     * @param outputLength   输出长度
     */
    public native int encrypt(long sessionHandle, long keyHandle, int algId, byte[] iv, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 对称解密
     *
     * @param sessionHandle  会话句柄
     * @param keyHandle      密钥句柄
     * @param algId          算法ID
     * @param iv             初始化向量
     * @param input          输入
     * @param inputLength    输入长度
     * @param output         输出
     * @param outputLength   输出长度
     */
    public native int decrypt(long sessionHandle, long keyHandle, int algId, byte[] iv, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 计算消息鉴别码
     *
     * @param sessionHandle  会话句柄
     * @param keyHandle      密钥句柄
     * @param algId          算法ID
     * @param iv             初始化向量
     * @param input          输入
     * @param inputLength    输入长度
     * @param output         输出
     * @param outputLength   输出长度
     */
    public native int calculateMac(long sessionHandle, long keyHandle, int algId, byte[] iv, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 哈希初始化
     *
     * @param sessionHandle 会话句柄
     * @param algId         算法ID
     * @param publicKey     公钥
     * @param id            标识
     * @param idLength      标识长度
     */
    public native int hashInit(long sessionHandle, int algId, EccPublicKey publicKey, byte[] id, int idLength);

    /**
     * 哈希更新
     *
     * @param sessionHandle 会话句柄
     * @param input         输入
     * @param inputLength   输入长度
     */
    public native int hashUpdate(long sessionHandle, byte[] input, int inputLength);

    /**
     * 哈希结束
     *
     * @param sessionHandle 会话句柄
     * @param output        输出
     * @param outputLength  输出长度
     */
    public native int hashFinal(long sessionHandle, byte[] output, int[] outputLength);

    /**
     * 创建文件
     *
     * @param sessionHandle 会话句柄
     * @param fileName      文件名
     * @param fileNameLength 文件名长度
     * @param fileContent   文件内容
     */
    public native int createFile(long sessionHandle, byte[] fileName, int fileNameLength, int fileContent);

    /**
     * 读取文件
     *
     * @param sessionHandle 会话句柄
     * @param fileName      文件名
     * @param fileNameLength 文件名长度
     * @param offset        偏移量
     * @param outputLength  输出长度
     * @param output        输出
     */
    public native int readFile(long sessionHandle, byte[] fileName, int fileNameLength, int offset, int[] outputLength, byte[] output);

    /**
     * 写入文件
     *
     * @param sessionHandle 会话句柄
     * @param fileName      文件名
     * @param fileNameLength 文件名长度
     * @param offset        偏移量
     * @param length        长度
     * @param buffer        缓冲区
     */
    public native int writeFile(long sessionHandle, byte[] fileName, int fileNameLength, int offset, int length, byte[] buffer);

    /**
     * 删除文件
     *
     * @param sessionHandle 会话句柄
     * @param fileName      文件名
     * @param fileNameLength 文件名长度
     */
    public native int deleteFile(long sessionHandle, byte[] fileName, int fileNameLength);

    /**
     * 获取私钥使用权限
     *
     * @param sessionHandle  会话句柄
     * @param keyType        密钥类型
     * @param keyIndex       密钥索引
     * @param password       密码
     * @param passwordLength 密码长度
     */
    public native int getPrivateKeyAccessRightExt(long sessionHandle, int keyType, int keyIndex, byte[] password, int passwordLength);

    /**
     * 释放私钥使用权限
     *
     * @param sessionHandle 会话句柄
     * @param keyType       密钥类型
     * @param keyIndex      密钥索引
     */
    public native int releasePrivateKeyAccessRightExt(long sessionHandle, int keyType, int keyIndex);

    /**
     * 获取设备数量
     *
     * @param deviceNumber  设备数量
     */
    public native int getDeviceNumberExt(int[] deviceNumber);

    /**
     * 打开设备
     *
     * @param deviceIndex   设备索引
     * @param deviceHandle  设备句柄
     */
    public native int openDeviceExt(int deviceIndex, long[] deviceHandle);

    /**
     * 导入密钥
     *
     * @param sessionHandle 会话句柄
     * @param keyData       密钥数据
     * @param keyLength     密钥长度
     * @param keyHandle     密钥句柄
     */
    public native int importKeyExt(long sessionHandle, byte[] keyData, int keyLength, long[] keyHandle);

    /**
     * 导出会话密钥密文
     *
     * @param sessionHandle 会话句柄
     * @param keyHandle     密钥句柄
     * @param keyData       密钥数据
     * @param keyLength     密钥长度
     */
    public native int exportSessionKeyCipherExt(long sessionHandle, long keyHandle, byte[] keyData, int[] keyLength);

    /**
     * 导入会话密钥密文
     *
     * @param sessionHandle 会话句柄
     * @param keyData       密钥数据
     * @param keyLength     密钥长度
     * @param keyHandle     密钥句柄
     */
    public native int importSessionKeyCipher(long sessionHandle, byte[] keyData, int keyLength, long[] keyHandle);

    /**
     * 加密
     *
     * @param sessionHandle 会话句柄
     * @param input         输入
     * @param inputLength   输入长度
     * @param algId         算法ID
     * @param iv            初始化向量
     * @param output        输出
     * @param outputLength  输出长度
     */
    public native int excryptExt(long sessionHandle, byte[] input, int inputLength, int algId, byte[] keyData, byte[] iv, int keyLength, byte[] output, int[] outputLength);

    /**
     * 解密
     *
     * @param sessionHandle 会话句柄
     * @param input         输入
     * @param inputLength   输入长度
     * @param algId         算法ID
     * @param iv            初始化向量
     * @param output        输出
     * @param outputLength  输出长度
     */
    public native int decryptExt(long sessionHandle, byte[] input, int inputLength, int algId, byte[] keyData, byte[] iv, int keyLength, byte[] output, int[] outputLength);

    /**
     * 计算MAC
     *
     * @param sessionHandle 会话句柄
     * @param input         输入
     * @param inputLength   输入长度
     * @param algId         算法ID
     * @param iv            初始化向量
     * @param output        输出
     * @param outputLength  输出长度
     */
    public native int calculateMACExt(long sessionHandle, byte[] input, int inputLength, int algId, byte[] keyData, byte[] iv, int keyLength, byte[] output, int[] outputLength);

    /**
     * 对称加密初始化
     *
     * @param sessionHandle 会话句柄
     * @param handle        句柄
     * @param algId         算法ID
     * @param iv            初始化向量
     * @param ivLength      初始化向量长度
     */
    public native int cipherInit(long sessionHandle, long handle, int algId, byte[] iv, int ivLength);

    /**
     * 加密更新
     *
     * @param sessionHandle 会话句柄
     * @param input         输入
     * @param inputLength   输入长度
     * @param output        输出
     * @param outputLength  输出长度
     */
    public native int cipherUpdate(long sessionHandle, byte[] input, int inputLength, byte[] output, int[] outputLength);

    /**
     * 加密结束
     *
     * @param sessionHandle 会话句柄
     * @param output        输出
     * @param outputLength  输出长度
     */
    public native int cipherFinal(long sessionHandle, byte[] output, int outputLength);

    /**
     * 哈希
     *
     * @param handle        句柄
     * @param algId         算法ID
     * @param publicKey     公钥
     * @param id            标识
     * @param idLength      标识长度
     * @param data          数据
     * @param dataLength    数据长度
     * @param hash          哈希
     * @param hashLength    哈希长度
     */
    public native int hash(long handle, int algId, EccPublicKey publicKey, byte[] id, int idLength, byte[] data, int dataLength, byte[] hash, int[] hashLength);

    /**
     * 生成授权码
     *
     * @param handle        句柄
     * @param pbParams      参数
     * @param ulParamsLen   参数长度
     * @param pbEncCode     加密授权码
     * @param pulEncCodeLen 加密授权码长度
     */
    public native int genLicenseCode(long handle, byte[] pbParams, int ulParamsLen, byte[] pbEncCode, int[] pulEncCodeLen);

    /**
     * 写入授权码
     *
     * @param handle      句柄
     * @param pbParams    参数
     * @param ulParamsLen 参数长度
     */
    public native int writeLicenseCode(long handle, byte[] pbParams, int ulParamsLen);

    /**
     * 封装数字信封
     *
     * @param handle           句柄
     * @param algId            算法ID
     * @param cert             证书
     * @param certLen          证书长度
     * @param data             数据
     * @param dataLen          数据长度
     * @param envelopedData    数字信封
     * @param envelopedDataLen 数字信封长度
     */
    public native int sealEnvelope(long handle, int algId, byte[] cert, int certLen, byte[] data, int dataLen, byte[] envelopedData, int[] envelopedDataLen);

    /**
     * 解开数字信封
     *
     * @param handle           句柄
     * @param keyIndex         密钥索引
     * @param envelopedData    数字信封
     * @param envelopedDataLen 数字信封长度
     * @param output           输出
     * @param outputLength     输出长度
     */
    public native int openEnvelope(long handle, int keyIndex, byte[] envelopedData, int envelopedDataLen, byte[] output, int[] outputLength);

    /**
     * 生成签名
     *
     * @param handle     句柄
     * @param keyIndex   密钥索引
     * @param srcData    原文
     * @param srcDataLen 原文长度
     * @param signature  签名
     */
    public native int eblSign(long handle, int keyIndex, byte[] srcData, int srcDataLen, EccSignature signature);

    /**
     * 验证签名
     *
     * @param handle             句柄
     * @param uid                UID
     * @param uidCount           UID个数
     * @param cert               证书
     * @param certLen            证书长度
     * @param srcData            原文
     * @param srcDataLen         原文长度
     * @param signature          签名
     */
    public native int eblVerify(long handle, byte[][] uid, int uidCount, byte[] cert, int certLen, byte[] srcData, int srcDataLen, EccSignature signature);

    /**
     * 生成证书申请请求
     *
     * @param handle    句柄
     * @param keyIndex  密钥索引
     * @param subject    证书主题
     * @param subjectLen 证书主题长度
     * @param csr       证书申请请求
     * @param csrLen    证书申请请求长度
     */
    public native int generateCSR(long handle, int keyIndex, byte[] subject, int subjectLen, byte[] csr, int[] csrLen);

    /**
     * 对称加密
     *
     * @param handle 句柄
     * @param iAlgID 对称密钥算法标识
     * @param iHkeyIndex 密钥索引
     * @param pbIV 初始化向量
     * @param pbData 数据
     * @param ulDataLen 数据长度
     * @param pbOutData 密文
     * @param pulOutDataLen 密文长度
     */
    public native int internalSymkeyEncrypt(long handle, int iAlgID, int iHkeyIndex, byte[] pbIV, byte[] pbData, int ulDataLen, byte[] pbOutData, int[] pulOutDataLen);

    /**
     * 对称解密
     *
     * @param handle 句柄
     * @param iAlgID 对称密钥算法标识
     * @param iHkeyIndex 密钥索引
     * @param pbIV 初始化向量
     * @param pbData 数据
     * @param ulDataLen 数据长度
     * @param pbOutData 输出
     * @param pulOutDataLen 输出长度
     */
    public native int internalSymkeyDecrypt(long handle, int iAlgID, int iHkeyIndex, byte[] pbIV, byte[] pbData, int ulDataLen, byte[] pbOutData, int[] pulOutDataLen);

    /**
     * HMAC
     *
     * @param handle 句柄
     * @param iAlgID 算法标识
     * @param iHkeyIndex 密钥索引
     * @param pbData 数据
     * @param ulDataLen 数据长度
     * @param pbMacData 消息摘要数据
     * @param pulMacDataLen 消息摘要数据长度
     */
    public native int internalHMAC(long handle, int iAlgID, int iHkeyIndex, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacDataLen);

    /**
     * 消息鉴别码
     *
     * @param handle 句柄
     * @param iAlgID 算法标识
     * @param iHkeyIndex 密钥索引
     * @param pbData 数据
     * @param ulDataLen 数据长度
     * @param pbMacData 消息摘要数据
     * @param pulMacDataLen 消息摘要数据长度
     */
    public native int eblInternalHMAC(long handle, int iAlgID, int iHkeyIndex, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacDataLen);

    /**
     * 导出密钥交换密钥
     *
     * @param handle 句柄
     * @param iHkeyIndex 密钥索引
     * @param phKekHandle 密钥交换密钥句柄
     */
    public native int exportKEKHandle(long handle, int iHkeyIndex, long[] phKekHandle);

    /**
     * 外部HMAC
     *
     * @param handle 句柄
     * @param iAlgID 算法标识
     * @param keyHandle 密钥交换密钥句柄
     * @param pbData 数据
     * @param ulDataLen 数据长度
     * @param pbMacData 消息摘要数据
     * @param pulMacDataLen 消息摘要数据长度
     */
    public native int externalHMAC(long handle, int iAlgID, long keyHandle, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacDataLen);

    /**
     * 生成授权码
     *
     * @param handle 句柄
     * @param pbParams 参数
     * @param ulParamsLen 参数长度
     * @param pbEncCode 加密授权码
     * @param pulEncCodeLen 加密授权码长度
     */
    public native int generateLicenseCode(long handle, byte[][] pbParams, int ulParamsLen, byte[] pbEncCode, int[] pulEncCodeLen);

    /**
     * 生成加密主密钥
     *
     * @param handle 句柄
     * @param pbParams 参数
     * @param ulParamsLen 参数长度
     * @param pbEncCode 加密主密钥
     * @param pulEncCodeLen 加密主密钥长度
     */
    public native int eblGenerateMK(long handle, byte[][] pbParams, int ulParamsLen, byte[] pbEncCode, int[] pulEncCodeLen);

    /**
     * 写入加密主密钥
     *
     * @param handle 句柄
     * @param pbKey 加密主密钥
     * @param ulKeyLen 加密主密钥长度
     */
    public native int eblWriteMainKey(long handle, byte[] pbKey, int ulKeyLen);

    /**
     * 新建OTP句柄
     *
     * @param handle 句柄
     */
    public native int otpHandleNew(long[] handle);

    /**
     * 释放OTP句柄
     *
     * @param handle 句柄
     */
    public native int otpHandleFree(long handle);

    /**
     * 设置OTP句柄appID
     *
     * @param handle 句柄
     * @param pbAppID appID
     * @param ulAppIDLen appID长度
     */
    public native int otpHandleSetAppID(long handle, byte[] pbAppID, int ulAppIDLen);

    /**
     * 设置OTP句柄UID
     *
     * @param handle 句柄
     * @param pbUID UID
     * @param ulUIDLen UID长度
     */
    public native int otpHandleSetUID(long handle, byte[] pbUID, int ulUIDLen);

    /**
     * 设置OTP句柄时间戳
     *
     * @param handle 句柄
     * @param iTimeStamp 时间戳
     */
    public native int otpHandleSetTimeStamp(long handle, long iTimeStamp);

    /**
     * 设置OTP句柄OLP
     *
     * @param handle 句柄
     * @param iOLP OLP
     */
    public native int otpHandleSetOLP(long handle, int iOLP);

    /**
     * 设置OTP句柄用户口令
     *
     * @param handle 句柄
     * @param pbUserRand 用户口令
     * @param ulUserRandLen 用户口令长度
     */
    public native int otpHandleSetUserRand(long handle, byte[] pbUserRand, int ulUserRandLen);

    /**
     * 生成用户种子
     *
     * @param handle 句柄
     * @param hKeyHandle 密钥句柄
     * @param pbParam  随机因子（口令）
     * @param pulParamLen 随机因子（口令）长度
     */
    public native int otpGenerateUserSeed(long handle, long hKeyHandle, byte[] pbParam, int[] pulParamLen);

    /**
     * OTP验证
     *
     * @param handle 句柄
     * @param hKeyHandle 密钥句柄
     * @param pbParam 随机因子（口令）
     * @param ulParamLen 随机因子（口令）长度
     */
    public native int otpVerify(long handle, long hKeyHandle, byte[] pbParam, int ulParamLen);

    /**
     * 初始化HMAC
     *
     * @param handle 句柄
     * @param keyHandle 密钥句柄
     * @param ulHmacAlgID 算法标识
     */
    public native int hmacInit(long handle, long keyHandle, int ulHmacAlgID);

    /**
     * 更新HMAC
     *
     * @param handle 句柄
     * @param pbData 数据
     * @param ulDataLen 数据长度
     */
    public native int hmacUpdate(long handle, byte[] pbData, int ulDataLen);

    /**
     * 结束HMAC
     *
     * @param handle 句柄
     * @param pbMac 消息摘要数据
     * @param pulMacLen 消息摘要数据长度
     */
    public native int hmacFinal(long handle, byte[] pbMac, int[] pulMacLen);

    /**
     * 初始化
     *
     * @param libraryPath 动态库路径
     */
    public native int init(String libraryPath);

    /**
     * The two batch methods have identical parameter lists, so the native side tells them apart
     * only by method name.
     */
    public native int batchEncrypt(long handle, int algId, long keyHandle, byte[][] ivs, byte[][] plains, byte[][] encrypted);

    public native int batchDecrypt(long handle, int algId, long keyHandle, byte[][] ivs, byte[][] encrypted, byte[][] plains);

    public native int getKeyIndexRange(long handle, int keyType, int[] pOffSet, int[] pRange);

    public native int getKeyState(long handle, int keyType, int iKeyIndex, int[] pKeyState);

    public native int generateInternalKey(long handle, int keyType, int iKeyBits, int iKeyIndex, byte[] password, int passwordLength);

    public native int destroyInternalKey(long handle, int keyType, int iKeyIndex);
}
