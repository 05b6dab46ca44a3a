package com.telnevel.sdk;

/**
 * 用于在sdk的初始化阶段的回调，具体的成功失败通知，请参考父类ICallBack的描述。
 *
 */
public interface InitCallBack extends ICallBack<InitResult>{
}
