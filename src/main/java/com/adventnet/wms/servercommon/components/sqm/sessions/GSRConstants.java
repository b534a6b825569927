/*
 * Holds string keys for the GSR code: a prefix separator, geolocation field names, IP location key
 * names and stat names.
 */
package com.adventnet.wms.servercommon.components.sqm.sessions;

public class GSRConstants
{
	public static final String NA_PREFIX_SEPARATOR = "SQM-NA-";

	public static class GsrDB
	{
		public static final String GEO_LOCATION = "geolocation";
		public static final String GEO_HASH = "geohash";
	}

	public static class GsrIPLoc
	{
		public static final String ISP_NAME = "ISP_NAME";
		public static final String COUNTRY_NAME = "COUNTRY_NAME";
		public static final String COUNTRY_CODE = "COUNTRY_CODE";
		public static final String REGION = "REGION";
		public static final String LATITUDE = "LATITUDE";
		public static final String LONGITUDE = "LONGITUDE";
	}

	/**
	 * Of these stat names, gsr_uninit is the one GlobalSessionRecorder counts when a record call
	 * arrives before initialization.
	 */
	public static class GsrStats
	{
		public static final String GSR_INITIALIZED = "gsr_init";
		public static final String GSR_UN_INITIALIZED = "gsr_uninit";
		public static final String IPLOCATION_ERROR = "iploc_error";
		public static final String USAGE = "gsr_usage";
	}


}
