/*
 * Groups error codes per module as enums. Each constant carries its error code and each enum has a
 * static module code, so a record is tagged with a pair such as module 3, error 4 for
 * WFS_ENUM.DFS_WRITE_FAILED. Module codes run from 1 to 4, and error codes restart at 1 in each
 * enum. The numbers are written into stored stats, so changing one makes older records read as a
 * different error.
 */
package com.adventnet.wms.servercommon.components.constants;

/**
 * Module and error codes that StatsDB.recordError writes as tags of "moduleerror" and
 * "modulefailure". Each module has its own code, and each error its own code within the module.
 */
public class ComponentConstants {

    /**
     * Module 1; STATRECORD_MALFORMED is module 1, error 1.
     */
    public enum StatsDB {
        STATRECORD_MALFORMED(1),
        STATRECORD_NOT_INITIALIZED(2),
        HTTP_GET_DB_NULL(3),
        HTTP_GET_MSR_NULL(4),
        EXCEPTION_IN_STATEMENT_RESULT(5),
        EXCEPTION_IN_SYSTEM_STATS(6),
        EXCEPTION_IN_DISK_USAGE(7);

        private final int errorCode;

        StatsDB(int errorCode) {
            this.errorCode = errorCode;
        }

        /**
         * Static, so it is called on the type: ComponentConstants.StatsDB.getModuleCode() gives 1.
         */
        public static int getModuleCode() {
            return 1;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Module 2; DEADLOCK is error 1 and BLOCKED_THREAD_COUNT is error 3.
     */
    public enum ThreadMonitor {
        DEADLOCK(1),
        HIGH_THREAD_COUNT(2),
        BLOCKED_THREAD_COUNT(3);

        private final int errorCode;

        ThreadMonitor(int errorCode) {
            this.errorCode = errorCode;
        }

        public static int getModuleCode() {
            return 2;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public enum WFS_ENUM {
        WFS_CONF_NOTINITIALIZE(1),
        WFS_CASSANDRA_NOTINITIALIZE(2),
        WFS_DFS_NOTINITIALIZE(3),
        DFS_WRITE_FAILED(4),
        DFS_READ_FAILED(5),
        DFS_DELETE_FAILED(6),
        WFS_CASSANDRA_INSERT_FAILED(7),
        WFS_CASSANDRA_DELETE_FAILED(8),
        WFS_CASSANDRA_GETLIST_FAILED(9),
        WFS_CASSANDRA_ATTIC_INSERT_FAILED(10),
        WFS_CASSANDRA_ATTIC_DELETE_FAILED(11),
        WFS_CASSANDRA_GETATTICLIST_FAILED(12);

        private final int errorCode;

        WFS_ENUM(int errorCode) {
            this.errorCode = errorCode;
        }

        public static int getModuleCode() {
            return 3;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Module 4; LISTOBJECTS_FAILED is module 4, error 7.
     */
    public enum STRATUS {
        INITIALIZE_FAILED(1),
        CLOSE_FAILED(2),
        GET_FAILED(3),
        PUT_FAILED(4),
        DELETE_FAILED(5),
        FILE_EXIST_FAILED(6),
        LISTOBJECTS_FAILED(7);

        private final int errorCode;

        STRATUS(int errorCode) {
            this.errorCode = errorCode;
        }

        public static int getModuleCode() {
            return 4;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }
}
