/*
 * Declares a cancellable stage with a continuation-taking emit and a boolean-returning offer.
 */
package app.positive;

import c7.d_2;

public interface Sink extends Stage, Emitter {
    void cancel();

    @Override
    Object emit(Object obj, d_2 continuation);

    boolean offer(Object obj);
}
