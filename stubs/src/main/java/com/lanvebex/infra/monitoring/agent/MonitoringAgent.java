// Stands in for the monitoring agent that hosts the probes: creates one probe from its class name,
// fills its parameters, calls init once, then pulls it, printing each saved event as one line.
package com.lanvebex.infra.monitoring.agent;

import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.probe.itf.ISerializer;

import java.util.Arrays;
import java.util.List;

public class MonitoringAgent
{
    /**
     * Usage: MonitoringAgent probeClass pulls secondsBetweenPulls [name=value ...]
     */
    public static void main(String[] pArgs) throws Exception
    {
        MonitoringPullSource probe = (MonitoringPullSource) Class.forName(pArgs[0])
            .getDeclaredConstructor().newInstance();
        ISerializer printer = new ISerializer()
        {
            @Override
            public void save(Event pEvent)
            {
                System.out.println(pEvent);
            }

            @Override
            public void save(List<Event> pEvents)
            {
                pEvents.forEach(this::save);
            }
        };
        start(probe, Arrays.copyOfRange(pArgs, 3, pArgs.length), Integer.parseInt(pArgs[1]),
            Long.parseLong(pArgs[2]) * 1000L, printer);
    }

    /**
     * Puts each "name=value" into the probe's parameters, split at the first "=", calls init once,
     * then pulls pPulls times, pPauseMillis apart.
     */
    public static void start(MonitoringPullSource pProbe, String[] pParameters, int pPulls, long pPauseMillis,
        ISerializer pSerializer) throws InterruptedException
    {
        for ( String parameter : pParameters )
        {
            int index = parameter.indexOf('=');
            pProbe.parameters.put(parameter.substring(0, index), parameter.substring(index + 1));
        }
        pProbe.init();
        for ( int i = 0; i < pPulls; i++ )
        {
            if ( i > 0 )
            {
                Thread.sleep(pPauseMillis);
            }
            pProbe.pull(pSerializer);
        }
    }
}
