/*
 * Wraps a VoiceIntercom for callers. onStart creates the record and starts streaming, and onStop
 * pauses and releases it. Each encoded buffer from the recorder reaches the listener set by
 * setAudioDataListener. Start and stop both lock on the VoiceIntercom, so calls from different
 * threads do not interleave.
 */
package com.xm.intercom;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Handler;

import com.xm.audio.AudioParam;
import com.xm.audio.VoiceIntercom;

public class IntercomSdk implements AudioDataCallBack {

    private VoiceIntercom mVoiceIntercom = null;
    private AudioDataCallBack audioDataLs = null;
    private int miVoiceState;

    public IntercomSdk(Handler handler, Context context) {
        initData(handler, context);
    }

    private void initData(Handler handler, Context context) {
        AudioParam audioParam = getAudioParam();
        mVoiceIntercom = new VoiceIntercom(handler, audioParam, context);
        mVoiceIntercom.setDataCallBack(this);
    }

    private void onStartVoiceIntercom() {
        // Tracks the outcome: 7 while starting, 5 once recording, and 4 when the record cannot be
        // created.
        miVoiceState = 7;
        synchronized (mVoiceIntercom) {
            //创建录音组件
            if (mVoiceIntercom.startRecord()) {
                //开始录音
                if (mVoiceIntercom.readOnce()) {
                    miVoiceState = 5;
                } else {
                    // A failed first read releases the record, so a later onStart creates it anew.
                    onStopVoiceIntercom();
                }
            } else {
                onStopVoiceIntercom();
                miVoiceState = 4;
            }
        }
    }

    private void onStopVoiceIntercom() {
        synchronized (mVoiceIntercom) {
            mVoiceIntercom.pauseRecord();
            mVoiceIntercom.stop();
        }
    }

    public AudioParam getAudioParam() {
        AudioParam audioParam = new AudioParam();
        // 8000 Hz mono 16-bit PCM, the input that Config's G.711 encoder is called with.
        audioParam.sampleRate = 8000;
        audioParam.channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        audioParam.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        return audioParam;
    }

    @Override
    public void onData(byte[] buffer, int size) {
        // Without a listener, the encoded data is dropped.
        if (audioDataLs != null) {
            audioDataLs.onData(buffer, size);
        }
    }

    public void onStart() {
        onStartVoiceIntercom();
    }

    public void onStop() {
        onStopVoiceIntercom();
    }

    public void setAudioDataListener(AudioDataCallBack audioDataLs) {
        this.audioDataLs = audioDataLs;
    }
}
