/*
 * Sets a path's mode, uid and gid by reflectively calling the hidden
 * android.os.FileUtils.setPermissions, returning its int result, or -1 when the class or method is
 * absent or the call throws.
 */
package com.zaltator.android.appstore.utils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class FilePermissions
{
    static HashMap<String, Class<?>> classCache = new HashMap<String, Class<?>>();
    static HashMap<String, Method> methodCache = new HashMap<String, Method>();

    public static int setFilePermissions(String path, int mode, int uid, int gid)
    {
        try
        {
            Class<?> fileUtils = Class.forName("android.os.FileUtils");
            Method setPermissions = fileUtils.getDeclaredMethod("setPermissions", new Class[] { String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE });
            setPermissions.setAccessible(true);
            // The method is static, so the receiver is null; the ints are boxed for invoke.
            Integer result = (Integer) setPermissions.invoke(null, new Object[]{ path, mode, uid, gid });
            return result;
        }
        catch (Exception e)
        {
            ;
        }
        return -1;
    }
}
