/*
 * Checks that a MemoryLogger, once constructed, writes entries under the "MySpin:MEM" tag by
 * itself, keeps adding them over time, and adds none after destroy().
 */
package com.bosch.myspin.serversdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MemoryLoggerTest {

    @Test
    public void logsUntilDestroyed() throws InterruptedException {
        MemoryLogger logger = new MemoryLogger();
        // Polls every 20 ms for up to five seconds for the first entry; if none arrives, get(0)
        // below throws on the empty list.
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("MySpin:MEM").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("MySpin:MEM").get(0).msg.startsWith("MemInfo(Heap: "));

        Thread.sleep(1500);
        assertTrue(ShadowLog.getLogsForTag("MySpin:MEM").size() > 1);
        logger.destroy();
        // The short pause lets an entry already under way land before counting, so the final
        // comparison sees only entries written after destroy().
        Thread.sleep(100);
        int logged = ShadowLog.getLogsForTag("MySpin:MEM").size();
        Thread.sleep(1500);
        assertEquals(logged, ShadowLog.getLogsForTag("MySpin:MEM").size());
    }
}
