package privelix;

/**
 * Thrown by the native library when a call fails. The message starts with the symbolic name of
 * the response code, followed by what went wrong.
 */
public class Error extends RuntimeException
{
    public Error(String msg)
    {
        super(msg);
    }
}
