package com.ralvalor.frame.domain.usecase;

import android.support.annotation.Nullable;

/**
 * 1 参数
 */

public interface Ext1Interactor<P, T> extends Interactor<T> {

    /**
     * use case 参数
     *
     * @param val use case 参数
     * @return UseCase
     */
    Ext1Interactor<P, T> fill(@Nullable P val);

}
