/*
 * Keeps up to sixteen JSR-135 players in slot arrays, indexed by the handle that loadSound
 * returns, with a type code per slot for MIDI, AMR, MP3, WAV or 3GPP video. Callers load the byte
 * data once, use the handle with play, stop, isPlaying and setMute, and finally call unload;
 * stopPlayer and hideVideo work the video slot through the public videoControl field. currentIndex
 * holds the handle last started by play and is cleared by stop or stopPlayer, and stop does
 * nothing while it is -1. Errors from the media API are caught in every method and show up only as
 * a return value or a console message.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	
	/**
	 * Slot 0 is never filled, because loadSound increments count before storing, so handles start
	 * at 1.
	 */
	private Player[] players;
	private byte[] playerTypes;
	/**
	 * Highest handle in use; the next load takes count + 1.
	 */
	private int count;
	private int currentIndex;
	public VideoControl videoControl;

	public SoundPlayer()
	{
		currentIndex = -1;
		players = new Player[16];
		playerTypes = new byte[16];
		count = 0;
	}

	/**
	 * Returns the new handle or -1; on any exception the partly built player is closed and count
	 * is rolled back, so the next load reuses the slot.
	 */
	public final int loadSound(byte[] data, int type)
	{
		Player player = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try
		{
			count++;
			switch(type)
			{
			case 0:
				player = Manager.createPlayer(bais, "audio/midi");
				players[count] = player;
				playerTypes[count] = 0;
				break;

			case 1:
				player = Manager.createPlayer(bais, "audio/amr");
				players[count] = player;
				playerTypes[count] = 1;
				break;

			case 2:
				player = Manager.createPlayer(bais, "audio/mp3");
				players[count] = player;
				playerTypes[count] = 2;
				break;

			case 3:
				player = Manager.createPlayer(bais, "audio/x-wav");
				players[count] = player;
				playerTypes[count] = 3;
				break;

			case 4:
				player = Manager.createPlayer(bais, "video/3gpp");
				players[count] = player;
				playerTypes[count] = 4;
				break;

			default:
				break;
			}
			// Prefetch happens only when the platform reports mixing support; video is realized so
			// that controls can be requested from it.
			if(System.getProperty("supports.mixing").equals("true"))
			{
				player.prefetch();
			}
			if(type == 4)
			{
				player.realize();
			}
			return count;
		}
		catch(Exception exception)
		{
			if(player != null)
			{
				player.close();
			}
			count--;
			return -1;
		}
	}

	public final void play(int i)
	{
		// Only the upper bound is checked, and type 4 slots fall to default, so video is not
		// started here.
		if(i > count)
		{
			return;
		}
		int j = 0;
		try
		{
			j = playerTypes[i];
			switch(j)
			{
			case 0:
				players[i].start();
				currentIndex = i;
				break;

			case 1:
				players[i].start();
				currentIndex = i;
				break;

			case 2:
				players[i].start();
				currentIndex = i;
				break;

			case 3:
				players[i].start();
				currentIndex = i;
				break;

			default:
				break;
			}
		}
		catch(Exception exception)
		{
			return;
		}
	}

	public final boolean isPlaying(int i)
	{
		try
		{
			if(players[i].getState() != Player.STARTED)
			{
				return false;
			}
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	public final void stop(int i)
	{
		// A stop with no play since the last stop is ignored, whatever i is.
		if(i > count || currentIndex == -1)
		{
			return;
		}
		try
		{
			int j = playerTypes[i];
			switch(j)
			{
			case 0:
				players[i].stop();
				currentIndex = -1;
				break;

			case 1:
				players[i].stop();
				currentIndex = -1;
				break;

			case 2:
				players[i].stop();
				currentIndex = -1;
				break;

			case 3:
				players[i].stop();
				currentIndex = -1;
				break;

			default:
				break;
			}
		}
		catch(Exception x)
		{
			System.out.println("ERROR: Al detener sonido..." + x.getMessage());
			return;
		}
	}

	public final void unload(int i)
	{
		if(i > count)
		{
			return;
		}
		// Only freeing the top slot lowers count, so the next load reuses it; freeing a lower slot
		// leaves a closed player in place.
		if(i == count)
		{
			count--;
		}
		try
		{
			int j = playerTypes[i];
			switch(j)
			{
			case 0:
				players[i].close();
				break;

			case 1:
				players[i].close();
				break;

			case 2:
				players[i].close();
				break;

			case 3:
				players[i].close();
				break;

			case 4:
				players[i].close();
				videoControl = null;
				break;

			default:
				break;
			}
		}
		catch(Exception x)
		{
			System.out.println("ERROR: Al descargar sonido..." + x.getMessage());
			return;
		}
	}

	public final void hideVideo()
	{
		if(videoControl != null)
			videoControl.setVisible(false);
	}

	public final void stopPlayer(int i) //stop video
	{
		try
		{
			videoControl.setVisible(false);
			players[i].stop();
			
			currentIndex = -1;
			
		}
		catch(Exception x)
		{
			System.out.println("Error parando el video:" + x.getMessage());
		}
	}



	public final void setMute(int i, boolean flag)
	{
		try
		{
			// The control is looked up by its short name; if the player has none, setMute on the
			// null result throws, and the error is caught and printed.
			VolumeControl vc = (VolumeControl)players[i].getControl("VolumeControl");
			vc.setMute(flag);
		}
		catch(Exception Ex)
		{
			System.out.println("Error haciendo mute:" + Ex.getMessage());
		}
	}

}
