package com.prirorex.exception;

/**
 * prirorex 初始化配置异常
 */
public class PrirorexConfigException extends RuntimeException {

}
