/*
 * Stand-in for the native half of AudioTrack.write(short[], ...), the phone's 16-bit speaker output,
 * which Robolectric's ShadowAudioTrack leaves out (it takes byte and ByteBuffer writes only, and a
 * short write there plays nothing and reaches no listener). Here 16-bit samples written as shorts
 * go the way of a byte write: as the little-endian bytes a PCM 16-bit track plays, to the shadow's
 * audio-data listeners (ShadowAudioTrack.addAudioDataListener). Tests that use it name it in
 * @Config(shadows = ...).
 */
package com.caltator.woodphone.patrol.sound;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
            boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(2 * sizeInShorts).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
