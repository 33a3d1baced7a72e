package stubs.soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * A line of the loopback stand-in for a sound card (for tries and tests on a machine without one):
 * {@link Out} is its output, {@link In} its input. Each has a buffer of bytes that the mixer's
 * clock empties (output) or fills (input, dropping frames when full), one frame per tick.
 */
abstract class LoopbackLine extends LoopbackPart implements DataLine {

	final LoopbackMixer mixer;
	private final DataLine.Info info;
	AudioFormat format = new AudioFormat(48000f, 16, 2, true, false);
	private byte[] buf = new byte[0];	// ring buffer
	private int head, count;
	private final byte[] frame = new byte[6];
	volatile boolean running;
	long frames, startFrames;	// frames played or captured since open, and at start()
	private int gen;	// counts stop, flush and close, which end a blocked read or write

	LoopbackLine(LoopbackMixer mixer, DataLine.Info info) {
		this.mixer = mixer;
		this.info = info;
	}

	/** The sample at off, scaled to 24 bits. */
	static int sample(byte[] b, int off, int bytes, boolean bigEndian) {
		int v = 0;
		for (int k = 0; k < bytes; k++)
			v |= (b[off + (bigEndian ? bytes - 1 - k : k)] & 0xff) << (8 * k);
		return v << (32 - 8 * bytes) >> 8;
	}

	/** Takes one frame from the buffer into v (left, right), or leaves v at 0 when empty. */
	void playFrame(int[] v) {
		int frameSize = format.getFrameSize(), bytes = frameSize / format.getChannels();
		if (count < frameSize)
			return;
		take(frame, 0, frameSize);
		v[0] = sample(frame, 0, bytes, false);
		v[1] = format.getChannels() > 1 ? sample(frame, bytes, bytes, false) : v[0];
		frames++;
	}

	/** Puts the frame v (left, right) into the buffer, or drops it when the buffer is full. */
	void captureFrame(int[] v) {
		int frameSize = format.getFrameSize(), bytes = frameSize / format.getChannels();
		for (int c = 0; c < format.getChannels(); c++)
			for (int k = 0; k < bytes; k++)
				frame[c * bytes + k] = (byte) (v[c] >> (24 - 8 * bytes + 8 * k));
		if (buf.length - count >= frameSize)
			put(frame, 0, frameSize);
		frames++;
	}

	long framesSinceStart() {
		return frames - startFrames;
	}

	private void put(byte[] b, int off, int n) {
		for (int k = 0; k < n; k++)
			buf[(head + count + k) % buf.length] = b[off + k];
		count += n;
	}

	private void take(byte[] b, int off, int n) {
		for (int k = 0; k < n; k++)
			b[off + k] = buf[(head + k) % buf.length];
		head = (head + n) % buf.length;
		count -= n;
	}

	/** Moves bytes between b and the buffer until len are moved, blocking as the clock allows. */
	int transfer(byte[] b, int off, int len, boolean write) {
		if (len % format.getFrameSize() != 0)
			throw new IllegalArgumentException("not a whole number of frames: " + len);
		int moved = 0;
		synchronized (mixer) {
			int g = gen;
			while (open && gen == g) {
				mixer.service();
				int n = write ? Math.min(len - moved, buf.length - count) : Math.min(len - moved, count);
				if (write)
					put(b, off + moved, n);
				else
					take(b, off + moved, n);
				moved += n;
				if (moved == len || (!write && !running)
						|| !mixer.waitFrames(Math.min(len - moved, buf.length) / format.getFrameSize()))
					break;
			}
		}
		return moved;
	}

	@Override
	public void open() throws LineUnavailableException {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open(AudioFormat f) throws LineUnavailableException {
		open(f, AudioSystem.NOT_SPECIFIED);
	}

	public void open(AudioFormat f, int bufferSize) throws LineUnavailableException {
		if (f.getSampleRate() <= 0 || !mixer.isLineSupported(new DataLine.Info(info.getLineClass(), f)))
			throw new IllegalArgumentException("format not supported: " + f);
		synchronized (mixer) {
			if (open)
				throw new IllegalStateException("line already open");
			mixer.attach(this, f.getSampleRate());
			format = f;
			buf = new byte[bufferSize > 0 ? Math.max(1, bufferSize / f.getFrameSize()) * f.getFrameSize() : defaultBufferSize()];
			head = count = 0;
			frames = 0;
			running = false;
			open = true;
		}
		fire(LineEvent.Type.OPEN, 0);
	}

	private int defaultBufferSize() {
		return (int) (format.getSampleRate() / 10) * format.getFrameSize();
	}

	@Override
	public void close() {
		synchronized (mixer) {
			if (!open)
				return;
			mixer.service();
			open = running = false;
			gen++;
			count = 0;
			mixer.detach(this);
			mixer.notifyAll();
		}
		fire(LineEvent.Type.CLOSE, frames);
	}

	@Override
	public void start() {
		synchronized (mixer) {
			if (!open || running)
				return;
			mixer.service();
			if (this instanceof In)
				mixer.loadPlayed();
			startFrames = frames;
			running = true;
		}
		fire(LineEvent.Type.START, frames);
	}

	@Override
	public void stop() {
		synchronized (mixer) {
			if (!running)
				return;
			mixer.service();
			running = false;
			gen++;
			mixer.notifyAll();
		}
		fire(LineEvent.Type.STOP, frames);
	}

	@Override
	public void flush() {
		synchronized (mixer) {
			mixer.service();
			head = count = 0;
			gen++;
			mixer.notifyAll();
		}
	}

	@Override
	public void drain() {
		synchronized (mixer) {
			while (open && count > 0) {
				mixer.service();
				if (count > 0 && !mixer.waitFrames(this instanceof Out ? count / format.getFrameSize() : 1))
					return;
			}
		}
	}

	@Override
	public int available() {
		synchronized (mixer) {
			mixer.service();
			return this instanceof Out ? buf.length - count : count;
		}
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return open ? buf.length : defaultBufferSize();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running && (this instanceof In || count > 0);
	}

	@Override
	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	@Override
	public long getLongFramePosition() {
		synchronized (mixer) {
			mixer.service();
			return frames;
		}
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getSampleRate());
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public DataLine.Info getLineInfo() {
		return info;
	}

	/** The output line: written bytes are played at the clock's pace. */
	static final class Out extends LoopbackLine implements SourceDataLine {
		Out(LoopbackMixer mixer, DataLine.Info info) {
			super(mixer, info);
		}

		@Override
		public int write(byte[] b, int off, int len) {
			return transfer(b, off, len, true);
		}
	}

	/** The input line: reads deliver what was played {@link LoopbackMixer#DELAY_FRAMES} before. */
	static final class In extends LoopbackLine implements TargetDataLine {
		In(LoopbackMixer mixer, DataLine.Info info) {
			super(mixer, info);
		}

		@Override
		public int read(byte[] b, int off, int len) {
			return transfer(b, off, len, false);
		}
	}
}
