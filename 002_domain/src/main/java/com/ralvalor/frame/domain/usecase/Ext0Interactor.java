package com.ralvalor.frame.domain.usecase;

/**
 * 无参数
 */
public interface Ext0Interactor<T> extends Interactor<T> {

    /**
     * use case 参数
     *
     * @return UseCase
     */
    Ext0Interactor<T> fill();
}
