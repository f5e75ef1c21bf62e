package privelix;

/**
 * Response codes of the native library. Env.getcodedesc gives the name and description of each.
 */
public enum rescode
{
    ok(0),
    err_license(1),
    err_file_open(2),
    err_not_posdef(3),
    err_no_convergence(4);

    private final int value;
    rescode(int value) { this.value = value; }
    public int getValue() { return value; }

    public static rescode fromValue(int value)
    {
        for (rescode r : values())
            if (r.value == value)
                return r;
        throw new IllegalArgumentException("No rescode with value " + value);
    }
}
