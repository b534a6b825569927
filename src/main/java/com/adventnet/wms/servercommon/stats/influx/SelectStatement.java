/*
 * Builds an InfluxQL SELECT string from fields set through chained setters, each of which returns
 * the same instance. getQuery assembles the clauses in a fixed order: select list, an optional
 * retention policy before the quoted measurement, a required time condition, extra where text,
 * GROUP BY, FILL, ORDER BY, LIMIT and tz. When the select list, the measurement or a time
 * condition is missing, getQuery returns an empty string instead of throwing. statType and
 * database are only stored and read back through getters; they never appear in the query text.
 */
package com.adventnet.wms.servercommon.stats.influx;

import com.adventnet.wms.common.CommonUtil;

/**
 * This class provides platform to build SELECT statements.
 */
public class SelectStatement
{

    private final String statType;
    private final String database;
    private String retentionPolicy;
    private final String measurement;

    private String selectClause;
    private String whereClause;
    private String groupByTime;
    private String groupByTag;
    private boolean isOrderByDesc = false;

    /**
     * -1 means unset. The absolute range is used only when both values are above -1, so setting
     * just one of them falls back to sTimeRange.
     */
    private long sTime = -1;
    private long eTime = -1;

    /**
     * Values of 0 or less leave out LIMIT.
     */
    private int limit = -1;

    /**
     * Appended raw after "now()-", so "1h" becomes time >= now()-1h.
     */
    private String sTimeRange;
    /**
     * A null or empty value produces FILL(0).
     */
    private String fill;
    private String timezone = null;

    public SelectStatement(String statType, String database, String measurement)
    {
        this.statType = statType;
        this.database = database;
        this.measurement = measurement;
    }

    public SelectStatement(String statType, String database, String retentionPolicy, String measurement)
    {
        this.statType = statType;
        this.database = database;
        this.retentionPolicy = retentionPolicy;
        this.measurement = measurement;
    }

    /**
     * Select "mean(value)", measurement "cpu", range "1h" and group-by time "time(5m)" give SELECT
     * mean(value) FROM "cpu" WHERE time >= now()-1h GROUP BY time(5m) FILL(0), with some doubled
     * spaces. The thrown exceptions are caught at the end and serve only as early exits to the
     * empty return.
     */
    public String getQuery()
    {
        //Select col1,col2,col3 from ruleName where xxx groupby xxx orderby yyy limit 10
        try
        {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT ");
            if (!CommonUtil.isEmpty(this.selectClause))
            {
                builder.append(this.selectClause);
            }
            else
            {
                throw new Exception("EXP --> Select clause is empty");
            }
            builder.append(" FROM ");
            if (!CommonUtil.isEmpty(this.retentionPolicy))
            {
                // The policy qualifies the measurement, so "rp" and "cpu" give "rp"."cpu".
                builder.append(getDQuote(this.retentionPolicy)).append('.');
            }
            if (!CommonUtil.isEmpty(this.measurement))
            {
                builder.append(getDQuote(this.measurement));
            }
            else
            {
                throw new Exception("EXP --> Measurement is empty");
            }
            builder.append(" WHERE ");
            if (sTime > -1 && eTime > -1)
            {
                // The interval includes the start and excludes the end; both values go in as bare
                // numbers with no unit.
                builder.append(" time >= ").append(sTime).append(" and time < ").append(eTime).append(" ");
            }
            else if (!CommonUtil.isEmpty(sTimeRange))
            {
                builder.append(" time >= now()-").append(sTimeRange).append(" ");
            }
            else
            {
                throw new Exception("EXP --> No time is empty");
            }
            // Appended verbatim after "and" with no quoting or escaping, so it must be a complete
            // condition.
            if (!CommonUtil.isEmpty(this.whereClause))
            {
                builder.append(" and ").append(this.whereClause).append(" ");
            }

            // The keyword appears only if at least one part is set, and a comma only if both are,
            // so "time(1m)" and "host" give GROUP BY time(1m), host.
            if (!CommonUtil.isEmpty(this.groupByTime) || !CommonUtil.isEmpty(this.groupByTag))
            {
                builder.append(" GROUP BY ");
            }
            if (!CommonUtil.isEmpty(this.groupByTime))
            {
                builder.append(this.groupByTime);
                if (!CommonUtil.isEmpty(this.groupByTag))
                {
                    builder.append(", ");
                }
            }
            if (!CommonUtil.isEmpty(this.groupByTag))
            {
                builder.append(this.groupByTag);
            }
            // FILL is always appended, even when there is no GROUP BY.
            if (!CommonUtil.isEmpty(this.fill))
            {
                builder.append(" FILL(").append(this.fill).append(") ");
            }
            else
            {
                builder.append(" FILL(0) ");
            }
            if (this.isOrderByDesc)
            {
                builder.append(" ORDER BY time DESC");
            }
            if (this.limit > 0)
            {
                builder.append(" LIMIT ").append(this.limit);
            }

            if (!CommonUtil.isEmpty(this.timezone))
            {
                // Added last, with the zone name in single quotes.
                builder.append(" tz(\'").append(this.timezone).append("\') ");
            }

            return builder.toString();
        }
        catch (Exception e)
        {
        }
        return "";
    }

