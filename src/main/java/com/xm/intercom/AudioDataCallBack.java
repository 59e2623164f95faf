/*
 * Receives each encoded audio buffer together with the byte count to use.
 */
package com.xm.intercom;

/**
 * 语音对讲 对应语音数据回调
 **/

public interface AudioDataCallBack {

    void onData(byte[] buffer, int size);

}
