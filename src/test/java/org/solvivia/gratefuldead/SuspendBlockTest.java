package org.solvivia.gratefuldead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.s1.b;

import org.junit.Test;

/** kotlinx.coroutines.s1.b.a starts a suspend block in the caller's thread. */
public class SuspendBlockTest {

    private static Continuation<Object> completion(AtomicReference<Object> result) {
        return new Continuation<Object>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object value) {
                result.set(value);
            }
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runsTheBlockInTheCallersThreadAndResumesWithItsResultOrFailure() {
        Thread caller = Thread.currentThread();
        AtomicReference<Object> result = new AtomicReference<>();
        Function2<String, Continuation<Object>, Object> echo = (receiver, c) -> receiver + "@" + (Thread.currentThread() == caller);
        b.a((kotlin.jvm.functions.Function2) echo, "x", completion(result));
        assertEquals("x@true", result.get());

        IllegalStateException failure = new IllegalStateException("boom");
        Function2<String, Continuation<Object>, Object> throwing = (receiver, c) -> { throw failure; };
        b.a((kotlin.jvm.functions.Function2) throwing, "x", completion(result));
        assertSame(failure, ((kotlin.Result.Failure) result.get()).exception);
    }
}
