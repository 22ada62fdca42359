// Stands in for the monitoring agent's OS probe of file systems: the mount points of /proc/mounts
// and their free space.
package com.lanvebex.infra.monitoring.cloud.os;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class OSDiskProbe
{
    List<String> mountPoints = new ArrayList<String>();

    public void update()
    {
        mountPoints.clear();
        try
        {
            for ( String line : Files.readAllLines(Paths.get("/proc/mounts")) )
            {
                mountPoints.add(line.split(" ")[1]);
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException(e);
        }
    }

    public int getFScount()
    {
        return mountPoints.size();
    }

    public String getFSname(int pIndex)
    {
        return mountPoints.get(pIndex);
    }

    /**
     * Free percent, e.g. "35.5"; an index outside the list throws.
     */
    public String getFSfreePctStr(int pIndex)
    {
        File fileSystem = new File(mountPoints.get(pIndex));
        return String.valueOf(100.0 * fileSystem.getUsableSpace() / fileSystem.getTotalSpace());
    }
}
