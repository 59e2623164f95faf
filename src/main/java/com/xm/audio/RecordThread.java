package com.xm.audio;

import android.media.AudioRecord;

class RecordThread extends Thread {
    final VoiceIntercom owner;    //外部的录音对象

    RecordThread(VoiceIntercom owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        // Locks on the record object itself; it must be non-null here or the synchronized
        // statement throws.
        synchronized (owner.audioRecord) {
            try {
                if (owner.audioRecord != null) {
                    owner.audioRecord.startRecording();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        byte[] buffer = new byte[320 * 2];
        int num = 0;
        int readSize = 0;
        int soundValue;
        while (!owner.threadStop) {
            // Blocks until a 640-byte chunk is read; the loop exits only after threadStop is set
            // and the current read returns.
            readSize = owner.audioRecord.read(buffer, 0, buffer.length);
            for (int i = 0; i < buffer.length; i++) {
                soundValue = buffer[i] * buffer[i];
                num += soundValue;
            }
            // Errors and empty reads are skipped, so only real audio is encoded and delivered.
            if (AudioRecord.ERROR_INVALID_OPERATION != readSize && readSize > 0) {   //  读到数据才编码发送
                // Encodes in place into buffer; the returned length is how many encoded bytes the
                // callback receives.
                int size = (int) owner.config.PCM2G711A(buffer, buffer.length, true);
                if (size > 0 && owner.dataCallBack != null) {
                    owner.dataCallBack.onData(buffer, size);
                }
            }
        }
        // Runs on this thread after the loop ends: a pause stops the capture but keeps the record,
        // so that readOnce can start it again; after stop() the record is already released.
        if (owner.audioRecord != null) {
            owner.audioRecord.stop();
        }
    }
}
