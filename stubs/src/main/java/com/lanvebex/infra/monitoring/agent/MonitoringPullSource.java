// Stands in for the monitoring agent's MonitoringPullSource: the base of a probe that the agent
// fills with parameters, initialises once and then pulls.
package com.lanvebex.infra.monitoring.agent;

import com.lanvebex.infra.monitoring.probe.itf.ISerializer;

import java.util.HashMap;
import java.util.Map;

public abstract class MonitoringPullSource
{
    protected Map<String, String> parameters = new HashMap<String, String>();

    public abstract void init();

    public abstract void pull(ISerializer pSerializer);
}
