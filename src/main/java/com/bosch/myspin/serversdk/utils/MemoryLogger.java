/*
 * Samples Java and native heap figures once per second on a named Timer thread that starts in the
 * constructor. Each sample is logged as one verbose line under the tag MySpin:MEM. destroy stops
 * sampling for good.
 */
package com.bosch.myspin.serversdk.utils;

import android.os.Debug;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MemoryLogger {
    private static final long SAMPLE_PERIOD_MS = 1000;

    private Timer timer;

    /**
     * All values are in bytes. The -1 defaults are always overwritten before a sample is logged.
     */
    private class MemoryInfo {
        private long maxHeap = -1;

        private long heapSize = -1;

        private long heapAllocated = -1;

        private long nativeHeapSize = -1;

        private long nativeHeapAllocated = -1;

        private long totalHeap = -1;

        private long totalAllocated = -1;
    }

    /**
     * sampleTask is a field initializer, so it is already set when this body schedules it, even
     * though it is declared below. The first sample runs at once.
     */
    public MemoryLogger() {
        timer = new Timer("MemoryLogTimer");
        timer.scheduleAtFixedRate(sampleTask, 0, SAMPLE_PERIOD_MS);
    }

    private TimerTask sampleTask = new TimerTask() {
        @Override
        public void run() {
            MemoryInfo info = new MemoryInfo();
            Runtime runtime = Runtime.getRuntime();
            info.maxHeap = runtime.maxMemory();
            info.heapSize = runtime.totalMemory();
            // Used heap is the current heap size minus its free part, e.g. 64 MB total with 16 MB
            // free gives 48 MB.
            info.heapAllocated = runtime.totalMemory() - runtime.freeMemory();
            info.nativeHeapSize = Debug.getNativeHeapSize();
            info.nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
            info.totalHeap = info.heapSize + info.nativeHeapSize;
            info.totalAllocated = info.heapAllocated + info.nativeHeapAllocated;
            logMemory(info);
        }
    };

    /**
     * A cancelled Timer cannot be scheduled again, so this instance never logs again after
     * destroy.
     */
    public void destroy() {
        sampleTask.cancel();
        timer.cancel();
    }

    private void logMemory(final MemoryInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append("MemInfo(");
        sb.append("Heap: ").append(info.heapSize).append(", ");
        sb.append("Alloc: ").append(info.heapAllocated).append(",");
        sb.append("NativeHeap: ").append(info.nativeHeapSize).append(",");
        sb.append("NativeAlloc: ").append(info.nativeHeapAllocated).append(", ");
        sb.append("TotalHeap: ").append(info.totalHeap).append(", ");
        sb.append("TotalAlloc: ").append(info.totalAllocated).append(", ");
        sb.append("MaxHeap: ").append(info.maxHeap).append(")");
        Log.v("MySpin:MEM", sb.toString());
    }
}
