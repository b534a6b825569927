/*
 * Buffers byte arrays in a fixed number of in-memory slots and, when every slot is full, writes
 * the whole slot array to a numbered file in a directory so that data beyond memory capacity is
 * kept on disk. Files are named with the given prefix, an integer counter and ".txt". The counter
 * fileend is the next number to write and filestart the next to read, so get hands back spilled
 * files oldest first and only then drains memory. On construction the counters are recovered from
 * matching files already in the directory, so files left by an earlier run are read back. Every
 * method except the constructor is synchronized on the instance.
 */
package com.adventnet.wms.servercommon.stats.influx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class provides in-memory queueing capability. If the queue size exceeds
 * the requirement then in-memory data saved to file and resets the in-memory
 * memory.
 *
 * The data stored to file will be retrieved based on the FIFO method.
 */
public class BBQueue
{

    /**
     * Slots are filled in order from index 0; writepos is the next free slot, and every slot from
     * writepos on is null after a reset.
     */
    private byte inQ[][];
    private int writepos = 0;
    private int qSize = -1;

    /**
     * Running total of bytes in the filled slots; purgeInQ uses it to size the single array it
     * returns.
     */
    private int qdatalen = 0;

    /**
     * Pending files are those numbered filestart up to fileend - 1, so equal values mean nothing
     * is spilled.
     */
    private int filestart = 0;
    private int fileend = 0;

    private String fileName = null;

    private File directory = null;

    /**
     * The directory is created when missing, and the constructor throws if it still does not
     * exist, since the queue could not spill without it.
     */
    BBQueue(String strDir, String fileName, int qSize)
    {
        this.qSize = qSize;
        inQ = new byte[qSize][];
        this.directory = new File(strDir + File.separator);

        if (!directory.isDirectory())
        {
            directory.mkdirs();
        }
        if (!directory.exists())
        {
            throw new IllegalArgumentException(strDir + " temp directory does not exist");
        }
        this.fileName = fileName;
        // Runs after fileName is set because the directory scan matches on that prefix.
        resetFileCounts();
    }

    /**
     * Returns false, without storing data, only when five file writes in a row fail. Each attempt
     * takes a fresh file number, so two failures followed by a success raise fileend by 3. The
     * failed files are deleted and later skipped by get as unreadable.
     */
    synchronized boolean add(byte[] data) {

        if (writepos >= qSize)
        {
            //save the in-memory data to file.
            int tryCount = 0;
            //up to 5 attempts, each attempt uses a new file
            while (tryCount < 5 && !saveToFile(inQ, getNextWriteFile()))
            {
                tryCount++;
            }
            // tryCount can only reach 5 when every save failed, because a successful save ends the
            // loop with tryCount at most 4.
            if (tryCount == 5)
            {
                return false;
            }
            this.resetInQ();
        }

        inQ[writepos] = data;

        qdatalen += data.length;

        writepos++;

        return true;
    }

    /**
     * Writes one entry to a file of its own without touching the slots. Because it takes the next
     * file number, it is read after earlier files but before anything still in memory.
     */
    synchronized boolean addToNewFile(byte[] data)
    {
        byte[][] temp = new byte[1][];
        temp[0] = data;
        return saveToFile(temp, getNextWriteFile());
    }

    /**
     * A file that cannot be read yields null, so the loop moves to the next number until one gives
     * data or none remain. An empty file returns a zero-length array, not null. With nothing
     * stored at all, purgeInQ returns an empty array, so the result is never null.
     */
    synchronized byte[] get() {
        byte[] data = null;

        if (fileend > filestart)
        {
            data = getFileContent(getNextReadFile());
            while (data == null && fileend > filestart)
            {
                //if the file could not be read
                data = getFileContent(getNextReadFile());
            }
        }
        if (data == null)
        {
            data = this.purgeInQ();
        }
        return data;
    }

