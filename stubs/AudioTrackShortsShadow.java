/*
 * Part of the host's stand-in: Robolectric's AudioTrack shadow takes byte writes only, so a short
 * write, as AudioHelper makes, reached no one. This passes the samples on through the same byte
 * path, in the device's byte order, so ShadowAudioTrack's data listeners see them. Named in
 * robolectric.properties, so every test and the start use it.
 */
package com.pridadex.app_09_typescript_hello;

import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackShortsShadow extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
