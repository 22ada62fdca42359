/*
 * Tests NagiosServer with a small shell script as the plugin, created in a temporary folder that
 * is set as the plugin directory. The script prints a status line with performance data after "|",
 * then long-output lines, and exits with its first argument. That exit code lets each test choose
 * the severity. The tests check how the output is split into message and pairs, how exit codes map
 * to severities, running through an interpreter, a missing plugin, and the plugin directory
 * setting.
 */
package com.lanvebex.probes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.infra.monitoring.model.Event;
import com.lanvebex.infra.monitoring.model.Severity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NagiosServerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The script exits with $1, so nagiosProbeArguments picks the exit code. The plugin directory
     * is static and shared by the tests, so each call sets it again to this test's folder.
     */
    File plugin(boolean pExecutable) throws IOException
    {
        File script = folder.newFile("check_test");
        // Expected split: the text before "|" on each line joins into the message, and everything
        // after it, plus a later line of pairs such as "d=4", becomes extended data.
        Files.writeString(script.toPath(), "#!/bin/sh\necho 'TEST OK - fine|a=1 b=2'\necho 'long one'\n"
            + "echo 'long two|c=3'\necho 'd=4'\nexit $1\n");
        script.setExecutable(pExecutable);
        NagiosServer.setPluginDirectory(folder.getRoot().getPath());
        return script;
    }

    static List<String> pairs(Event pEvent)
    {
        List<String> result = new ArrayList<String>();
        // Renders each pair as "name=value" in the event's order, so the expected list checks both
        // the content and the order.
        pEvent.getExtendedData().forEach(pPair -> result.add(pPair[0] + "=" + pPair[1]));
        return result;
    }

    @Test
    public void pluginOutputBecomesOneEvent() throws Exception
    {
        plugin(true);
        // ProbeRun splits each parameter at its first "=", so the arguments value is " 1" with a
        // leading space; the script then exits 1, which is expected to give WARNING.
        List<Event> events = ProbeRun.start(new NagiosServer(), 1, 0, "nagiosProbeEventName=test",
            "nagiosProbePluginPath=check_test", "nagiosProbeArguments= 1").events;
        assertEquals(1, events.size());
        Event event = events.get(0);
        assertEquals("test", event.getSource().getName());
        assertEquals("TEST OK - fine long one long two", event.getMessage());
        assertEquals(Arrays.asList("a=1", "b=2", "c=3", "d=4"), pairs(event));
        assertEquals(Severity.WARNING, event.getSeverity());
    }

    @Test
    public void interpreterRunsThePlugin() throws Exception
    {
        // The script is left non-executable and given by absolute path, so it can only run through
        // the "sh" interpreter; exit code 2 is expected to give CRITICAL.
        String path = plugin(false).getPath();
        List<Event> events = ProbeRun.start(new NagiosServer(), 1, 0, "nagiosProbeEventName=test",
            "nagiosProbePluginPath=" + path, "nagiosProbeInterprete=sh", "nagiosProbeArguments= 2").events;
        assertEquals(Severity.CRITICAL, events.get(0).getSeverity());
        assertEquals("TEST OK - fine long one long two", events.get(0).getMessage());
    }

    @Test
    public void missingPluginSavesNothing() throws Exception
    {
        plugin(true);
        // No "check_none" exists in the plugin folder, so the pull is expected to save no event.
        assertTrue(ProbeRun.start(new NagiosServer(), 1, 0, "nagiosProbeEventName=test",
            "nagiosProbePluginPath=check_none").events.isEmpty());
    }

    @Test
    public void installFileWithoutServerPathKeepsTheDirectory()
    {
        // Needs the MATRIXINSTALL environment variable to name a folder holding this install file;
        // without it the test fails on this first check.
        assertTrue(new File(System.getenv("MATRIXINSTALL"), "enovia.install").isFile());
        NagiosServer.setPluginDirectory("/tmp/nagios-plugins/");
        NagiosServer.initPluginDirectory();
        assertEquals("/tmp/nagios-plugins/", NagiosServer.pluginDirectory);
    }

    @Test
    public void exitCodesMapToSeverities()
    {
        List<Severity> severities = new ArrayList<Severity>();
        // Code 7 is outside 0 to 3 and is expected to map to FATAL, like 3.
        for ( int code : new int[]{0, 1, 2, 3, 7} )
        {
            severities.add(NagiosServer.PluginReturnCode.toSeverity(code));
        }
        assertEquals(Arrays.asList(Severity.INFORMATION, Severity.WARNING, Severity.CRITICAL, Severity.FATAL,
            Severity.FATAL), severities);
    }
}
