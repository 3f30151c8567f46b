/*
 * Detects device shakes from the accelerometer by keeping a rolling window of recent samples and
 * counting how many exceed a force threshold. startListening registers this object at the fastest
 * sensor rate. Each onSensorChanged marks the sample as over or under the threshold and appends it
 * to a window that drops samples older than half a second. The listener fires once roughly three
 * quarters of a long-enough window are over. After a shake the window is emptied, so a fresh
 * window must build before the next shake can fire. Window nodes are reused through a free list
 * instead of being allocated per sample.
 */
package com.kl.drawonanyscreen;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * ShakeDetector listens for shake gestures from device accelerometer sensor.
 */
public class ShakeDetector implements SensorEventListener {
    /**
     * Limit on the acceleration magnitude in m/s². Gravity alone (about 9.8) stays under it, so a
     * device at rest never counts as over.
     */
    private int threshold = 13;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    private final SampleWindow window = new SampleWindow();
    private final OnShakeListener listener;

    public ShakeDetector(OnShakeListener listener) {
        this.listener = listener;
    }

    private boolean isOverThreshold(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Compares the squared magnitude with the squared threshold, which avoids a square root.
        // For example, (9, 9, 3) gives 81+81+9=171, which is above 169, so the sample counts as
        // over.
        return x * x + y * y + z * z > (double) threshold * threshold;
    }

    /**
     * A second call after a sensor was found returns true without registering again. It returns
     * false when the device has no accelerometer, and then nothing is registered.
     */
    public boolean startListening(SensorManager sensorManager) {
        if (accelerometer != null)
            return true;

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            this.sensorManager = sensorManager;
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        return accelerometer != null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isOverThreshold = isOverThreshold(event);

        // Sensor timestamps are in nanoseconds, matching the nanosecond constants used by the
        // window.
        long timestamp = event.timestamp;
        window.add(timestamp, isOverThreshold);

        if (window.isShakeDetected()) {
            window.clear();
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // no-op
    }

    /**
     * Pool that recycles sample nodes instead of allocating new ones.
     */
    static class NodePool {
        /**
         * Head of a singly linked stack of spare nodes. recycle pushes onto it, and obtain hands
         * out the most recently recycled node first.
         */
        private SampleNode freeList;

        SampleNode obtain() {
            SampleNode node;
            if (freeList == null) {
                node = new SampleNode();
            } else {
                node = freeList;
                freeList = node.next;
            }
            return node;
        }

        void recycle(SampleNode node) {
            node.next = freeList;
            freeList = node;
        }
    }

    static class SampleNode {
        long timestamp;
        boolean aboveThreshold;
        SampleNode next;
    }

    /**
     * Simple queue of sensor samples with the least amount of allocations as
     * possible. Uses fields of a single linked list with a pool mechanism.
     */
    static class SampleWindow {
        private SampleNode head;
        private SampleNode tail;
        private int size;
        private int aboveCount;
        private final NodePool pool = new NodePool();

        void clear() {
            while (head != null) {
                SampleNode curr = head;
                head = curr.next;
                pool.recycle(curr);
            }
            tail = null;
            size = 0;
            aboveCount = 0;
        }

        /**
         * Removes samples from the front whose timestamp is strictly before cutOff. size and
         * aboveCount are reduced to match each removed node.
         */
        void evictBefore(long cutOff) {
            // Only evict while the window holds at least 4 samples.
            while (size >= 4 && head != null && (cutOff - head.timestamp) > 0) {
                // we know this sample should be evicted
                SampleNode curr = head;
                if (curr.aboveThreshold)
                    aboveCount--;
                size--;
                head = curr.next;
                if (head == null) {
                    tail = null;
                }
                pool.recycle(curr);
            }
        }

        void add(long timestamp, boolean aboveThreshold) {
            // Drops samples older than 500 ms (500,000,000 ns) before the new one is appended.
            evictBefore(timestamp - 500000000L);

            SampleNode node = pool.obtain();
            node.timestamp = timestamp;
            node.aboveThreshold = aboveThreshold;
            // A recycled node still points to its old free-list neighbor, so next must be reset
            // before the node becomes the tail.
            node.next = null;

            if (tail != null) {
                tail.next = node;
            }
            tail = node;
            if (head == null) {
                head = node;
            }
            size++;
            if (aboveThreshold)
                aboveCount++;
        }

        boolean isShakeDetected() {
            if (tail == null || head == null) {
                return false;
            }
            // Require the window to span at least 250 ms...
            if ((tail.timestamp - head.timestamp) >= 250000000L) {
                // Enough samples are over when aboveCount reaches half plus a quarter of size,
                // rounded down. Size 8 needs 4+2=6, and size 5 needs 2+1=3.
                return aboveCount >= (size >> 1) + (size >> 2);
            }
            return false;
        }
    }

    public interface OnShakeListener {
        void onShake();
    }
}
