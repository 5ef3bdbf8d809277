package com.ralvalor.frame.domain.excutor;

import android.support.annotation.NonNull;

import rx.Scheduler;

/**
 * MVP Clean 定义一个线程通讯的接口
 *
 * Rxjava 返回执行线程
 *
 */

public interface PostExecutionThread {

    /**
     * Scheduler that RxJava results are delivered on; annotated never to return null.
     */
    @NonNull
    Scheduler getScheduler();
}
