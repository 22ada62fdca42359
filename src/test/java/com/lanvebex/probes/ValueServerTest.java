/*
 * Tests ValueServer, whose pulls each save at most one event holding a value, looked up by name
 * with valueProbeName. Single pulls check the event name and a 0 to 100 percentage for CPU, memory
 * and disk, "-1.0" for a mount that does not exist, and no event for an unknown name. Longer runs
 * check severity. A limit must be passed on more than valueProbeCycles pulls in a row, the highest
 * limit passed wins, and a pull under the limit resets the count. Other runs check that
 * valueProbePeriods spaces out the events. Some tests change the probe's fields between pulls, so
 * they rely on package access to ValueServer.
 */
package com.lanvebex.probes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.model.Severity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ValueServerTest
{
    /**
     * Fails unless the pull saved exactly one event.
     */
    static Event onePull(String... pParameters) throws InterruptedException
    {
        List<Event> events = ProbeRun.start(new ValueServer(), 1, 0, pParameters).events;
        assertEquals(1, events.size());
        return events.get(0);
    }

    static void assertUsage(String pName, String... pParameters) throws InterruptedException
    {
        Event event = onePull(pParameters);
        assertEquals("value." + pName, event.getSource().getName());
        // A message that is not a number throws NumberFormatException here; the message is also
        // used as the assertion text so a bad value shows up.
        float value = Float.parseFloat(event.getMessage());
        assertTrue(event.getMessage(), value >= 0 && value <= 100);
    }

    @Test
    public void cpuUsage() throws InterruptedException
    {
        assertUsage("OSCPU", "valueProbeName=OSCPU");
    }

    @Test
    public void memoryUsage() throws InterruptedException
    {
        assertUsage("OSMemory", "valueProbeName=OSMemory");
    }

    @Test
    public void diskUsage() throws InterruptedException
    {
        assertUsage("OSDisk", "valueProbeName=OSDisk", "valueProbeParameters=/");
    }

    @Test
    public void unknownFileSystemGivesMinusOne() throws InterruptedException
    {
        // The unknown mount is expected to give the message "-1.0", outside the 0 to 100 range.
        assertEquals("-1.0", onePull("valueProbeName=OSDisk", "valueProbeParameters=/no/such/mount").getMessage());
    }

    @Test
    public void unknownGetterSavesNothing() throws InterruptedException
    {
        // Even after two pulls an unknown name is expected to give no event.
        assertTrue(ProbeRun.start(new ValueServer(), 2, 0, "valueProbeName=OSNone").events.isEmpty());
    }

    static List<Severity> severities(List<Event> pEvents)
    {
        List<Severity> result = new ArrayList<Severity>();
        pEvents.forEach(pEvent -> result.add(pEvent.getSeverity()));
        return result;
    }

    @Test
    public void severityNeedsMoreThanCyclesHitsAndHighestWins() throws InterruptedException
    {
        // Memory use is above 0 and at most 100, so limits of 0 are passed and 101 never is. With
        // cycles 1, pull 1 is the first hit and gives INFORMATION; pulls 2 and 3 have more than
        // one hit, and FATAL beats WARNING. With cycles 2 below, only pull 3 has more than two
        // hits, and CRITICAL is the highest limit passed.
        assertEquals(Arrays.asList(Severity.INFORMATION, Severity.FATAL, Severity.FATAL),
            severities(ProbeRun.start(new ValueServer(), 3, 0, "valueProbeName=OSMemory", "valueProbeWarn=0",
                "valueProbeCritical=101", "valueProbeFatal=0", "valueProbeCycles=1").events));
        assertEquals(Arrays.asList(Severity.INFORMATION, Severity.INFORMATION, Severity.CRITICAL),
            severities(ProbeRun.start(new ValueServer(), 3, 0, "valueProbeName=OSMemory", "valueProbeWarn=0",
                "valueProbeCritical=0", "valueProbeFatal=101", "valueProbeCycles=2").events));
    }

    @Test
    public void sampleUnderLimitResetsItsCount() throws InterruptedException
    {
        ValueServer probe = new ValueServer();
        // With warn 0 and no cycles given, pull 1 gives INFORMATION and pull 2 WARNING. Raising
        // warnLimit to 101 makes pull 3 fall under the limit, which is expected to reset the
        // count. So when the limit goes back to 0, pull 4 counts as a first hit again and gives
        // INFORMATION.
        ProbeRun run = ProbeRun.start(probe, 2, 0, "valueProbeName=OSMemory", "valueProbeWarn=0");
        probe.warnLimit = 101;
        probe.pull(run);
        probe.warnLimit = 0;
        probe.pull(run);
        assertEquals(Arrays.asList(Severity.INFORMATION, Severity.WARNING, Severity.INFORMATION, Severity.INFORMATION),
            severities(run.events));
    }

    @Test
    public void periodsSpaceTheEvents() throws InterruptedException
    {
        ValueServer probe = new ValueServer();
        // With periods 3, pull 1 saves an event, pulls 2 and 3 save none, and pull 4 saves the
        // next one; the sizes after pulls 1 to 6 are therefore 1, 1, 1, 2, 2, 2.
        ProbeRun run = ProbeRun.start(probe, 1, 0, "valueProbeName=OSMemory", "valueProbePeriods=3");
        List<Integer> counts = new ArrayList<Integer>(Arrays.asList(run.events.size()));
        for ( int i = 0; i < 5; i++ )
        {
            probe.pull(run);
            counts.add(run.events.size());
        }
        assertEquals(Arrays.asList(1, 1, 1, 2, 2, 2), counts);
    }
}
