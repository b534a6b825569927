/*
 * Boots the server and then acts as a local admin console. start fixes the home paths in
 * ServerUtil, sends all java.util.logging output to rotating files and brings up components in a
 * fixed order: DC first, since later steps ask it for the address, port and cluster role, then the
 * WCP-based parts, stats, the task executor, storage, backup, callback notification and the
 * monitors, with RuntimeAdmin's timer last. main then passes each console line to command, which
 * hands it to a runtime registered during start. When input ends, the collected AR modules are
 * stopped before the JVM exits.
 */
package com.adventnet.wms.servercommon;

import com.adventnet.wms.servercommon.components.backup.BackupClient;
import com.adventnet.wms.servercommon.components.classloader.DebugPatchRuntime;
import com.adventnet.wms.servercommon.components.executor.TESRuntime;
import com.adventnet.wms.servercommon.components.executor.TaskExecutorService;
import com.adventnet.wms.servercommon.components.executor.WmsLoggerRuntime;
import com.adventnet.wms.servercommon.components.executor.WmstpeRuntime;
import com.adventnet.wms.servercommon.components.fs.FSConstants;
import com.adventnet.wms.servercommon.components.fts.FTS;
import com.adventnet.wms.servercommon.components.fts.ftsloadtest.FTSGetListenerImpl;
import com.adventnet.wms.servercommon.components.fts.ftsloadtest.FTSLoadTest;
import com.adventnet.wms.servercommon.components.fts.ftsloadtest.FTSPutListenerImpl;
import com.adventnet.wms.servercommon.components.logging.WMSLogDatastaxManager;
import com.adventnet.wms.servercommon.components.net.WCPDispatcher;
import com.adventnet.wms.servercommon.components.net.WCPSessionManager;
import com.adventnet.wms.servercommon.components.scn.CallBackExecutorService;
import com.adventnet.wms.servercommon.components.scn.SCNARModule;
import com.adventnet.wms.servercommon.components.scn.ServiceCBNotificationManager;
import com.adventnet.wms.servercommon.components.scn.als.SCNRuntime;
import com.adventnet.wms.servercommon.components.scn.als.redis.WMSSCBRedisHandler;
import com.adventnet.wms.servercommon.components.sqm.activitymonitor.wcp.servlet.ActivityMonitorServlet;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitor;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitorRuntime;
import com.adventnet.wms.servercommon.dc.DC;
import com.adventnet.wms.servercommon.dependencymatrix.DMTree;
import com.adventnet.wms.servercommon.grid.ar.ARModule;
import com.adventnet.wms.servercommon.runtime.RuntimeAdmin;
import com.adventnet.wms.servercommon.stats.influx.StatsCLIRuntime;
import com.adventnet.wms.servercommon.stats.influx.StatsDB;
import com.adventnet.wms.servercommon.stats.influx.conf.StatsConf;
import com.adventnet.wms.servercommon.wfs.WFS;
import com.zoho.wms.wcp.common.servlet.WCPServletMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Starts the server on the home given as -Dserver.home, then reads admin commands from standard
 * input, one a line: "RUNTIME key=value ...". "exit" or the end of input stops it. Logs go to
 * logs/ under the home.
 */
public class WMSServer {

