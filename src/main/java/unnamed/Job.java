package unnamed;

/**
 * A unit of work.
 **/
public interface Job {
    /**
     * Takes no input and returns nothing, so any result must come from side effects.
     */
    void run();
}
