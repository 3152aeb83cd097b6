/**
 * Writes trace messages to standard output after a fixed marker.
 */
public final class Log
{

    public Log()
    {
    }

    public static final void trace(String trace)
    {
        System.out.print("Trace > ");
        System.out.println(trace);
    }
}
