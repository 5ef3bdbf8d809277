/*
 * Base for use cases: a subclass builds an Observable from parameters set beforehand, and execute
 * subscribes to it with work on the ThreadExecutor and results on the PostExecutionThread's
 * scheduler. Only the latest subscription is kept, so unSubscribe ends the most recent execute
 * only.
 */
package com.ralvalor.frame.domain.usecase;

import android.support.annotation.NonNull;

import com.ralvalor.frame.domain.excutor.PostExecutionThread;
import com.ralvalor.frame.domain.excutor.ThreadExecutor;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

/**
 * MVP Clean 域层 use case 基类
 *
 * 在 ThreadExecutor 上执行，在 PostExecutionThread 的 Scheduler 上返回结果
 */
public abstract class UseCase<T> implements Interactor<T> {

    private final ThreadExecutor threadExecutor;

    private final PostExecutionThread postExecutionThread;

    /**
     * Starts empty so unSubscribe before any execute does nothing instead of failing on null.
     */
    private Subscription subscription = Subscriptions.empty();

    protected UseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
    }

    /**
     * 由已设置的参数构建 use case 的 Observable
     */
    protected abstract Observable<T> buildUseCaseObservable();

    @Override
    public void execute(@NonNull Subscriber<T> useCaseSubscriber) {
        subscription = scheduled().subscribe(useCaseSubscriber);
    }

    @Override
    public void execute(@NonNull Action1<T> action1) {
        subscription = scheduled().subscribe(action1);
    }

    @Override
    public void unSubscribe() {
        subscription.unsubscribe();
    }

    private Observable<T> scheduled() {
        // Built anew on each execute, so the Observable sees the parameters as they are at that
        // moment.
        return buildUseCaseObservable()
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler());
    }
}
