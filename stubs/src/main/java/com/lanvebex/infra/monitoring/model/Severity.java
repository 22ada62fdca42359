// Stands in for the monitoring agent's event severity.
package com.lanvebex.infra.monitoring.model;

public enum Severity
{
    INFORMATION, WARNING, CRITICAL, FATAL
}
