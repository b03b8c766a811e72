/*
 * Wraps the SdfApi singleton as a JceService: it opens a device, opens a session on it, and runs
 * the device's key, hash, cipher, signature, MAC, envelope, licence and OTP calls on that session.
 * There are two device handles. The static phDev is shared by every instance that uses
 * openDevice/openSession, and instancePhDev is owned by one instance and opened from a JSON
 * configuration. Each instance holds its own session handle, and each operation reads session[0],
 * so a device and then a session must be open first, through a constructor or openSession.
 * Operations pass a nonzero device code to checkExtErr, which turns it into a ServiceException.
 */
package cn.com.ixvolio.jce.service.impl;

import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_EXT_NOACTIVE;
import static cn.com.ixvolio.jce.constant.ErrorCode.SDR_EXT_SERVERERR;
import static cn.com.ixvolio.jce.constant.ErrorCode.SGD_SM2_1;
import static cn.com.ixvolio.jce.constant.ErrorCode.SGD_SM3;

import cn.com.ixvolio.jce.constant.UserId;
import cn.com.ixvolio.jce.entity.RSASdfPublicKey;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.sdfapi.DCUtil;
import cn.com.ixvolio.sdfapi.SdfApi;
import cn.com.ixvolio.sdfapi.entity.EccCipher;
import cn.com.ixvolio.sdfapi.entity.EccPrivateKey;
import cn.com.ixvolio.sdfapi.entity.EccPublicKey;
import cn.com.ixvolio.sdfapi.entity.EccSignature;
import cn.com.ixvolio.sdfapi.entity.RsaPrivateKey;
import cn.com.ixvolio.sdfapi.entity.RsaPublicKey;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.util.Date;

public class JceServiceImpl implements JceService {
	/**
	 * 重连次数
	 */
	private static final int RECONNECT_TIMES = 3;
	/**
	 * 设备句柄
	 */
	public static long[] phDev = new long[1];
	/**
	 * 会话句柄
	 */
	public long session[];

	/**
	 * Device handle owned by this instance. Only openDeviceWithJson fills it, and 0 means not
	 * open. closeDevEx resets only this handle, so the static phDev used by other instances is
	 * left open.
	 */
	public long instancePhDev[] = new long[1];
	/**
	 * 托管连接池
	 */
	private static boolean isOpenConnectionPool;

	/**
	 * 上次调用时间
	 */
	private Date lastUsed;

	/**
	 * 是否需要释放
	 */
	private boolean isNeedFree = true;

	/**
	 * 构造函数
	 */
	public JceServiceImpl() {
		// A one-element array, so that SdfApi can write the new session handle into session[0]. It
		// must exist before openSession runs.
		session = new long[1];
		// Opens the shared static device if needed, then a session on it. Any failure leaves the
		// constructor by a ServiceException.
		openSession();
	}

	/**
	 * 构造函数不会释放session
	 * @param session
	 */
	public JceServiceImpl(long session) {
		// Wraps a session handle that is already open. No device is opened and no session is
		// created here.
		this.session = new long[]{session};
		// Because isNeedFree is false, closeSession returns at once for this instance, so the
		// handle is never closed through it.
		isNeedFree = false;
	}

	/**
	 * 构造函数
	 */
	public JceServiceImpl(byte[] json) {
		session = new long[1];
		// This session is opened on instancePhDev from the given configuration, not on the shared
		// phDev.
		openSessionWithjson(json);
	}

	/**
	 * 设备是否已经打开
	 *
	 * @return true表示设备打开，false表示设备没有打开
	 */
	private static boolean isDeviceOpened() {
		// A zero handle marks the device as closed. closeDev writes 0 back after closing.
		return phDev[0] != 0L;
	}

	private boolean isDeviceOpenedEx() {
		// Same zero rule as isDeviceOpened, but for the per-instance handle.
		return instancePhDev[0] != 0L;
	}

	@Override
	public void openDevice() {
		// This check is unsynchronized. openGlobalDevice repeats it under the class lock, so
		// concurrent first callers open the device only once.
		if (!isDeviceOpened()) {
			openGlobalDevice();
		}
	}

	@Override
	public long[] getSession() {
		// Returns the field itself. A caller that writes session[0] changes the handle every later
		// operation of this instance uses.
		return session;
	}

	@Override
	public boolean isOpenSession() {
		// Zero means no session is open, either because one was never opened or because
		// closeSession reset it.
		return session[0] != 0L;
	}

	/**
	 * 返回上次调用时间
	 *
	 * @return Date 日期类型
	 */
	@Override
	public Date getLastUsed() {
		// Stays null until updateLastUsed runs, or until openSession runs while connection pooling
		// is enabled.
		return lastUsed;
	}

	/**
	 * 更新上次调用时间为当前时间
	 */
	@Override
	public void updateLastUsed() {
		lastUsed = new Date();
	}

	/**
	 * 初始化全局设备
	 *
	 * @param json 设备参数
	 */
	public static void initGlobalEblHsmEx(byte[] json) {
		if (!isDeviceOpened()) {
			// A null or empty configuration falls back to opening the device without JSON. Any
			// other value goes to initGlobalWithJson.
			if (json == null || json.length == 0) {
				openGlobalDevice();
			} else {
				initGlobalWithJson(json);
			}
		}
	}

	/**
	 * 打开设备
	 *
	 */
	private synchronized static void openGlobalDevice() {
		// Repeats the open check under the class lock, because another thread may have opened the
		// device after the caller's unsynchronized check.
		if (isDeviceOpened()) {
			return;
		}
		// The first attempt is not counted. The loop retries only while the code is
		// SDR_EXT_SERVERERR, and only a SDR_EXT_SERVERERR result counts as a failure. That gives at
		// most 1 + RECONNECT_TIMES = 4 openDevice calls, and any other code ends the loop at once.
		int ret = SdfApi.getInstance().openDevice(phDev);
		int i = 0;
		while (i < RECONNECT_TIMES && ret == SDR_EXT_SERVERERR) {
			if (isDeviceOpened()) {
				// closeDev is static synchronized on the same class monitor. Java monitors are
				// reentrant, so calling it here while holding the lock does not block.
				closeDev();
			}
			ret = SdfApi.getInstance().openDevice(phDev);
			if (ret == SDR_EXT_SERVERERR) {
				i++;
			}
		}
		// Example: the first attempt returns SDR_EXT_SERVERERR and the retry returns 0, so the
		// loop ends with i still 0 and no exception is thrown. Four SDR_EXT_SERVERERR results in a
		// row end with a throw.
		if (ret != 0) {
			throw new ServiceException(ret, "设备打开操作失败");
		}
	}

