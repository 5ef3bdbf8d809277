package com.ralvalor.frame.domain.usecase;

import android.support.annotation.NonNull;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * Interactor 是一个基础接口，执行 use case 并通过 Subscriber 或 Action1 接收结果
 *
 *
 */

public interface Interactor<T> {


    /**
     * Results go either to a full non-null Subscriber or to an Action1 receiving emitted values.
     */
    void execute(@NonNull Subscriber<T> useCaseSubscriber);

    void execute(@NonNull Action1<T> action1);

    void unSubscribe();
}
