/*
 * Keeps one device handle shared by all instances and one session handle per instance, each in a
 * one-element array that SdfApi fills. The constructor opens a session, and openSession first
 * makes sure the device is open. Both open methods retry while the call returns SDR_EXT_SERVERERR,
 * closing any stale handle first. They throw ServiceException if the final code is nonzero.
 */
package cn.com.ixvolio.jce;

import cn.com.ixvolio.jce.constant.ErrorCode;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.sdfapi.SdfApi;

public class HandleStatus {

	/**
	 * Static, so every instance shares one device; 0 means not open.
	 */
	public static long[] phDev = new long[1];
	public long[] session = new long[1];

	/**
	 * Retries after the first failed call, so there are at most four open calls in all.
	 */
	private static final int RECONNECT_TIMES = 3;

	public HandleStatus() {
		openSession();
	}

	// 打开设备, 防止多线程同时开启多个设备
	public static synchronized int openDevice() {
		// An already open device is reused without calling SdfApi.
		if (phDev[0] != 0) {
			return 0;
		}
		int ret = SdfApi.getInstance().openDevice(phDev);
		int counter = 0;
		if (ret == ErrorCode.SDR_EXT_SERVERERR) { // 0x4000009 表示连接断开，需要重新打开设备
			do {
				if (phDev[0] != 0) // 确保重连一次, 如果已连接修改为已断开状态
				{
					closeDev();
				}
				ret = SdfApi.getInstance().openDevice(phDev);
				if (ret != ErrorCode.SDR_EXT_SERVERERR) {
					break;
				}
				try {
					Thread.sleep(100);
					counter++;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (counter < RECONNECT_TIMES);
		}
		// Any nonzero code left over becomes an exception, including a first error other than
		// SDR_EXT_SERVERERR, so a normal return always yields 0.
		if (ret != 0) {
			throw new ServiceException(ret, "opendevice failed");
		}
		return 0;
	}

	public synchronized int openSession() {
		// It throws if the device cannot be opened, so the session is never opened against handle
		// 0.
		openDevice(); // 确保捕获异常的时候，设备是已打开的
		int ret = SdfApi.getInstance().openSession(phDev[0], session);

		int counter = 0;
		if (ret == ErrorCode.SDR_EXT_SERVERERR) { // 0x4000009 表示连接断开，需要重新打开会话
			do {
				if (session[0] != 0) // 确保重连一次, 如果已连接修改为已断开状态
				{
					closeSession();
				}
				ret = SdfApi.getInstance().openSession(phDev[0], session);
				if (ret != ErrorCode.SDR_EXT_SERVERERR) {
					break;
				}
				try {
					// The pause is 300 ms, longer than the 100 ms between device retries.
					Thread.sleep(300);
					counter++;

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while (counter < RECONNECT_TIMES);
		}
		if (ret != 0) {
			throw new ServiceException(ret, "openSession failed");
		}
		return ret;
	}

	public synchronized int closeSession() {
		int ret = 0;
		// Resetting to 0 lets a later openSession tell that no session is open.
		if (session[0] != 0) {
			ret = SdfApi.getInstance().closeSession(session[0]);
			session[0] = 0;
		}
		return ret;
	}

	public synchronized static void closeDev() {

		// This closes the device for every instance because the handle is static.
		if (phDev[0] != 0) {
			SdfApi.getInstance().closeDevice(phDev[0]);
			phDev[0] = 0;
		}
	}
}
