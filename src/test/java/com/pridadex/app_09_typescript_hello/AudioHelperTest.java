/*
 * Checks that AudioHelper hands samples to an AudioTrack only while started, and that starting
 * again after release plays through a new track. setUp registers a ShadowAudioTrack data listener
 * that decodes each byte write back into shorts and records the track and samples side by side.
 * The tests then call start, write, stop and release in turn and compare what was recorded.
 */
package com.pridadex.app_09_typescript_hello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: audio out, as the engine drives AudioHelper. */
@RunWith(RobolectricTestRunner.class)
public class AudioHelperTest {

    /**
     * These are parallel lists: entry i of each comes from the same write, so a test can match
     * samples to the track that received them.
     */
    private final List<AudioTrack> mTracks = new ArrayList<>();
    private final List<short[]> mWritten = new ArrayList<>();
    private AudioHelper mAudio;

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // AudioTrackShortsShadow encodes short writes in native byte order, so reading back in
            // that order returns the samples exactly as AudioHelper wrote them.
            ShortBuffer shorts = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer();
            short[] samples = new short[shorts.remaining()];
            shorts.get(samples);
            mTracks.add(track);
            mWritten.add(samples);
        });
        // A fresh singleton each test, as at the app's start.
        ReflectionHelpers.setStaticField(AudioHelper.class, "sInstance", null);
        mAudio = AudioHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void writesOnlyWhileStarted() {
        short[] samples = {1, -2, 3, -4, 5, -6};
        // The count limits the write to the first four of the six samples, and nothing is recorded
        // because start has not run yet.
        mAudio.write(samples, 4);
        assertTrue(mWritten.isEmpty());

        mAudio.start();
        assertTrue(mAudio.isPlaying());
        mAudio.write(samples, 4);
        assertEquals(1, mWritten.size());
        assertArrayEquals(new short[]{1, -2, 3, -4}, mWritten.get(0));

        mAudio.stop();
        assertFalse(mAudio.isPlaying());
        mAudio.write(samples, 4);
        assertEquals(1, mWritten.size());
    }

    @Test
    public void startAfterReleaseWritesThroughANewTrack() {
        short[] samples = {7, 8};
        mAudio.start();
        mAudio.write(samples, 2);
        mAudio.release();
        // After release this write is dropped, so the count stays at one.
        mAudio.write(samples, 2);
        assertEquals(1, mWritten.size());

        mAudio.start();
        mAudio.write(samples, 2);
        assertEquals(2, mWritten.size());
        assertArrayEquals(samples, mWritten.get(1));
        // Different track objects show that start after release built a new AudioTrack.
        assertNotSame(mTracks.get(0), mTracks.get(1));
    }
}