	/**
	 * 关闭设备
	 */
	public synchronized static void closeDev() {
		if (isDeviceOpened()) {
			SdfApi.getInstance().closeDevice(phDev[0]);
			// Resetting to 0 makes repeated closes no-ops, and lets the next openDevice reopen the
			// device.
			phDev[0] = 0L;
		}
	}

	/**
	 * 关闭设备
	 */
	@Override
	public synchronized void closeDevEx() {
		if (isDeviceOpenedEx()) {
			// Closes only this instance's JSON-opened device. The shared phDev is not touched.
			SdfApi.getInstance().closeDevice(instancePhDev[0]);
			instancePhDev[0] = 0L;
		}
	}

	/**
	 * 关闭设备
	 */
	@Override
	public void closeGlobalDev() {
		// Closes the static device that every instance using phDev shares, not just this
		// instance's.
		closeDev();
	}

	private synchronized static void initGlobalWithJson(byte[] json) {
		if (isDeviceOpened()) {
			return;
		}
		// Follows the same retry rule as openGlobalDevice: one first attempt plus at most
		// RECONNECT_TIMES retries on SDR_EXT_SERVERERR, writing into the shared phDev.
		int ret = SdfApi.getInstance().openDeviceWithJson(json, phDev);
		int i = 0;
		while (i < RECONNECT_TIMES && ret == SDR_EXT_SERVERERR) {
			if (isDeviceOpened()) {
				closeDev();
			}
			ret = SdfApi.getInstance().openDeviceWithJson(json, phDev);
			if (ret == SDR_EXT_SERVERERR) {
				i++;
			}
		}
		if (ret != 0) {
			throw new ServiceException(ret, "设备打开操作失败");
		}
	}

	/**
	 * 打开设备
	 *
	 */
	@Override
	public void openDeviceWithJson(byte[] json) {
		// Fast path without the lock for an instance whose device is already open.
		if (isDeviceOpenedEx()) {
			return;
		}
		synchronized (this) {
			// Rechecked under the instance monitor, so two threads on the same instance open the
			// device only once.
			if (isDeviceOpenedEx()) {
				return;
			}
			int ret = SdfApi.getInstance().openDeviceWithJson(json, instancePhDev);
			int i = 0;
			// Same retry rule as openGlobalDevice: only SDR_EXT_SERVERERR is retried, at most
			// RECONNECT_TIMES extra attempts.
			while (i < RECONNECT_TIMES) {
				if (ret != SDR_EXT_SERVERERR) {
					break;
				}
				if (isDeviceOpenedEx()) {
					// closeDevEx synchronizes on this same instance monitor, which this thread
					// already holds, so the reentrant call goes straight through.
					closeDevEx();
				}
				ret = SdfApi.getInstance().openDeviceWithJson(json, instancePhDev);
				if (ret == SDR_EXT_SERVERERR) {
					i++;
				}
			}
			if (ret != 0) {
				throw new ServiceException(ret, "opendevice failed");
			}
		}
	}

	/**
	 * 打开会话
	 */
	@Override
	public int openSession() {
		// Opens the shared phDev if its handle is 0, so sessions from this method always live on
		// the static device, never on instancePhDev.
		openDevice();
		// Session recovery has up to three attempts. The first try gets a second only on
		// SDR_EXT_SERVERERR. If the second returns SDR_EXT_SERVERERR or SDR_EXT_NOACTIVE, the shared
		// device is closed and reopened before a third. Closing phDev affects every instance that
		// shares it.
		int ret = SdfApi.getInstance().openSession(phDev[0], session);
		if (ret == SDR_EXT_SERVERERR) {
			if (session[0] != 0) {
				closeSession();
			}
			ret = SdfApi.getInstance().openSession(phDev[0], session);
			if (ret == SDR_EXT_SERVERERR
					|| ret == SDR_EXT_NOACTIVE) {
				closeDev();
				openDevice();
				ret = SdfApi.getInstance().openSession(phDev[0], session);
				if (ret != 0) {
					throw new ServiceException(ret, "openSession failed");
				}
			}
		}
		if (ret != 0) {
			throw new ServiceException(ret, "openSession failed");
		}
		// The timestamp is set only when pooling is on, so a pool can judge how long a session has
		// been idle.
		if (isOpenConnectionPool) {
			lastUsed = new Date();
		}
		return ret;
	}

	/**
	 * 打开会话
	 */
	@Override
	public int openSessionWithjson(byte[] json) {
		int ret = 0;
		// Opens this instance's device from json first, so session[0] below refers to
		// instancePhDev.
		openDeviceWithJson(json);
		ret = SdfApi.getInstance().openSession(instancePhDev[0], session);
		if (ret == SDR_EXT_SERVERERR) {
			if (session[0] != 0) {
				closeSession();
			}
			ret = SdfApi.getInstance().openSession(instancePhDev[0], session);
			if (ret == SDR_EXT_SERVERERR
					|| ret == SDR_EXT_NOACTIVE) {
				// Only this instance's device is closed and then reopened with the same json
				// before the final session attempt.
				closeDevEx();
				openDeviceWithJson(json);
				ret = SdfApi.getInstance().openSession(instancePhDev[0], session);
				if (ret != 0) {
					throw new ServiceException(ret, "openSession failed");
				}
			}
		}
		if (ret != 0) {
			throw new ServiceException(ret, "openSession failed");
		}
		// Unlike openSession, this path never touches lastUsed, even when pooling is on.
		return ret;
	}

	/**
	 * 关闭Session
	 */
	@Override
	public void closeSession() {
		// Sessions wrapped through the long-handle constructor are left open here.
		if(!isNeedFree){
			return;
		}
		if (session[0] != 0) {
			SdfApi.getInstance().closeSession(session[0]);
			// Zeroing the handle makes a second closeSession a no-op and makes isOpenSession
			// return false.
			session[0] = 0;
		}
	}

