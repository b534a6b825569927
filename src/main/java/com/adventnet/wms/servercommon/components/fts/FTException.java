/*
 * A checked exception that FTS throws for transfers that are refused or fail.
 */
package com.adventnet.wms.servercommon.components.fts;

/**
 * A transfer that cannot be made.
 */
public class FTException extends Exception {

    public FTException(String message) {
        super(message);
    }
}
