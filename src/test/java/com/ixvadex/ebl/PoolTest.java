/*
 * Runs pool mode through one EblHsmEx instance across a pool shutdown, a device destroy and
 * re-init, and repeated failing calls. After each step it checks that SM3 results still match
 * BouncyCastle. The finally block closes the device and clears the pool flag so later tests open
 * the device outside pool mode.
 */
package com.ixvadex.ebl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.jce.pool.SessionPool;
import cn.com.ixvolio.jce.service.JceService;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import testsupport.Sm2Support;

/**
 * Pool mode: shutting the pool down, closing and reopening the device, and sessions handed back
 * after a failed call.
 */
class PoolTest {

    /**
     * Ten different messages, each compared with the software SM3.
     */
    private static void callsAreRight(EblHsmEx hsm) {
        for (int i = 0; i < 10; i++) {
            byte[] data = ("message " + i).getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(Sm2Support.sm3(data), hsm.sm3Bytes(data), "call " + i);
        }
    }

    @Test
    void poolSurvivesShutdownDestroyAndFailedCalls() {
        EblHsmEx.initEblHsmExPoolAndSize(2);
        try {
            SessionPool pool = SessionPool.getInstance();
            JceService first = pool.getJceService();
            // Both sessions of the pool are taken and returned before shutdown.
            JceService second = pool.getJceService();
            pool.putSession(first);
            pool.putSession(second);
            // A preemptive timeout turns a hanging shutdown into a failure instead of a stuck
            // test.
            assertTimeoutPreemptively(Duration.ofSeconds(10), pool::shutdown);
            EblHsmEx hsm = EblHsmEx.getHardInstance();
            callsAreRight(hsm);

            EblHsmEx.destroyEblHsm();
            EblHsmEx.initEblHsmExPoolAndSize(2);
            // The instance obtained before destroy must keep working after the pool is opened
            // again.
            callsAreRight(hsm);

            byte[][] data = {new byte[16]};
            for (int i = 0; i < 2; i++) {
                // Index 77 has no key; two failures on a pool of two would use up both sessions if
                // failed calls did not hand them back, so the next call would block until the
                // timeout.
                assertThrows(EblHsmException.class, () -> hsm.internalBatchCipher(0, 77, "SM4/ECB/NoPadding", null, data));
            }
            assertEquals(8, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> hsm.generateRandom(8)).length);
        } finally {
            EblHsmEx.destroyEblHsm();
            HSM.setIsOpenConnectionPool(false);
        }
    }
}
