package com.ralvalor.frame.domain.usecase;

import android.support.annotation.Nullable;

/**
 * 3个参数
 */
public interface Ext3Interactor<P, P1, P2, T> extends Interactor<T> {

    /**
     * 参数设置
     *
     * @param arg1 use case 第一个参数
     * @param arg2 use case 第二个参数
     * @param arg3 use case 第三个参数
     * @return UseCase
     */
    Ext3Interactor<P, P1, P2, T> fill(@Nullable P arg1, @Nullable P1 arg2, @Nullable P2 arg3);

}
