/*
 * Configures the inherited reflective lookup to call getPercentMemUsed statically on
 * OSMemoryProbe.
 */
package com.lanvebex.probes;

public class OSMemoryValueGetter extends OSValueGetter
{
    public OSMemoryValueGetter()
    {
        className = "OSMemoryProbe";
        methodName = "getPercentMemUsed";
    }
}
