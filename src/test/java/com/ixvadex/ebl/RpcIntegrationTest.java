/*
 * Checks the "java" integration type on both paths: an instance from getHardInstanceEx without any
 * global init, and the global init with the same configuration. After destroy, the global
 * instance's calls fail.
 */
package com.ixvadex.ebl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.ixvolio.jce.exception.EblHsmException;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import testsupport.Sm2Support;

/**
 * The integration type "java", served here by the rpc stand-in in stubs/java.
 */
class RpcIntegrationTest {
    private static final byte[] JSON = "{\"name\":\"sdf-stand-in\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    void javaTypeReachesTheDevice() {
        byte[] data = "rpc data".getBytes(StandardCharsets.UTF_8);
        // getHardInstanceEx with only the configuration works before any global init.
        assertArrayEquals(Sm2Support.sm3(data), EblHsmEx.getHardInstanceEx(JSON).sm3Bytes(data));

        EblHsmEx.initEblHsmExWithConfigEx(JSON, "java");
        EblHsmEx hsm = EblHsmEx.getHardInstance();
        assertArrayEquals(Sm2Support.sm3(data), hsm.sm3Bytes(data));
        assertEquals(8, hsm.generateRandom(8).length);
        EblHsmEx.destroyEblHsm();
        // The instance taken before destroyEblHsm fails once the device is closed.
        assertThrows(EblHsmException.class, () -> hsm.generateRandom(8));
    }
}
