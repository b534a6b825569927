/*
 * Records latency and call counts for IAM API usage, keyed by API group and method name. The
 * three-argument addStats writes one "iam_stats" sample. It then walks the dependency-matrix path
 * iam → API → method, creating missing nodes and incrementing only the method leaf. The
 * two-argument form routes through it with the placeholder method "-". Any exception is swallowed,
 * so callers are never affected.
 */
package com.adventnet.wms.servercommon.tpcomponents;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.dependencymatrix.DMTreeNode;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;

public class IAMStatsUtil {

    private static final DMTreeNode IAM_DM_NODE = new DMTreeNode("iam", DMTree.getTPComponentNode());

    public enum IAMStatsConstants {
        ORG_API,
        SCHEDULER_ORG_API,
        GROUP_API,
        SCHEDULER_GROUP_API,
        USER_API,
        SCHEDULER_USER_API,
        SEARCH_API,
        SERVICE_API,
        AUTH_API,
        OAUTH_API,
        EVENT_API,
        CONTACT_API,
        CRYPTO_API,
        PHOTO_API,
        SERVICE_ORG_API,
        SCHEDULER_SERVICE_ORG_API,
        AUTH_DOMAIN_API,
        SCHEDULER_AUTH_DOMAIN_API,
        APP_ACCOUNT_API,
        SCHEDULER_APP_ACCOUNT_API,
        SCHEDULER_APP_ACCOUNT_VOAPI,
        APP_ACCOUNT_VOAPI,
        CLIENT_PORTAL_API,
        AUDIT_API,
        RARN_API;
    }

    public static void addStats(IAMStatsConstants api, long startTime) {
        addStats(api, "-", startTime);
    }

    public static void addStats(IAMStatsConstants api, String methodName, long startTime) {
        try {
            if (api == null) {
                return;
            }
            // A null or empty method name falls back to "-", so both the stats tag and the tree
            // node name are always non-empty.
            if(CommonUtil.isEmpty(methodName)) {
                methodName = "-";
            }
            StatsDB.addData("iam_stats", DC.getCluster(), DC.getServertype(), api, methodName, (System.currentTimeMillis() - startTime), 1);

            DMTreeNode apiNode;
            // For example, USER_API with "getUser" started 120 ms ago writes value 120 with count
            // 1, and increments the iam/USER_API/getUser node.
            if (!IAM_DM_NODE.hasChild(api.toString())) {
                apiNode = new DMTreeNode(api.toString(), IAM_DM_NODE);
            } else {
                apiNode = IAM_DM_NODE.getChild(api.toString());
            }

            DMTreeNode methodNode;
            if (!apiNode.hasChild(methodName)) {
                methodNode = new DMTreeNode(methodName, null, apiNode, true);
            } else {
                methodNode = apiNode.getChild(methodName);
            }
            methodNode.incrementCount();
        } catch (Exception e) {
            //eat up any exception
        }
    }
}
