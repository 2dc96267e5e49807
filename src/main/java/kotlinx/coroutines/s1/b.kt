@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package kotlinx.coroutines.s1

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object b {
    // Runs the block right away in the caller's thread, with the completion's thread context installed.
    @JvmStatic
    fun <R, T> a(
        block: suspend (R) -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        // Registers the coroutine with the debug probes against the completion before the block
        // starts.
        probeCoroutineCreated(completion)

        val result = try {
            val context = completion.context
            val oldState = updateThreadContext(context, null)
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, completion)
            } finally {
                // Restored in finally so the caller's thread context comes back whether the block
                // returns, suspends or throws.
                restoreThreadContext(context, oldState)
            }
        } catch (e: Throwable) {
            // A throw from the block ends the completion with failure instead of reaching the
            // caller.
            completion.resumeWith(Result.failure(e))
            return
        }

        // A suspended block resumes the completion itself later, so resuming here would resume it
        // twice.
        if (result === COROUTINE_SUSPENDED) {
            return
        } else {
            completion.resumeWith(Result.success(result as T))
        }
    }
}
