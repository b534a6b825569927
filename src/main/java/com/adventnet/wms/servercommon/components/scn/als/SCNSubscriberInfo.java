/*
 * Records which app servers registered with this ALS server for which product, category and
 * listener, as one Redis hash per ALS server whose values are registration times in epoch ms. add
 * and remove write only this server's hash. The readers parse the fields back into
 * CallBackSubscriber objects, either for this server or for every server of the cluster. The
 * cleanup pass compares the stored times against a threshold in days, and all Redis access goes
 * through SCBRedisUtil, which must be initialised first.
 */
package com.adventnet.wms.servercommon.components.scn.als;

import com.adventnet.wms.common.service.callback.CallBackSubscriber;
import com.adventnet.wms.servercommon.components.scn.als.redis.SCBRedisUtil;
import com.adventnet.wms.servercommon.dc.DC;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The app servers subscribed at each ALS server, in Redis: hash scn:subscribers:CLUSTER:ALSIP,
 * field "prd|category|listener|appserverip|pool", value the time of the registration.
 */
public class SCNSubscriberInfo {

    private static final Logger LOGGER = Logger.getLogger(SCNSubscriberInfo.class.getName());
    /**
     * Age limit in days for removeOldSubscriberDetails; volatile, so a change through
     * setThresholdInterval is seen by the thread running the cleanup.
     */
    private static volatile int thresholdDays = 30;

    public static void initialise() {
        LOGGER.info("SCN--> subscribers kept in " + key(SCNDistributionManager.getServerIp()));
    }

    private static String key(String alsIp) {
        return "scn:subscribers:" + DC.getCluster() + ":" + alsIp;
    }

    private static String field(CallBackSubscriber subscriber) {
        // Joins the five parts with '|'. A null pool name becomes the text "null" through
        // String.valueOf and reads back as that text. The parts must hold no '|', or the split in
        // subscribers() would shift them.
        return String.join("|", subscriber.getPrd(), subscriber.getCategory(), subscriber.getListener(), subscriber.getAppServerIp(), String.valueOf(subscriber.getPoolName()));
    }

    public static void add(CallBackSubscriber subscriber) throws Exception {
        // Registering the same subscriber again overwrites the field, so only its latest
        // registration time is kept.
        SCBRedisUtil.call(jedis -> jedis.hset(key(SCNDistributionManager.getServerIp()), field(subscriber), Long.toString(System.currentTimeMillis())));
    }

    public static void remove(CallBackSubscriber subscriber) throws Exception {
        SCBRedisUtil.call(jedis -> jedis.hdel(key(SCNDistributionManager.getServerIp()), field(subscriber)));
    }

    private static List<CallBackSubscriber> subscribers(String alsIp) {
        List<CallBackSubscriber> subscribers = new ArrayList<>();
        try {
            Map<String, String> fields = SCBRedisUtil.call(jedis -> jedis.hgetAll(key(alsIp)));
            for (String field : fields.keySet()) {
                // The limit -1 keeps trailing empty parts, so a field with an empty pool still
                // yields five parts for the constructor.
                String[] parts = field.split("\\|", -1);
                subscribers.add(new CallBackSubscriber(parts[0], parts[1], parts[2], parts[3], parts[4]));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SCN--> subscribers of " + alsIp + " not read", e);
        }
        return subscribers;
    }

    public static List<CallBackSubscriber> getALLSubscriberDetails() {
        return subscribers(SCNDistributionManager.getServerIp());
    }

    /**
     * The subscribers of every ALS server of this cluster.
     */
    public static List<CallBackSubscriber> getALLSubscriberDetailsFromAllNode() {
        List<CallBackSubscriber> subscribers = new ArrayList<>();
        List<String> ips = DC.getIpsOfACluster(DC.getCluster());
        // An empty cluster list falls back to this server alone; a server whose hash cannot be
        // read adds nothing.
        for (String ip : ips.isEmpty() ? List.of(SCNDistributionManager.getServerIp()) : ips) {
            subscribers.addAll(subscribers(ip));
        }
        return subscribers;
    }

    /**
     * Drops the registrations older than the threshold.
     */
    public static void removeOldSubscriberDetails() {
        try {
            // The multiplication is done in long: with 30 days it gives 30 * 86400000 =
            // 2,592,000,000 ms, beyond the int range.
            long oldest = System.currentTimeMillis() - thresholdDays * 86400000L;
            Map<String, String> fields = SCBRedisUtil.call(jedis -> jedis.hgetAll(key(SCNDistributionManager.getServerIp())));
            for (Map.Entry<String, String> field : fields.entrySet()) {
                // Values are the epoch-ms strings written by add; a value that is no number throws
                // and ends the pass through the catch below.
                if (Long.parseLong(field.getValue()) < oldest) {
                    SCBRedisUtil.call(jedis -> jedis.hdel(key(SCNDistributionManager.getServerIp()), field.getKey()));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SCN--> old subscribers not removed", e);
        }
    }

    public static void setThresholdInterval(int days) {
        thresholdDays = days;
    }

    public static void deleteALLSubscriberDetails() throws Exception {
        SCBRedisUtil.call(jedis -> jedis.del(key(SCNDistributionManager.getServerIp())));
    }
}
