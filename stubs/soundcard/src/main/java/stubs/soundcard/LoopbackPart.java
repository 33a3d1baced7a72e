package stubs.soundcard;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Part of the loopback stand-in for a sound card (for tries and tests on a machine without one):
 * what its mixer and lines share, the open flag and the listeners. It has no controls, so
 * getControl throws IllegalArgumentException as for a line without master gain.
 */
abstract class LoopbackPart implements Line {

	private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
	volatile boolean open;

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public Control[] getControls() {
		return new Control[0];
	}

	@Override
	public boolean isControlSupported(Control.Type type) {
		return false;
	}

	@Override
	public Control getControl(Control.Type type) {
		throw new IllegalArgumentException("no control " + type);
	}

	@Override
	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}

	void fire(LineEvent.Type type, long framePosition) {
		for (LineListener l : listeners)
			l.update(new LineEvent(this, type, framePosition));
	}
}
