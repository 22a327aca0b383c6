package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the MMAPI VideoControl interface, which MicroEmulator's jar lacks.
 * Only the member SoundPlayer calls.
 */
public interface VideoControl extends Control
{
	void setVisible(boolean visible);
}
