package privelix;

/**
 * Thrown by Env when an array argument is shorter than the call needs, or of a length other than
 * the one it must have.
 */
public class ArrayLengthException extends RuntimeException
{
    public ArrayLengthException(String method, String argument)
    {
        super("Argument " + argument + " in " + method + " has the wrong length");
    }
}
