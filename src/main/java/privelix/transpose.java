package privelix;

/**
 * Whether a matrix is used as given or transposed.
 */
public enum transpose
{
    no(0),
    yes(1);

    private final int value;
    transpose(int value) { this.value = value; }
    public int getValue() { return value; }
}
