/*
 * Constants shared by servers in a grid: auth ids, grid operation codes and their event subtypes,
 * provision and deprovision types, timeouts, header names, map keys, request paths and status
 * codes. Numbering restarts in each int group, so 1 means GACAUTHID, GRIDEVENT, CDCHANGE, EVICT or
 * PROV_NEW depending on where it is read. getGridOprString and getGridEventTypeString turn an
 * operation code, and for grid events its subtype, into a readable label.
 */
package com.adventnet.wms.servercommon.dc;

public class DCConstants {

	public static final int GACAUTHID = 1;
	public static final int SERVERAUTHID = 2;

	/**
	 * Grid operation codes, passed to getGridOprString as gridOpr; value 14 has no named constant
	 * here, yet getGridOprString still labels it.
	 */
	public static final int GRIDEVENT = 1;
	public static final int CONFCHANGE = 2;
	public static final int PROVISION = 3;
	public static final int DEPROVISION = 4;
	public static final int TRACECONF = 5;
	public static final int DISSOCIATE = 6;
	public static final int REASSOCIATE = 7;
	public static final int MITIGATION = 8;
	public static final int SHAREDCONF = 9;
	public static final int IMPORTCONF = 10;
	public static final int PREPAREFORKILL = 11;
	public static final int GO_GACKEY = 12;
    public static final int GO_SERVICESMAP = 13;
	public static final int WMSLOGGER_CF_OPERATION = 15;
	public static final int GO_VERSION_CHANGE = 16;
	public static final int ACTIVITY_MONITOR = 17;
    public static final int EXT_TAKEOVER_OPERATION = 18;
    public static final int GO_BUNDLE_OPERATION = 19;
    public static final int ANNOUNCEMENT_OPERATION = 20;
    public static final int VIP_INFO_UPDATION = 21;
    public static final int GO_SHUTDOWN = 22;

	/**
	 * Subtypes of a GRIDEVENT operation; getGridOprString reads them only when gridOpr is
	 * GRIDEVENT.
	 */
	public static final int CDCHANGE = 1;
	public static final int NOTIFICATION = 2;
	public static final int SWITCHMODE = 3;
	public static final int NBMCHANGE = 4;
	public static final int VIPINFO_CHANGE = 5;
	public static final int SWITCH_PRECHECK = 6;
	public static final int SWITCH_POSTCHECK = 7;

	public static final int EVICT = 1;
	public static final int DEPROV_ACTIVE = 2;

	/**
	 * These are not final, so any code can change them at runtime; the defaults are 20000 and
	 * 10000, written as 1000 times 20 and 1000 times 10.
	 */
	public static int readTimeOut = (1000 * 20), connectTimeOut = (1000 * 10);

	public static final int PROV_NEW = 1;
	public static final int PROV_REPLACE_FAILED = 2;
	public static final int PROV_REPLACE_ACTIVE = 3;
	public static final int PROV_WARM = 4;
	public static final int PROV_UPGRADE = 5;
	public static final int PROV_PREPAREFORKILL = 6;

	/**
	 * Header names under which keys are sent.
	 */
	public static final String GAC_KEY = "x-gackey",
			SERVER_SEC_KEY = "x-serverseckey",
			STATS_ACCESS_KEY = "x-statsackey";

	/**
	 * Map keys for cluster, server type, provision, deprovision and configuration data.
	 */
	public static final String CLUSTER = "cluster",
			SERVERTYPE = "servertype",
			PROVMAP = "prov-map",
			CONFMAP = "conf-map",
			PROVTYPE = "prov-type",
			DEPROVMAP = "deprov-map",
			DEPROVTYPE = "deprov-type",
			CONFTYPE = "conf-type",
			CONFDATA = "conf-value",
			EVENTTYPE = "event-type",
			EVENTVALUE = "event-value",
			BUNDLELIST = "bundlelist",
			SERVINGMODE = "mode";

	public static final String CDURL = "/getClusterDistribution.do"
			, QOSURL = "/qos";

	/**
	 * Paths relative to a server root, each starting with a slash.
	 */
	public static final String CONFURL = "/getServerConf.do"
			, IMPORTCONFURL = "/importConf.do"
			, REASSOCIATEURL = "/reAssociate.do"
			, GETSERVERIPSURL = "/getserverips.do"
			, GETALLOWEDIPS= "/getallowedips.do"
			, ATTACHTOGRIDURL="/attachToGrid.do"
			, DETACHFROMGRIDURL="/detachFromGrid.do"
			, VERIFYACCESSKEYURL="/verifyAccessKey.do"
			, ASSOCIATEWITHGRIDURL="/associateWithGrid.do"
			, ABORTARURL="/abortar.do"
			, EXECUTECOMMANDURL = "/executecommand.do"
            , GRID_OPERATION_AUDIT_URL = "/goaudit.do"
            , CHECK_VULNERABILITY = "/checkvulnerability.do"
            , ATTACH_BUNDLE_TO_GRID = "/attachbundletogrid.do"
            , EXT_TAKEOVER_URL = "/takeover.do"
            , WDP_SEEDS_URL = "/wdp/getseeds.do"
            , WDP_ACCTOKEN_URL = "/wdp/getaccesstoken.do"
	;

