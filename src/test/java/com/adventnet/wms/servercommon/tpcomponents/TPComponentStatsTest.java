/*
 * Records one EAR encrypt timing with a false flag and one IAM call, then checks that each shows
 * up as a stat row and as a leaf with count 1 in the current minute's dependency-matrix tree. The
 * tree is read twice. The second read must still show ENCRYPT once, so fetching the minute's data
 * must neither clear nor recount it.
 */
package com.adventnet.wms.servercommon.tpcomponents;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.wms.servercommon.TestHome;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

import org.junit.jupiter.api.Test;

/**
 * EAR and IAM call timings: their stat rows and matrix leaves.
 */
class TPComponentStatsTest {

    @Test
    void earAndIamCallsAreCountedInStatsAndTheMatrix() throws Exception {
        TestHome.start();
        // The false flag is what the ENCRYPT row later reports as status=failure; the time passed
        // is 5 ms in the past.
        EARStatsUtil.addStats(EARStatsUtil.EARStatsConstants.ENCRYPT, System.currentTimeMillis() - 5, false);
        IAMStatsUtil.addStats(IAMStatsUtil.IAMStatsConstants.ORG_API, "getOrg", System.currentTimeMillis() - 5);
        assertTrue(StatsDB.getStats("ear_stats").toString().contains("operation=ENCRYPT,status=failure"));
        assertTrue(StatsDB.getStats("iam_stats").toString().contains("api=ORG_API,method=getOrg"));
        // The tree text is also the assertion message, so a failure prints the whole tree.
        String tree = DMTree.getDataForCurrentMinute().toString();
        assertTrue(tree.contains("nodeName=ENCRYPT, count=1"), tree);
        assertTrue(tree.contains("nodeName=getOrg, count=1"), tree);
        tree = DMTree.getDataForCurrentMinute().toString();
        assertTrue(tree.contains("nodeName=ENCRYPT, count=1"), tree);
    }
}
