// Stand-in for a sound device, used by the tests only: a Java Sound card that plays in silence.
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for Java Sound that plays in silence, for machines without one. With no card, Java
 * Sound has no mixer, and MicroEmulator's Manager.createPlayer throws IllegalArgumentException ("No
 * line matching interface Clip ... is supported"), which the game swallows: no player exists.
 * This card gives MicroEmulator's player a Clip that takes the decoded sound, runs for the sound's
 * real length (forever when looped endlessly), then stops the way a Clip does, and it keeps every
 * clip that was started, so a test can tell which sound is playing. (MicroEmulator's players report
 * getState() 0 whatever happens and send their listeners only "endOfMedia", so the player itself
 * cannot show that it started.) META-INF/services registers it; use() makes it the Clip source
 * even where the machine has a card.
 */
public class SilentSoundCard extends MixerProvider {
	/** Every clip started, oldest first. */
	static final List<Sound> started = new CopyOnWriteArrayList<>();
	/**
	 * As a daemon, the end-of-sound timer does not keep the JVM alive.
	 */
	private static final Timer clock = new Timer(true);
	/**
	 * The empty subclass is needed because Mixer.Info's constructor is protected.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "test", "Plays nothing", "1") {
	};
	private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(),
			new Class<?>[] { Mixer.class }, (proxy, m, args) -> {
				switch (m.getName()) {
				case "getMixerInfo":
					return INFO;
				case "isLineSupported":
					// Only Clip lines are offered; any other line class is reported unsupported.
					return ((Line.Info) args[0]).getLineClass() == Clip.class;
				case "getLine":
					// Every getLine makes a new clip, so each player has a clip of its own.
					return new Sound().clip;
				case "getMaxLines":
					// No limit on the number of lines.
					return AudioSystem.NOT_SPECIFIED;
				case "getSourceLineInfo":
				case "getTargetLineInfo":
					return new Line.Info[0];
				case "getSourceLines":
				case "getTargetLines":
					return new Line[0];
				case "getControls":
					return new Control[0];
				default:
					return plain(proxy, m, args);
				}
			});

	static void use() {
		// Names this provider as the default source of Clip lines, so AudioSystem takes its mixer
		// before any real card.
		System.setProperty("javax.sound.sampled.Clip", SilentSoundCard.class.getName());
	}

	/** The clip playing now, or null. */
	static Sound playing() {
		for (Sound s : started)
			if (s.running)
				return s;
		return null;
	}

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		// A null info asks for the default mixer, which here is this one.
		if (info == null || info == INFO)
			return MIXER;
		throw new IllegalArgumentException();
	}

	private static Object plain(Object proxy, Method m, Object[] args) {
		switch (m.getName()) {
		case "equals":
			// Identity equality, since a proxy has no fields to compare.
			return proxy == args[0];
		case "hashCode":
			return System.identityHashCode(proxy);
		case "toString":
			return "silent " + m.getDeclaringClass().getSimpleName();
		}
		Class<?> r = m.getReturnType();
		// Zero or false for these primitive returns, because a proxy returning null where a
		// primitive is declared throws NullPointerException.
		return r == boolean.class ? Boolean.FALSE : r == int.class ? 0 : r == long.class ? 0L
				: r == float.class ? 0f : null;
	}

	/** One clip: its decoded data, the loops asked for, and whether it is running. */
	static class Sound implements InvocationHandler {
		final Clip clip = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(),
				new Class<?>[] { Clip.class }, this);
		final List<LineListener> listeners = new ArrayList<>();
		AudioFormat format;
		byte[] data;
		/** Clip.loop's count: 0 plays once, LOOP_CONTINUOUSLY (-1) never ends. */
		volatile int loops;
		volatile boolean running, open;
		private TimerTask end;

		@Override
		public synchronized Object invoke(Object proxy, Method m, Object[] args) throws IOException {
			switch (m.getName()) {
			case "open":
				// One argument is open(AudioInputStream); otherwise it is open(format, bytes,
				// offset, length).
				if (args.length == 1) {
					AudioInputStream in = (AudioInputStream) args[0];
					format = in.getFormat();
					data = in.readAllBytes();
				} else {
					format = (AudioFormat) args[0];
					data = java.util.Arrays.copyOfRange((byte[]) args[1], (int) args[2],
							(int) args[2] + (int) args[3]);
				}
				open = true;
				event(LineEvent.Type.OPEN);
				return null;
			case "loop":
				loops = (int) args[0];
				start();
				return null;
			case "start":
				start();
				return null;
			case "stop":
				stop();
				return null;
			case "close":
				stop();
				if (open) {
					open = false;
					event(LineEvent.Type.CLOSE);
				}
				return null;
			case "isRunning":
			case "isActive":
				return running;
			case "isOpen":
				return open;
			case "getFormat":
				return format;
			case "getFrameLength":
				// Frames are bytes over the frame size: for example, 88200 bytes of 4-byte frames
				// make 22050 frames.
				return data.length / format.getFrameSize();
			case "getBufferSize":
				return data.length;
			case "addLineListener":
				listeners.add((LineListener) args[0]);
				return null;
			case "removeLineListener":
				listeners.remove(args[0]);
				return null;
			case "getControls":
				return new javax.sound.sampled.Control[0];
			default:
				return plain(proxy, m, args);
			}
		}

		private void start() {
			// As on a Clip, start on a running or closed clip does nothing.
			if (running || !open)
				return;
			running = true;
			// A restarted clip stays listed once, at the place of its first start.
			if (!started.contains(this))
				started.add(this);
			event(LineEvent.Type.START);
			if (loops != Clip.LOOP_CONTINUOUSLY) {
				// The length is frames * 1000 / rate: 22050 frames at 22050 Hz is 1000 ms.
				long ms = (long) (data.length / format.getFrameSize() * 1000L / format.getFrameRate());
				end = new TimerTask() {
					@Override
					public void run() {
						synchronized (Sound.this) {
							// A task left from an earlier run is no longer end, so it leaves a
							// restarted clip running.
							if (end == this)
								stop();
						}
					}
				};
				// loops + 1 plays, so loop(2) of a 1000 ms sound ends after 3000 ms; the delay is
				// at least 1 ms.
				clock.schedule(end, Math.max(1, ms * (loops + 1)));
			}
		}

		private void stop() {
			if (!running)
				return;
			running = false;
			// Clearing end disarms the task still pending.
			end = null;
			event(LineEvent.Type.STOP);
		}

		private void event(LineEvent.Type type) {
			// Works on a copy, so a listener may remove itself during update.
			for (LineListener l : new ArrayList<>(listeners)) {
				try {
					l.update(new LineEvent(clip, type, 0));
				} catch (RuntimeException e) {
					// A listener's failure must not stop the card's clock.
				}
			}
		}
	}
}
