package privelix;

/**
 * The message streams of an Env. getValue() indexes Env's table of 4 handlers.
 */
public enum streamtype
{
    log(0),
    msg(1),
    err(2),
    wrn(3);

    private final int value;
    streamtype(int value) { this.value = value; }
    public int getValue() { return value; }
}
