/*
 * Base for getters that read a metric by reflectively calling a no-argument static method, named
 * by methodName, on class PREFIX plus className. The method's String result is parsed as a float,
 * and subclasses set both fields.
 */
package com.lanvebex.probes;

import java.lang.reflect.InvocationTargetException;

public abstract class OSValueGetter implements IValueGetter
{
    static String PREFIX = "com.lanvebex.infra.monitoring.cloud.os.";
    String className;
    String methodName;

    @Override
    public void init(String pParams)
    {
    }

    @Override
    public float getValue()
    {
        try
        {
            Class<?> c = Class.forName(PREFIX + className);
            // Invoking with a null target means the named method must be static.
            String value = (String) c.getMethod(methodName).invoke(null);
            return Float.parseFloat(value);
        }
        catch ( ClassNotFoundException | IllegalAccessException | NoSuchMethodException | NumberFormatException | InvocationTargetException e )
        {
            e.printStackTrace();
        }
        return -1;
    }
}
