// Stands in for the monitoring agent's /proc/mounts reader: device to mount point.
package com.lanvebex.infra.proc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProcMounts extends java.util.HashMap<String, String>
{
    /**
     * The first mount of a device wins, e.g. "/dev/vda" gives "/".
     */
    public ProcMounts scan()
    {
        try
        {
            for ( String line : Files.readAllLines(Paths.get("/proc/mounts")) )
            {
                String[] fields = line.split(" ");
                putIfAbsent(fields[0], fields[1]);
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException(e);
        }
        return this;
    }
}
