/*
 * Stand-in for the vendor's JNI library libsdf-jni.so (GM/T 0018 device binding), for tests only.
 * Each exported Java_cn_com_ixvolio_sdfapi_SdfApi_<name> hands its arguments unchanged to the
 * static method <name>, with the same parameter list, of the Java device stand-in
 * sdfstub.SdfDevice (stubs/java), and returns what that method returns.
 */
#include <jni.h>
#include <stdarg.h>

static jint forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    jclass device = (*env)->FindClass(env, "sdfstub/SdfDevice");
    if (device == NULL) {
        return -1;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, device, name, sig);
    if (method == NULL) {
        return -1;
    }
    va_list args;
    va_start(args, sig);
    jint ret = (*env)->CallStaticIntMethodV(env, device, method, args);
    va_end(args);
    (*env)->DeleteLocalRef(env, device);
    return ret;
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_openDevice(JNIEnv *env, jobject self, jlongArray a0)
{
    return forward(env, "openDevice", "([J)I", a0);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_openDeviceWithJson(JNIEnv *env, jobject self, jbyteArray a0, jlongArray a1)
{
    return forward(env, "openDeviceWithJson", "([B[J)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_closeDevice(JNIEnv *env, jobject self, jlong a0)
{
    return forward(env, "closeDevice", "(J)I", a0);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_openSession(JNIEnv *env, jobject self, jlong a0, jlongArray a1)
{
    return forward(env, "openSession", "(J[J)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_closeSession(JNIEnv *env, jobject self, jlong a0)
{
    return forward(env, "closeSession", "(J)I", a0);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_generateRandom(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2)
{
    return forward(env, "generateRandom", "(JI[B)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_getPrivateKeyAccessRight(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3)
{
    return forward(env, "getPrivateKeyAccessRight", "(JI[BI)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_exportSignPublicKeyRsa(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    return forward(env, "exportSignPublicKeyRsa", "(JILcn/com/ixvolio/sdfapi/entity/RsaPublicKey;)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_exportEncPublicKeyRsa(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    return forward(env, "exportEncPublicKeyRsa", "(JILcn/com/ixvolio/sdfapi/entity/RsaPublicKey;)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_generateKeyPairRsa(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jobject a3)
{
    return forward(env, "generateKeyPairRsa", "(JILcn/com/ixvolio/sdfapi/entity/RsaPublicKey;Lcn/com/ixvolio/sdfapi/entity/RsaPrivateKey;)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_exportSignPublicKeyEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    return forward(env, "exportSignPublicKeyEcc", "(JILcn/com/ixvolio/sdfapi/entity/EccPublicKey;)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_exportEncPublicKeyEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2)
{
    return forward(env, "exportEncPublicKeyEcc", "(JILcn/com/ixvolio/sdfapi/entity/EccPublicKey;)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_generateKeyPairEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jobject a3, jobject a4)
{
    return forward(env, "generateKeyPairEcc", "(JIILcn/com/ixvolio/sdfapi/entity/EccPublicKey;Lcn/com/ixvolio/sdfapi/entity/EccPrivateKey;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_importKey(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2, jlongArray a3)
{
    return forward(env, "importKey", "(J[BI[J)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_destroyKey(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
    return forward(env, "destroyKey", "(JJ)I", a0, a1);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalPublicKeyOperationRsa(JNIEnv *env, jobject self, jlong a0, jobject a1, jbyteArray a2, jint a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "externalPublicKeyOperationRsa", "(JLcn/com/ixvolio/sdfapi/entity/RsaPublicKey;[BI[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalPrivateKeyOperationRsa(JNIEnv *env, jobject self, jlong a0, jobject a1, jbyteArray a2, jint a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "externalPrivateKeyOperationRsa", "(JLcn/com/ixvolio/sdfapi/entity/RsaPrivateKey;[BI[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_internalPrivateKeyOperationRsa(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "internalPrivateKeyOperationRsa", "(JI[BI[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalSignEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jbyteArray a3, jint a4, jobject a5)
{
    return forward(env, "externalSignEcc", "(JILcn/com/ixvolio/sdfapi/entity/EccPrivateKey;[BILcn/com/ixvolio/sdfapi/entity/EccSignature;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalVerifyEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jbyteArray a3, jint a4, jobject a5)
{
    return forward(env, "externalVerifyEcc", "(JILcn/com/ixvolio/sdfapi/entity/EccPublicKey;[BILcn/com/ixvolio/sdfapi/entity/EccSignature;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_internalSignEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jobject a4)
{
    return forward(env, "internalSignEcc", "(JI[BILcn/com/ixvolio/sdfapi/entity/EccSignature;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalEncryptEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jbyteArray a3, jint a4, jobject a5)
{
    return forward(env, "externalEncryptEcc", "(JILcn/com/ixvolio/sdfapi/entity/EccPublicKey;[BILcn/com/ixvolio/sdfapi/entity/EccCipher;)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalDecryptEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jobject a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "externalDecryptEcc", "(JILcn/com/ixvolio/sdfapi/entity/EccPrivateKey;Lcn/com/ixvolio/sdfapi/entity/EccCipher;[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_internalDecryptEcc(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jobject a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "internalDecryptEcc", "(JIILcn/com/ixvolio/sdfapi/entity/EccCipher;[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_encrypt(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4, jint a5, jbyteArray a6, jintArray a7)
{
    return forward(env, "encrypt", "(JJI[B[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_decrypt(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4, jint a5, jbyteArray a6, jintArray a7)
{
    return forward(env, "decrypt", "(JJI[B[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_calculateMac(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2, jbyteArray a3, jbyteArray a4, jint a5, jbyteArray a6, jintArray a7)
{
    return forward(env, "calculateMac", "(JJI[B[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hashInit(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jbyteArray a3, jint a4)
{
    return forward(env, "hashInit", "(JILcn/com/ixvolio/sdfapi/entity/EccPublicKey;[BI)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hashUpdate(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2)
{
    return forward(env, "hashUpdate", "(J[BI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hashFinal(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jintArray a2)
{
    return forward(env, "hashFinal", "(J[B[I)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_cipherInit(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2, jbyteArray a3, jint a4)
{
    return forward(env, "cipherInit", "(JJI[BI)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_cipherUpdate(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2, jbyteArray a3, jintArray a4)
{
    return forward(env, "cipherUpdate", "(J[BI[B[I)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_cipherFinal(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2)
{
    return forward(env, "cipherFinal", "(J[BI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hash(JNIEnv *env, jobject self, jlong a0, jint a1, jobject a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6, jbyteArray a7, jintArray a8)
{
    return forward(env, "hash", "(JILcn/com/ixvolio/sdfapi/entity/EccPublicKey;[BI[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7, a8);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_genLicenseCode(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2, jbyteArray a3, jintArray a4)
{
    return forward(env, "genLicenseCode", "(J[BI[B[I)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_writeLicenseCode(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2)
{
    return forward(env, "writeLicenseCode", "(J[BI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_sealEnvelope(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jbyteArray a4, jint a5, jbyteArray a6, jintArray a7)
{
    return forward(env, "sealEnvelope", "(JI[BI[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_openEnvelope(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "openEnvelope", "(JI[BI[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_eblSign(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jobject a4)
{
    return forward(env, "eblSign", "(JI[BILcn/com/ixvolio/sdfapi/entity/EccSignature;)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_eblVerify(JNIEnv *env, jobject self, jlong a0, jobjectArray a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jint a6, jobject a7)
{
    return forward(env, "eblVerify", "(J[[BI[BI[BILcn/com/ixvolio/sdfapi/entity/EccSignature;)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_generateCSR(JNIEnv *env, jobject self, jlong a0, jint a1, jbyteArray a2, jint a3, jbyteArray a4, jintArray a5)
{
    return forward(env, "generateCSR", "(JI[BI[B[I)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_internalSymkeyEncrypt(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jint a5, jbyteArray a6, jintArray a7)
{
    return forward(env, "internalSymkeyEncrypt", "(JII[B[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_internalSymkeyDecrypt(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jbyteArray a3, jbyteArray a4, jint a5, jbyteArray a6, jintArray a7)
{
    return forward(env, "internalSymkeyDecrypt", "(JII[B[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_internalHMAC(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jbyteArray a3, jint a4, jbyteArray a5, jintArray a6)
{
    return forward(env, "internalHMAC", "(JII[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_exportKEKHandle(JNIEnv *env, jobject self, jlong a0, jint a1, jlongArray a2)
{
    return forward(env, "exportKEKHandle", "(JI[J)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_externalHMAC(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2, jbyteArray a3, jint a4, jbyteArray a5, jintArray a6)
{
    return forward(env, "externalHMAC", "(JIJ[BI[B[I)I", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_generateLicenseCode(JNIEnv *env, jobject self, jlong a0, jobjectArray a1, jint a2, jbyteArray a3, jintArray a4)
{
    return forward(env, "generateLicenseCode", "(J[[BI[B[I)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_eblGenerateMK(JNIEnv *env, jobject self, jlong a0, jobjectArray a1, jint a2, jbyteArray a3, jintArray a4)
{
    return forward(env, "eblGenerateMK", "(J[[BI[B[I)I", a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_eblWriteMainKey(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2)
{
    return forward(env, "eblWriteMainKey", "(J[BI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_otpGenerateUserSeed(JNIEnv *env, jobject self, jlong a0, jlong a1, jbyteArray a2, jintArray a3)
{
    return forward(env, "otpGenerateUserSeed", "(JJ[B[I)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_otpVerify(JNIEnv *env, jobject self, jlong a0, jlong a1, jbyteArray a2, jint a3)
{
    return forward(env, "otpVerify", "(JJ[BI)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hmacInit(JNIEnv *env, jobject self, jlong a0, jlong a1, jint a2)
{
    return forward(env, "hmacInit", "(JJI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hmacUpdate(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jint a2)
{
    return forward(env, "hmacUpdate", "(J[BI)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_hmacFinal(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jintArray a2)
{
    return forward(env, "hmacFinal", "(J[B[I)I", a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_init(JNIEnv *env, jobject self, jstring a0)
{
    return forward(env, "init", "(Ljava/lang/String;)I", a0);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_batchEncrypt(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2, jobjectArray a3, jobjectArray a4, jobjectArray a5)
{
    return forward(env, "batchEncrypt", "(JIJ[[B[[B[[B)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_batchDecrypt(JNIEnv *env, jobject self, jlong a0, jint a1, jlong a2, jobjectArray a3, jobjectArray a4, jobjectArray a5)
{
    return forward(env, "batchDecrypt", "(JIJ[[B[[B[[B)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_getKeyIndexRange(JNIEnv *env, jobject self, jlong a0, jint a1, jintArray a2, jintArray a3)
{
    return forward(env, "getKeyIndexRange", "(JI[I[I)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_getKeyState(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jintArray a3)
{
    return forward(env, "getKeyState", "(JII[I)I", a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_generateInternalKey(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
    return forward(env, "generateInternalKey", "(JIII[BI)I", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_cn_com_ixvolio_sdfapi_SdfApi_destroyInternalKey(JNIEnv *env, jobject self, jlong a0, jint a1, jint a2)
{
    return forward(env, "destroyInternalKey", "(JII)I", a0, a1, a2);
}
