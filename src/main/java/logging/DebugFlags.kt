package logging

/** Whether the SDK writes its debug logs; OsmosSDK sets it from its config. */
object DebugFlags {
    /**
     * Volatile, so a change made on one thread is seen by the worker threads that check it before
     * logging.
     */
    @Volatile
    var enabled: Boolean = false
}
