package cloud.ralsavia.android.handler

import cloud.ralsavia.android.model.Tag

abstract class CommandHandler<T> {
    abstract fun handle(tags: List<Tag>, message: T)

    /**
     * An exception from converter reaches the caller, and handle is skipped.
     */
    operator fun invoke(tags: List<Tag>, payload: String) = handle(tags, converter(payload))

    abstract fun converter(json: String): T
}
