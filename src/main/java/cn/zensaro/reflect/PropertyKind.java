package cn.zensaro.reflect;

// The thread a subscriber method runs on: the posting thread, the main thread, a background thread, its own thread.
enum PropertyKind {
    /**
     * DEFAULT runs on the posting thread; the other three follow the order given above.
     */
    DEFAULT, FIRST_SUFFIX, SECOND_SUFFIX, THIRD_SUFFIX
}
