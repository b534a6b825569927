/*
 * Holds one configuration string, gives it back as a string or parsed to one of five primitive
 * types, and records when it was last fetched so a caller can tell whether it was ever read.
 */
package com.adventnet.wms.servercommon.dc;

/**
 * Wraps one string config value and caches only the most recent typed parse. currentDataType
 * records which cache is valid, so alternating getters, for example getInteger, getLong, then
 * getInteger, parse three times.
 */
class ServerConfigProperty {

	private final String strValue;
	private boolean boolValue;
	private int intValue;
	private long longValue;
	private float floatValue;
	private double doubleValue;

	/**
	 * Zero means updateLFT was never called, which is what isConfigNotUsed tests.
	 */
	private long lastFetchTime = 0;

	enum DataType{
		STRING,BOOLEAN,INTEGER,LONG,FLOAT,DOUBLE;
	};

	/**
	 * Starts as STRING, so the first call to any typed getter parses.
	 */
	DataType currentDataType = DataType.STRING;

	ServerConfigProperty(String value){
		strValue = value;
	}

	String getString(){
		return strValue;
	}

	boolean getBoolean(){
		if (typecastNeeded(DataType.BOOLEAN))
		{
			// Gives true only for "true" in any letter case; anything else, null included, gives
			// false without an exception.
			boolValue = Boolean.parseBoolean(strValue);
			currentDataType = DataType.BOOLEAN;
		}
		return boolValue;
	}

	int getInteger(){
		if (typecastNeeded(DataType.INTEGER))
		{
			try {
				intValue = Integer.parseInt(strValue);
			}
			catch (Exception ex){
				intValue = 0;
			}
			currentDataType = DataType.INTEGER;
		}
		return intValue;
	}

	long getLong(){
		if (typecastNeeded(DataType.LONG))
		{
			try {
				longValue = Long.parseLong(strValue);
			}
			catch(Exception ex){
				longValue = 0;
			}
			currentDataType = DataType.LONG;
		}
		return longValue;
	}

	float getFloat(){
		if (typecastNeeded(DataType.FLOAT))
		{
			try {
				floatValue = Float.parseFloat(strValue);
			}
			catch(Exception ex){
				floatValue = 0;
			}
			currentDataType = DataType.FLOAT;
		}
		return floatValue;
	}

	double getDouble(){
		if (typecastNeeded(DataType.DOUBLE))
		{
			try {
				doubleValue = Double.parseDouble(strValue);
			}
			catch(Exception ex){
				doubleValue = 0;
			}
			currentDataType = DataType.DOUBLE;
		}
		return doubleValue;
	}

	boolean isConfigNotUsed(){
		return lastFetchTime == 0;
	}

	void updateLFT(){
		lastFetchTime = System.currentTimeMillis();
	}

	private boolean typecastNeeded(DataType objDataType)
	{
		return currentDataType != objDataType;
	}

}
