/*
 * Records timing and count statistics for encryption-agent operations. Each call writes one sample
 * to the "ear_stats" series, tagged by cluster, server type and operation, then bumps a
 * per-operation counter under a shared "ear" node of the dependency-matrix tree. The two overloads
 * differ only in the result tag: "-" or success/failure.
 */
package com.adventnet.wms.servercommon.tpcomponents;

import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

public class EARStatsUtil {

    /**
     * Built once at class load under the third-party component node; operation nodes are added
     * below it on demand.
     */
    private static final DMTreeNode EAR_DM_NODE = new DMTreeNode("ear", DMTree.getTPComponentNode());

    public enum EARStatsConstants {
        SET_AUTH_TOKEN,
        ENCRYPT,
        ENCRYPT_WITH_COMMON_KEY,
        DECRYPT,
        DECRYPT_WITH_COMMON_KEY
    }

    public static void addStats(EARStatsConstants opr, long startTime) {
        try {
            if (opr == null) {
                return;
            }
            // The value is elapsed milliseconds, so a startTime taken 40 ms earlier records 40,
            // with a count of 1.
            StatsDB.addData("ear_stats", DC.getCluster(), DC.getServertype(), opr, "-", (System.currentTimeMillis() - startTime), 1);

            DMTreeNode oprNode;
            // The first call for an operation creates its child node, named by the enum constant;
            // later calls reuse that node.
            if (!EAR_DM_NODE.hasChild(opr.toString())) {
                oprNode = new DMTreeNode(opr.toString(), null, EAR_DM_NODE, true);
            } else {
                oprNode = EAR_DM_NODE.getChild(opr.toString());
            }
            oprNode.incrementCount();
        } catch (Exception e) {
            //eat up any exception
        }
    }

    public static void addStats(EARStatsConstants opr, long startTime, boolean isOperationSuccess) {
        try {
            if (opr == null) {
                return;
            }
            // This is the same sample as the other overload, but the method tag carries the
            // outcome, so successes and failures form separate series.
            StatsDB.addData("ear_stats", DC.getCluster(), DC.getServertype(), opr, isOperationSuccess?"success":"failure", (System.currentTimeMillis() - startTime), 1);

            DMTreeNode oprNode;
            if (!EAR_DM_NODE.hasChild(opr.toString())) {
                oprNode = new DMTreeNode(opr.toString(), null, EAR_DM_NODE, true);
            } else {
                oprNode = EAR_DM_NODE.getChild(opr.toString());
            }
            oprNode.incrementCount();
        } catch (Exception e) {
            //eat up any exception
        }
    }
}
