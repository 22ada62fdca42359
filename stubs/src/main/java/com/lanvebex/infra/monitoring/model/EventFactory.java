// Stands in for the monitoring agent's EventFactory.
package com.lanvebex.infra.monitoring.model;

public class EventFactory
{
    public static Event createEvent()
    {
        return new Event();
    }
}
