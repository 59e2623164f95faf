/*
 * Holds AudioRecord settings that IntercomSdk passes to VoiceIntercom.
 */
package com.xm.audio;

public class AudioParam {
    public int channelConfig;    // 通道数
    public int sampleRate;    // 采样率
    public int audioFormat;    // 采样精度
}
