package stubs.soundcard;

import java.io.File;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Stand-in for a sound card, for tries and tests on a machine without one: the mixer "Loopback
 * stand-in" with one output line (SourceDataLine) and one input line (TargetDataLine), signed
 * 16 or 24 bit little-endian PCM, mono or stereo, any sample rate, and no Port lines.
 * <p>
 * A clock runs at the sample rate while a line is open. Each tick the output line plays one frame
 * from its buffer (silence when empty or stopped) and the input line captures the frame played
 * {@link #DELAY_FRAMES} ticks before; mono output is heard on both input channels, a mono input
 * takes the left one. Reads and writes block until the clock has moved far enough.
 * <p>
 * External-signal mode: when the system property {@code stubs.soundcard.play} names a WAV file,
 * the input hears that file instead of the output, starting {@code stubs.soundcard.playAfter}
 * seconds (default 10) plus the delay after each start of the input line, as a player started by
 * hand would. The file is taken at the line's rate.
 */
final class LoopbackMixer extends LoopbackPart implements Mixer {

	/**
	 * Frames between playing a frame on the output and capturing it on the input: 25 ms at 48 kHz,
	 * a sound card's round trip. The program takes the first 400 frames after its preroll as the
	 * noise floor (AnalyserMath.detectOnset), so a sweep must come back later than that.
	 */
	static final int DELAY_FRAMES = 1200;
	private static final int RING = 2048;	// power of two above DELAY_FRAMES

	static final Mixer.Info INFO = new Mixer.Info("Loopback stand-in", "stubs",
			"Loopback stand-in for a sound card: the output comes back on the input", "1.0") { };

	private static final AudioFormat[] FORMATS = {
			format(16, 1), format(16, 2), format(24, 1), format(24, 2) };
	private final DataLine.Info sourceInfo = new DataLine.Info(SourceDataLine.class, FORMATS,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	private final DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, FORMATS,
			AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	private LoopbackLine.Out out;
	private LoopbackLine.In in;
	private float rate;
	private long epoch, done;	// clock start (ns) and ticks done
	private final int[][] air = new int[2][RING];	// last frames played, 24-bit scale
	private int[][] played;	// the external file, or null
	private String playedPath;
	private long lead;	// frames of silence before the external file

	private static AudioFormat format(int bits, int channels) {
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, bits,
				channels, bits / 8 * channels, AudioSystem.NOT_SPECIFIED, false);
	}

	/** Plays and captures the frames due since the last call. */
	synchronized void service() {
		if (rate == 0)
			return;
		long now = (long) ((System.nanoTime() - epoch) * (double) rate / 1e9);
		boolean outOn = out != null && out.running, inOn = in != null && in.running;
		if (!outOn && !inOn) {
			for (int[] a : air)
				Arrays.fill(a, 0);
			done = now;
			return;
		}
		int[] v = new int[2];
		for (; done < now; done++) {
			v[0] = v[1] = 0;
			if (outOn)
				out.playFrame(v);
			int i = (int) (done & (RING - 1)), j = (int) ((done - DELAY_FRAMES) & (RING - 1));
			air[0][i] = v[0];
			air[1][i] = v[1];
			if (inOn) {
				long k = in.framesSinceStart() - lead - DELAY_FRAMES;
				if (played == null) {
					v[0] = air[0][j];
					v[1] = air[1][j];
				} else {
					boolean inFile = k >= 0 && k < played[0].length;
					v[0] = inFile ? played[0][(int) k] : 0;
					v[1] = inFile ? played[1][(int) k] : 0;
				}
				in.captureFrame(v);
			}
		}
		notifyAll();
	}

	/** Waits about as long as the clock needs for the given frames; false when interrupted. */
	boolean waitFrames(long frames) {
		try {
			wait(Math.max(1, (long) Math.ceil(frames * 1000.0 / rate)));
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	synchronized void attach(LoopbackLine line, float lineRate) throws LineUnavailableException {
		boolean isOut = line instanceof LoopbackLine.Out;
		if ((isOut ? out : in) != null)
			throw new LineUnavailableException(INFO.getName() + ": the " + (isOut ? "output" : "input") + " line is in use");
		if (rate != 0 && rate != lineRate)
			throw new LineUnavailableException(INFO.getName() + " runs at " + rate + " Hz now");
		if (rate == 0) {
			rate = lineRate;
			epoch = System.nanoTime();
			done = 0;
		}
		if (isOut)
			out = (LoopbackLine.Out) line;
		else
			in = (LoopbackLine.In) line;
	}

	synchronized void detach(LoopbackLine line) {
		if (out == line)
			out = null;
		if (in == line)
			in = null;
		if (out == null && in == null)
			rate = 0;
	}

	/** Reads the external file named by the system property (again when the name changed). */
	synchronized void loadPlayed() {
		String path = System.getProperty("stubs.soundcard.play");
		lead = (long) (Double.parseDouble(System.getProperty("stubs.soundcard.playAfter", "10")) * rate);
		if (path == null || path.equals(playedPath)) {
			played = path == null ? null : played;
			playedPath = path;
			return;
		}
		try (AudioInputStream s = AudioSystem.getAudioInputStream(new File(path))) {
			AudioFormat f = s.getFormat();
			AudioInputStream pcm = s;
			if (f.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || f.getSampleSizeInBits() % 8 != 0)
				pcm = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), s);
			AudioFormat p = pcm.getFormat();
			byte[] b = pcm.readAllBytes();
			int frameSize = p.getFrameSize(), bytes = frameSize / p.getChannels(), n = b.length / frameSize;
			int[][] r = new int[2][n];
			for (int i = 0; i < n; i++)
				for (int c = 0; c < 2; c++)
					r[c][i] = LoopbackLine.sample(b, i * frameSize + Math.min(c, p.getChannels() - 1) * bytes, bytes, p.isBigEndian());
			played = r;
			playedPath = path;
		} catch (Exception e) {
			throw new IllegalArgumentException("stubs.soundcard.play: cannot read " + path, e);
		}
	}

	@Override
	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	@Override
	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { sourceInfo };
	}

	@Override
	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { targetInfo };
	}

	@Override
	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return info.matches(sourceInfo) ? getSourceLineInfo() : new Line.Info[0];
	}

	@Override
	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return info.matches(targetInfo) ? getTargetLineInfo() : new Line.Info[0];
	}

	@Override
	public boolean isLineSupported(Line.Info info) {
		return info.matches(sourceInfo) || info.matches(targetInfo);
	}

	@Override
	public Line getLine(Line.Info info) throws LineUnavailableException {
		if (info.matches(sourceInfo))
			return new LoopbackLine.Out(this, sourceInfo);
		if (info.matches(targetInfo))
			return new LoopbackLine.In(this, targetInfo);
		throw new IllegalArgumentException("not supported: " + info);
	}

	@Override
	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? 1 : 0;
	}

	@Override
	public synchronized Line[] getSourceLines() {
		return out == null ? new Line[0] : new Line[] { out };
	}

	@Override
	public synchronized Line[] getTargetLines() {
		return in == null ? new Line[0] : new Line[] { in };
	}

	@Override
	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("synchronization not supported");
	}

	@Override
	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	@Override
	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	@Override
	public void open() {
		if (open)
			return;
		open = true;
		fire(LineEvent.Type.OPEN, 0);
	}

	@Override
	public void close() {
		for (Line l : getSourceLines())
			l.close();
		for (Line l : getTargetLines())
			l.close();
		if (!open)
			return;
		open = false;
		fire(LineEvent.Type.CLOSE, 0);
	}
}
