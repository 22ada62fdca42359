// Stands in for the monitoring agent's event source: a host, a source name and an optional path.
package com.lanvebex.infra.monitoring.model;

public class Source
{
    String host;
    String name;
    String path;

    public Source(String pHost, String pName)
    {
        host = pHost;
        name = pName;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String pPath)
    {
        path = pPath;
    }
}
