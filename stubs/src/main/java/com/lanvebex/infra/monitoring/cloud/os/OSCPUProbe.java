// Stands in for the monitoring agent's OS probe of CPU usage, reading /proc/stat.
package com.lanvebex.infra.monitoring.cloud.os;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OSCPUProbe
{
    /**
     * Busy percent of the whole machine between two readings of /proc/stat a moment apart.
     */
    public static String getGlobalCpuUsagePercentage() throws InterruptedException
    {
        long[] first = readIdleAndTotal();
        Thread.sleep(200);
        long[] second = readIdleAndTotal();
        long total = second[1] - first[1];
        return String.valueOf(total == 0 ? 0 : 100 * (1 - (double) (second[0] - first[0]) / total));
    }

    static long[] readIdleAndTotal()
    {
        try
        {
            String[] fields = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
            long total = 0;
            for ( int i = 1; i < fields.length; i++ )
            {
                total += Long.parseLong(fields[i]);
            }
            return new long[]{Long.parseLong(fields[4]), total};
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException(e);
        }
    }
}
