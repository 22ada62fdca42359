// Stands in for the monitoring agent's ISerializer: where a probe saves the events of a pull.
package com.lanvebex.infra.monitoring.probe.itf;

import com.lanvebex.infra.monitoring.model.Event;

import java.util.List;

public interface ISerializer
{
    public void save(Event pEvent);

    public void save(List<Event> pEvents);
}
