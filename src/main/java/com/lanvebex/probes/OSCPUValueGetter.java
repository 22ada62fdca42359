/*
 * Configures the inherited reflective lookup to call getGlobalCpuUsagePercentage statically on
 * OSCPUProbe.
 */
package com.lanvebex.probes;

public class OSCPUValueGetter extends OSValueGetter
{
    public OSCPUValueGetter()
    {
        className = "OSCPUProbe";
        methodName = "getGlobalCpuUsagePercentage";
    }
}
