/*
 * Implements a two-argument suspending predicate that reports whether a number is positive; invoke
 * builds a fresh instance holding the number through create, then runs invokeSuspend on it.
 */
package app.positive;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class PositiveCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Set only by create, before invokeSuspend reads it.
     */
    public int value;

    public PositiveCheck(int arity, Continuation completion) {
        super(arity, completion);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        PositiveCheck positiveCheck = new PositiveCheck(2, completion);
        // intValue truncates, so 0.9 becomes 0 and the check gives false.
        positiveCheck.value = ((Number) obj).intValue();
        return positiveCheck;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        int intValue = ((Number) obj).intValue();
        Continuation continuation = (Continuation) completion;
        // A new instance per call keeps each argument's value separate.
        return ((PositiveCheck) create(Integer.valueOf(intValue), continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Zero and negatives give false; 3 gives true.
        return value > 0;
    }
}
