/*
 * Decodes AVC (H.264) frames through MediaCodec and renders them onto this SurfaceView's own
 * surface. The surface callbacks set _bSFCreate and close the codec. InputData copies the frame
 * info and drops frames until a key frame arrives. It then starts the codec through StartDec at
 * the frame's size, queues the data and renders every ready output buffer. Codec state changes run
 * under the instance lock, and a class-wide counter caps how many decoders are open.
 */
package com.lib.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

@SuppressLint("NewApi")
public class VideoDecoder extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Counts decoders open across all instances. It is guarded by the class lock, raised in
	 * StartDec, and lowered on close or on a failed start.
	 */
	private static int s_nCount = 0;	
	private MediaCodec _dec = null;
	private ByteBuffer[] _inputBuffers = null;
	private BufferInfo _outBufInfo = new BufferInfo();
	private int _nWidth;
	private int _nHeight;
	
	private SFrameInfo _frameInfo;
	/**
	 * Frames are dropped until this is set by a key frame. CloseDec clears it, so each new codec
	 * starts from a key frame.
	 */
	private boolean _bFindIFrame = false;
	/**
	 * Set while the surface exists; InputData does nothing without it.
	 */
	private boolean _bSFCreate = false;
	
	public VideoDecoder(Context con) {
		super(con);
		_frameInfo = new SFrameInfo();
		_bFindIFrame = false;
		_bSFCreate = false;
		this.getHolder().addCallback(this);
	}
	
	
	public int SetDecParam(int[] pParam) {
		SDecParam.type = pParam[0];
		SDecParam.width = pParam[1];
		SDecParam.height = pParam[2];
		return 0;
	}
	
	@SuppressWarnings("deprecation")
	public int InputData(int[] pFrameInfo, byte[] pBuffer) {
		// Loops only to retry a frame when no input buffer was free. The flag is checked again
		// under the lock because surfaceDestroyed may clear it in between.
		while(_bSFCreate) {
			synchronized (this)
			{
				if(!_bSFCreate) return 0;
				
				System.arraycopy(pFrameInfo, 0, _frameInfo.params, 0, _frameInfo.params.length);
				
				// key frame: reopen the decoder when the frame size changes
				if(_frameInfo.params[1] == 1 && _frameInfo.params[2] == 0)
				{
					// Params 9 and 10 carry the frame size. A change, such as from 1280x720 to
					// 1920x1080, closes the codec so that StartDec rebuilds it at the new size.
					if(_nWidth != _frameInfo.params[9] || _nHeight != _frameInfo.params[10])
					{
						CloseDec();
						_nWidth = _frameInfo.params[9];
						_nHeight = _frameInfo.params[10];
					}
					_bFindIFrame = true;
				}
				
				if(!_bFindIFrame) return 0;	
				if(_dec == null) {
					// If the start fails, the key-frame flag is cleared so that the next key frame
					// retries; StartDec can also throw.
					if(StartDec() < 0)
					{
						_bFindIFrame = false;
						return -1;
					}
				}
				// Waits at most 5 microseconds for a free input slot.
				int inputBufferIndex = _dec.dequeueInputBuffer(5);
				{
					int nDataLen = pBuffer.length;
					if (inputBufferIndex >= 0) {
						ByteBuffer inputBuffer = _inputBuffers[inputBufferIndex];
						inputBuffer.clear();
						// The whole frame must fit in the codec's input buffer, or put throws.
						inputBuffer.put(pBuffer, 0, nDataLen);
						_dec.queueInputBuffer(inputBufferIndex, 0, nDataLen, 0, 0);
					}
					// Drains every ready output buffer without waiting, also when no input buffer
					// was free, so that the decoder can free one; releasing with true renders it to
					// the surface.
					int outputBufferIndex = _dec.dequeueOutputBuffer(_outBufInfo, 0);
					while (outputBufferIndex >= 0) {
						_dec.releaseOutputBuffer(outputBufferIndex, true);
					    outputBufferIndex = _dec.dequeueOutputBuffer(_outBufInfo, 0);
					}
					// With no free slot, the lock is released and the same frame is tried again on
					// the next pass.
					if(inputBufferIndex < 0) continue;
					return 0;
				}
			}
		}
		return 0;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		synchronized (this)
		{
			// Any surface change closes the codec, so decoding restarts at the next key frame on a
			// fresh codec.
			CloseDec();
			_bSFCreate = true;
			_bFindIFrame = false;
		}
	}
	
	@SuppressWarnings("deprecation")
	@SneakyThrows
	private int StartDec() {
		// at most 8 decoders at once
		synchronized(VideoDecoder.class) {
			// A slot is reserved before the codec is created, and every failure path below gives
			// it back.
			if(s_nCount >= 8) return -1;
			++s_nCount;
		}
		MediaFormat format = MediaFormat.createVideoFormat(
				MediaFormat.MIMETYPE_VIDEO_AVC, _nWidth, _nHeight);

		format.setInteger(MediaFormat.KEY_BIT_RATE, 125000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);

		format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		String mime = format.getString(MediaFormat.KEY_MIME);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		if (this.getHolder().getSurface() == null) {
			synchronized (VideoDecoder.class) {
				if (s_nCount > 0) --s_nCount;
				return -3;
			}
		}
		try {
			_dec = MediaCodec.createDecoderByType(mime);
			if (_dec == null) {
				synchronized (VideoDecoder.class) {
					if (s_nCount > 0) --s_nCount;
					return -2;
				}
			}
			_dec.configure(format, this.getHolder().getSurface(), null, 0);
			_dec.start();
		} catch (Exception e) {
			// Frees a partly built codec and returns the slot, then rethrows; SneakyThrows lets a
			// checked exception pass.
			if (_dec != null) _dec.release();
			_dec = null;
			synchronized (VideoDecoder.class) {
				if (s_nCount > 0) --s_nCount;
			}
			throw e;
		}
		// Input buffers are indexed by the index that dequeueInputBuffer returns.
		_inputBuffers = _dec.getInputBuffers();
		_dec.getOutputBuffers();
		_outBufInfo = new BufferInfo();
		return 0;
	}
	
	private void CloseDec() {
		if(_dec != null)
		{
			// The counter drops only when a codec existed, so repeated calls are harmless.
			_dec.flush();
			_dec.stop();
			_dec.release();
			_dec = null;
			_bFindIFrame = false;
			synchronized(VideoDecoder.class) {
				if(s_nCount > 0) --s_nCount;
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (this)
		{
			_bSFCreate = true;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (this)
		{
			// Cleared before closing so that InputData stops once it takes the lock.
			_bSFCreate = false;
			CloseDec();
			_bFindIFrame = false;
		}
	}
}