    /**
     * Concatenates slots 0 to writepos - 1 in insertion order, so entries of 3 and 5 bytes give
     * one 8-byte array with the 3-byte entry first, then empties memory.
     */
    private synchronized byte[] purgeInQ()
    {
        byte data[] = new byte[qdatalen];
        int len = 0;
        int pos = 0;
        for (int i = 0; i < writepos; i++)
        {
            len = inQ[i].length;
            System.arraycopy(inQ[i], 0, data, pos, len);
            pos += len;
        }
        resetInQ();
        return data;
    }

    private synchronized void resetInQ()
    {
        inQ = new byte[qSize][];
        writepos = 0;
        qdatalen = 0;
    }

    /**
     * Whatever is still in memory goes to a file that the counter scan finds on the next
     * construction; the save result is not checked.
     */
    synchronized void close() {
        if (writepos > 0) //There is something to write
        {
            saveToFile(inQ, getNextWriteFile());
        }
        inQ = null;
    }

    /**
     * With prefix "q" and fileend 7 this gives "q7.txt" and leaves fileend at 8.
     */
    private synchronized File getNextWriteFile()
    {
        File file = new File(this.directory, this.fileName + "" + this.fileend + ".txt");
        this.fileend++;
        return file;
    }

    private synchronized File getNextReadFile()
    {
        File file = new File(directory, fileName + "" + this.filestart + ".txt");
        this.filestart++;
        return file;
    }

    synchronized boolean isEmpty()
    {
        return writepos <= 0 && fileend <= filestart;
    }

    /**
     * Counts every pending file as a full qSize entries, so qSize 100, two pending files and
     * writepos 5 give 205, even when a file came from addToNewFile.
     */
    synchronized int size()
    {
        return this.writepos + (this.fileend - this.filestart) * this.qSize;
    }

    //Utility Methods
    private synchronized boolean saveToFile(byte[][] data, File file)
    {
        FileOutputStream fout = null;
        try
        {
            fout = new FileOutputStream(file);
            for (int i = 0; i < data.length; i++)
            {
                try
                {
                    if (data[i] != null)
                    {
                        fout.write(data[i]);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A partly written file is not left to be read as data.
            file.delete();
            return false;
        }
        finally
        {
            try
            {
                if (fout != null)
                {
                    fout.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            fout = null;
        }
        return true;
    }

    /**
     * The whole file is read in one call sized by available(). The file is then deleted whether or
     * not reading succeeded, so each file is consumed at most once.
     */
    private synchronized byte[] getFileContent(File file)
    {
        FileInputStream fin = null;
        byte[] data = null;
        try
        {
            fin = new FileInputStream(file);
            data = new byte[fin.available()];
            fin.read(data);
        }
        catch (Exception e)
        {
            // A file that could not be read gives no data rather than a zero-filled array.
            data = null;
        }
        finally
        {
            try
            {
                if (fin != null)
                {
                    fin.close();
                }
                deleteFile(file);
            }
            catch (Exception e) //No need to handle again
            {
            }
        }
        return data;
    }

    private synchronized void deleteFile(File file)
    {
        if (file.exists())
        {
            file.delete();
        }
    }

    /**
     * Strips the prefix and the last four characters from each matching name and parses the rest
     * as an integer; names that fail to parse are ignored. Files q3, q4 and q9 give filestart 3
     * and fileend 10, and get skips the missing 5 to 8. With no match both counters stay 0.
     */
    private synchronized void resetFileCounts()
    {
        int min = -1;
        int max = -1;
        File[] fileList = directory.listFiles();
        for (int i = 0; i < fileList.length; i++)
        {
            String currFile = fileList[i].getName();

            if (currFile.startsWith(fileName))
            {
                try
                {
                    String baseName = currFile.substring(fileName.length(), (currFile.length() - 4));
                    int currVal = Integer.parseInt("" + baseName);
                    if (currVal <= min || min == -1)
                    {
                        min = currVal;
                    }
                    if (currVal >= max || max == -1)
                    {
                        max = currVal + 1;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        if (min != -1)
        {
            filestart = min;
        }
        if (max != -1)
        {
            fileend = max;
        }
    }

}
