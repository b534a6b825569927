/*
 * Keeps a static tree of named counters under five category nodes and turns it into per-minute
 * snapshots written to StatsDB. Callers grow or count the tree through the category getters,
 * addNetworkData and addThreadOperationsStats. startProcessing starts two endless threads: one, on
 * each minute boundary, maps the whole tree while resetting leaf counters and queues the map; the
 * other, two seconds after each boundary, writes the queue head's leaves to StatsDB and marks it
 * statpunched. Both threads and getDataForPreviousMinute share QUEUE under its own lock. Each call
 * to startProcessing starts two more threads.
 */
package com.adventnet.wms.servercommon.dependencymatrix;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitor;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMTree {

    private static final Logger LOGGER = Logger.getLogger(DMTree.class.getName());
    /**
     * Keys of the maps buildMap produces: leaves carry count, execTime and lastTouchTime, inner
     * nodes carry children and optionally uiOrder.
     */
    private static final String MAP_KEY_NODE_NAME = "nodeName"
                              , MAP_KEY_NODE_DESCRIPTION = "nodeDescription"
                              , MAP_KEY_NODE_COUNT = "count"
                              , MAP_KEY_NODE_EXEC_TIME = "execTime"
                              , MAP_KEY_CHILDREN = "children"
                              , MAP_KEY_LAST_TOUCH_TIME = "lastTouchTime"
                              , MAP_KEY_ORDER = "uiOrder";


    /**
     * Names of the five category nodes under the root, plus the two direction nodes addNetworkData
     * creates under network.
     */
    private static final String NODE_KEY_NETWORK = "network"
                              , NODE_KEY_WMS_COMPONENTS = "wms_components"
                              , NODE_KEY_OPERATIONS = "operations"
                              , NODE_KEY_TP_COMPONENTS = "tp_components"
                              , NODE_KEY_CUSTOM_COMPONENTS = "custom_components"
                              , INCOMING = "incoming"
                              , OUTGOING = "outgoing"
    ;

    /**
     * The category nodes are built with ROOT_NODE as parent when the class loads, before any
     * caller can add to them.
     */
    private static final DMTreeNode ROOT_NODE = new DMTreeNode("dmtree_root", "root node for dependency matrix tree", null)
                                  , NETWORK_NODE = new DMTreeNode(NODE_KEY_NETWORK, null, ROOT_NODE)
                                  , WMS_COMPONENT_NODE = new DMTreeNode(NODE_KEY_WMS_COMPONENTS, null, ROOT_NODE)
                                  , OPERATIONS_NODE = new DMTreeNode(NODE_KEY_OPERATIONS, null, ROOT_NODE)
                                  , TP_COMPONENT_NODE = new DMTreeNode(NODE_KEY_TP_COMPONENTS, null, ROOT_NODE)
                                  , CUSTOM_COMPONENTS_NODE = new DMTreeNode(NODE_KEY_CUSTOM_COMPONENTS, null, ROOT_NODE);

    /**
     * Minute snapshots, oldest first; every read and write synchronizes on QUEUE itself. The
     * snapshot thread appends and drops stale heads, and the stats thread peeks at the head and
     * marks it.
     */
    private static final LinkedList<Map<String, Object>> QUEUE = new LinkedList<>();

    public static DMTreeNode getWMSComponentNode() {
        return WMS_COMPONENT_NODE;
    }
    public static DMTreeNode getNetworkNode() {
        return NETWORK_NODE;
    }
    public static DMTreeNode getOperationsNode() {
        return OPERATIONS_NODE;
    }
    public static DMTreeNode getTPComponentNode() {
        return TP_COMPONENT_NODE;
    }
    public static DMTreeNode getCustomComponentsNode() {
        return CUSTOM_COMPONENTS_NODE;
    }

    /**
     * The lenient default Calendar rolls second 60 over into the next minute, so at 10:15:42.300
     * this returns 10:16:00.000; subtracting 60000 gives the start of the current minute.
     */
    private static long getNextMinuteMillis()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 60);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static Map<String, Object> getDMMap(DMTreeNode node, boolean shouldReset)
    {
        return buildMap(node, shouldReset);
    }

    /**
     * Recursively copies a node into a map: a leaf gets its counters, reset as they are read when
     * shouldReset is true; a node with children gets a list holding one map per child; any other
     * node gets a null children entry. Null input gives null.
     */
    private static Map<String, Object> buildMap(DMTreeNode node, boolean shouldReset)
    {
            if(node == null)
            {
                return null;
            }
            Map<String, Object> storeMap = new HashMap<>();
            storeMap.put(MAP_KEY_NODE_NAME, node.getName());
            storeMap.put(MAP_KEY_NODE_DESCRIPTION, node.getDescription());
            if(node.isLeafNode())
            {
                storeMap.put(MAP_KEY_LAST_TOUCH_TIME, node.getLastTouchTime());
                if(shouldReset)
                {
                    storeMap.put(MAP_KEY_NODE_COUNT, node.getCountAndResetIfAllowed());
                    storeMap.put(MAP_KEY_NODE_EXEC_TIME, node.getExecutionTimeAndResetIfAllowed());
                }
                else
                {
                    storeMap.put(MAP_KEY_NODE_COUNT, node.getCount());
                    storeMap.put(MAP_KEY_NODE_EXEC_TIME, node.getExecutionTime());
                }
            }
            else if(node.hasChildNodes())
            {
                if(!CommonUtil.isEmpty(node.getUiOrderForChildren()))
                {
                    storeMap.put(MAP_KEY_ORDER, node.getUiOrderForChildren());
                }
                ArrayList<Map<String,Object>> childList;
                if(storeMap.containsKey(MAP_KEY_CHILDREN) && !CommonUtil.isEmpty((ArrayList) storeMap.get(MAP_KEY_CHILDREN)))
                {
                    childList = (ArrayList) storeMap.get(MAP_KEY_CHILDREN);
                }
                else
                {
                    childList = new ArrayList<>();
                }
                storeMap.put(MAP_KEY_CHILDREN, childList);

                Set<Map.Entry<String, DMTreeNode>> childNodeSet;
                LinkedHashMap<String, DMTreeNode> childNodes = node.getChildNodes();
                // Copies the entries under the child map's lock so a concurrent addition cannot
                // disturb the loop below; because the copy is a HashSet, the child list follows
                // hash order, not insertion order.
                synchronized (childNodes) {
                    childNodeSet = new HashSet<>(childNodes.entrySet());
                }
                for(Map.Entry<String, DMTreeNode> childNode : childNodeSet)
                {
                    try
                    {
                        // A failure in one child is logged and that child is left out, while its
                        // siblings are still mapped.
                        childList.add(buildMap(childNode.getValue(), shouldReset));
                    }
                    catch (Exception ex)
                    {
                        LOGGER.log(Level.SEVERE, "DEPENDENCY_MATRIX --> error while building map for childnode from parent --> " + node + " --> ", ex);
                    }
                }
            }
            else
            {
                storeMap.put(MAP_KEY_CHILDREN, null);
            }
            return storeMap;
    }

    /**
     * Builds a $-joined path of node names from a subcomponent's child down to each leaf and
     * writes one StatsDB row per leaf, tagged with component and subcomponent and holding the
     * leaf's count and execTime. Each call deletes exactly what it appended, so the builder
     * returns to its entry state and siblings share the prefix. Example: a map a with leaves b and
     * c writes the paths a$b and a$c.
     */
    private static void generateAndPunchStat(String component, String subComponent, StringBuilder statInfo, Map<String, Object> map)
    {
        // Measured first so the matching delete can strip this name and, for inner nodes, its $
        // separator.
        int keyLen = ((String) map.get(MAP_KEY_NODE_NAME)).length();
        statInfo.append(map.get(MAP_KEY_NODE_NAME));
        if(map.containsKey(MAP_KEY_CHILDREN) && !CommonUtil.isEmpty((ArrayList) map.get(MAP_KEY_CHILDREN)))
        {
            statInfo.append("$");
            for(Map<String, Object> child : (ArrayList<Map<String, Object>>)(ArrayList)map.get(MAP_KEY_CHILDREN))
            {
                generateAndPunchStat(component, subComponent, statInfo, child);
            }
            statInfo.delete(statInfo.length() - (keyLen + 1), statInfo.length());
        }
        else
        {
            StatsDB.addData("overall_dependencymatrix", DC.getCluster(), DC.getServertype(), component, subComponent, statInfo.toString(), map.get(MAP_KEY_NODE_COUNT), map.get(MAP_KEY_NODE_EXEC_TIME));
            statInfo.delete(statInfo.length() - (keyLen), statInfo.length());
        }
    }

    /**
     * Walks three levels under the root: each category is the component and each of its children a
     * subcomponent. A subcomponent with no children is written as one row with path "-"; otherwise
     * each of its children starts a path for generateAndPunchStat. Categories without children
     * write nothing.
     */
    private static void punchInStats(Map<String, Object> dmMap)
    {

        if(dmMap == null)
        {
            return;
        }

        //Generating stats
        StringBuilder statinfo = new StringBuilder();
        for(Map<String, Object> nodeMap : (ArrayList<Map<String, Object>>)(ArrayList)dmMap.get(MAP_KEY_CHILDREN))
        {
            String component = (String) nodeMap.get(MAP_KEY_NODE_NAME);
            if(!nodeMap.containsKey(MAP_KEY_CHILDREN) || CommonUtil.isEmpty((ArrayList) nodeMap.get(MAP_KEY_CHILDREN)))
            {
                continue;
            }
            for(Map<String, Object> child : (ArrayList<Map<String, Object>>)(ArrayList) nodeMap.get(MAP_KEY_CHILDREN))
            {
                String subComponent = String.valueOf(child.get(MAP_KEY_NODE_NAME));
                if(!child.containsKey(MAP_KEY_CHILDREN) || CommonUtil.isEmpty((ArrayList) child.get(MAP_KEY_CHILDREN)))
                {
                    StatsDB.addData("overall_dependencymatrix", DC.getCluster(), DC.getServertype(), component, subComponent, "-", child.get(MAP_KEY_NODE_COUNT), child.get(MAP_KEY_NODE_EXEC_TIME));
                }
                else
                {
                    for(Map<String, Object> componentChild : (ArrayList<Map<String, Object>>)(ArrayList) child.get(MAP_KEY_CHILDREN))
                    {
                        // Starts each path from an empty builder.
                        statinfo.setLength(0);
                        generateAndPunchStat(component, subComponent, statinfo, componentChild);
                    }
                }
            }
        }
    }

    /**
     * Built without resetting any counter of the tree.
     */
    public static Map<String, Object> getDataForCurrentMinute()
    {
        // This map is not queued, and it carries neither a timestamp nor a statpunched key.
        return getDMMap(ROOT_NODE, false);
    }

    /**
     * Returns the queue head itself, not a copy, or null when the queue is empty; the head may
     * already carry statpunched, and the stats thread may add that key while the caller holds the
     * map.
     */
    public static Map<String, Object> getDataForPreviousMinute()
    {
        Map<String, Object> dmMap = null;
        synchronized (QUEUE)
        {
            dmMap = QUEUE.peekFirst();
        }
        return dmMap;
    }

    /**
     * A missing key adds 0. The keys are the names ThreadsMonitor.resetPeakThreadCount uses.
     */
    public static void addThreadOperationsStats(Hashtable<String, Long> threadsCountInfo)
    {
        // Each value is added to a counter node owned by ThreadsMonitor; a failure, such as a null
        // table, is logged and the remaining additions are skipped.
        try
        {
            ThreadsMonitor.blockedThreadCountNode.incrementCount(threadsCountInfo.getOrDefault("blockedThreadCount", 0L));
            ThreadsMonitor.newThreadsStartedNode.incrementCount(threadsCountInfo.getOrDefault("newThreadsStarted", 0L));
            ThreadsMonitor.daemonCountNode.incrementCount(threadsCountInfo.getOrDefault("daemoncount", 0L));
            ThreadsMonitor.maxAllowedThreadCountNode.incrementCount(threadsCountInfo.getOrDefault("maxAllowedThreadCount", 0L));
            ThreadsMonitor.currentPeakThreadCountNode.incrementCount(threadsCountInfo.getOrDefault("currentPeakThreadCount", 0L));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "DEPENDENCY_MATRIX --> error while adding operations data for dm --> ", ex);
        }
    }

    /**
     * Ensures the path network, then incoming or outgoing, then protocol, then port exists,
     * creating any missing node, and adds no count. A type other than incoming or outgoing is
     * ignored. Example: type incoming, protocol tcp, port 8080 ensures network/incoming/tcp/8080.
     */
    public static void addNetworkData(String component, String type, String protocol, String port)
    {
        DMTreeNode typeNode, protocolNode;
        try
        {
            if(INCOMING.equals(type))
            {
                if(!getNetworkNode().hasChild(INCOMING))
                {
                    typeNode = new DMTreeNode(INCOMING, NETWORK_NODE);
                }
                else
                {
                    typeNode = getNetworkNode().getChild(INCOMING);
                }
            }
            else if(OUTGOING.equals(type))
            {
                if(!getNetworkNode().hasChild(OUTGOING))
                {
                    typeNode = new DMTreeNode(OUTGOING, NETWORK_NODE);
                }
                else
                {
                    typeNode = getNetworkNode().getChild(OUTGOING);
                }
            }
            else
            {
                return;
            }

            if(typeNode.hasChild(protocol))
            {
                protocolNode = typeNode.getChild(protocol);
            }
            else
            {
                protocolNode = new DMTreeNode(protocol, null, typeNode);
            }

            // String.valueOf turns a null port into the text null.
            if(!protocolNode.hasChild(String.valueOf(port)))
            {
                // Created only for its effect on protocolNode as parent; the new node is not kept
                // here.
                new DMTreeNode(String.valueOf(port), null, protocolNode);
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "DEPENDENCY_MATRIX --> error while recording protocol-ports stats --> ", ex);
        }
    }

    public static void startProcessing()
    {
        LOGGER.info("VJ [DEPENDENCY_MATRIX] --> Successfully registered runtime Dependency Matrix");
        // Gives the root's children a display order, carried into snapshots as uiOrder.
        ROOT_NODE.setUiOrderForChildren(NODE_KEY_NETWORK, NODE_KEY_OPERATIONS, NODE_KEY_WMS_COMPONENTS, NODE_KEY_TP_COMPONENTS, NODE_KEY_CUSTOM_COMPONENTS);

        //Thread for storing map creation
        new Thread(() -> {
            try
            {
                // Waits for the next minute boundary so snapshots line up with clock minutes; an
                // interrupt just cuts this wait short.
                if(getNextMinuteMillis() > System.currentTimeMillis())
                {
                    Thread.sleep(getNextMinuteMillis() - System.currentTimeMillis());
                }
            }
            catch (Exception e){
                //ignored
            }
            while (true)
            {
                try
                {
                    // Because the thread sleeps before each snapshot, the first one is taken a
                    // minute after the first boundary; an interrupted sleep is ignored and the
                    // thread never exits.
                    Thread.sleep(60000);
                }
                catch (Exception ex)
                {
                    //ignored
                }

                try
                {
                    // Built outside the QUEUE lock; with shouldReset true, leaf counters are read
                    // through the ResetIfAllowed getters.
                    Map<String, Object> storeMap = getDMMap(ROOT_NODE, true);
                    synchronized (QUEUE)
                    {
                        // Drops heads that are empty, already punched, or stamped before the
                        // current minute, stopping at the first one kept. Example: at 10:16:00.040
                        // a head stamped 10:15:00.000 is removed even if it was not yet punched.
                        while (QUEUE.size() >= 1)
                        {
                            //Dropping maps which already finished punching stats
                            if(CommonUtil.isEmpty(QUEUE.peek()) || QUEUE.peek().containsKey("statpunched") || (QUEUE.peek().containsKey("timestamp") && ((Long)QUEUE.peek().get("timestamp")) < (getNextMinuteMillis() - 60000)))
                            {
                                QUEUE.poll();
                            }
                            else
                            {
                                break;
                            }
                        }
                        // The stamp is the start of the current minute, so a snapshot taken at
                        // 10:16:00.040 is stamped 10:16:00.000.
                        storeMap.put("timestamp", (getNextMinuteMillis() - 60000));
                        QUEUE.add(storeMap);
                    }
                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "DEPENDENCY_MATRIX --> error while punching dependency matrix map --> ", ex);
                }
            }
        }).start();

        //Thread for stats punching
        new Thread(() -> {
            try
            {
                // Two seconds after the boundary, so the snapshot thread has normally queued its
                // map before this thread reads the head.
                long nextMinute = getNextMinuteMillis() + 2000;
                if(nextMinute > System.currentTimeMillis())
                {
                    Thread.sleep(nextMinute - System.currentTimeMillis());
                }
            }
            catch (Exception e){
                //ignored
            }

            while (true)
            {
                try
                {
                    Thread.sleep(60000);
                }
                catch (Exception ex)
                {
                    //ignored
                }
                try
                {
                    Map<String, Object> storeMap;
                    synchronized (QUEUE)
                    {
                        // Peeks rather than polls, so the map stays readable through
                        // getDataForPreviousMinute until the snapshot thread drops it.
                        storeMap = QUEUE.peek();
                    }
                    // Skips marking when there is nothing queued, or when the head was punched
                    // already: no snapshot was queued since.
                    if(storeMap == null || storeMap.containsKey("statpunched"))
                    {
                        continue;
                    }

                    // Runs outside the lock; the snapshot thread only removes or appends queue
                    // entries and puts its timestamp into its own new map, not into this one.
                    punchInStats(storeMap);
                    synchronized (QUEUE)
                    {
                        // Set under the lock so the snapshot thread's next check sees the mark and
                        // drops this map.
                        storeMap.put("statpunched", true);
                    }

                }
                catch (Exception ex)
                {
                    LOGGER.log(Level.SEVERE, "DEPENDENCY_MATRIX --> error while forming dependency matrix map --> ", ex);
                }
            }
        }).start();
    }
}
