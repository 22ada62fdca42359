/*
 * Collects every event a probe saves in a list, so tests can inspect what the probe produced.
 * start runs the probe the way the agent does, with this object as the serializer. value looks up
 * one extended-data pair.
 */
package com.lanvebex.probes;

import com.lanvebex.infra.monitoring.agent.MonitoringAgent;
import com.lanvebex.infra.monitoring.agent.MonitoringPullSource;
import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.probe.itf.ISerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts a probe as MonitoringAgent does and collects what it saves.
 */
class ProbeRun implements ISerializer
{
    /**
     * Package-visible so tests can read it directly; later direct calls to probe.pull(run) add to
     * the same list after start.
     */
    List<Event> events = new ArrayList<Event>();

    static ProbeRun start(MonitoringPullSource pProbe, int pPulls, long pPauseMillis, String... pParameters)
        throws InterruptedException
    {
        ProbeRun run = new ProbeRun();
        MonitoringAgent.start(pProbe, pParameters, pPulls, pPauseMillis, run);
        return run;
    }

    /**
     * Gives the value of the first pair named pName, or null if none matches.
     */
    static String value(Event pEvent, String pName)
    {
        for ( String[] pair : pEvent.getExtendedData() )
        {
            if ( pName.equals(pair[0]) )
            {
                return pair[1];
            }
        }
        return null;
    }

    @Override
    public void save(Event pEvent)
    {
        events.add(pEvent);
    }

    @Override
    public void save(List<Event> pEvents)
    {
        events.addAll(pEvents);
    }
}
