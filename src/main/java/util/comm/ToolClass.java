/*
 * Turns a dotted address into a long, eight bits per part.
 */
package util.comm;

public class ToolClass
{
    /** A dotted IPv4 address, "a.b.c.d", as its 32-bit number. */
    public static long getStringIpToLong(String ip)
    {
        long value = 0;
        for (String part : ip.split("\\."))
        {
            value = (value << 8) + Long.parseLong(part);
        }
        return value;
    }
}
