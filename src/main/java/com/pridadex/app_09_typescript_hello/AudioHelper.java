/*
 * Wraps one shared AudioTrack that plays 16-bit stereo PCM at 44100 Hz in low-latency streaming
 * mode. getInstance builds the single instance, which sizes the buffer and creates the track at
 * once. start begins playback, and write pushes interleaved samples only while playing. stop
 * pauses and discards queued audio, and release frees the track so the next start builds a new
 * one. mAudioTrack and mIsPlaying are shared state guarded by mLock, and a failed creation leaves
 * the track null so start tries again.
 */
package com.pridadex.app_09_typescript_hello;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Helper class for low-latency audio output using AudioTrack.
 */
public class AudioHelper {
    private static final String TAG = "AudioHelper";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Counted in frames, not bytes. One stereo 16-bit frame is 4 bytes, so 64 frames ask for 256
     * bytes, and the platform's reported minimum overrides that when it is larger.
     */
    private static final int BUFFER_SIZE_IN_FRAMES = 64;
    
    /**
     * Created once by getInstance and never cleared here, so later callers get the same track
     * whatever Context they pass.
     */
    private static AudioHelper sInstance;
    
    private final Context mContext;
    private final Object mLock = new Object();
    
    private AudioTrack mAudioTrack;
    private int mBufferSize;
    /**
     * True between a successful play and the next stop or release; write drops samples while it is
     * false.
     */
    private boolean mIsPlaying;
    
    private AudioHelper(Context context) {
        mContext = context.getApplicationContext();
        initialize();
    }
    
    /**
     * Synchronized on the class so two threads cannot both see null and build two tracks.
     */
    public static synchronized AudioHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AudioHelper(context);
        }
        return sInstance;
    }
    
    private void initialize() {
        int minBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        // For example, a reported minimum of 3528 bytes wins over 256, giving 3528 / 4 / 44100 *
        // 1000 = 20 ms of buffer. The 64-frame floor applies only when the minimum is below 256.
        mBufferSize = Math.max(minBufferSize, BUFFER_SIZE_IN_FRAMES * 4);
        
        Log.i(TAG, "Min buffer size: " + minBufferSize + ", using: " + mBufferSize + " (" + (mBufferSize / 4.0 / SAMPLE_RATE * 1000) + "ms)");
        
        createAudioTrack();
    }
    
    private void createAudioTrack() {
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(CHANNEL_CONFIG)
                    .setEncoding(AUDIO_FORMAT)
                    .build();
            
            mAudioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(attributes)
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(mBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .build();
            
            Log.i(TAG, "Using LOW_LATENCY performance mode");
            
            // The builder can return a track that is not usable; it is dropped so that start sees
            // null and tries creating it again.
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack failed to initialize");
                mAudioTrack = null;
            } else {
                Log.i(TAG, "AudioTrack initialized successfully");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to create AudioTrack", e);
            mAudioTrack = null;
        }
    }
    
    public void start() {
        synchronized (mLock) {
            // Recreates the track after release or after an earlier failed build; if that fails
            // too, start does nothing.
            if (mAudioTrack == null) {
                createAudioTrack();
            }
            
            if (mAudioTrack != null && !mIsPlaying) {
                try {
                    mAudioTrack.play();
                    mIsPlaying = true;
                    Log.i(TAG, "AudioTrack started");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start AudioTrack", e);
                }
            }
        }
    }
    
    public void stop() {
        synchronized (mLock) {
            if (mAudioTrack != null && mIsPlaying) {
                try {
                    // Pause then flush discards audio still queued, so the next start does not
                    // replay stale samples.
                    mAudioTrack.pause();
                    mAudioTrack.flush();
                    mIsPlaying = false;
                    Log.i(TAG, "AudioTrack stopped");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to stop AudioTrack", e);
                }
            }
        }
    }
    
    /**
     * numSamples counts shorts, not frames: stereo samples are interleaved left/right, so 64
     * frames need 128 shorts.
     */
    public void write(short[] samples, int numSamples) {
        AudioTrack track;
        // The track is read under the lock but written outside it, so a write that waits for
        // buffer space does not hold mLock against start, stop or release.
        synchronized (mLock) {
            if (mAudioTrack == null || !mIsPlaying) {
                return;
            }
            
            track = mAudioTrack;
        }
        
        try {
            int written = track.write(samples, 0, numSamples);
            // A negative return is an AudioTrack error code; a count smaller than numSamples is
            // not reported.
            if (written < 0) {
                Log.e(TAG, "AudioTrack write error: " + written);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to write to AudioTrack", e);
        }
    }
    
    public boolean isPlaying() {
        synchronized (mLock) {
            return mIsPlaying;
        }
    }
    
    public void release() {
        synchronized (mLock) {
            if (mAudioTrack != null) {
                try {
                    // stop is called only on a playing track; a paused one goes straight to
                    // release.
                    if (mIsPlaying) {
                        mAudioTrack.stop();
                    }
                    mAudioTrack.release();
                    // Clearing the reference lets a later start create a fresh track.
                    mAudioTrack = null;
                    mIsPlaying = false;
                    Log.i(TAG, "AudioTrack released");
                } catch (Exception e) {
                    Log.e(TAG, "Failed to release AudioTrack", e);
                }
            }
        }
    }
    
    public int getSampleRate() {
        return SAMPLE_RATE;
    }
    
    public int getChannels() {
        // Matches CHANNEL_OUT_STEREO.
        return 2;
    }
    
    public int getBufferSizeInFrames() {
        // Reports the 64-frame constant, not the actual buffer, which may be larger once the
        // platform minimum is applied.
        return BUFFER_SIZE_IN_FRAMES;
    }
}
