/*
 * Stops the SCN component's worker threads through the ARModule shutdown hooks. The isALS flag,
 * fixed at construction, picks the path: prepare closes SCNExecutorService and SCNTimeOutMonitor
 * when it is true, or CallBackExecutorService when it is false, and perform shuts down
 * SCNDispatcher only when it is true. Both hooks log any exception at SEVERE and return normally,
 * so a failure never reaches the caller. The other methods return fixed limits and identifiers, or
 * new empty progress and status maps.
 */
package com.adventnet.wms.servercommon.components.scn;

import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNDispatcher;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNExecutorService;
import com.adventnet.wms.servercommon.components.scn.als.nfe.SCNTimeOutMonitor;
import com.adventnet.wms.servercommon.grid.ar.ARModule;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SCNARModule is responsible for graceful shutdown the threads/resources before shutdown.
 * @see ARModule
 */
public class SCNARModule implements ARModule{

public SCNARModule(boolean isALS){
            this.isALS=isALS;
            logger.info("SCN --> SCNARModulr register isALS - "+isALS);
 }
    /**
     * Set once by the constructor. It decides which executors prepare closes and whether perform
     * stops the dispatcher.
     */
    private boolean isALS;
    private static Logger logger = Logger.getLogger(SCNARModule.class.getName());
    @Override
    public boolean init(int i) {
        // Does no setup and reports success for any argument.
        return true;
    }

    @Override
    public void prepare() {
        try {
            if(isALS) {
                // In ALS mode the executor and the timeout monitor are closed here, while the
                // dispatcher is left for perform.
                SCNExecutorService.close();
                SCNTimeOutMonitor.close();
            }else {
                CallBackExecutorService.close();
            }

        }catch (Exception e){
            logger.log(Level.SEVERE,"SCN--> Exception while preparing inside SCN AR Module",e);
        }

    }

    @Override
    public void perform() {
        try {
            if (isALS) {
                SCNDispatcher.shutDown();
            }
        }catch (Exception e){
            logger.log(Level.SEVERE,"SCN--> Exception while performing inside SCN AR Module",e);
        }

    }

    @Override
    public void abort() {

    }

    @Override
    public long getMaximumPrepareTime() {
        return 2000L;
    }

    @Override
    public long getMaximumPerformTime() {
        return 10000L;
    }

    @Override
    public Map<String, String> getProgress() {
        // A new empty map is returned on each call, so no progress is ever reported.
        return new HashMap<String, String>();
    }

    @Override
    public int getExecutionType() {
        return 2;
    }

    @Override
    public int getModuleId() {
        return 106;
    }

    @Override
    public String getModuleName() {
        return "SCN";
    }

    @Override
    public void onComplete(int i) {

    }

    @Override
    public Hashtable<String, Object> getStatus(int i) {
        return new Hashtable<String, Object>();
    }

    @Override
    public Hashtable<String, Object> getDetailedStatus(int i) {
        return new Hashtable<String, Object>();
    }
}
