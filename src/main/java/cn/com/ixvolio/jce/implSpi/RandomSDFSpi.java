/*
 * Fills a new array of the requested size from the service's generateRandom on one session per
 * instance, which finalize closes.
 */
package cn.com.ixvolio.jce.implSpi;

import cn.com.ixvolio.jce.JceServiceFactory;
import cn.com.ixvolio.jce.baseSpi.RandomBaseSpi;
import cn.com.ixvolio.jce.service.JceService;

public class RandomSDFSpi extends RandomBaseSpi {

    private final JceService jceService;
    public RandomSDFSpi() {
        this.jceService = JceServiceFactory.createJceService();
    }

    @Override
    protected byte[] genRandom(int count) {
        // Replaces the inherited data field on every call, and returns null instead of the array
        // whenever the service reports a nonzero status.
        data = new byte[count];
        int ret = jceService.generateRandom(count, data);
        return (ret == 0) ? data : null;
    }

    @Override
    protected void finalize() throws Throwable {
        jceService.closeSession();
        super.finalize();
    }
}
