import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the game on SilentSoundCard and tells which of the sounds in resource "s" plays: the
 * player the game made must have handed the card that sound's samples and started it.
 */
public abstract class SoundHarness extends StoryHarness {
	/** Starts the game and answers the sound question (left soft key yes, right no). */
	static void startWithSoundCard(boolean soundOn) {
		// The card must be in place before the game starts, so that the player the game makes is
		// handed to it.
		SilentSoundCard.use();
		startToSoundQuestion();
		press(soundOn ? SOFT_LEFT : SOFT_RIGHT);
		waitFor("the intro", () -> MainCanvas.canContinue);
	}

	/**
	 * Waits for sound n to play, and checks that it lasts as long as the game's table says (its
	 * priority window rests on that) and that the game holds its player.
	 */
	static SilentSoundCard.Sound expectSound(int n) {
		waitFor("sound " + n, () -> {
			SilentSoundCard.Sound s = SilentSoundCard.playing();
			// Sound n counts as playing only when the card holds exactly its samples, decoded to
			// the card's own format.
			return s != null && Arrays.equals(s.data, samples(n, s.format));
		});
		SilentSoundCard.Sound s = SilentSoundCard.playing();
		assertNotNull("sound " + n + " ended too soon", s);
		// Length in ms is bytes / frame size * 1000 / frame rate, with integer division. For
		// example, 22050 bytes of 2-byte frames at 11025 Hz gives 11025 frames, which is 1000 ms.
		assertEquals(MainCanvas.resourceTable[11 + n],
				s.data.length / s.format.getFrameSize() * 1000 / (int) s.format.getFrameRate());
		assertEquals(n, MainCanvas.currentSound);
		assertNotNull(MainCanvas.player);
		return s;
	}

	static void expectSilence() {
		assertNull(SilentSoundCard.playing());
		assertNull(MainCanvas.player);
	}

	/** Sound n as resource "s" holds it: a WAV file at the offset and length of the game's table. */
	static byte[] wav(int n) {
		try (InputStream in = SoundHarness.class.getResourceAsStream("/s")) {
			byte[] all = in.readAllBytes();
			// Entry 4 + n is the offset into "s", and entry 18 + n is the length. A range past the
			// end of the file comes back zero-padded.
			int at = MainCanvas.resourceTable[4 + n];
			return Arrays.copyOfRange(all, at, at + MainCanvas.resourceTable[18 + n]);
		} catch (Exception e) {
			// A missing resource or a read failure fails the test rather than yielding an empty
			// sound.
			throw new AssertionError(e);
		}
	}

	/** Sound n's samples as the player decodes them for the card. */
	static byte[] samples(int n, AudioFormat format) {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav(n)))) {
			// Converting to the card's format keeps the byte comparison with Sound.data exact.
			return AudioSystem.getAudioInputStream(format, in).readAllBytes();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Sound n is loaded: its slot holds its WAV file. */
	static void expectLoaded(int n) {
		// The slot comes from configTable[563 + n], so it is not sound n's own index.
		assertArrayEquals("sound " + n, wav(n), MainCanvas.soundData[MainCanvas.configTable[563 + n]]);
	}
}
