/*
 * Tests open, use and close the HSM device in each supported way: the global init with and without
 * a model name, JSON configuration, per-instance sessions, pool mode, JceServiceFactory and
 * HandleStatus. Each test opens the device and proves it works with a random or hash call. It then
 * closes the device and checks that the static handle phDev[0] is back to zero and that calls on
 * the old sessions now fail. The handle is static and shared by every test in the run, so each
 * test must close what it opens.
 */
package com.ixvadex.ebl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.ixvolio.jce.HandleStatus;
import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.exception.EblHsmException;
import cn.com.ixvolio.jce.exception.ServiceException;
import cn.com.ixvolio.jce.pool.SessionPool;
import cn.com.ixvolio.jce.service.JceService;
import cn.com.ixvolio.jce.service.impl.JceServiceImpl;
import cn.com.ixvolio.sdfapi.SdfApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

/**
 * Opening, using and closing the device: globally, per instance, in pool mode and through
 * HandleStatus.
 */
class DeviceLifecycleTest {
    /**
     * Configuration passed unchanged to the config-based init and instance methods; these tests
     * read nothing from it themselves.
     */
    private static final byte[] JSON = "{\"name\":\"sdf-stand-in\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    void globalDeviceOpensAndCloses() {
        EblHsmEx.initEblHsmEx();
        // A non-zero phDev[0] is the only sign checked here that the global device handle was
        // opened.
        assertNotEquals(0, JceServiceImpl.phDev[0]);
        EblHsmEx hsm = EblHsmEx.getHardInstance();
        assertEquals(8, hsm.generateRandom(8).length);
        EblHsmEx.destroyEblHsm();
        // destroyEblHsm resets the shared handle to zero, which later tests rely on as the closed
        // state.
        assertEquals(0, JceServiceImpl.phDev[0]);
        // the device closed every session opened on it
        assertThrows(EblHsmException.class, () -> hsm.generateRandom(8));

        // Same cycle with a model name passed to the init.
        EblHsmEx.initEblHsmEx("sjj2210");
        assertEquals(8, EblHsmEx.getHardInstance().generateRandom(8).length);
        EblHsmEx.destroyEblHsm();
    }

    @Test
    void jsonConfigurationOpensTheDevice() {
        EblHsmEx.initEblHsmExWithConfig(JSON);
        assertEquals(8, EblHsmEx.getHardInstance().generateRandom(8).length);
        EblHsmEx.destroyEblHsm();
        // The extended form also takes the integration type "jni" and the model name.
        EblHsmEx.initEblHsmExWithConfigEx(JSON, "jni", "sjj2210");
        assertEquals(8, EblHsmEx.getHardInstance().generateRandom(8).length);
        EblHsmEx.destroyEblHsm();

        // Bad configuration fails with ServiceException, and the next line shows the device handle
        // was left closed.
        assertThrows(ServiceException.class, () -> EblHsmEx.initEblHsmExWithConfig("not json".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, JceServiceImpl.phDev[0]);
    }

    @Test
    void instancesOpenTheirOwnSessions() {
        EblHsmEx.initEblHsmEx();
        // getHardInstance with a model name and getHardInstanceEx each open their own session next
        // to the global one; free on them is checked below.
        EblHsmEx byModel = EblHsmEx.getHardInstance("sjj2210");
        EblHsmEx withJson = EblHsmEx.getHardInstanceEx(JSON, "jni", "sjj2210");
        assertEquals(16, byModel.generateRandom(16).length);
        assertEquals(16, withJson.generateRandom(16).length);
        withJson.free();
        assertThrows(EblHsmException.class, () -> withJson.generateRandom(16));
        byModel.free();
        assertThrows(EblHsmException.class, () -> byModel.generateRandom(16));
        // free closes the instance's own session only; the global device stays open
        assertEquals(16, EblHsmEx.getHardInstance().generateRandom(16).length);
        EblHsmEx.destroyEblHsm();
    }

    @Test
    void poolLendsSessionsAndReopensDroppedOnes() throws Exception {
        // Pool mode with two sessions; the finally block below clears the pool flag again.
        EblHsmEx.initEblHsmExPoolAndSize(2);
        try {
            SessionPool pool = SessionPool.getInstance();
            JceService session = pool.getJceService();
            // dropSession closes the borrowed session, yet the pool hands back the same object
            // reopened rather than a new one.
            pool.dropSession(session);
            assertFalse(session.isOpenSession());
            JceService again = pool.getJceService();
            assertSame(session, again);
            assertTrue(again.isOpenSession());
            // JceService calls return a status code, 0 on success, and write into the caller's
            // buffer.
            assertEquals(0, again.generateRandom(4, new byte[4]));
            pool.putSession(again);

            EblHsmEx hsm = EblHsmEx.getHardInstance();
            ExecutorService threads = Executors.newFixedThreadPool(4);
            List<Future<byte[]>> results = new ArrayList<>();
            // Twenty tasks on four threads share a pool of two sessions, so threads must wait for
            // sessions to come back; each task hashes 32 random bytes to a 32-byte SM3 digest.
            for (int i = 0; i < 20; i++) {
                results.add(threads.submit(() -> hsm.sm3Bytes(hsm.generateRandom(32))));
            }
            for (Future<byte[]> result : results) {
                assertEquals(32, result.get().length);
            }
            threads.shutdown();
            // a failed call drops its session, and the next call still gets a working one
            assertThrows(EblHsmException.class, () -> hsm.signBytes(99, new byte[8]));
            assertEquals(8, hsm.generateRandom(8).length);
        } finally {
            // Clears the pool flag before destroy so later tests open the device outside pool
            // mode, even if an assertion above failed.
            HSM.setIsOpenConnectionPool(false);
            EblHsmEx.destroyEblHsm();
        }
        // Pool mode with the default size.
        EblHsmEx.initEblHsmExPool();
        assertEquals(8, EblHsmEx.getHardInstance().generateRandom(8).length);
        HSM.setIsOpenConnectionPool(false);
        EblHsmEx.destroyEblHsm();
    }

    @Test
    void factoryOpensAndClosesTheGlobalDevice() {
        // Opens the global device through the factory with type "jni" and a model name; the third
        // argument is null here.
        JceServiceFactory.initGlobalHsm("jni", "sjj2210", null);
        JceService service = JceServiceFactory.createJceService();
        assertEquals(0, service.generateRandom(8, new byte[8]));
        JceServiceFactory.destroyGlobalHsm();
        assertEquals(0, JceServiceImpl.phDev[0]);
        // A service created before destroyGlobalHsm throws ServiceException once the device is
        // closed.
        assertThrows(ServiceException.class, () -> service.generateRandom(8, new byte[8]));
    }

    @Test
    void handleStatusOpensAndClosesASession() {
        // Constructing HandleStatus opens the device and a session, as the next lines show.
        HandleStatus status = new HandleStatus();
        assertNotEquals(0, HandleStatus.phDev[0]);
        // Keeps the raw session handle so it can be tried again after closeSession.
        long session = status.session[0];
        assertEquals(0, SdfApi.getInstance().generateRandom(session, 8, new byte[8]));
        status.closeSession();
        assertEquals(0, status.session[0]);
        // Using the closed session handle gives a non-zero status code instead of an exception.
        assertNotEquals(0, SdfApi.getInstance().generateRandom(session, 8, new byte[8]));
        HandleStatus.closeDev();
        assertEquals(0, HandleStatus.phDev[0]);
    }
}
