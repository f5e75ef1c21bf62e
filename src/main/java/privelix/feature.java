package privelix;

/**
 * A licensed feature, named by checkoutlicense and checkinlicense.
 */
public enum feature
{
    optimizer(0);

    private final int value;
    feature(int value) { this.value = value; }
    public int getValue() { return value; }
}
