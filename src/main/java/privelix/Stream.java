package privelix;

/**
 * Receives the messages of one stream of an Env, handed in through Env.set_Stream.
 */
public interface Stream
{
    void print(String msg);
}
