/*
 * Captures microphone audio and streams it to an AudioDataCallBack after encoding it with the
 * shared Config native encoder. startRecord creates the AudioRecord and reports state 3. readOnce
 * starts capture, checks one read and launches a RecordThread that loops reading and encoding.
 * pauseRecord ends that thread, and stop also releases the record and reports 0. The record,
 * callback, config and threadStop fields are shared with RecordThread, and each state is posted to
 * the handler as message 102.
 */
package com.xm.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.xm.config.Config;
import com.xm.intercom.AudioDataCallBack;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Description : 流程：start（）->stop(外部触发停止)
 */

public class VoiceIntercom {

    /**
     * Null until createAudioRecord runs and again after releaseAudioRecord; RecordThread reads
     * from it directly.
     */
    AudioRecord audioRecord;        //录音组件
    AudioDataCallBack dataCallBack;
    Config config;
    Queue queue = new LinkedList<>();

    /**
     * 是否开始录音
     */
    public boolean started = false;
    /**
     * Guards replacing or releasing audioRecord and creating or ending recordThread.
     */
    private byte[] lock = new byte[1];
    private Handler handler;
    private AudioParam audioParam;
    /**
     * 录音线程
     */
    private RecordThread recordThread;
    public boolean paused = false;
    private boolean stopPending = false;
    /**
     * 是否退出录音线程
     */
    volatile boolean threadStop = false;

    /**
     * Last state posted by notifyState; readOnce launches the capture thread only from 3 or 6.
     */
    private int state = 0;

    public VoiceIntercom(Handler handler, AudioParam audioParam, Context context) {
        this.handler = handler;
        setAudioParam(audioParam);
        initConfig();
    }

    /**
     * Sends the code as msg.obj, an Integer, e.g. 3 once the record is created; without a handler
     * the state is only stored.
     */
    private synchronized void notifyState(int newState) {
        this.state = newState;
        if (handler != null) {
            // 录音状态消息
            Message msg = handler.obtainMessage(102);
            msg.obj = this.state;
            msg.sendToTarget();
        }
    }

    private void initConfig() {
        config = Config.getInstance();
    }

    /**
     * 根据参数创建录音工具
     *
     * @return 是否创建成功
     */
    private boolean createAudioRecord() {
        // An error value here makes the AudioRecord constructor throw, and startRecord catches
        // that and returns false.
        int minBufferSize = AudioRecord.getMinBufferSize(
                audioParam.sampleRate, audioParam.channelConfig, audioParam.audioFormat);
        // obtain the minimum buffer size required for streaming
        // set the buffer size to the minimum
        synchronized (lock) {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    audioParam.sampleRate,
                    audioParam.channelConfig,
                    audioParam.audioFormat, minBufferSize);
        }
        return audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED;
    }

    /**
     * 释放录音工具资源
     */
    private void releaseAudioRecord() {

        synchronized (lock) {
            if (audioRecord != null) {
                // A running capture is stopped before release.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    /**
     * 开始录音线程
     */
    private void startRecordThread() {
        synchronized (lock) {
            // A running thread is left as is; threadStop is cleared first, otherwise a thread
            // started after a pause would exit at once.
            if (recordThread == null) {
                threadStop = false;
                recordThread = new RecordThread(this);
                recordThread.start();
            }
        }
    }

    /**
     * 结束录音线程
     */
    private void stopRecordThread() {
        synchronized (lock) {
            if (recordThread != null) {
                // The thread sees this flag at its next loop check; it is waited for, unless this is
                // the thread itself, so that the record is not released under it.
                threadStop = true;
                if (recordThread != Thread.currentThread()) {
                    try {
                        recordThread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Cleared so that the next startRecordThread builds a new thread, since a finished
                // Thread cannot be started again.
                recordThread = null;
            }
        }
    }

    /**
     * 停止录音
     * 1、释放资源
     * 2、重置状态标志
     */
    final void stopRecord() {
        // Resets the flags and releases the record without posting a state, unlike stop().
        if (audioRecord != null) {
            System.out.println("stopRecord");
            paused = false;
            started = false;
            releaseAudioRecord();
        }
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setDataCallBack(AudioDataCallBack dataCallBack) {
        this.dataCallBack = dataCallBack;
    }

    /**
     * 开启录音
     *
     * @return 是否开启成功
     */
    public boolean startRecord() {
        boolean bOk = false;
        if (audioParam != null) {
            // A second call keeps the existing record and returns true.
            if (started) {
                bOk = true;
            } else {
                try {
                    if (!createAudioRecord()) {
                        notifyState(4);    // 没有录音权限
                        return false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                started = true;
                notifyState(3);    // 已经开启录音
                bOk = true;
            }
        }
        return bOk;
    }

    public boolean stop() {
        // Order matters: pauseRecord joins the capture thread before releaseAudioRecord frees the
        // record, and then state 0 is posted.
        pauseRecord();
        releaseAudioRecord();
        started = false;
        notifyState(0);
        return true;
    }

    public boolean readOnce() {
        if (!started || audioRecord == null) {
            return false;
        }
        // Also restarts capture after a pause, because RecordThread stops the record when its loop
        // ends.
        audioRecord.startRecording();
        int num = 0;
        // 640 bytes; with IntercomSdk's 8000 Hz mono 16-bit setup that is 320 samples, or 40 ms.
        final byte buffer[] = new byte[320 * 2];
        // This first read only checks that data arrives and is not forwarded; with a handler set,
        // a count of zero fails.
        num = audioRecord != null ? audioRecord.read(buffer, 0, buffer.length) : 0;
        if (num == 0 && handler != null) {
            // 录音出错消息
            handler.sendEmptyMessage(103);
            return false;
        }
        // Only states 3 and 6 move to 5 and launch the thread, so a call while already in 5 keeps
        // the running thread.
        switch (state) {
            case 3:
                notifyState(5);    // 正在录音
                startRecordThread();
                break;
            case 6:
                notifyState(5);
                startRecordThread();
                break;
            default:
                break;
        }
        stopPending = false;
        return true;
    }

    public boolean pauseRecord() {
        if (!started) {
            return false;
        }
        // The record stays created, so readOnce can resume capture later.
        notifyState(3);
        stopRecordThread();
        return true;
    }
}
