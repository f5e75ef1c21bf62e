package privelix;

/**
 * Which triangle of a symmetric matrix is read and written.
 */
public enum uplo
{
    lo(0),
    up(1);

    private final int value;
    uplo(int value) { this.value = value; }
    public int getValue() { return value; }
}
