package app.positive;

import c7.d_2;
import e7.i;
import l7.e_2;
import s6.c_2;
import x6.s_2;

public final class PositiveCheck extends i implements e_2 {
    public int value;

    public PositiveCheck(int arity, d_2 completion) {
        super(arity, completion);
    }

    @Override
    public final d_2 create(Object obj, d_2 completion) {
        PositiveCheck positiveCheck = new PositiveCheck(2, completion);
        // intValue narrows, so a Long or Double is truncated before the check.
        positiveCheck.value = ((Number) obj).intValue();
        return positiveCheck;
    }

    @Override
    public final Object invoke(Object obj, Object completion) {
        int intValue = ((Number) obj).intValue();
        d_2 continuation = (d_2) completion;
        // Each call works on a fresh instance, leaving this one's value unchanged.
        return ((PositiveCheck) create(Integer.valueOf(intValue), continuation)).invokeSuspend(s_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        c_2.x(obj);
        // Only strictly positive values pass; zero gives false.
        return value > 0;
    }
}
