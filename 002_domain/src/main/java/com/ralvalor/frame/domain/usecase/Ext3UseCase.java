/*
 * Stores the three nullable arguments of a use case for subclasses to read through protected
 * fields; the executor and the result thread are passed on to UseCase.
 */
package com.ralvalor.frame.domain.usecase;

import android.support.annotation.Nullable;

import com.ralvalor.frame.domain.excutor.PostExecutionThread;
import com.ralvalor.frame.domain.excutor.ThreadExecutor;

/**
 *
 * MVP Clean 域层业务逻辑实现  抽象
 *
 *
 */
public abstract class Ext3UseCase<P, P1, P2, T> extends UseCase<T> implements Ext3Interactor<P, P1, P2, T> {

    /**
     * 第 1 个参数
     */
    @Nullable
    protected P p;

    /**
     * 第 2 个参数
     */
    @Nullable
    protected P1 p1;

    /**
     * 第 3 个参数
     */
    @Nullable
    protected P2 p2;

    public Ext3UseCase(ThreadExecutor threadExecutor, PostExecutionThread postExecutionThread) {
        super(threadExecutor, postExecutionThread);
    }

    @Override
    public Ext3Interactor<P, P1, P2, T> fill(@Nullable P first, @Nullable P1 second, @Nullable P2 third) {
        // Each call overwrites all three fields, so a later fill replaces earlier values,
        // including with null.
        this.p = first;
        this.p1 = second;
        this.p2 = third;
        // Returning this lets a fill call be chained.
        return this;
    }

}
