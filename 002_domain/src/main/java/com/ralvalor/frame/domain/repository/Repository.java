package com.ralvalor.frame.domain.repository;

/**
 * MVP Clean 域层对数据层交互接口
 *
 *
 */

public interface Repository {

}
