/*
 * Unit tests for DiskStatProbe, run through ProbeRun, which collects every event the probe saves.
 * One test pulls the machine's real disk counters, so it checks only that each expected event and
 * value exists. The other three call single steps directly with hand-built input: splitting data
 * into events by size, choosing per-path events, and computing the utilp percentage.
 */
package com.lanvebex.probes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.proc.ProcDiskStat;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DiskStatProbeTest
{
    /**
     * Gives the first event whose source name equals pSource, or null if there is none;
     * ProbeRun.value dereferences its event, so a null here makes the later checks throw
     * NullPointerException instead of failing an assertion.
     */
    static Event find(List<Event> pEvents, String pSource)
    {
        for ( Event event : pEvents )
        {
            if ( event.getSource().getName().equals(pSource) )
            {
                return event;
            }
        }
        return null;
    }

    @Test
    public void twoPullsGiveMachineTotals() throws InterruptedException
    {
        // Two pulls one second apart read the live counters, so their numbers vary from run to run
        // and are not asserted.
        List<Event> events = ProbeRun.start(new DiskStatProbe(), 2, 1000).events;
        assertNotNull(find(events, "os.diskstat.await"));
        assertNotNull(find(events, "os.diskstat.utilp"));
        assertNotNull(ProbeRun.value(find(events, "os.diskstat"), "kbreadps_vm"));
        assertNotNull(ProbeRun.value(find(events, "os.diskstat"), "kbwrittenps_vm"));
        assertNotNull(ProbeRun.value(find(events, "os.diskstat.tps"), "tps_vm"));
        assertNotNull(ProbeRun.value(find(events, "os.diskstat.avgrqSz"), "avgrqsz_vm"));
    }

    @Test
    public void saveEventsStartsANewEventPast1023Characters()
    {
        ProbeRun run = new ProbeRun();
        // LinkedHashMap keeps the keys in the order a, b, c, so it is always the same pairs that
        // land in the first event.
        Map<String, String> data = new LinkedHashMap<String, String>();
        for ( String key : Arrays.asList("a", "b", "c") )
        {
            // Each key is 500 characters, so two keys make 1000 characters and three make 1500,
            // past the 1023 in the test name; the test expects two pairs in the first event and
            // the third in a second one.
            data.put(key.repeat(500), "1");
        }
        new DiskStatProbe().saveEvents("os.diskstat", data, run);
        assertEquals(2, run.events.size());
        assertEquals(2, run.events.get(0).getExtendedData().size());
        assertEquals(1, run.events.get(1).getExtendedData().size());
    }

    @Test
    public void perPathEventsOnlyForMountPaths()
    {
        ProbeRun run = new ProbeRun();
        // Only keys whose part after the first underscore starts with "/" should give events:
        // "tps_/" and "utilp_/data_x" do, "tps_sdb" and "total" do not; "/data_x" shows the split
        // is at the first underscore, not the last.
        Map<String, String> data = new LinkedHashMap<String, String>();
        data.put("tps_/", "1");
        data.put("tps_sdb", "2");
        data.put("utilp_/data_x", "3");
        data.put("total", "4");
        new DiskStatProbe().savePerPathEvents(data, run);
        assertEquals(2, run.events.size());
        assertEquals("/", run.events.get(0).getSource().getPath());
        assertEquals("/data_x", run.events.get(1).getSource().getPath());
        // The value is expected under the name before the underscore, "utilp", without the path.
        assertEquals("3", ProbeRun.value(run.events.get(1), "utilp"));
    }

    @Test
    public void utilpIsThePercentOfTheIntervalSpentDoingIO()
    {
        // One device line with every counter at 10 except the I/O time, which is 1500 ms.
        ProcDiskStat.DeviceStats line = new ProcDiskStat.DeviceStats();
        for ( String counter : Arrays.asList("reads completed", "sectors read", "time spent reading ms",
            "writes completed", "sectors written", "time spent writing ms") )
        {
            line.put(counter, BigInteger.TEN);
        }
        line.put("time spent doing IO ms", BigInteger.valueOf(1500));
        ProcDiskStat.DevicesStats diff = new ProcDiskStat.DevicesStats();
        diff.put("sdb", line);
        ProcDiskStat.DevicesStats scaledDiff = diff.subtract(null);
        scaledDiff.scale(1);
        Map<String, Map<String, String>> metrics = new HashMap<String, Map<String, String>>();
        // All five suffix maps are created up front; the result is read from the ".utilp" one.
        for ( String key : Arrays.asList("", ".tps", ".avgrqSz", ".await", ".utilp") )
        {
            metrics.put(key, new HashMap<String, String>());
        }
        // With 1500 ms of I/O in the 2000 ms passed here, the expected busy share is 1500 / 2000 *
        // 100 = 75 percent.
        new DiskStatProbe().write_device_stats(metrics, "sdb", scaledDiff, diff, 2000, 0,
            new HashMap<String, String>(), new String[0]);
        assertEquals(75f, Float.parseFloat(metrics.get(".utilp").get("utilp_sdb")), 0.001f);
    }
}
