package handler

/** What a handler does for its call: [PickActivity] starts a system picker and waits for its result. */
enum class HandlerType {
    PickActivity
}
