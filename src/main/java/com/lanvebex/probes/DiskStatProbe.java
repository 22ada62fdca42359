/*
 * Samples Linux disk counters on each pull, subtracts the previous sample, and turns the deltas
 * into per-device and whole-machine rates that are saved as monitoring events. pull takes a mounts
 * snapshot and a diskstats snapshot, then builds a raw diff and a diff scaled to KB per second.
 * Each device that is not RAM or loop goes through write_device_stats, and write_vm_stats then
 * writes the totals. Each metric group is saved twice: as size-limited batches and as
 * per-mount-path events. oldStats and lastTime carry the previous sample between calls, and tps_vm
 * and arqsz_vm accumulate totals within one pull.
 */
package com.lanvebex.probes;

import com.lanvebex.infra.monitoring.agent.MonitoringPullSource;
import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.model.EventFactory;
import com.lanvebex.infra.monitoring.model.SourceFactory;
import com.lanvebex.infra.monitoring.probe.itf.ISerializer;
import com.lanvebex.infra.proc.ProcDiskStat;
import com.lanvebex.infra.proc.ProcMounts;
import com.lanvebex.infra.proc.ProcUptime;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiskStatProbe extends MonitoringPullSource {
	
    ProcDiskStat.DevicesStats oldStats = null;
    long lastTime;
    
    public void init() {
        // Sets lastTime to boot time, which is now minus the whole seconds of uptime, so the first
        // pull's interval covers the counters accumulated since boot.
        lastTime = System.currentTimeMillis() - ((long)(new ProcUptime().scan().uptime))*1000L;
    }

    /**
     * Row read by get and getF; callers must point it at a device's stats before reading.
     */
    protected ProcDiskStat.DeviceStats currentLine = null;
    
    protected BigInteger get(String key) {
        return (BigInteger)(currentLine.get(key));
    }
    
    protected float getF(String key) {
        return ((Float)(currentLine.get(key))).floatValue();
    }

    public void write_device_stats(Map<String, Map<String,String>> metrics, String device, ProcDiskStat.DevicesStats scaledDiff, ProcDiskStat.DevicesStats diff, long time, long lastTime,
        Map<String, String> mounts, String excludes[]) {
        

            // If /dev/<device> has a mount name, keys use that path, so a root mount yields
            // "kbreadps_/"; otherwise keys use the bare device name.
            String mountName = mounts.get("/dev/" + device);
            if (mountName == null) { mountName = device; }

            currentLine = (ProcDiskStat.DeviceStats) scaledDiff.get(device);
            // scaledDiff uses a factor of 0.5 per second and sectors are 512 bytes, so these
            // values are KB per second.
            metrics.get("").put("kbreadps_" + mountName, ""  + getF("sectors read"));
            metrics.get("").put("kbwrittenps_" + mountName, "" + getF("sectors written"));

            currentLine = (ProcDiskStat.DeviceStats) diff.get(device);

        
            BigInteger totalIO = get("reads completed").add(get("writes completed"));
        
            // Elapsed milliseconds are truncated to whole seconds before the float cast: 2500 ms
            // counts as 2 s, so 300 requests give a tps of 150.
            float tps = totalIO.floatValue()/((float)((time - lastTime)/1000));
            // Sectors per completed request, using integer division, for example 800 / 300 = 2; it
            // is forced to zero when no request completed.
            BigInteger avgrqsz = totalIO.equals(BigInteger.ZERO) ? BigInteger.ZERO : get("sectors written").add(get("sectors read")).divide(totalIO);
            
            // A full match on ".d[a-z][0-9]" means four-character partition names such as sda1 are
            // still reported here but left out of the machine totals.
            if (!containsMatch(excludes, device)) {
                tps_vm += tps;
                arqsz_vm = arqsz_vm.add(avgrqsz);
            }
            
            float await = totalIO.equals(BigInteger.ZERO) ? 0 : get("time spent writing ms").add(get("time spent reading ms")).floatValue()/totalIO.floatValue();
            // Busy milliseconds over the untruncated elapsed milliseconds: 250 ms busy in 1000 ms
            // gives 25.
            float utilp = 100f * get("time spent doing IO ms").floatValue()/((float)(time - lastTime));
            
            metrics.get(".utilp").put("utilp_" + mountName,""+utilp);
            metrics.get(".await").put("await_" + mountName,""+await);
            metrics.get(".tps").put("tps_" + mountName,""+tps);
            metrics.get(".avgrqSz").put("avgrqsz_" + mountName,""+avgrqsz);
        
            
    }
    
    public void write_vm_stats(Map<String, Map<String,String>> metrics, ProcDiskStat.DevicesStats scaledDiff,
                                  ProcDiskStat.DevicesStats diff, String excludes[]) {
        diff.scale(1);
        ProcDiskStat.DeviceStats sumDiff = diff.sum(excludes);
        // Read and write rates are summed from scaledDiff, but tps_vm and arqsz_vm come from the
        // per-device loop, so this method must run after that loop.
        currentLine = scaledDiff.sum(excludes);
        metrics.get("").put("kbreadps_vm",  "" + getF("sectors read"));
        metrics.get("").put("kbwrittenps_vm", "" + getF("sectors written"));

        currentLine = sumDiff;
        
        metrics.get(".tps").put("tps_vm",""+tps_vm);
        // This is a sum of per-device averages, not an average across devices.
        metrics.get(".avgrqSz").put("avgrqsz_vm",""+arqsz_vm);
    }
    
    float tps_vm =0;
    BigInteger arqsz_vm = BigInteger.ZERO;
    
    /**
     * String.matches needs a whole-string match; an empty pattern array gives false.
     */
    protected boolean containsMatch(String[] rexs, String item) {
        boolean result = false;
        for(String regex: rexs) {
            if (item.matches(regex)) result = true;
        }
        return result;
    }

    public void pull(ISerializer serializer) {
        long time = System.currentTimeMillis();
        ProcMounts mounts = new ProcMounts().scan();
        ProcDiskStat.DevicesStats diskstats = new ProcDiskStat.DevicesStats().scan();
        
        String exclude[] = { "ram.*", "loop.*", ".d[a-z][0-9]" };
        // Devices matching ram or loop get no output at all, while the third pattern only keeps a
        // device out of the totals.
        String excludeTotal[] = Arrays.copyOfRange(exclude, 0, 2);
       
        Map<String, Map<String, String>> metrics = new HashMap<String, Map<String, String>>();
        //utilp : i/o util percent
        //await : average time of a request (waiting and servicing)
        //tps : transfer per second
        //avgrqsz : average sectors for one transaction
        String keys[] = { "", ".tps", ".avgrqSz",".await",".utilp" };
        for (String key:keys) {
            metrics.put(key,new HashMap<String,String>());
        }

        ProcDiskStat.DevicesStats diff = diskstats.subtract(oldStats);
        // scaledDiff is rescaled to KB per second below, while diff keeps raw counts for tps,
        // await and utilp.
        ProcDiskStat.DevicesStats scaledDiff = diskstats.subtract(oldStats);
        scaledDiff.scale(0.5f / (float)((time - lastTime)/1000));
        // The totals are reset so that each pull sums only its own devices.
        tps_vm =0;
        arqsz_vm =BigInteger.ZERO;
        for (Object key : diff.keySet()) {
            String name = (String) key;
            if (!containsMatch(excludeTotal, name)) {
                write_device_stats(metrics,name, scaledDiff, diff, time, lastTime, mounts, exclude);
            }
        }
        write_vm_stats(metrics, scaledDiff, diff, exclude);

        for(Map.Entry<String, Map<String,String>> entry : metrics.entrySet()) {
            saveEvents("os.diskstat"+ entry.getKey(), entry.getValue(), serializer);
            savePerPathEvents(entry.getValue(), serializer);
        }

        // Stored last, so the next pull diffs against this snapshot and interval.
        oldStats = diskstats;
        lastTime = time;
    }
    
    protected Event newEvent(String source) {
        Event event = EventFactory.createEvent();
        event.setSource(SourceFactory.getLocalMachineSource(source));

        return event;
    }

    /**
     * Splits the map into events whose estimated "key=value" text, with separators, stays within
     * 1023 characters. The entry that overflows starts the next event. An empty map still saves
     * one empty event.
     */
    protected void saveEvents(String source, Map<String,String> dataMap, ISerializer serializer) {
        Event event = newEvent(source);
        int bufSize = 0;
        for(Map.Entry<String, String> entry : dataMap.entrySet()) {
            if (bufSize != 0) bufSize++; //separator
            bufSize += entry.getKey().length() + entry.getValue().length() + 1;
            if (bufSize > 1023) {
                serializer.save(event);
                bufSize = entry.getKey().length() + entry.getValue().length() + 1;
                event = newEvent(source);
            }
            event.addExtendedDataElement(entry.getKey(), entry.getValue());
        }
        serializer.save(event);
    }

    /**
     * Keeps only keys whose part after the first underscore begins with '/'. For example,
     * "tps_/home" becomes path "/home" with element "tps", and device-named keys are skipped. The
     * list is saved in one call even when it is empty.
     */
    protected void savePerPathEvents(Map<String,String> dataMap, ISerializer serializer) {
        List<Event> events = new ArrayList<Event>();
        for(Map.Entry<String, String> entry : dataMap.entrySet()) {
            String[] splitted = entry.getKey().split("_", 2);

            if (splitted.length < 2) continue;
            if (splitted[1].charAt(0) != '/') continue;

            Event event = newEvent("os.diskstat.per_path");
            event.getSource().setPath(splitted[1]);
            event.addExtendedDataElement(splitted[0], entry.getValue());
            events.add(event);
        }
        serializer.save(events);
    }

}
