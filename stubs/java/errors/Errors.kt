// Stands in for the camera plugin's pigeon error wrapper (not served): an error as the list Dart
// reads, [code, message, details].
package errors

import android.util.Log
import cameraplugin.ChannelError

object Errors {
    fun wrapError(exception: Throwable): List<Any?> {
        return if (exception is ChannelError) {
            listOf(exception.code, exception.message, exception.details)
        } else {
            listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
            )
        }
    }
}
