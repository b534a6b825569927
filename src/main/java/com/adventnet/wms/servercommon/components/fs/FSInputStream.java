/*
 * Wraps another InputStream, counts the bytes read through it, and on the first close records
 * throughput, size and elapsed time to StatsDB under the given server type, storage type and
 * operation. A static counter, exposed through getStats, tracks streams opened but not yet closed.
 * Elapsed time runs from construction, so idle time between reads is included.
 */
package com.adventnet.wms.servercommon.components.fs;

import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FSInputStream extends InputStream{
    private static final Logger LOGGER = Logger.getLogger(FSInputStream.class.getName());
    
    /**
     * Thresholds for the large-or-slow log in close are more than 1,000,000,000 bytes or more than
     * 10000 ms. The unit is ms because timeTaken is a difference of currentTimeMillis values.
     */
    private static final long SIZELIMITER = 1000000000l;
    private static final long OFFSETIME = 10000l;
    private static final FSConstants.StreamType STREAMTYPE = FSConstants.StreamType.IN;
    /**
     * Raised in each constructor and lowered only in the first close, so a stream that is never
     * closed stays counted.
     */
    private static AtomicLong readProcessCount = new AtomicLong(0l);
    private FSConstants.StorageType storageType;
    
    InputStream is;
    AtomicLong size = new AtomicLong(0);
    long startTime =  System.currentTimeMillis();
    long timeTaken = startTime;
    private String opr;
    boolean isClosed = false;
    private String serverType;
    
    private static final String LOG_MSG = "SM-->[FSINSTREAM][close] largeFile/more time taken , serverType:{0}, storageType:{1}, opr:{2}, size:{3}, timetaken : {4}";
    
    public static Hashtable<String, Long> getStats(){
        Hashtable<String, Long> table = new Hashtable<>();
        table.put("readProcessCount", readProcessCount.get());
        return table;
    }
    public FSInputStream(String serverType, FSConstants.StorageType storageType, String opr, InputStream is) {
        this.serverType = serverType;
        this.opr = opr;
        this.is = is;
        this.storageType = storageType;
        readProcessCount.incrementAndGet();
    }
    
    @Override
    public void close() throws IOException {
        // A repeated close records nothing again.
        if (isClosed) {
            return;
        }
        timeTaken = System.currentTimeMillis() - startTime;
        // The first and third records compute elapsed time again instead of reusing timeTaken, so
        // they can differ from it by a few milliseconds.
        StatsDB.addData("filethroughput", serverType, storageType, STREAMTYPE, opr, 1, (System.currentTimeMillis() - startTime), size.get());
        StatsDB.addData("filethroughputsize", serverType, storageType, STREAMTYPE, opr, size.get());
        StatsDB.addData("filethroughputtime", serverType, storageType, STREAMTYPE, opr, (System.currentTimeMillis() - startTime));
        // Example: 2,000,000,000 bytes read in 3000 ms is logged because of size, and 500 bytes
        // over 12000 ms is logged because of time.
        if(size.get() > SIZELIMITER || timeTaken > OFFSETIME){
            LOGGER.log(Level.INFO, LOG_MSG, new Object[]{this.serverType, storageType, opr, size.get(), timeTaken});
        }
        // The flag and counter change before the wrapped close runs, so if that close throws, a
        // later close still returns early and nothing is counted or recorded twice.
        isClosed = true;
        readProcessCount.decrementAndGet();
        is.close(); 
        super.close();
    }
    
    @Override
    public int read() throws IOException {
        int read = is.read();
        if (read != -1) {
            size.incrementAndGet();
        }
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int len = is.read(b);
        // Math.max stops the -1 returned at end of stream from lowering the count.
        size.addAndGet(Math.max(len, 0));
        return len;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int length = is.read(b, off, len);
        size.addAndGet(Math.max(length, 0));
        return length;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are not added to size.
        return is.skip(n);
    }

    @Override
    public void mark(int readlimit) {
        is.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return is.markSupported();
    }

    @Override
    public int available() throws IOException {
        return is.available();
    }

    @Override
    public void reset() throws IOException {
        // Bytes read again after reset are counted again, so size can exceed the stream's length.
        is.reset();
    }
}
