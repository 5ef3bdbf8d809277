package com.ralvalor.frame.domain.excutor;

import java.util.concurrent.Executor;

/**
 * 一个线程执行器.
 */
public interface ThreadExecutor extends Executor {
}