    /**
     * The parts that prepare, then perform, their stop when the console ends.
     */
    private static final List<ARModule> AR_MODULES = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(System.getProperty("server.home"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // Reads until end of input or a line that is exactly "exit" once trimmed; blank lines are
        // skipped, and every other line's result is printed, including error text.
        for (String line; (line = console.readLine()) != null && !line.trim().equals("exit"); ) {
            if (!line.isBlank()) {
                System.out.println(command(line));
            }
        }
        // Runs only on the way out: each module is prepared and then performed in turn, in the
        // order start added them. System.exit then ends the JVM even if non-daemon threads are
        // still running.
        for (ARModule module : AR_MODULES) {
            module.prepare();
            module.perform();
        }
        System.exit(0);
    }

    public static void start(String home) throws Exception {
        ServerUtil.serverHome = new File(home).getAbsolutePath();
        // Writes the absolute home back, so code that reads the property later gets the same path
        // as ServerUtil.serverHome.
        System.setProperty("server.home", ServerUtil.serverHome);
        ServerUtil.dataHome = ServerUtil.serverHome + File.separator + "data" + File.separator;
        // The logs folder must exist before FileHandler opens its file there, or opening fails.
        new File(ServerUtil.serverHome, "logs").mkdirs();
        // Rotates over five files, server0.log to server4.log, each at most 10 << 20 = 10,485,760
        // bytes; %g is the generation number, and true appends to existing files on restart.
        FileHandler log = new FileHandler(ServerUtil.serverHome + File.separator + "logs" + File.separator + "server%g.log", 10 << 20, 5, true);
        log.setFormatter(new SimpleFormatter());
        Logger root = Logger.getLogger("");
        // Dropping the root logger's existing handlers, such as the console handler, makes log
        // records go only to the file.
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(log);
        DC.initialize(ServerUtil.serverHome);
        // The WCP session manager and dispatcher, the activity monitor and backup servlets, FTS
        // and the ftsloadtest runtime start only when DC reports a positive WCP port.
        if (DC.getWCPPort() > 0) {
            WCPSessionManager.initialize(DC.getIp(), DC.getWCPPort());
            WCPDispatcher.initialize(DC.getIp(), DC.getWCPPort());
            WCPServletMapper.addServlet("sqm/activitymonitor", ActivityMonitorServlet.class.getName());
            FTS.initialize(true, true, new FTSGetListenerImpl(), new FTSPutListenerImpl());
            WCPServletMapper.addServlet(FSConstants.BKP_SENDBACKUP_SERVLET_NAME, FSConstants.BKP_SENDBACKUP);
            RuntimeAdmin.registerRuntime("ftsloadtest", new FTSLoadTest());
        }
        StatsConf.initialize();
        StatsDB.initialize();
        RuntimeAdmin.registerRuntime("stats", new StatsCLIRuntime());
        RuntimeAdmin.registerRuntime("debugpatch", new DebugPatchRuntime());
        RuntimeAdmin.registerRuntime("threadsmonitor", new ThreadsMonitorRuntime());
        TaskExecutorService.initialize(ServerUtil.serverHome);
        RuntimeAdmin.registerRuntime("tes", new TESRuntime());
        RuntimeAdmin.registerRuntime("wmstpe", new WmstpeRuntime());
        RuntimeAdmin.registerRuntime("wmslogger", new WmsLoggerRuntime());
        WMSLogDatastaxManager.initialize();
        WFS.initialize();
        // The backup client is set up only when conf/backup.properties exists.
        if (new File(ServerUtil.serverHome, "conf" + File.separator + "backup.properties").exists()) {
            BackupClient.initialize();
        }
        // Callback notification starts only for an ALS server, or for one that names an ALS
        // cluster, and only once the WCP session manager reports itself initialised. An ALS server
        // gets the Redis-backed handler and any other server gets the callback executor for its
        // cluster; either way its AR module joins the stop list.
        if ((DC.isALS() || DC.getALSCluster() != null) && WCPSessionManager.isInitialised()) {
            if (DC.isALS()) {
                ServiceCBNotificationManager.initialise(new WMSSCBRedisHandler("wmsredis"));
            } else {
                CallBackExecutorService.initialize(DC.getALSCluster());
            }
            RuntimeAdmin.registerRuntime("scn", new SCNRuntime());
            AR_MODULES.add(new SCNARModule(DC.isALS()));
        }
        ThreadsMonitor.initialise();
        DMTree.startProcessing();
        RuntimeAdmin.startTimer();
    }

    /**
     * Runs one console line as the local admin: its params carry the OS user as _zuid and the
     * role "admin". Returns what the runtime answers, or the error.
     */
    public static Object command(String line) {
        // The first word names the runtime and every later word is a param: "stats type=db
        // verbose" gives runtime "stats" with type="db" and verbose="". Only the first '=' splits,
        // so a value keeps any later '='.
        String[] words = line.trim().split("\\s+");
        Hashtable<String, Object> params = new Hashtable<>();
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            params.put(equals < 0 ? words[i] : words[i].substring(0, equals), equals < 0 ? "" : words[i].substring(equals + 1));
        }
        // These are put after the words are parsed, so a console word such as _role=x is
        // overwritten.
        params.put("_zuid", System.getProperty("user.name"));
        params.put("_role", "admin");
        try {
            // Any exception from the runtime comes back as "Error: " plus its text instead of
            // ending the console.
            return RuntimeAdmin.execute(words[0], params);
        } catch (Exception e) {
            return "Error: " + e;
        }
    }
}
