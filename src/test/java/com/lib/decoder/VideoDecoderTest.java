/*
 * Drives the decoder view through Robolectric with a fake H.264 codec that records each
 * configuration, target surface and input buffer it receives. Each test builds shown views via
 * shownDecoder, feeds frames through InputData with frameInfo arrays, and checks return codes
 * against what the fake codec recorded. State in the recording lists is per test instance, and
 * closeViews tears every created view down afterwards.
 */
package com.lib.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The shadow override makes every SurfaceView in these tests hand out a HolderWithSurface, which
 * the holder helper relies on when it casts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoDecoderTest.ShadowSurfaceViewWithSurface.class)
public class VideoDecoderTest {

	/** The screen's part: a SurfaceView whose holder hands out a real Surface. */
	@Implements(SurfaceView.class)
	public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
		/**
		 * One holder per view, so each view has its own Surface that a test can swap out.
		 */
		private final HolderWithSurface holder = new HolderWithSurface();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class HolderWithSurface extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * Left non-final so tests can null it to make a start fail, then put a new one back.
		 */
		Surface surface = new Surface(new SurfaceTexture(0));

		@Override
		public Surface getSurface() {
			return surface;
		}
	}

	private final List<MediaFormat> configured = new ArrayList<>();
	private final List<Surface> surfaces = new ArrayList<>();
	private final List<byte[]> decoded = new ArrayList<>();
	private final List<VideoDecoder> views = new ArrayList<>();
	private boolean configureFails;

	@Before
	public void setUp() {
		// Registers the fake AVC decoder; process copies out each whole input buffer, so decoded
		// gains one entry per frame the view queued.
		ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
				1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				byte[] frame = new byte[in.remaining()];
				in.get(frame);
				decoded.add(frame);
			}

			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				// Lets a test make every configure call throw, to see how a failed codec start is
				// handled.
				if (configureFails) throw new IllegalStateException("decoder cannot be configured");
				configured.add(format);
				surfaces.add(surface);
			}
		}));
	}

	/**
	 * Sends surfaceDestroyed to every callback of every view a test made, the same path
	 * destroyedSurfaceTakesNoFrames takes directly.
	 */
	@After
	public void closeViews() {
		for (VideoDecoder view : views) {
			for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
				callback.surfaceDestroyed(holder(view));
			}
		}
	}

	private static HolderWithSurface holder(VideoDecoder view) {
		return (HolderWithSurface) view.getHolder();
	}

	/** A decoder view whose surface has been created and sized, as the screen would. */
	private VideoDecoder shownDecoder() {
		VideoDecoder view = new VideoDecoder(RuntimeEnvironment.getApplication());
		views.add(view);
		// Runs each registered callback through create and then a 320x240 size change, in that
		// order.
		for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
			callback.surfaceCreated(holder(view));
			callback.surfaceChanged(holder(view), 0, 320, 240);
		}
		return view;
	}

	/**
	 * Uses the layout SFrameInfo describes; for example, frameInfo(true, 320, 240) gives [1]=1,
	 * [2]=0, [9]=320, [10]=240, and every other slot is 0.
	 */
	private static int[] frameInfo(boolean key, int width, int height) {
		int[] info = new int[11];
		info[1] = 1;
		info[2] = key ? 0 : 1;
		info[9] = width;
		info[10] = height;
		return info;
	}

	private void assertConfiguredAt(int index, int width, int height) {
		assertEquals(width, configured.get(index).getInteger(MediaFormat.KEY_WIDTH));
		assertEquals(height, configured.get(index).getInteger(MediaFormat.KEY_HEIGHT));
	}

	@Test
	public void decodesFromFirstKeyFrameOnViewSurface() {
		VideoDecoder view = shownDecoder();
		byte[] key = {0, 0, 0, 1, 0x65};
		byte[] delta = {0, 0, 0, 1, 0x41};

		// A delta frame arriving before any key frame still returns 0, but nothing is configured
		// or decoded.
		assertEquals(0, view.InputData(frameInfo(false, 0, 0), delta));
		assertTrue(configured.isEmpty());
		assertTrue(decoded.isEmpty());

		// The key frame configures the codec at its own 320x240 on the view's surface. The
		// following delta then decodes, and byte [4] tells the two frames apart in order.
		assertEquals(0, view.InputData(frameInfo(true, 320, 240), key));
		assertEquals(0, view.InputData(frameInfo(false, 0, 0), delta));
		assertEquals(1, configured.size());
		assertConfiguredAt(0, 320, 240);
		assertSame(holder(view).getSurface(), surfaces.get(0));
		assertEquals(2, decoded.size());
		assertEquals(0x65, decoded.get(0)[4]);
		assertEquals(0x41, decoded.get(1)[4]);
	}

	@Test
	public void keyFrameOfNewSizeReopensDecoder() {
		VideoDecoder view = shownDecoder();
		// A second key frame of the same size reuses the codec, so only the 640x480 key frame adds
		// a second configuration.
		assertEquals(0, view.InputData(frameInfo(true, 320, 240), new byte[8]));
		assertEquals(0, view.InputData(frameInfo(true, 320, 240), new byte[8]));
		assertEquals(0, view.InputData(frameInfo(true, 640, 480), new byte[8]));
		assertEquals(2, configured.size());
		assertConfiguredAt(1, 640, 480);
	}

	@Test
	public void failedStartLetsNextKeyFrameTryAgain() throws Exception {
		VideoDecoder view = shownDecoder();
		// With no surface the start fails and InputData returns -1.
		holder(view).surface = null;
		assertEquals(-1, view.InputData(frameInfo(true, 320, 240), new byte[8]));

		// The retry runs on its own thread with a 5-second limit, so a call that blocks fails the
		// test instead of hanging it.
		FutureTask<Integer> next = new FutureTask<>(() -> view.InputData(frameInfo(true, 320, 240), new byte[8]));
		Thread thread = new Thread(next);
		thread.setDaemon(true);
		thread.start();
		assertEquals(-1, (int) next.get(5, TimeUnit.SECONDS));

		holder(view).surface = new Surface(new SurfaceTexture(0));
		assertEquals(0, view.InputData(frameInfo(true, 320, 240), new byte[8]));
		// Only the one successful frame reached the codec; the failed attempts fed it nothing.
		assertEquals(1, decoded.size());
	}

	@Test
	public void destroyedSurfaceTakesNoFrames() {
		VideoDecoder view = shownDecoder();
		assertEquals(0, view.InputData(frameInfo(true, 320, 240), new byte[8]));
		// After the surface is destroyed InputData still returns 0, but the key frame is not
		// decoded.
		view.surfaceDestroyed(holder(view));
		assertEquals(0, view.InputData(frameInfo(true, 320, 240), new byte[8]));
		assertEquals(1, decoded.size());
	}

	@Test
	public void atMostEightDecodersRunAtOnce() {
		// Eight views each start a codec; the ninth gets -1 until the first view's surface is
		// destroyed, which gives nine configurations in all.
		for (int i = 0; i < 8; i++) {
			assertEquals(0, shownDecoder().InputData(frameInfo(true, 320, 240), new byte[8]));
		}
		VideoDecoder ninth = shownDecoder();
		assertEquals(-1, ninth.InputData(frameInfo(true, 320, 240), new byte[8]));

		views.get(0).surfaceDestroyed(holder(views.get(0)));
		assertEquals(0, ninth.InputData(frameInfo(true, 320, 240), new byte[8]));
		assertEquals(9, configured.size());
	}

	@Test
	public void failedCodecStartsGiveTheirSlotsBack() {
		// Eight configure failures, as many as the running limit, surface as IllegalStateException
		// from InputData. The ninth view still starts, which would be refused if any failed start
		// had kept its slot.
		configureFails = true;
		for (int i = 0; i < 8; i++) {
			try {
				shownDecoder().InputData(frameInfo(true, 320, 240), new byte[8]);
				fail();
			} catch (IllegalStateException expected) {
			}
		}
		configureFails = false;
		assertEquals(0, shownDecoder().InputData(frameInfo(true, 320, 240), new byte[8]));
		assertEquals(1, decoded.size());
	}

}
