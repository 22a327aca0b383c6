package com.raldania.aircombat;

/**
 * Stand-in for the Vserv ad SDK that was injected into the MIDlet. It shows no ad:
 * at the start it hands over to the game, at the end it closes the MIDlet.
 */
public class VSERV_BCI_CLASS_000
{
	private GameMIDlet midlet;

	public VSERV_BCI_CLASS_000(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		midlet.VSERV_BCI_orgApp_Start_000();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
