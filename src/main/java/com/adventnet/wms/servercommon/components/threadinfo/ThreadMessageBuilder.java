/*
 * Builds thread-monitor alerts and sends them through QOSClient. Each alert carries a title with
 * the data-centre id and server type, a label block with the local IP and cluster, and a table of
 * build labels. Alerts for uncaught exceptions share one counter: between resets, postException
 * sends at most four. resetExceptionCounter sends a count summary when the limit was reached, then
 * starts over. The grid-alerts flag set by enableGridAlerts and disabelGridAlerts is copied into
 * every alert.
 */
package com.adventnet.wms.servercommon.components.threadinfo;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.blog.ComponentsBlogRuntime;
import com.adventnet.wms.servercommon.builder.cliq.LabelBuilder;
import com.adventnet.wms.servercommon.builder.cliq.MessageBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TableBuilder;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.qos.QOSClient;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadMessageBuilder {
    
    static Logger logger=Logger.getLogger(ThreadMessageBuilder.class.getName());
    private static String sqmTitle;
    private static LabelBuilder lb;
    private static boolean isGridAlertsEnabled = false;
    /**
     * Shared by postException and resetExceptionCounter; it counts every exception since the last
     * reset, whether it was posted or suppressed.
     */
    private static AtomicLong exceptionCounter = new AtomicLong();
    private static int maxExceptionLimit = 5;

    static {
        StringBuilder sb = new StringBuilder();
        sb.append("[").append(DC.getDCId().toUpperCase()).append("] ").append(DC.getServertype());
        sqmTitle = sb.toString();

        lb = new LabelBuilder();
        try {
            // If the local host lookup throws, neither label is added and the error is only
            // logged. Every later message still uses this label block.
            lb.addLabel("ServerIP", InetAddress.getLocalHost().getHostAddress());
            lb.addLabel("Cluster", DC.getCluster());
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Thread Monitor --> Exeption while adding label", e);
        }
    }

    public static void enableGridAlerts() {
        isGridAlertsEnabled = true;
    };

    public static void disabelGridAlerts() {
        isGridAlertsEnabled = false;
    }
     
    public static MessageBuilder getMessageBuilder()
    {
        try {
            String serverType = DC.getServertype().toUpperCase();
            String serverBuild = DC.getBLogValue("BuildLabel");

            MessageBuilder mb = new MessageBuilder("Thread Monitor Bot", sqmTitle);
            mb.add("IP Details",lb);

            // The first header is the server type itself, so the single row maps it to this
            // server's build label and the other three headers to component blog entries 0, 1 and
            // 2.
            List<String> buildHeaders=Arrays.asList(serverType,"ServerCommon","Common","AWSFramework");
            TableBuilder tb = new TableBuilder(buildHeaders);
            Hashtable ht=new Hashtable();
            ht.put(buildHeaders.get(0),serverBuild);
            ht.put(buildHeaders.get(1),ComponentsBlogRuntime.getBlog(0));
            ht.put(buildHeaders.get(2),ComponentsBlogRuntime.getBlog(1));
            ht.put(buildHeaders.get(3),ComponentsBlogRuntime.getBlog(2));
            tb.addRow(ht);
            mb.add("__Blog Info__",tb);

            return mb;

        }catch (Exception e) {
            logger.log(Level.SEVERE, "Thread Monitor --> MessageBuilder Exception", e);
        }

        // Null means the message could not be built, and both postException and
        // resetExceptionCounter check for it before sending.
        return null;
   }


    public static void postException(MessageBuilder mb)
    {
        // The counter is incremented before the check, so the first four calls after a reset post.
        // The fifth and later calls are only counted, and a null message still adds to the count.
        if(maxExceptionLimit > exceptionCounter.incrementAndGet()) {
          if(mb != null) {
            postAlert(mb);
          }
        }
    }

     public static void postAlert(MessageBuilder mb) {
        Hashtable alert = new Hashtable();
        alert.put("__thread_monitor", mb.build());
        alert.put("cluster", DC.getCluster());
        alert.put("isGridAlertsEnabled", isGridAlertsEnabled);
        QOSClient.send(HttpDataWraper.getString(alert));
        logger.info("Thread Monitor --> posted "+ alert);
     }

     protected static void resetExceptionCounter() {
         // Only build and send a summary once the exception limit was reached
         if(exceptionCounter.get() >= maxExceptionLimit ) {
            MessageBuilder mb = ThreadMessageBuilder.getMessageBuilder();

            // A message that could not be built sends no summary; the counter is reset all the same.
            if(mb != null) {
                List<String> header=Arrays.asList("Count ", String.valueOf(exceptionCounter.get()));
                TableBuilder tb = new TableBuilder(header);
                mb.add("__Uncaught Exception In Last One Minute__",tb);

                Hashtable alert = new Hashtable();
                alert.put("__thread_monitor", mb.build());
                alert.put("cluster", DC.getCluster());
                alert.put("isGridAlertsEnabled", isGridAlertsEnabled);
                QOSClient.send(HttpDataWraper.getString(alert));
            }
        }
        exceptionCounter.set(0);
     }
}
