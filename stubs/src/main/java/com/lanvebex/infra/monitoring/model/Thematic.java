// Stands in for the monitoring agent's event thematic.
package com.lanvebex.infra.monitoring.model;

public enum Thematic
{
    USAGE
}
