// Stands in for the monitoring agent's OS probe of memory usage, reading /proc/meminfo.
package com.lanvebex.infra.monitoring.cloud.os;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class OSMemoryProbe
{
    public static String getPercentMemUsed()
    {
        double total = 0, available = 0;
        try
        {
            for ( String line : Files.readAllLines(Paths.get("/proc/meminfo")) )
            {
                String[] fields = line.split("\\s+");
                if ( fields[0].equals("MemTotal:") )
                {
                    total = Double.parseDouble(fields[1]);
                }
                else if ( fields[0].equals("MemAvailable:") )
                {
                    available = Double.parseDouble(fields[1]);
                }
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException(e);
        }
        return String.valueOf(100 * (total - available) / total);
    }
}
