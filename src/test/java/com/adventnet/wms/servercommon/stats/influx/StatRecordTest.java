package com.adventnet.wms.servercommon.stats.influx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How a definition's options shape the rows a record gathers.
 */
class StatRecordTest {

    @Test
    void rangeRecordsCountEachValueInItsRange() {
        StatRecord record = new StatRecord("size", "[[qos,qos_fs,,file_size,false,true,1,,,,,3],[type],[],[sizerange]]");
        assertTrue(record.isRangeData());
        for (Object size : new Object[]{0, 500, 999, 5000}) {
            record.addRangeData(new Object[]{"size", "put", size});
        }
        assertEquals(Map.of(",type=put,range=0-1", Map.of("sizerange", 1.0), ",type=put,range=1-1000", Map.of("sizerange", 2.0),
                ",type=put,range=1000-1000000", Map.of("sizerange", 1.0)), record.getStats());
    }

    @Test
    void sampleTimeRecordsKeepEachSlotApartAndTextsAsLastValue() {
        StatRecord record = new StatRecord("s", "[[qos,db,,m,false,,,60000],[host],[],[count,state]]");
        record.addData(new Object[]{"s", 5L, "a", 1, "up"});
        record.addData(new Object[]{"s", 5L, "a", "2", "down"});
        record.addData(new Object[]{"s", 6L, "a", 1, "up"});
        assertEquals(Map.of("5,host=a", Map.of("count", 3.0, "state", "down"), "6,host=a", Map.of("count", 1.0, "state", "up")), record.getStats());
        assertNotNull(record.flush(0));
        assertTrue(record.getStats().isEmpty());
        assertNull(record.flush(0));
    }

    @Test
    void definitionsWithoutMeasurementOrFieldsAreRefused() {
        assertThrows(Exception.class, () -> new StatRecord("x", "[[qos,db,,,false],[a],[],[v]]"));
        assertThrows(Exception.class, () -> new StatRecord("x", "[[qos,db,,m,false],[a],[],[]]"));
        assertThrows(Exception.class, () -> new StatRecord("x", "not json"));
    }
}
