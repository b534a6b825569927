/*
 * Each node is a named entry in a tree built top-down. The constructor links a new node into its
 * parent's ordered child map, so a node is reached only through its parent. Leaf counters are
 * atomic, and incrementCount stamps lastTouchTime so readers can tell idle nodes. The child map is
 * guarded by its own monitor.
 */
package com.adventnet.wms.servercommon.dependencymatrix;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A node of the dependency matrix. A node made with a parent is added to the parent's children
 * under its name; leaf nodes count calls, which DMTree reads and resets each minute.
 */
public class DMTreeNode {

    private final String name;
    private final String description;
    private final boolean leafNode;
    private final LinkedHashMap<String, DMTreeNode> childNodes = new LinkedHashMap<>();
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong executionTime = new AtomicLong();
    /**
     * Zero until the first incrementCount, then set from the wall clock on each call.
     */
    private volatile long lastTouchTime;
    private volatile List<String> uiOrderForChildren;

    public DMTreeNode(String name, DMTreeNode parent) {
        this(name, null, parent, false);
    }

    public DMTreeNode(String name, String description, DMTreeNode parent) {
        this(name, description, parent, false);
    }

    public DMTreeNode(String name, String description, DMTreeNode parent, boolean leafNode) {
        this.name = name;
        this.description = description;
        this.leafNode = leafNode;
        // Registration holds the parent's map lock; a second child with the same name replaces the
        // first in the map and keeps the first one's insertion position.
        if (parent != null) {
            synchronized (parent.childNodes) {
                parent.childNodes.put(name, this);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isLeafNode() {
        return leafNode;
    }

    public long getLastTouchTime() {
        return lastTouchTime;
    }

    public void incrementCount() {
        incrementCount(1);
    }

    public void incrementCount(long by) {
        count.addAndGet(by);
        // The count is added before the time is stamped, and the two are not updated as one atomic
        // step.
        lastTouchTime = System.currentTimeMillis();
    }

    public long getCount() {
        return count.get();
    }

    public long getExecutionTime() {
        return executionTime.get();
    }

    public long getCountAndResetIfAllowed() {
        // getAndSet returns the count and zeroes it in one atomic step, so an increment that races
        // the read shows up in the next read and is never lost.
        return count.getAndSet(0);
    }

    public long getExecutionTimeAndResetIfAllowed() {
        return executionTime.getAndSet(0);
    }

    public boolean hasChildNodes() {
        synchronized (childNodes) {
            return !childNodes.isEmpty();
        }
    }

    /**
     * The live map; callers that iterate it hold its lock.
     */
    public LinkedHashMap<String, DMTreeNode> getChildNodes() {
        return childNodes;
    }

    public boolean hasChild(String childName) {
        synchronized (childNodes) {
            return childNodes.containsKey(childName);
        }
    }

    public DMTreeNode getChild(String childName) {
        synchronized (childNodes) {
            return childNodes.get(childName);
        }
    }

    public List<String> getUiOrderForChildren() {
        return uiOrderForChildren;
    }

    public void setUiOrderForChildren(String... names) {
        // Stored as a fixed-size list over the given array; it is not checked against the actual
        // children.
        uiOrderForChildren = Arrays.asList(names);
    }

    @Override
    public String toString() {
        return name;
    }
}
