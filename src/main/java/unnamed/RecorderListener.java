package unnamed;

/**
 * Called on the recording thread while the recorder's monitor is held.
 */
public interface RecorderListener {

    /**
     *
     * @param object recorder
     * @param eventType EVENT_PRE_TIMED, EVENT_TIMED, EVENT_ASK_COMMIT, EVENT_ASK_INTERRUPT, EVENT_POST_TIMED, EVENT_ERROR
     * @param merta event data, may be null
     */
    void onEvent(Object object, int eventType, Object merta);
}
