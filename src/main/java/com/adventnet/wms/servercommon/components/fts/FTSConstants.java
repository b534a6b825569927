/*
 * Shared values for transfers: the load-test folder, the data-leg port, and the numeric codes of
 * the two stream modes written into requests.
 */
package com.adventnet.wms.servercommon.components.fts;

import com.adventnet.wms.servercommon.ServerUtil;

import java.io.File;

/**
 * File transfer constants.
 */
public class FTSConstants {

    /**
     * Where the load test keeps its test files, under the data home.
     */
    public static final String LOADTEST_FILE_PATH = ServerUtil.dataHome + "fts" + File.separator + "loadtest" + File.separator;

    /**
     * The port of the HTTP data leg (ftsget) on every server.
     */
    static final int DATA_PORT = 7070;

    public enum STREAM_MODE {
        GET(1), PUT(2);

        /**
         * The number that FTS writes into a request's mode.
         */
        final int code;

        STREAM_MODE(int code) {
            this.code = code;
        }

        /**
         * A reverse lookup by linear scan; any code other than 1 or 2 gives UNKNOWN.
         */
        public static String getName(int mode) {
            for (STREAM_MODE value : values()) {
                if (value.code == mode) {
                    return value.name();
                }
            }
            return "UNKNOWN";
        }
    }
}
