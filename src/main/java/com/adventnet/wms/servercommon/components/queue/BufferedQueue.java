/*
 * Items keep FIFO order across three places: head in memory, then the files by ascending number,
 * then tail in memory. add fills head only while nothing is queued behind it; otherwise it fills
 * tail and spills tail to a new file when it reaches inMemoryCount. get refills an empty head from
 * the lowest file, or from tail once no files remain. All public methods lock the queue, and get
 * waits on it for add's notifyAll.
 */
package com.adventnet.wms.servercommon.components.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A FIFO queue that keeps inMemoryCount items in memory at its head; the items beyond are written,
 * inMemoryCount at a time, to numbered files "NAME-N.bq" in dir (the items are Serializable), so
 * they survive a restart. With recover, the files of an earlier run are taken up at start;
 * without, they are deleted.
 */
public class BufferedQueue {

    private static final Logger LOGGER = Logger.getLogger(BufferedQueue.class.getName());

    private final File dir;
    private final String name;
    private final int inMemoryCount;
    private final String module;
    private final String subModule;
    private final LinkedList<Object> head = new LinkedList<>();
    private final LinkedList<Object> tail = new LinkedList<>();
    /**
     * Maps file number to item count, sorted so the oldest file is read first.
     */
    private final TreeMap<Long, Integer> files = new TreeMap<>();
    private long nextFile;
    private int size;
    private long createdFiles, processedFiles, saveToFileTime, loadFromFileTime;

    public BufferedQueue(String dir, String name, int inMemoryCount, boolean recover, String module, String subModule) {
        this.dir = new File(dir);
        this.name = name;
        this.inMemoryCount = Math.max(1, inMemoryCount);
        this.module = module;
        this.subModule = subModule;
        this.dir.mkdirs();
        BQInventory.add(this);
        File[] old = this.dir.listFiles((d, file) -> file.startsWith(name + "-") && file.endsWith(".bq"));
        for (File file : old == null ? new File[0] : old) {
            // Takes the number between NAME- and .bq: name q and file q-12.bq give 12.
            long number = Long.parseLong(file.getName().substring(name.length() + 1, file.getName().length() - 3));
            if (recover) {
                int count = read(number).size();
                files.put(number, count);
                size += count;
                // New files are numbered past the highest file found, so they sort after the
                // recovered ones.
                nextFile = Math.max(nextFile, number + 1);
            } else {
                file.delete();
            }
        }
    }

    public synchronized boolean add(Object item) {
        // Going to head only when files and tail are empty keeps a new item from passing older
        // ones stored behind head.
        if (files.isEmpty() && tail.isEmpty() && head.size() < inMemoryCount) {
            head.add(item);
        } else {
            tail.add(item);
            if (tail.size() >= inMemoryCount) {
                write();
            }
        }
        size++;
        notifyAll();
        return true;
    }

    /**
     * The oldest item, waiting up to waitMillis for one; null when none came.
     */
    public synchronized Object get(long waitMillis) {
        long until = System.currentTimeMillis() + waitMillis;
        // The loop recomputes the time left, so a wakeup with nothing queued waits out the rest. A
        // waitMillis of 0 or less returns null at once when the queue is empty.
        while (size == 0) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (head.isEmpty()) {
            // Files hold items older than tail. For example, with inMemoryCount 3 and items a to g
            // added: head holds a to c, file 0 holds d to f, tail holds g. g comes out only after
            // file 0 is read.
            if (!files.isEmpty()) {
                long number = files.pollFirstEntry().getKey();
                head.addAll(read(number));
                // Deleted once its items are in memory, so a restart after this point does not
                // recover them.
                new File(dir, name + "-" + number + ".bq").delete();
            } else {
                head.addAll(tail);
                tail.clear();
            }
        }
        size--;
        return head.poll();
    }

    public synchronized int size() {
        return size;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized void dropAll() {
        head.clear();
        tail.clear();
        // Deletes every file on disk but keeps the stats counters.
        for (Long number : files.keySet()) {
            new File(dir, name + "-" + number + ".bq").delete();
        }
        files.clear();
        size = 0;
    }

    /**
     * The figures of its files: created and processed, the ms spent writing and reading them,
     * and the ones remaining.
     */
    synchronized long[] getFileStats() {
        return new long[]{createdFiles, processedFiles, saveToFileTime, loadFromFileTime, files.size()};
    }

    String getComponent() {
        return module;
    }

    String getName() {
        return subModule + "_" + name;
    }

    /**
     * Runs under add's lock. If writing fails, tail and files stay as they were, so the items
     * remain in memory and the next add tries again under a new number.
     */
    private void write() {
        long number = nextFile++;
        long start = System.currentTimeMillis();
        createdFiles++;
        try (ObjectOutputStream stream = new ObjectOutputStream(new FileOutputStream(new File(dir, name + "-" + number + ".bq")))) {
            stream.writeObject(new ArrayList<>(tail));
            files.put(number, tail.size());
            tail.clear();
            saveToFileTime += System.currentTimeMillis() - start;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "BQ --> [" + module + "/" + subModule + "] could not write " + name + "-" + number + " in " + dir + ", kept in memory", e);
        }
    }

    private ArrayList<Object> read(long number) {
        long start = System.currentTimeMillis();
        try (ObjectInputStream stream = new ObjectInputStream(new FileInputStream(new File(dir, name + "-" + number + ".bq")))) {
            ArrayList<Object> items = (ArrayList<Object>) stream.readObject();
            processedFiles++;
            loadFromFileTime += System.currentTimeMillis() - start;
            return items;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "BQ --> [" + module + "/" + subModule + "] could not read " + name + "-" + number + " in " + dir, e);
            // A failed read yields an empty list, so the caller gets no items from that file.
            return new ArrayList<>();
        }
    }
}
