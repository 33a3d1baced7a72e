package stubs.soundcard;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for tries and tests on a machine without one. Registered through
 * META-INF/services, it offers one mixer, "Loopback stand-in", whose output comes back on its
 * input after a fixed delay (see {@link LoopbackMixer}).
 */
public final class LoopbackMixerProvider extends MixerProvider {

	/** One mixer for all provider instances, so lines got through different calls share the loop. */
	private static final LoopbackMixer MIXER = new LoopbackMixer();

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { LoopbackMixer.INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !LoopbackMixer.INFO.equals(info))
			throw new IllegalArgumentException("not provided here: " + info);
		return MIXER;
	}
}