	/**
	 * This method never returns normally. Every code it receives becomes a ServiceException, and
	 * SDR_EXT_NOACTIVE gets its own message. So the methods below that call it return 0 or throw.
	 */
	private boolean checkExtErr(int ret) {
		// 无可用服务端
		if (ret == SDR_EXT_NOACTIVE) {
			throw new ServiceException(ret, "无可用服务端");
		}
		throw new ServiceException(ret, "服务异常");
	}

	/**
	 * 导入密钥
	 *
	 * @param symKey
	 *            密钥
	 * @param phKeyHandle
	 *            存放密钥句柄
	 * @return 0表示成功，其它为错误码
	 */
	@Override
	public int importKey(byte[] symKey, long[] phKeyHandle) {
		// 导入句柄
		int ret = SdfApi.getInstance().importKey(session[0], symKey,
				symKey.length, phKeyHandle);
		// The key length passed to the device is symKey.length. The new key handle comes back in
		// phKeyHandle[0].
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			importKey(symKey, phKeyHandle);
		}
		return ret;
	}

	/**
	 * 导入密钥
	 *
	 * @param symKey
	 *            密钥
	 * @param hKey
	 *            存放密钥句柄
	 */
	@Override
	public void symCipherImportKey(byte[] symKey, long[] hKey) throws InvalidKeyException {
		// Any device failure surfaces as a ServiceException from importKey, not as the declared
		// InvalidKeyException.
		importKey(symKey, hKey);
	}

	/**
	 * 计算mac
	 *
	 * @param hKey
	 *            密钥句柄
	 * @param algo
	 *            算法标识
	 * @param iv
	 *            iv
	 * @param inputData
	 *            待计算mac的原始数据
	 * @param pucMAC
	 *            存放mac数据
	 * @return 0表示成功，其它为错误码
	 */
	@Override
	public int calculateMac(long hKey, int algo, byte[] iv, byte[] inputData,
			byte[] pucMAC) {
		int[] pucMacArr = new int[1];
		// The capacity sent to the device is the full length of the caller's pucMAC buffer.
		pucMacArr[0] = pucMAC.length;
		int ret = SdfApi.getInstance().calculateMac(session[0], hKey, algo, iv,
				inputData, inputData.length, pucMAC, pucMacArr);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			calculateMac(hKey, algo, iv, inputData, pucMAC);
		}
		return ret;
	}

	/**
	 * 获取私钥访问权限
	 *
	 * @param keyIndex
	 *            密钥索引
	 * @param pin
	 *            密钥
	 * @param length
	 *            密钥长度
	 */
	@Override
	public int accessPrivateKey(PrivateKey privateKey, int keyIndex, byte[] pin,
			int length) {
		// The pin length is the caller's length argument as given, not derived from pin.length.
		int ret = SdfApi.getInstance().getPrivateKeyAccessRight(session[0],
				keyIndex, pin, length);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			accessPrivateKey(privateKey, keyIndex, pin, length);
		}
		return ret;
	}

	/**
	 * 更新hash中间结果
	 *
	 * @param data
	 *            数据
	 */
	@Override
	public int hashUpdate(byte[] data) {
		// The whole of data is fed in. The hash state from an earlier hashInit on this session
		// carries across calls.
		int ret = SdfApi.getInstance().hashUpdate(session[0], data, data.length);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			hashUpdate(data);
		}
		return ret;
	}

	/**
	 * 结束hash运算
	 *
	 * @param pucHash
	 *            hash结果，存放hash运算结果
	 * @param pucHashLen
	 *            存放hash结果的长度，存放hash运算结果的长度
	 */
	@Override
	public long hashFinal(byte[] pucHash, int pucHashLen[]) {
		// pucHashLen is an in/out argument: capacity going in, the digest length the device wrote
		// coming out.
		int ret = SdfApi.getInstance().hashFinal(session[0], pucHash,
				pucHashLen);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			hashFinal(pucHash, pucHashLen);
		}
		return ret;
	}

	/**
	 * 计算hash
	 */
	@Override
	public byte[] getHash(int algoId, byte[] data, byte[] userId,
			PublicKey publicKey) {
		int ret = -1;
		// Algorithm id SGD_SM3 takes the public key and user ID into the hash init. userId must not
		// be null, because its length is read. Other ids pass no key or ID.
		if (algoId == SGD_SM3) {
			ret = SdfApi
					.getInstance()
					.hashInit(session[0], algoId,
							EccPublicKey.parsePubKey(publicKey), userId,
							userId.length);
		} else {
			ret = SdfApi.getInstance().hashInit(session[0], algoId, null, null,
					0);
		}
		// checkExtErr throws for every code, so a failed hash init ends the call with a
		// ServiceException.
		if (ret != 0) {
			checkExtErr(ret);
			getHash(algoId, data, userId, publicKey);
		}
		// Update and final run on the same session right after init. The device keeps the hash
		// state per session, so another hash started on this session in between would mix into it.
		ret = hashUpdate(data);
		// Room for the longest digest (SHA-512); the result is cut to the length the device
		// reports back.
		byte[] pucHash = new byte[64];
		int[] puiHashLengthArr = new int[1];
		puiHashLengthArr[0] = pucHash.length;
		if (ret == 0) {
			ret = (int) hashFinal(pucHash, puiHashLengthArr);
			if (ret == 0) {
				return DCUtil.byteSub(pucHash, 0, puiHashLengthArr[0]);
			}
		}
		return new byte[0];
	}

	/**
	 * 对称加密
	 */
	@Override
	public int encrypt(long hKeyHandle, int uiAlgID, byte[] pucIV,
			byte[] pucData, byte[] pucEncData, int[] puiEncDataLength) {
		// The plaintext length is pucData.length. puiEncDataLength[0] carries the ciphertext
		// length the device reports.
		int ret = SdfApi.getInstance().encrypt(session[0], hKeyHandle, uiAlgID,
				pucIV, pucData, pucData.length, pucEncData, puiEncDataLength);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			encrypt(hKeyHandle, uiAlgID, pucIV, pucData, pucEncData, puiEncDataLength);
		}
		return ret;
	}

	/**
	 * 对称解密
	 */
	@Override
	public int decrypt(long hKeyHandle, int uiAlgID, byte[] pucIV,
			byte[] inputData, byte[] decData, int[] decLenArr) {
		// The ciphertext length is inputData.length. The plaintext length comes back in
		// decLenArr[0].
		int ret = SdfApi.getInstance().decrypt(session[0], hKeyHandle, uiAlgID,
				pucIV, inputData, inputData.length, decData, decLenArr);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			decrypt(hKeyHandle, uiAlgID, pucIV, inputData, decData, decLenArr);
		}
		return ret;
	}

	/**
	 * 外部公钥ECC加密
	 */
	@Override
	public int externalEncryptEcc(int algId, EccPublicKey publicKey,
			byte[] data, EccCipher pucEncData) {
		// The ciphertext structure pucEncData is filled in place by the device.
		int ret = SdfApi.getInstance().externalEncryptEcc(session[0], algId,
				publicKey, data, data.length, pucEncData);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			externalEncryptEcc(algId, publicKey, data, pucEncData);
		}
		return ret;
	}

	/**
	 * 外部私钥ECC解密
	 */
	@Override
	public int externalDecryptEcc(int algId, EccPrivateKey pucPrivateKey,
			EccCipher eccCipher, byte[] plainText, int[] outlen) {
		// The plaintext length comes back in outlen[0].
		int ret = SdfApi.getInstance().externalDecryptEcc(session[0], algId,
				pucPrivateKey, eccCipher, plainText, outlen);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			externalDecryptEcc(algId, pucPrivateKey, eccCipher, plainText, outlen);
		}
		return ret;
	}

	/**
	 * 内部私钥ECC解密
	 */
	@Override
	public int internalDecryptEcc(int keyIndex, int algId,
			EccCipher eccCipher, byte[] plainText, int[] outlen) {
		// Decrypts with the private key stored at keyIndex on the device, so no key material is
		// passed in.
		int ret = SdfApi.getInstance().internalDecryptEcc(session[0], keyIndex,
				algId, eccCipher, plainText, outlen);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			internalDecryptEcc(keyIndex, algId, eccCipher, plainText, outlen);
		}
		return ret;
	}

	/**
	 * 产生ECC密钥对
	 */
	@Override
	public long generateKeyPairEcc(int algId, int keysize,
			EccPublicKey pucPublicKey, EccPrivateKey pucPrivateKey) {
		// Both key objects are filled in place, so the caller must pass instances it owns.
		int ret = SdfApi.getInstance().generateKeyPairEcc(session[0], algId,
				keysize, pucPublicKey, pucPrivateKey);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			generateKeyPairEcc(algId, keysize, pucPublicKey, pucPrivateKey);
		}
		return ret;
	}

	@Override
	public long exportSignPublicKeyEcc(int keyIndex, EccPublicKey pubKey) {
		// pubKey is filled in place with the signing public key stored at keyIndex.
		int ret = SdfApi.getInstance().exportSignPublicKeyEcc(session[0],
				keyIndex, pubKey);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			exportSignPublicKeyEcc(keyIndex, pubKey);
		}
		return ret;
	}

	@Override
	public int internalSignEcc(int keyIndex, byte[] input,
			EccSignature eccSignature) {
		// Signs with the private key stored at keyIndex. The input length is input.length.
		int ret = SdfApi.getInstance().internalSignEcc(session[0], keyIndex,
				input, input.length, eccSignature);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			internalSignEcc(keyIndex, input, eccSignature);
		}
		return ret;
	}

	@Override
	public int externalSignEcc(int algId, EccPrivateKey pucPrivateKey,
			byte[] input, EccSignature eccSignature) {
		// Signs with the caller's private key structure rather than a stored key.
		int ret = SdfApi.getInstance().externalSignEcc(session[0], algId,
				pucPrivateKey, input, input.length, eccSignature);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			externalSignEcc(algId, pucPrivateKey, input, eccSignature);
		}
		return ret;
	}

	@Override
	public int externalVerifyEcc(int algId, EccPublicKey pubKey,
			byte[] input, EccSignature eccSignature) {
		// A signature that does not verify yields a nonzero code, which reaches checkExtErr and
		// becomes a ServiceException.
		int ret = SdfApi.getInstance().externalVerifyEcc(session[0], algId,
				pubKey, input, input.length, eccSignature);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			externalVerifyEcc(algId, pubKey, input, eccSignature);
		}
		return ret;
	}

	@Override
	public int generateRandom(int count, byte[] data) {
		// count is passed separately from data, so the caller must size data for count bytes.
		int ret = SdfApi.getInstance().generateRandom(session[0], count, data);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			generateRandom(count, data);
		}
		return ret;
	}

	@Override
	public int externalPublicKeyOperationRsa(RsaPublicKey publicKey,
			byte[] pucDataInput, byte[] pucDataOutput, int[] puiOutputLengthArr) {
		// pucDataInput.length is the input length. The output length comes back in
		// puiOutputLengthArr[0].
		int ret = SdfApi.getInstance().externalPublicKeyOperationRsa(
				session[0], publicKey, pucDataInput, pucDataInput.length,
				pucDataOutput, puiOutputLengthArr);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			externalPublicKeyOperationRsa(publicKey, pucDataInput,
					pucDataOutput, puiOutputLengthArr);
		}
		return ret;
	}

	/**
	 * 内部私钥RSA运算
	 */
	@Override
	public int internalPrivateKeyOperationRsa(int keyIndex, byte[] input,
			byte[] signData, int[] puiOutputLengthArr) {
		// Uses the private key stored at keyIndex. The result goes into signData.
		int ret = SdfApi.getInstance().internalPrivateKeyOperationRsa(
				session[0], keyIndex, input, input.length, signData,
				puiOutputLengthArr);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			internalPrivateKeyOperationRsa(keyIndex, input, signData,
					puiOutputLengthArr);
		}
		return ret;
	}

	@Override
	public int externalPrivateKeyOperationRsa(RsaPrivateKey pucPrivateKey,
			byte[] input, byte[] signData, int[] puiOutputLengthArr) {
		// Same as the internal variant, but with a caller-supplied RSA private key.
		int ret = SdfApi.getInstance().externalPrivateKeyOperationRsa(
				session[0], pucPrivateKey, input, input.length, signData,
				puiOutputLengthArr);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			externalPrivateKeyOperationRsa(pucPrivateKey, input, signData,
					puiOutputLengthArr);
		}
		return ret;
	}

	@Override
	public long generateKeyPairRsa(int keySize, RsaPublicKey pucPublicKey,
			RsaPrivateKey pucPrivateKey) {
		// The device fills both RSA key structures for the requested keySize.
		int ret = SdfApi.getInstance().generateKeyPairRsa(session[0], keySize,
				pucPublicKey, pucPrivateKey);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			generateKeyPairRsa(keySize, pucPublicKey, pucPrivateKey);
		}
		return ret;
	}

	@Override
	public int exportRsaPublicKey(int type, int uiKeyIndex,
			RsaPublicKey publicKey) {
		int ret = -1;
		// A type of 1 selects the signing public key. Any other value, including 0, selects the
		// encryption public key.
		if (type == 1) {
			ret = SdfApi.getInstance().exportSignPublicKeyRsa(session[0],
					uiKeyIndex, publicKey);
		} else {
			ret = SdfApi.getInstance().exportEncPublicKeyRsa(session[0],
					uiKeyIndex, publicKey);
		}
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			exportRsaPublicKey(type, uiKeyIndex, publicKey);
		}
		return ret;
	}

	@Override
	public int exportEccPublicKey(int type, int uiKeyIndex,
			EccPublicKey publicKey) {
		int ret = -1;
		// Same selection as exportRsaPublicKey: 1 means signing, anything else means encryption.
		if (type == 1) {
			ret = SdfApi.getInstance().exportSignPublicKeyEcc(session[0],
					uiKeyIndex, publicKey);
		} else {
			ret = SdfApi.getInstance().exportEncPublicKeyEcc(session[0],
					uiKeyIndex, publicKey);
		}
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			exportEccPublicKey(type, uiKeyIndex, publicKey);
		}
		return ret;
	}

	/**
	 * 签名前的摘要初始化
	 *
	 * @throws SignatureException
	 */
	@Override
	public boolean updateEngine(int keyIndex, boolean isDigestInit,
			int hash_algorithm, PublicKey publicKey, byte[] userId)
			throws SignatureException {
        long ret;
		// 国密算法特殊初始化
		if (!isDigestInit && hash_algorithm == SGD_SM3) {
			if (publicKey == null) {
				// With no key given, the signing public key at keyIndex is read from the device
				// and bound into the SM3 init.
				EccPublicKey pubKey = new EccPublicKey();
				ret = exportSignPublicKeyEcc(keyIndex, pubKey);
				if (ret != 0) {
					throw new SignatureException(
							"Signature SM3 ExportSignPublicKey error code:"
									+ ret);
				} else {
					if (userId == null) {
						// The default user ID is encoded with String.getBytes(), which uses the
						// platform default charset.
						userId = UserId.UserId.getBytes();
					}
					ret = SdfApi.getInstance().hashInit(session[0],
							hash_algorithm, pubKey, userId, userId.length);
				}
			} else {
				if (userId == null) {
					userId = UserId.UserId.getBytes();
				}

				// A caller-supplied JCA key is converted with EccPublicKey.parsePubKey before
				// being bound into the SM3 init.
				ret = SdfApi.getInstance().hashInit(session[0],
						hash_algorithm,
						EccPublicKey.parsePubKey(publicKey), userId,
						userId.length);
			}
			// This device call is not routed through checkExtErr, so its failure is a
			// SignatureException carrying the code.
			if (ret != 0) {
				throw new SignatureException(
						"Signature SM3 HashInit error code: " + ret);
			}
		}
		return true;
	}

	@Override
	public int hashInit(int hash_algorithm) {
		// A plain hash init, with no public key and no user ID.
		int ret = SdfApi.getInstance().hashInit(session[0], hash_algorithm,
				null, null, 0);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			hashInit(hash_algorithm);
		}
		return ret;
	}

	/**
	 * 国密算法特殊初始化，其它算法返回-1
	 */
	@Override
	public int hashInit(int hash_algorithm, PublicKey publicKey, byte[] userId) {
		// Only algorithm id SGD_SM3 reaches the device. Any other id returns -1 without touching the
		// session.
		if (hash_algorithm == SGD_SM3) {
			// A missing user ID gets the same default as updateEngine.
			if (userId == null) {
				userId = UserId.UserId.getBytes();
			}
			EccPublicKey eccPublicKey = null;
			// A null publicKey is passed through as a null EccPublicKey rather than rejected.
			if(publicKey != null){
				eccPublicKey = EccPublicKey.parsePubKey(publicKey);
			}
			int ret = SdfApi.getInstance().hashInit(session[0], hash_algorithm,
					eccPublicKey, userId,
					userId.length);
			if (ret == 0) {
				return 0;
			}
			if (checkExtErr(ret)) {
				hashInit(hash_algorithm,publicKey,userId);
			}
			return ret;
		}
		return -1;
	}

	/**
	 * ECC外部公钥验签
	 */
	@Override
	public boolean eccSignVerify(byte[] input, PublicKey publicKey,
			byte[] sigBytes) throws SignatureException {
		// 输入数据要求内容不超过32个字节
		if (input == null || input.length > 32) {
			throw new SignatureException(
					"签名数据已超过32字节，可能由于未指定杂凑算法");
		}

		// 待签名数据的签名值，包括sigBytes中的r、s
		EccSignature eccSignature = new EccSignature();
		// Reads r from bytes 0–63 and s from bytes 64–127 of sigBytes, so each component occupies
		// a 64-byte field.
		eccSignature.setR(DCUtil.byteSub(sigBytes, 0, 64));
		eccSignature.setS(DCUtil.byteSub(sigBytes, 64, 64));

		EccPublicKey ep = EccPublicKey.parsePubKey(publicKey);

		// The algorithm is fixed to SGD_SM2_1 whatever key is supplied.
		int ret = externalVerifyEcc(SGD_SM2_1, ep,
				input, eccSignature);
		// A verification failure throws instead of returning false, so this method returns only
		// true.
		if (ret != 0) {
			throw new ServiceException(ret, "验证签名异常");
		}
		return true;
	}

	/**
	 * 按别名（算法/索引/类型）导出设备内的公钥
	 */
	@Override
	public PublicKey loadPubKey(String alias) {
		// The alias has the form algorithm/index/type, for example "ECC/2/0". With fewer than
		// three parts, the indexing throws ArrayIndexOutOfBoundsException.
		String[] transform = alias.split("/");
		String algoType = transform[0];
		String index = transform[1];
		String type = transform[2];
		if (algoType.equals("RSA")) {
			RsaPublicKey rsaPublicKey = new RsaPublicKey();
			// For RSA, "1" exports the signing key and any other type string exports the
			// encryption key. Integer.parseInt throws NumberFormatException on an index that is
			// not numeric.
			if (type.equals("1")) {
				int ret = exportRsaPublicKey(1, Integer.parseInt(index),
						rsaPublicKey);
				if (ret == 0) {
					return RSASdfPublicKey.wrapRSAPubKey(rsaPublicKey);
				}
				throw new ServiceException(ret, "RSA签名公钥校验异常");
			} else {
				int ret = exportRsaPublicKey(0, Integer.parseInt(index),
						rsaPublicKey);
				if (ret == 0) {
					return RSASdfPublicKey.wrapRSAPubKey(rsaPublicKey);
				}
				throw new ServiceException(ret, "RSA加密公钥校验异常");
			}
		} else if (algoType.equals("ECC")) {
			EccPublicKey eccPublicKey = new EccPublicKey();
			// For ECC, only "1" and "0" are handled. Any other type falls through and returns
			// null.
			if (type.equals("1")) {
				int ret = exportEccPublicKey(1, Integer.parseInt(index),
						eccPublicKey);
				// Takes bytes 32–63 of the exported X and Y fields as the 32-byte coordinates
				// passed to wrapECPubKey.
				byte[] x = DCUtil.byteSub(eccPublicKey.getX(),
						32, 32);
				byte[] y = DCUtil.byteSub(eccPublicKey.getY(),
						32, 32);
				if (ret == 0) {
					return EccPublicKey.wrapECPubKey(x, y);
				}
				throw new ServiceException(ret, "ECC签名公钥校验异常");
			} else if (type.equals("0")) {
				int ret = exportEccPublicKey(0, Integer.parseInt(index),
						eccPublicKey);
				byte[] x = DCUtil.byteSub(eccPublicKey.getX(),
						32, 32);
				byte[] y = DCUtil.byteSub(eccPublicKey.getY(),
						32, 32);
				if (ret == 0) {
					return EccPublicKey.wrapECPubKey(x, y);
				}
				throw new ServiceException(ret, "ECC加密公钥校验异常");
			}
		}
		// Reached for an algorithm other than RSA or ECC, or for an ECC type other than "0" or
		// "1".
		return null;
	}

	@Override
	public int cipherInit(long hKeyHandle, int uiAlgID, byte[] puc,
			int uiPucLength) {
		// Starts a multi-part cipher on the session. cipherUpdate and cipherFinal continue it and
		// must follow on the same session.
		int ret = SdfApi.getInstance().cipherInit(session[0], hKeyHandle,
				uiAlgID, puc, uiPucLength);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			cipherInit(hKeyHandle, uiAlgID, puc, uiPucLength);
		}
		return ret;
	}

	@Override
	public int cipherUpdate(byte[] pucData, byte[] encData, int[] puiEncDataLength) {
		// This call does not use checkExtErr, so a device error comes back as the raw code instead
		// of an exception.
		return SdfApi.getInstance().cipherUpdate(session[0], pucData, pucData.length, encData, puiEncDataLength);
	}

	@Override
	public int cipherFinal(byte[] puc, int uiPucLength) {
		// The length sent is puc.length. Like cipherUpdate, the raw code is returned without
		// checkExtErr.
		return SdfApi.getInstance().cipherFinal(session[0], puc, puc.length);
	}

	@Override
	public int hash(int uiAlgID, EccPublicKey pucKey, byte[] pucID,
			int uiIDLength, byte[] pucData, byte[] pucHash, int[] puiHashLength) {
		// The digest length comes back in puiHashLength[0]. uiIDLength is taken as given.
		int ret = SdfApi
				.getInstance()
				.hash(session[0], uiAlgID, pucKey, pucID, uiIDLength, pucData,
						pucData.length, pucHash, puiHashLength);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			hash(uiAlgID, pucKey, pucID, uiIDLength, pucData, pucHash, puiHashLength);
		}
		return ret;
	}

	@Override
	public int genLicenseCode(byte[] uid, byte[] licensecode, int[] licensecodeLength) {
		// The uid length is uid.length. The code length comes back in licensecodeLength[0].
		int ret = SdfApi.getInstance().genLicenseCode(session[0], uid, uid.length, licensecode, licensecodeLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			genLicenseCode(uid, licensecode, licensecodeLength);
		}
		return ret;

	}

	@Override
	public int writeLicenseCode(byte[] licensecode) {
		int ret = SdfApi.getInstance().writeLicenseCode(session[0], licensecode, licensecode.length);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			writeLicenseCode(licensecode);
		}
		return ret;

	}

	@Override
	public int proprietarySignEcc(int keyIndex, byte[] input, EccSignature eccSignature) {
		// Signs with the device's proprietary call using the key at keyIndex.
		int ret = SdfApi.getInstance().eblSign(session[0], keyIndex, input, input.length, eccSignature);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			proprietarySignEcc(keyIndex, input, eccSignature);
		}
		return ret;
	}

	@Override
	public boolean proprietaryVerifyEcc(byte[][] uid, byte[] cert, byte[] input, byte[] sigBytes) throws SignatureException {
		// Only input is null-checked. uid, cert and sigBytes have their lengths read below.
		if (input == null) {
			throw new SignatureException("参数错误");
		}
		// 待签名数据的签名值，包括sigBytes中的r、s
		EccSignature eccSignature = new EccSignature();
		// Uses the same r/s split as eccSignVerify: bytes 0–63 and 64–127.
		eccSignature.setR(DCUtil.byteSub(sigBytes, 0, 64));
		eccSignature.setS(DCUtil.byteSub(sigBytes, 64, 64));

		// uid.length counts the uid entries, not bytes.
		int ret = SdfApi.getInstance().eblVerify(session[0], uid, uid.length, cert, cert.length, input, input.length, eccSignature);

		if (ret == 0) {
			return true;
		} else if (checkExtErr(ret)) {
			proprietaryVerifyEcc(uid, cert, input, sigBytes);
		}
		return false;
	}


	@Override
	public int sealEnvelope(int uiAlgID, byte[] cert, byte[] pucData, byte[] envelope, int[] envelopeLength) throws SignatureException {
		// The data must be a nonzero multiple of 16 bytes. For example, 32 bytes is accepted,
		// while 20 bytes or an empty array throws.
		if (pucData == null || pucData.length == 0 || pucData.length % 16 != 0) {
			throw new SignatureException("data的长度 必须是16的整数倍，不足请按照指定填充方式填充");
		}
		int ret = SdfApi.getInstance().sealEnvelope(session[0], uiAlgID, cert, cert.length, pucData, pucData.length, envelope,
				envelopeLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			sealEnvelope(uiAlgID, cert, pucData, envelope, envelopeLength);
		}
		return ret;
	}

	@Override
	public int openEnvelope(int keyIndex, byte[] pucData, byte[] plain, int[] plainLength) {
		// Opens the envelope with the key at keyIndex. The plaintext length comes back in
		// plainLength[0].
		int ret = SdfApi.getInstance().openEnvelope(session[0], keyIndex, pucData, pucData.length, plain, plainLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			openEnvelope(keyIndex, pucData, plain, plainLength);
		}
		return ret;
	}

	@Override
	public int generateCSR(int keyIndex, byte[] pucSubject, byte[] pucCsr, int[] csrLength) {
		// The subject length is pucSubject.length. The CSR length comes back in csrLength[0].
		int ret = SdfApi.getInstance().generateCSR(session[0], keyIndex, pucSubject, pucSubject.length, pucCsr, csrLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			generateCSR(keyIndex, pucSubject, pucCsr, csrLength);
		}
		return ret;
	}

	/**
	 * 内部对称密钥加密
	 */
	@Override
	public int internalSymkeyEncrypt(int algId, int keyIndex, byte[] iv, byte[] pucData, byte[] encData,
			int[] encDataLength) {
		// Encrypts with the symmetric key stored at keyIndex. The output length comes back in
		// encDataLength[0].
		int ret = SdfApi.getInstance().internalSymkeyEncrypt(session[0], algId, keyIndex, iv, pucData, pucData.length,
				encData, encDataLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			internalSymkeyEncrypt(algId, keyIndex, iv, pucData, encData, encDataLength);
		}
		return ret;
	}

	@Override
	public int internalSymkeyDecrypt(int algId, int keyIndex, byte[] iv, byte[] encData, byte[] pucData,
			int[] pucDataLength) {
		// The reverse of internalSymkeyEncrypt: the plaintext length comes back in
		// pucDataLength[0].
		int ret = SdfApi.getInstance().internalSymkeyDecrypt(session[0], algId, keyIndex, iv, encData, encData.length,
				pucData, pucDataLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			internalSymkeyDecrypt(algId, keyIndex, iv, encData, pucData, pucDataLength);
		}
		return ret;
	}

	@Override
	public int internalHMAC(int algId, int keyIndex, byte[] pucData, byte[] encData, int[] encDataLength) {
		// Computes an HMAC with the stored key at keyIndex. The MAC goes into encData.
		int ret = SdfApi.getInstance().internalHMAC(session[0], algId, keyIndex, pucData, pucData.length, encData,
				encDataLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			internalHMAC(algId, keyIndex, pucData, encData, encDataLength);
		}
		return ret;
	}

	@Override
	public void destroyKey(long... keys) {
		// Zero entries are skipped. If destroying entry i fails, checkExtErr throws after entries
		// before i were zeroed, so calling again with the same array skips those already
		// destroyed.
		for (int i = 0; i < keys.length; i++) {
			long key = keys[i];
			if (key != 0) {
				int ret = SdfApi.getInstance().destroyKey(session[0], key);
				if (ret != 0 && checkExtErr(ret)) {
					destroyKey(keys);
				}
				// Zeroing the caller's array marks each destroyed handle so it is not freed twice.
				keys[i] = 0L;
			}
		}
	}

	@Override
	public int exportKEKHandle(int keyIndex, long[] phKeyHandle) {
		// The key-encryption-key handle for keyIndex comes back in phKeyHandle[0].
		int ret = SdfApi.getInstance().exportKEKHandle(session[0], keyIndex, phKeyHandle);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			exportKEKHandle(keyIndex, phKeyHandle);
		}
		return ret;
	}

	@Override
	public int eblExternalHMAC(int algId, long phKeyHandle, byte[] pucData, byte[] encData, int[] encDataLength) {
		// Same as internalHMAC, but with a key handle held by the session rather than a stored key
		// index.
		int ret = SdfApi.getInstance().externalHMAC(session[0], algId, phKeyHandle, pucData, pucData.length, encData,
				encDataLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			eblExternalHMAC(algId, phKeyHandle, pucData, encData, encDataLength);
		}
		return ret;
	}

	/**
	 * 批量产生签名信任时授权码
	 * 
	 * @param uid
	 *            输入参数：待生成被授证签名信任的终端硬件特征值参数
	 * @param licensecode
	 *            输出参数：认证授权码
	 * @param licensecodeLength
	 *            输出参数：licensecode 的实际长度
	 * @return success：0 failed：其它
	 */
	@Override
	public int genLicenseCode(String[] uid, byte[] licensecode, int[] licensecodeLength) {
		// Each uid string is encoded as UTF-8, and the count of strings is passed as the entry
		// count.
		byte[][] uidBytes = new byte[uid.length][];
		for (int i = 0; i < uid.length; i++) {
			uidBytes[i] = uid[i].getBytes(StandardCharsets.UTF_8);
		}
		int ret = SdfApi.getInstance().generateLicenseCode(session[0], uidBytes, uidBytes.length, licensecode,
				licensecodeLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			genLicenseCode(uid, licensecode, licensecodeLength);
		}
		return ret;
	}

	@Override
	public int generateMK(String[] uid, byte[] licensecode, int[] licensecodeLength) {
		// Uses the same UTF-8 encoding as genLicenseCode(String[]) before the device call.
		byte[][] uidBytes = new byte[uid.length][];
		for (int i = 0; i < uid.length; i++) {
			uidBytes[i] = uid[i].getBytes(StandardCharsets.UTF_8);
		}
		int ret = SdfApi.getInstance().eblGenerateMK(session[0], uidBytes, uidBytes.length, licensecode, licensecodeLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			generateMK(uid, licensecode, licensecodeLength);
		}
		return ret;

	}

	@Override
	public int writeMainKey(byte[] mk) {
		// The key length passed to the device is mk.length.
		int ret = SdfApi.getInstance().eblWriteMainKey(session[0], mk, mk.length);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			writeMainKey(mk);
		}
		return ret;
	}

	@Override
	public int otpGenerateUserSeed(long otpHandle, String appId, String uid, byte[] us, int[] usLength) {
		// The seed length comes back in usLength[0].
		int ret = SdfApi.getInstance().otpGenerateUserSeed(session[0], otpHandle, us, usLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			otpGenerateUserSeed(otpHandle, appId, uid, us, usLength);
		}
		return ret;
	}

	@Override
	public int otpVerify(long handle, String appId, String uid, int olp, long timestamp, byte[] otp) {
		// The OTP length passed to the device is otp.length.
		int ret = SdfApi.getInstance().otpVerify(session[0], handle, otp, otp.length);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			otpVerify(handle, appId, uid, olp, timestamp, otp);
		}
		return ret;
	}

	@Override
	public int hmacInit(long keyHandle, int algId) {
		// Starts a multi-part HMAC that hmacUpdate and hmacFinal continue on the same session.
		int ret = SdfApi.getInstance().hmacInit(session[0], keyHandle, algId);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			hmacInit(keyHandle,algId);
		}
		return ret;
	}

	@Override
	public int hmacUpdate(byte[] pubData, int pubDataLength) {
		// The length is the caller's pubDataLength as given, not pubData.length.
		int ret = SdfApi.getInstance().hmacUpdate(session[0], pubData, pubDataLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			hmacUpdate(pubData, pubDataLength);
		}
		return ret;
	}

	@Override
	public int hmacFinal(byte[] pubMac, int[] pucMacLengthArr) {
		// The MAC length comes back in pucMacLengthArr[0].
		int ret = SdfApi.getInstance().hmacFinal(session[0], pubMac, pucMacLengthArr);
		if (ret == 0) {
			return 0;
		}
		if (checkExtErr(ret)) {
			hmacFinal(pubMac, pucMacLengthArr);
		}
		return ret;
	}

	/**
	 * 设置是否托管连接池
	 * @param isOpenConnectionPool
	 */
	public static void setIsOpenConnectionPool(boolean isOpenConnectionPool) {
		// The flag is static, so it changes openSession behaviour for every instance.
		JceServiceImpl.isOpenConnectionPool = isOpenConnectionPool;
	}

	@Override
	public int batchEncrypt(int algId, long keyHandle, byte[][] ivArray, byte[][] pucDataArray, byte[][] pucEncDataArray) {
		// Each row of ivArray and pucDataArray is one item. Results go into the matching rows of
		// pucEncDataArray.
		int ret = SdfApi.getInstance().batchEncrypt(session[0], algId, keyHandle, ivArray, pucDataArray, pucEncDataArray);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			batchEncrypt(algId, keyHandle, ivArray, pucDataArray, pucEncDataArray);
		}
		return ret;
	}

	@Override
	public int batchDecrypt(int algId, long keyHandle, byte[][] ivArray, byte[][] pucEncDataArray, byte[][] pucDataArray) {

		// Mirrors batchEncrypt, with plaintext rows written into pucDataArray.
		int ret = SdfApi.getInstance().batchDecrypt(session[0], algId, keyHandle, ivArray, pucEncDataArray, pucDataArray);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			batchDecrypt(algId, keyHandle, ivArray, pucEncDataArray, pucDataArray);
		}
		return ret;
	}

	
	@Override
	public int getKeyIndexRange(int keyType, int[] puiIndexStart, int[] puiIndexEnd) {

		// The first and last usable index come back in puiIndexStart[0] and puiIndexEnd[0].
		int ret = SdfApi.getInstance().getKeyIndexRange(session[0], keyType, puiIndexStart, puiIndexEnd);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			getKeyIndexRange(keyType, puiIndexStart, puiIndexEnd);
		}
		return ret;
	
	}

	@Override
	public int checkKeyExistence(int keyType, int keyIndex, int[] puiExist) {
		
		// The existence state for the index comes back in puiExist[0].
		int ret = SdfApi.getInstance().getKeyState(session[0], keyType, keyIndex, puiExist);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			checkKeyExistence(keyType, keyIndex, puiExist);
		}
		return ret;
	}

	@Override
	public int generateInternalKey(int keyType, int keyBits, int keyIndex, byte[] password) {
		// A null password is sent with length 0 rather than rejected.
		int passLength = 0;
		if (password != null) {
			passLength = password.length;
		}
		int ret = SdfApi.getInstance().generateInternalKey(session[0], keyType, keyBits,keyIndex, password, passLength);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			generateInternalKey( keyType,  keyBits,  keyIndex,  password);
		}
		return ret;
	}

	@Override
	public int destroyInternalKey(int keyType, int keyIndex) {
		// Removes the stored key of keyType at keyIndex.
		int ret = SdfApi.getInstance().destroyInternalKey(session[0], keyType, keyIndex);
		if (ret == 0) {
			return 0;
		} else if (checkExtErr(ret)) {
			destroyInternalKey(keyType,  keyIndex);
		}
		return ret;
	}

	
}
