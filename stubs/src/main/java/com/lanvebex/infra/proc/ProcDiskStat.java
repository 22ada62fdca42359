// Stands in for the monitoring agent's /proc/diskstats reader: per-device I/O counters.
package com.lanvebex.infra.proc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ProcDiskStat
{
    /**
     * Counter names of the columns after the device name; null columns are not kept.
     */
    static final String[] COLUMNS = { "reads completed", null, "sectors read", "time spent reading ms",
        "writes completed", null, "sectors written", "time spent writing ms", null, "time spent doing IO ms" };

    /**
     * Counter name to a BigInteger count, or to a Float once scaled.
     */
    public static class DeviceStats extends HashMap<String, Number>
    {
        void add(String pName, Number pValue)
        {
            Number total = get(pName);
            if ( pValue instanceof BigInteger )
            {
                put(pName, total == null ? pValue : ((BigInteger) total).add((BigInteger) pValue));
            }
            else
            {
                put(pName, (total == null ? 0 : total.floatValue()) + pValue.floatValue());
            }
        }
    }

    /**
     * Device name to its counters.
     */
    public static class DevicesStats extends HashMap<String, DeviceStats>
    {
        public DevicesStats scan()
        {
            try
            {
                for ( String line : Files.readAllLines(Paths.get("/proc/diskstats")) )
                {
                    String[] fields = line.trim().split("\\s+");
                    DeviceStats stats = new DeviceStats();
                    for ( int i = 0; i < COLUMNS.length; i++ )
                    {
                        if ( COLUMNS[i] != null )
                        {
                            stats.put(COLUMNS[i], new BigInteger(fields[i + 3]));
                        }
                    }
                    put(fields[2], stats);
                }
            }
            catch ( IOException e )
            {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /**
         * This minus pOlder per device and counter; a device pOlder lacks keeps its counts.
         */
        public DevicesStats subtract(DevicesStats pOlder)
        {
            DevicesStats result = new DevicesStats();
            for ( Map.Entry<String, DeviceStats> device : entrySet() )
            {
                DeviceStats older = pOlder == null ? null : pOlder.get(device.getKey());
                DeviceStats stats = new DeviceStats();
                for ( Map.Entry<String, Number> counter : device.getValue().entrySet() )
                {
                    BigInteger value = (BigInteger) counter.getValue();
                    stats.put(counter.getKey(), older == null ? value : value.subtract((BigInteger) older.get(counter.getKey())));
                }
                result.put(device.getKey(), stats);
            }
            return result;
        }

        public void scale(float pFactor)
        {
            for ( DeviceStats stats : values() )
            {
                stats.replaceAll((pName, pValue) -> pValue.floatValue() * pFactor);
            }
        }

        /**
         * Totals the devices whose names fully match none of pExcludes.
         */
        public DeviceStats sum(String[] pExcludes)
        {
            DeviceStats total = new DeviceStats();
            for ( Map.Entry<String, DeviceStats> device : entrySet() )
            {
                boolean excluded = false;
                for ( String regex : pExcludes )
                {
                    excluded |= device.getKey().matches(regex);
                }
                if ( !excluded )
                {
                    device.getValue().forEach(total::add);
                }
            }
            return total;
        }
    }
}
