// Stands in for the monitoring agent's Event: severity, thematic, source, message and ordered
// extended-data pairs, printed as one line by toString.
package com.lanvebex.infra.monitoring.model;

import java.util.ArrayList;
import java.util.List;

public class Event
{
    Severity severity;
    Thematic thematic;
    Source source;
    String message;
    List<String[]> extendedData = new ArrayList<String[]>();

    public Severity getSeverity()
    {
        return severity;
    }

    public void setSeverity(Severity pSeverity)
    {
        severity = pSeverity;
    }

    public void setThematic(Thematic pThematic)
    {
        thematic = pThematic;
    }

    public Source getSource()
    {
        return source;
    }

    public void setSource(Source pSource)
    {
        source = pSource;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String pMessage)
    {
        message = pMessage;
    }

    /**
     * Each element is a {name, value} pair, in the order they were added; either may be null.
     */
    public List<String[]> getExtendedData()
    {
        return extendedData;
    }

    public void addExtendedDataElement(String pName, String pValue)
    {
        extendedData.add(new String[]{pName, pValue});
    }

    @Override
    public String toString()
    {
        StringBuilder line = new StringBuilder().append(severity).append(' ').append(thematic)
            .append(' ').append(source.host).append(' ').append(source.name).append(' ')
            .append(source.path).append(" message=").append(message);
        for ( String[] pair : extendedData )
        {
            line.append(' ').append(pair[0]).append('=').append(pair[1]);
        }
        return line.toString();
    }
}
