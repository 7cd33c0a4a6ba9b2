/*
 * Supplies the product version text from one fixed version string.
 */
package com.drametix.token;

class VersionInfo
{

    static String getVersion()
    {
        return getFullVersion();
    }

    static String getFullVersion()
    {
        return "Example Vault Suite" + ", version " + "8.5.0.000-004";
    }

    static String getMajorVersion()
    {
        try
        {
            String version = "8.5.0.000-004";
            int pos = version.lastIndexOf('.');
            if (pos <= 0)
                return "8.5.0.000-004";
            return version.substring(0, pos);
        }catch (Exception e)
        {
            return "8.5.0.000-004";
        }
    }
}
