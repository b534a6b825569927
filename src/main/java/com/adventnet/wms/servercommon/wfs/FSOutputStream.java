/*
 * Wraps an OutputStream to count the bytes written and, on the first close, report the count and
 * elapsed time to StatsDB for the given server type, storage type and operation. A static counter
 * tracks streams opened but not yet closed, and getStats exposes it.
 */
package com.adventnet.wms.servercommon.wfs;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

class FSOutputStream extends OutputStream {

    private static final Logger LOGGER = Logger.getLogger(FSOutputStream.class.getName());
    /**
     * A close that wrote more than this many bytes, or took longer than OFFSETIME milliseconds, is
     * logged.
     */
    private static final long SIZELIMITER = 1000000000L;
    private static final long OFFSETIME = 10000L;
    private static final WFSConstants.StreamType STREAMTYPE = WFSConstants.StreamType.OUT;

    private static final String LOG_MSG = "SM-->[FSOSTREAM][close] largeFile/more time taken , serverType:{0}, storageType:{1}, opr:{2}, size:{3}, timetaken : {4}";

    /**
     * Shared by all instances: raised in the constructor and lowered once per instance on its
     * first close, so a stream that is never closed stays counted.
     */
    private static AtomicLong writeProcessCount = new AtomicLong(0L);

    private String serverType;

    private WFSConstants.StorageType storageType;

    private String opr;

    OutputStream os;

    AtomicLong size = new AtomicLong(0L);

    /**
     * Timing starts at construction, so the reported time covers the whole life of the stream, not
     * just the writes.
     */
    long startTime = System.currentTimeMillis();

    long timeTaken = startTime;

    boolean isClosed = false;

    public FSOutputStream(String serverType, WFSConstants.StorageType storageType, String opr, OutputStream os) {
        this.serverType = serverType;
        this.opr = opr;
        this.os = os;
        this.storageType = storageType;
        writeProcessCount.incrementAndGet();
    }

    @Override
    public void write(int b) throws IOException {
        os.write(b);
        size.incrementAndGet();

    }

    @Override
    public void write(byte b[]) throws IOException {
        size.addAndGet(b.length);
        os.write(b);
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException {
        os.write(b, off, len);
        size.addAndGet(len);
    }

    @Override
    public void flush() throws IOException {
        os.flush();
    }

    @Override
    public void close() throws IOException {
        // A repeated close records nothing again.
        if (isClosed) {
            return;
        }
        timeTaken = System.currentTimeMillis() - startTime;
        StatsDB.addData("filethroughput", this.serverType, this.storageType, STREAMTYPE, this.opr, 1, System.currentTimeMillis() - startTime, size.get());
        StatsDB.addData("filethroughputsize", this.serverType, this.storageType, STREAMTYPE, this.opr, size.get());
        StatsDB.addData("filethroughputtime", this.serverType, this.storageType, STREAMTYPE, this.opr, System.currentTimeMillis() - startTime);
        // Either bound alone triggers the log: 2,000,000,000 bytes in 3000 ms logs on size, while
        // 10 bytes in 12000 ms logs on time.
        if ((size.get() > SIZELIMITER) || (timeTaken > OFFSETIME)) {
            LOGGER.log(Level.INFO, LOG_MSG, new Object[]{serverType, storageType, opr, size.get(), timeTaken});
        }
        // The stream is marked closed and uncounted before the wrapped stream is closed, so an
        // exception from it does not leave the counter raised or let a retry record stats twice.
        isClosed = true;
        writeProcessCount.decrementAndGet();
        os.close();
        super.close();
    }

    /**
     * Builds a fresh table on each call holding the current open-stream count.
     */
    public static Hashtable<String, Long> getStats() {
        Hashtable<String, Long> table = new Hashtable<String, Long>();
        table.put("writeProcessCount", writeProcessCount.get());
        return table;
    }
}