	/**
	 * Non-static inner class holding header names; its REQORIGIN has the same value as the outer
	 * REQORIGIN, so either reference yields the header x-req-origin.
	 */
	public class RequestHeader {
		public static final String REQORIGIN = "x-req-origin",
									   CLUSTERVERSION = "x-cluster-version";

	}

    public static final String REQORIGIN = "x-req-origin";

	/**
	 * Int status codes 200 to 203; IDC_SUCCESS below is a String, not part of this int range.
	 */
	public static final int IDC_VALID = 200,
			IDC_EXPIRED = 201,
			IDC_INVALID = 202,
			IDC_INTERNAL_SERVER_ERROR = 203
			;

	public static final String IDC_SUCCESS = "100";

	public static final String IS_VULNERABLE = "isvulnerable",
							   FREENODE_COUNT = "freenodecount",
							   ACTIVENODE_COUNT = "activenodecount",
							   VULNERABILITY_PERCENT = "vulnerabilitypercent",
							   MACHINE_UP_TIME = "machine-up-time";

	/**
	 * Maps an operation code to its label, reading gridEventType only for GRIDEVENT and ignoring
	 * it for every other code. Example: (1, 3) gives GRID_EVENT_SWITCH_MODE, (3, 3) gives
	 * PROVISION, and an unknown code such as 99 gives INVALID_OPR.
	 */
	public static String getGridOprString(int gridOpr,int gridEventType) {
		switch (gridOpr) {
			case GRIDEVENT: return getGridEventTypeString(gridEventType);
			case CONFCHANGE: return "CONF_CHANGE";
			case PROVISION: return "PROVISION";
			case DEPROVISION: return "DEPROVISION";
			case TRACECONF: return "TRACE_CONF";
			case DISSOCIATE: return "DISSOCIATE";
			case REASSOCIATE: return "REASSOCIATE";
			case MITIGATION: return "MITIGATION";
			case SHAREDCONF: return "SHARED_CONF";
			case IMPORTCONF: return "IMPORT_CONF";
			case PREPAREFORKILL: return "PREPARE_FOR_KILL";
			case GO_GACKEY: return "GO_GAC_KEY";
			case GO_SERVICESMAP: return "GO_SERVICES_MAP";
			// A bare literal, since no constant is declared for 14.
			case 14: return "INFLUX_CONF";
			case WMSLOGGER_CF_OPERATION: return "WMSLOGGER_CF_OPERATION";
			case GO_VERSION_CHANGE: return "GO_VERSION_CHANGE";
			case ACTIVITY_MONITOR: return "ACTIVITY_MONITOR";
			case EXT_TAKEOVER_OPERATION: return "EXT_TAKEOVER_OPERATION";
			case GO_BUNDLE_OPERATION: return "GO_BUNDLE_OPERATION";
			case ANNOUNCEMENT_OPERATION: return "ANNOUNCEMENT_OPERATION";
			case VIP_INFO_UPDATION: return "VIP_INFO_UPDATION";
			case GO_SHUTDOWN: return "GO_SHUTDOWN";

			default: return "INVALID_OPR";
		}
	}

	/**
	 * Codes outside 1 to 7, such as 0 or 8, give INVALID_GRID_EVENT rather than an exception.
	 */
	public static String getGridEventTypeString(int gridEventType) {
		switch (gridEventType) {
			case CDCHANGE: return "GRID_EVENT_CD_CHANGE";
			case NOTIFICATION: return "GRID_EVENT_NOTIFICATION";
			case SWITCHMODE: return "GRID_EVENT_SWITCH_MODE";
			case NBMCHANGE: return "GRID_EVENT_NBM_CHANGE";
			case VIPINFO_CHANGE: return "GRID_EVENT_VIPINFO_CHANGE";
			case SWITCH_PRECHECK: return "GRID_EVENT_SWITCH_PRECHECK";
			case SWITCH_POSTCHECK: return "GRID_EVENT_SWITCH_POSTCHECK";
			default:
				return "INVALID_GRID_EVENT";
		}
    }
}
