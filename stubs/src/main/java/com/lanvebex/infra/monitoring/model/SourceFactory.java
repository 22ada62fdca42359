// Stands in for the monitoring agent's SourceFactory: sources on this machine.
package com.lanvebex.infra.monitoring.model;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SourceFactory
{
    public static Source getLocalMachineSource(String pName)
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch ( UnknownHostException e )
        {
            host = "localhost";
        }
        return new Source(host, pName);
    }
}
