/*
 * Holds bytes received from the device in a fixed-size array, filling from index 0 and tracking
 * the filled length in position. Callers append with put, look at the head with peek, and consume
 * from the head with get or removeBytes, which shift the remaining bytes down so unread data
 * always starts at index 0.
 */
package com.quatanex.btsdk;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

class DataBuffer {
    private byte[] dBuffer;
    private int position;
    private final ReentrantLock lock;

    protected DataBuffer(int maxSize) {
        dBuffer = new byte[maxSize];
        lock = new ReentrantLock();
        reset();
    }

    protected boolean hasData() {
        return (position > 0);
    }

    protected void reset() {
        position = 0;
    }

    protected void removeBytes(int count) {
        lock.lock();
        try {
            if (count <= 0) return;
            if (count >= position) position = 0;
            else {
                byte[] data = Arrays.copyOfRange(dBuffer, count, position);
                System.arraycopy(data, 0, dBuffer, 0, data.length);
                position = data.length;
            }
        } finally {
            lock.unlock();
        }
    }

    protected int getPosition() {
        return position;
    }

    /**
     * There is no capacity check: if position plus length exceeds the constructor's maxSize,
     * arraycopy throws IndexOutOfBoundsException and position stays unchanged.
     */
    protected void put(byte[] buffer, int length) {
        lock.lock();
        try {
            System.arraycopy(buffer, 0, dBuffer, position, length);
            position += length;
        } finally {
            lock.unlock();
        }
    }

    /**
     * For example, with position 10, get(4) returns bytes 0-3, moves bytes 4-9 to the front and
     * leaves position 6; asking for more than position empties the buffer.
     */
    protected byte[] get(int maxLength) {
        if (maxLength <= 0) return null;
        int bytesToRead = Math.min(maxLength, position);
        byte[] result = new byte[bytesToRead];
        lock.lock();
        try {
            System.arraycopy(dBuffer, 0, result, 0, bytesToRead);
            if (bytesToRead < position) System.arraycopy(dBuffer, bytesToRead, dBuffer, 0, position - bytesToRead);
            position -= bytesToRead;
        } finally {
            lock.unlock();
        }
        return result;
    }

    protected byte[] peek(int maxLength) {
        int bytesToRead = Math.min(maxLength, position);
        byte[] result = new byte[bytesToRead];
        lock.lock();
        try {
            System.arraycopy(dBuffer, 0, result, 0, bytesToRead);
        } finally {
            lock.unlock();
        }
        return result;
    }
}
