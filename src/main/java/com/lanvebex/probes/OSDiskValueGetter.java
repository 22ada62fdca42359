/*
 * Reports the used space of one named file system as 100 minus its free percentage, read by
 * reflection from an instance of OSDiskProbe. init stores the file system name, and each getValue
 * creates a new instance and calls update on it. It then resolves and caches the file system's
 * index by name and reads the free-percentage string at that index. Any load, invoke or parse
 * failure prints a stack trace and yields -1.
 */
package com.lanvebex.probes;

import java.lang.reflect.InvocationTargetException;

public class OSDiskValueGetter extends OSValueGetter
{
    /**
     * Shadows the inherited className, and getValue in this class reads this field.
     */
    String className = "OSDiskProbe";
    /**
     * Cached index that stays -1 until getFSId finds a match; once set, later calls return it
     * without searching.
     */
    int fsId = -1;
    String fileSystemName;

    @Override
    public void init(String pParams)
    {
        fileSystemName = pParams;
    }

    protected int getFSId(Class<?> pClass, Object pObj, String pFileSystemName) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        if ( fsId != -1 )
        {
            return fsId;
        }
        Integer count = (Integer) pClass.getMethod("getFScount").invoke(pObj);
        for ( int i = 0; i < count; i++ )
        {
            Object fsName = pClass.getMethod("getFSname", new Class[]{int.class}).invoke(pObj, i);
            if ( pFileSystemName.equals(fsName) )
            {
                fsId = i;
                break;
            }
        }
        if ( fsId != -1 )
        {
            return fsId;
        }
        return -1;
    }

    @Override
    public float getValue()
    {
        try
        {
            Class<?> c = Class.forName(PREFIX + className);
            Object obj = c.newInstance();
            c.getMethod("update").invoke(obj);
            getFSId(c, obj, fileSystemName);
            // If no name matched, fsId is still -1 and is passed as the index.
            String value = (String) c.getMethod("getFSfreePctStr", new Class[]{int.class}).invoke(obj, fsId);
            // Example: a free-percentage string of "35.5" gives 64.5.
            return 100 - Float.parseFloat(value);
        }
        catch ( ClassNotFoundException | IllegalAccessException | NoSuchMethodException | NumberFormatException | InstantiationException | InvocationTargetException e )
        {
            e.printStackTrace();
        }
        return -1;
    }
}
