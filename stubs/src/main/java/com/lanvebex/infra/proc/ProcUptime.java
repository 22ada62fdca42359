// Stands in for the monitoring agent's /proc/uptime reader.
package com.lanvebex.infra.proc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProcUptime
{
    /**
     * Seconds since boot.
     */
    public double uptime;

    public ProcUptime scan()
    {
        try
        {
            uptime = Double.parseDouble(Files.readString(Paths.get("/proc/uptime")).split(" ")[0]);
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
