/*
 * Constant holder for the file-system component: servlet and class names for backup transfer,
 * connection pool and context names, default storage folder names, status strings, restore
 * timeouts, and small groups of operation codes and stats labels in nested classes and enums.
 * Nothing here has behaviour. Each value is a compile-time constant or an enum read by other code.
 */
package com.adventnet.wms.servercommon.components.fs;

public class FSConstants {
    public static final String BKP_SENDBACKUP_SERVLET_NAME = "sendbackupfile";
    public static final String BKP_ACK_SERVLET_NAME = "backupack";
    public static final String BKP_SENDBACKUP = "com.adventnet.wms.servercommon.components.backup.servlet.SendBackupFile";
    public static final String BKP_ACK = "com.adventnet.wms.servercommon.components.backup.servlet.BackupAck";
    public static final String DEFAULT_WAL_CONNPOOL = "walconnpool";
    public static final String BKP_CONNPOOL = "bkpfsconnpool";
    public static final String DEFAULT_WAL_CONTEXT = "wal";
    public static final String BKPFS_CONTEXT = "bkpfs";
    public static final String BKPCLUSTER = "bkpserver-main";
    public static final String BKPSERVERTYPE = "bkpserver";
    public static final int DEFAULT_WAL_TYPE = 1;
    public static final String DEFAULT_WFS_STORAGE = "FS";
    public static final String DEFAULT_WFS_FOLDER = "WFS";
    public static final String DEFAULT_WFS_BKPFOLDER = "BKP";

    /**
     * File descriptor kinds, separate from StorageType below, which has fewer entries and adds
     * LOCAL.
     */
    public enum WFDTYPE {WFS, DFS, WMSSTRATUS, STRATUS};

    /**
     * These result strings are matched by their exact text, so changing a value changes what any
     * reader comparing against it sees.
     */
    public static final String FAIL = "Fail";
    public static final String SUCESS = "Sucess";

    public static final int RESTORE_READ_TIMEOUT = 5000;
    public static final int RESTORE_CONNECT_TIMEOUT = 3000;

    /**
     * WAL operation codes 1 to 3. The nested class is package-private and non-static, but its
     * compile-time constants can still be read as FSConstants.WAL.APPEND without an instance.
     */
    class WAL {

        public static final int APPEND = 1;
        public static final int CHECKPOINT = 2;
        public static final int DELETE = 3;
    }
    public class WFSOpr {

        public static final int RENAMEFOLDER = 1;
        public static final int RENAMEFILE = 2;
    }

    public enum StreamType {
        IN,
        OUT
    }

    public enum StorageType {
        STRATUS,
        DFS,
        LOCAL
    }

    /**
     * Each stats class pairs a TYPE label with operation labels. The fields are package-private,
     * so only code in this package can read them.
     */
    public class WalStats {

        static final String TYPE = "WAL";
        static final String PUT = "append";
        static final String DEL = "delete";
        static final String GET = "restore";
        static final String GETPROG = "restore_prog";
        static final String CHECK = "checkpoint";
    }

    public class WFSStats {

        static final String TYPE = "WFS";
        static final String PUT = "save";
        static final String DEL = "delete";
        static final String GET = "load";
    }

    public class StratusStats {

        static final String TYPE = "STRATUS";
        static final String PUT = "save";
        static final String DEL = "delete";
        static final String GET = "load";
        static final String ISEXIST = "isExist";
    }

    public class BackupStats {

        static final String TYPE = "BACKUP";
        static final String PUT = "take";
        static final String DEL = "delete";
        static final String GET = "restore";
    }
    
    public class FTSStats {

        static final String TYPE = "FTS";
        static final String SHIFT_TO = "trans_to";
        static final String SHIFT_FROM = "trans_from";
    }

    /**
     * Parameter keys for backup requests. ENTITYID, REMOTE_FILE_PATH and SERVER_TYPE hold the same
     * strings that MetaWal.getMeta reads from a meta table, though that method writes them as
     * literals.
     */
    public static class BKP {

        public static final String SERVLET_NAME = "fsbackup";
        public static final String CONN_POOL = "bks";
        public static final String CLUSTER = "cluster";
        public static final String ENTITYID = "entityid";
        public static final String REMOTE_FILE_PATH = "remotefilepath";
        public static final String SERVER_TYPE = "servertype";
        public static final String LMTIME = "lmtime";
    }
    
    public static class Stratus{
        public enum AuthenticationType{
            ISC_SIGNATURE,
            OAUTH
        }
    }
}
