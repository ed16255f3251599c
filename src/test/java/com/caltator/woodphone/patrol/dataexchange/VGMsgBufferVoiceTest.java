/*
 * Checks that the message buffer decodes a voice frame only after all of it has arrived, and only
 * when the low nibble of its status byte is the bitwise inverse of the high nibble.
 */
package com.caltator.woodphone.patrol.dataexchange;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class VGMsgBufferVoiceTest {

	@Test
	public void voiceFrameNeedsAStatusByteWhoseLowNibbleInvertsItsHighOne() throws Exception {
		byte[] sound = new byte[18];
		for (int i = 0; i < sound.length; i++)
			sound[i] = (byte) (i + 1);
		VGMsgBuffer buffer = VGMsgBuffer.getInstance();
		buffer.clearRaw();

		byte[] good = VGNavigationDataParser.makeNewSoundDataForSender(sound, (byte) 0xE1);
		buffer.addRawMsg(good, 10);
		assertEquals("half a frame waits", VGMsg.TYPE.EMPTY, buffer.getMsg().getType());
		buffer.addRawMsg(java.util.Arrays.copyOfRange(good, 10, 20), 10);
		VGMsg msg = buffer.getMsg();
		assertEquals(VGMsg.TYPE.VOICE, msg.getType());
		assertEquals((byte) 0xE1, msg.getStatusByte());
		assertArrayEquals(sound, msg.getByteData());

		// 0xE2 fails because the inverse of high nibble E is 1, not 2; the frame is dropped and
		// the buffer ends empty.
		byte[] bad = VGNavigationDataParser.makeNewSoundDataForSender(sound, (byte) 0xE2);
		buffer.addRawMsg(bad, bad.length);
		assertNotEquals(VGMsg.TYPE.VOICE, buffer.getMsg().getType());
		assertEquals("a bad frame is dropped", 0, buffer.size());
	}
}
