/*
 * Pull source that samples one configured value getter on each pull and emits events whose
 * severity reflects how long the value has stayed at or above the configured limits. init reads
 * the valueProbe-prefixed parameters: the three limits, the getter name and its parameters, and
 * the cycle counts. Each pull updates one consecutive-breach counter per limit, and every
 * period-th pull serializes an event carrying the value.
 */
package com.lanvebex.probes;

import com.lanvebex.infra.monitoring.agent.MonitoringPullSource;
import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.model.EventFactory;
import com.lanvebex.infra.monitoring.model.Severity;
import com.lanvebex.infra.monitoring.model.SourceFactory;
import com.lanvebex.infra.monitoring.model.Thematic;
import com.lanvebex.infra.monitoring.probe.itf.ISerializer;

public class ValueServer extends MonitoringPullSource
{
    float lastValue = 0;

    String name;

    static String PREFIX = "com.lanvebex.probes.";

    /**
     * Counts of consecutive pulls at or above each limit; any pull below a limit resets that
     * counter to zero.
     */
    long warn, critical, fatal = 0;

    /**
     * Pulls since the last saved event, reset by saveEvent.
     */
    int cycleCount = 0;
    int cycles, period;
    float warnLimit, criticalLimit, fatalLimit;
    IValueGetter getter;

    public String getPrefixedParameter(String pParameter)
    {
        return (String) parameters.get("valueProbe" + pParameter);
    }

    public float getFloatPrefixedParameter(String pParameter, float pDefault)
    {
        try
        {
            String value = getPrefixedParameter(pParameter);
            if ( value == null )
            {
                return pDefault;
            }
            return Float.parseFloat(value);
        }
        catch(NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
        return pDefault;
    }

    public int getIntPrefixedParameter(String pParameter, int pDefault)
    {
        try
        {
            // A missing parameter passes null to parseInt, which throws NumberFormatException, so
            // the default is returned after a stack trace.
            return Integer.parseInt(getPrefixedParameter(pParameter));
        }
        catch(NumberFormatException nfe)
        {
            nfe.printStackTrace();
        }
        return pDefault;
    }

    public IValueGetter newValueGetter(String pName)
    {
        try
        {
            // Name "OSCPU" loads com.lanvebex.probes.OSCPUValueGetter; null when it
            // cannot be loaded, which makes pull a no-op.
            return (IValueGetter) Class.forName(PREFIX + pName + "ValueGetter").newInstance();
        }
        catch ( ClassNotFoundException | InstantiationException | IllegalAccessException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void init()
    {
        warnLimit = getFloatPrefixedParameter("Warn", 20);
        criticalLimit = getFloatPrefixedParameter("Critical", 70);
        fatalLimit = getFloatPrefixedParameter("Fatal", 90);
        name = getPrefixedParameter("Name");
        // The Name parameter selects the getter class, so a missing or unknown name leaves getter
        // null.
        getter = newValueGetter(name);
        if ( getter != null )
        {
            getter.init(getPrefixedParameter("Parameters"));
        }
        cycles = getIntPrefixedParameter("Cycles", 1);
        // pull takes cycleCount modulo this value, so it must be non-zero.
        period = getIntPrefixedParameter("Periods", 1);
    }

    public long increment(long pValue, float pEventValue, float pLimit)
    {
        // Reaching the limit extends the streak, and anything below restarts it at zero.
        if ( pEventValue >= pLimit )
        {
            return pValue + 1;
        }
        else
        {
            return 0;
        }
    }

    public void saveEvent(ISerializer pSerializer, float pEventValue)
    {
        Event event = EventFactory.createEvent();
        // A level applies only when its counter exceeds cycles, checked from fatal down; with
        // cycles 1, a value at or above a limit raises that level only on the second consecutive
        // pull.
        event.setSeverity(fatal > cycles ? Severity.FATAL : (critical > cycles ? Severity.CRITICAL
            : (warn > cycles ? Severity.WARNING : Severity.INFORMATION)));
        event.setThematic(Thematic.USAGE);
        event.setSource(SourceFactory.getLocalMachineSource("value." + name));
        event.setMessage("" + pEventValue);
        pSerializer.save(event);
        // Because pull increments right after this reset, with period 3 events are saved on the
        // first pull and then every third pull after it.
        cycleCount = 0;
    }

    @Override
    public void pull(ISerializer pSerializer)
    {
        // Without a loaded getter, pull records nothing.
        if ( getter == null) return;
        float eventValue = getter.getValue();
        warn = increment(warn, eventValue, warnLimit);
        critical = increment(critical, eventValue, criticalLimit);
        fatal = increment(fatal, eventValue, fatalLimit);
        if ( cycleCount % period == 0 )
        {
            saveEvent(pSerializer, eventValue);
        }
        cycleCount++;
    }
}
