/*
 * Task handler whose handle writes each message's text to the server log and does nothing else.
 */
package com.adventnet.wms.servercommon.components.executor;

import java.util.logging.Logger;

/**
 * A task handler that writes each task's message to the server log.
 */
public class LogTask implements WmsTask {

    private static final Logger LOGGER = Logger.getLogger(LogTask.class.getName());

    @Override
    public void handle(Object msg) {
        LOGGER.info("TES --> handled " + msg);
    }
}