    public SelectStatement setSelectClause(String clause)
    {
        this.selectClause = clause;
        return this;
    }

    public SelectStatement setWhereClause(String clause)
    {
        this.whereClause = clause;
        return this;
    }

    public SelectStatement setLimit(int limit)
    {
        this.limit = limit;
        return this;
    }

    public SelectStatement setFill(String value)
    {
        this.fill = value;
        return this;
    }

    /**
     * Stores the decimal text of the number, so 0 and setFill("0") build the same query.
     */
    public SelectStatement setFill(int value)
    {
        this.fill = String.valueOf(value);
        return this;
    }

    public SelectStatement setTimeRange(String str)
    {
        this.sTimeRange = str;
        return this;
    }

    public SelectStatement setStartTime(long sTime)
    {
        this.sTime = sTime;
        return this;
    }

    public SelectStatement setEndTime(long eTime)
    {
        this.eTime = eTime;
        return this;
    }

    public SelectStatement setGroupByTag(String tag)
    {
        this.groupByTag = tag;
        return this;
    }

    public SelectStatement setGroupByTime(String time)
    {
        this.groupByTime = time;
        return this;
    }

    public SelectStatement setOrderByDesc()
    {
        this.isOrderByDesc = true;
        return this;
    }

    public SelectStatement setTimeZone(String timezone)
    {
        this.timezone = timezone;
        return this;
    }

    //Getter Methods
    public String getDatabase()
    {
        return database;
    }

    public String getRetentionPolicy()
    {
        return retentionPolicy;
    }

    public String getStatType()
    {
        return statType;
    }

    public String getMeasurement()
    {
        return measurement;
    }

    public String getSelectClause()
    {
        return selectClause;
    }

    public String getWhereClause()
    {
        return whereClause;
    }

    public String getGroupByTime()
    {
        return groupByTime;
    }

    public String getGroupByTag()
    {
        return groupByTag;
    }

    public long getStartTime()
    {
        return sTime;
    }

    public long getEndTime()
    {
        return eTime;
    }

    public int getLimit()
    {
        return limit;
    }

    public String getsTimeRange()
    {
        return sTimeRange;
    }

    public String getFill()
    {
        return fill;
    }

    public String getTimezone()
    {
        return timezone;
    }

    // Utility
    private static String getSQuote(String text)
    {
        return "'" + text + "'";
    }

    /**
     * Text already wrapped in double quotes is returned unchanged, so quoted and unquoted names
     * both end up quoted once; inner quotes are not escaped.
     */
    private static String getDQuote(String text)
    {
        if (text.startsWith("\"") && text.endsWith("\""))
        {
            return text;
        }
        return "\"" + text + "\"";
    }

}
