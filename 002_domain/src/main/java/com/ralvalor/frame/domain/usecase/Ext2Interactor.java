package com.ralvalor.frame.domain.usecase;

import android.support.annotation.Nullable;

/**
 * 2个参数
 */
public interface Ext2Interactor<P, P1, T> extends Interactor<T> {

    /**
     * 参数设置
     *
     * @param arg1 use case 第一个参数
     * @param arg2 use case 第二个参数
     * @return UseCase
     */
    Ext2Interactor<P, P1, T> fill(@Nullable P arg1, @Nullable P1 arg2);

}
