/*
 * Runs the game on its own thread: VSERV_BCI_orgApp_Start_000 shows the canvas and starts that
 * thread, which calls tick repeatedly until running is false, then calls showAtEnd.
 */
package com.raldania.aircombat;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet implements Runnable
{

	public void VSERV_BCI_orgApp_Start_001() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean flag) {
	}

	public void run() {
		running = true;
		while (running) 
			gameCanvas.tick();
	
		new VSERV_BCI_CLASS_000(this).showAtEnd();
	}

	public void VSERV_BCI_orgApp_Start_000() {
		gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected void startApp() {
		new VSERV_BCI_CLASS_000(this).showAtStart();
	}

	private GameCanvas gameCanvas;
	private Thread gameThread;
	/**
	 * Setting this to false ends the loop in run once the current tick returns.
	 */
	public boolean running;
}
