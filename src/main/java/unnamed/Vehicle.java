/*
 * Models one moving unit on the board in fixed-point coordinates, where 10000 units are one screen
 * pixel. move, checkCollision, advanceState, update and recordTrail change its position, state and
 * timers from outside calls, while draw, paintSprite and paint render it through the camera
 * offset. In state 0 a countdown of 1 to 3 moves it to state 2, and state 2 moves to 1 at 1 or 2.
 * A zero countdown in state 0, or the last life lost in state 1, starts the timed explosion and
 * sets state 3. States 3, 5, 6 and 7 are end states that checkCollision skips, and outcomes reach
 * the shared GameCanvas through its counters and onVehicleEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Vehicle
{
	private GameCanvas world;
	
	public Image image = null;
	public AnimatedSprite animation = null;
	
	/**
	 * Fixed-point position; subtracting the camera and dividing by 10000 gives pixels.
	 */
	public int posX, posY;
	public int dx, dy;

	/**
	 * A lane of -1 disables the lane test in checkCollision; laneY is the fixed-point y that must
	 * be hit exactly.
	 */
	private int lane;
	private int laneY;

	public byte kind;
	/**
	 * Used by move as the speed multiplier.
	 */
	private byte track;
	public int angle;


	public byte state;

	public boolean visible;

	public byte countdown = 5;

	
	
	public byte lives = 1;
	public long activeUntil = 0L;
	
	public long trailDelay = 0L;
	public long alarmUntil = 0L;


	/**
	 * Sprite sequence chosen from angle in the animation constructor; it stays 0 for image
	 * vehicles.
	 */
	public byte angleIndex;
	
	public boolean exploding = false;
	public boolean spinning = false;
	public boolean showWarning = false;
	public boolean alarm = false;
	public boolean byManualChange = false;
	public byte frameCounter = 0;
	
	
	
	public long stopBy = 0L;
	public long warnUntil = 0L;
	public long startTime = 0L;
	
	public long spinStart = 0L;
	public long spinUntil = 0L;
	
	/**
	 * Ring buffer of the last four trail samples; -1 marks an unused slot, which paintSprite
	 * skips.
	 */
	private byte trailIndex = 0;
	public int[] trailX = null;
	public int[] trailY = null;
	public long[] trailTime = null;
	
	
	/**
	 * Each bounce in steer adds 2 to spinSteps, pulling both ends of the sway 20000 units (2 px)
	 * toward posX.
	 */
	private byte spinSteps;
	private int targetX;
	private boolean turnRight;

	public byte hp = 100;


	public byte warned = 0;



	public Vehicle(byte countdown, int x, int y, int lane, int laneY, AnimatedSprite animation, byte track, 
			GameCanvas world, int angle, byte state, byte kind, byte hp)
	{
		this.animation = animation;
		this.posX = x;
		this.posY = y;
		this.lane = lane;
		this.laneY = laneY;
		this.track = track;
		this.kind = kind;
		this.angle = angle;
		this.countdown = countdown;
		this.state = state;
		
		
		// For example, 90 maps to 2, while 270 or any other unlisted angle falls to 0.
		if(angle == 0)
			angleIndex = 1;
		else if(angle == 90)
			angleIndex = 2;
		else if(angle == 180)
			angleIndex = 3;
		else
			angleIndex = 0;
			
			
		this.trailX = new int[4]; 
		this.trailY = new int[4];
		this.trailTime = new long[4];
		for(int i = 0; i < 4; i++) 
		{
			trailX[i] = -1; 
			trailY[i] = -1; 
			trailTime[i] = -1;
		}
		this.hp = hp;
		
		this.world = world;
	}
	
	public Vehicle(byte countdown, int x, int y, int lane, int laneY, Image image, byte track, 
			GameCanvas world, int angle, byte state, byte kind, byte hp)
	{
		this.image = image;
		this.posX = x;
		this.posY = y;
		this.lane = lane;
		this.laneY = laneY;
		this.kind = kind;
		this.track = track;
		this.angle = angle;
		this.countdown = countdown;
		this.state = state;
			
			
		this.trailX = new int[4]; 
		this.trailY = new int[4];
		this.trailTime = new long[4];
		for(int i = 0; i < 4; i++) 
		{
			trailX[i] = -1; 
			trailY[i] = -1; 
			trailTime[i] = -1;
		}
		
		this.world = world;
		this.hp = hp;
	}

	
	/**
	 * Drops the references this object holds; the other methods dereference world and the trail
	 * arrays, so none of them may be called afterwards.
	 */
	public final void release()
	{
		world = null;
		image = null;
		animation = null;
		
		trailX = null;
		trailY = null;
		trailTime = null;
	}



	public final void checkCollision() //kollizia
	{
		// Exact equality means y must land on laneY, and a vehicle with hp 20 never counts as
		// through. Mission 9 and 10 use their own end states 6 and 7, and mission 10 also starts a
		// 3650 ms sway that begins 8 px to the right.
		if(lane != -1 && state != 3 && state != 5 && state != 6 && state != 7 && posY == laneY && hp != 20)
		{
			world.enemiesThrough++;
			
			if(world.mission == 9)
			{
				state = 6;
			}
			else if(world.mission == 10)
			{
				state = 7;
				spinUntil = world.time + 3650L;
				spinStart = world.time;
				spinning = true;
				targetX = posX + 80000;
				spinSteps = 0;
				turnRight = false;
			}
			else
			{
				state = 3;
			}
			world.onVehicleEvent(world.mission, null, (byte)0);
			return;
		}
		
		// One-shot alert that fires when y is exactly 10 * spacing pixels below laneY; alertPlayed
		// keeps it from repeating.
		if(world.mission == 9 && !world.alertPlayed && state != 3 && state != 5 && state != 6 && state != 7 && posY == laneY + (10 * world.spacing * 10000))
		{
			world.playSound(world.renderer.motorSoundId, 16);
			world.alertPlayed = true;
		}
		
	}
	
	
	public final void move()
	{
		// advance along the current heading at the vehicle's speed
		dx = track * GameUtils.cos(angle);
		dy = track * GameUtils.sin(angle);
		posX += dx;
		posY += dy;
	}
	
	public final void expire(long now)
	{
		if(visible)
		{
			// Only visible vehicles time out, and the two deadlines are checked independently.
			if (now > activeUntil)
			{
				visible = false;
			}
			if (now > alarmUntil)
			{
				alarm = false;
			}
		}
	}
	
	public final void recordTrail()
	{
		// Resetting before incrementing makes the counter run 1..12 for animated vehicles (1..3
		// for image ones), with a sample taken when it reaches the top, so every 12th or every 3rd
		// call records.
		if(animation != null && frameCounter % 12 == 0
				|| animation == null && frameCounter % 3 == 0)
			frameCounter = 0;
		
		frameCounter++;
		
		if ( (animation != null && frameCounter % 12 == 0 ) || (animation == null && frameCounter % 3 == 0 )) 
		{
			if((state == 2) || (state == 1))
			{
				trailX[trailIndex] = posX; trailY[trailIndex] = posY; trailTime[trailIndex] = System.currentTimeMillis();
				// The write position wraps from 3 to 0, overwriting the oldest sample.
				if(trailIndex < 3) trailIndex++; else trailIndex = 0;
			}
		}
	}
	
	// moves targetX a step towards endX, flipping direction once it is reached
	private void steer(int startX, int startY, int endX, int endY)
	{
		int finalSpd = Math.abs(endX - startX);
		// The step is a sixth of the gap but at least 5000, half a pixel; a 160000 gap moves 26666
		// per call, and once the gap is under one step the point snaps to endX and the direction
		// flips.
		int spd = Math.max(5000, Math.abs(finalSpd / 6));
		
		// With no gap, targetX is left as it is.
		if(startX == endX)
		{
			
		}
		else
		{
			if(Math.abs(endX - startX) < spd)
			{
				startX = endX;
				turnRight = !turnRight;
				spinSteps += 2;
			}
			else if(endX - startX > 0)
				startX += spd;
			else if(endX - startX < 0)
				startX -= spd;
		}
		
		targetX = startX;
	}
	
	public final void paint(Graphics g, AnimatedSprite explSprite, AnimatedSprite alarmSprite, int cameraX, int cameraY)
	{
		// Explosion frames are timed from startTime, so each explosion plays from its first frame;
		// two copies sit 8 px either side of the vehicle.
		if(exploding)
		{
			explSprite.drawAtTime(g, 7, world.time - startTime, (posX - cameraX) / 10000 - 8, (posY - cameraY) / 10000, false, 0);
			explSprite.drawAtTime(g, 7, world.time - startTime, (posX - cameraX) / 10000 + 8, (posY - cameraY) / 10000, false, 0);
			
			if(alarmSprite != null && showWarning)
			{
				alarmSprite.drawAtTime(g, 1, world.time - startTime, (posX - cameraX) / 10000, (posY - cameraY) / 10000, false, 0);
			}
		}
		if(spinning)
		{
			// Mission 10 draws four puffs around targetX; other missions draw two.
			if(world.mission == 10)
			{
				explSprite.drawAtTime(g, 6, world.time - spinStart, (targetX - cameraX) / 10000 - 10, (posY - cameraY) / 10000 - 6, false, 0);
				explSprite.drawAtTime(g, 6, world.time - spinStart, (targetX - cameraX) / 10000 + 10, (posY - cameraY) / 10000 + 2, false, 0);
				explSprite.drawAtTime(g, 6, world.time - spinStart, (targetX - cameraX) / 10000 - 5, (posY - cameraY) / 10000 + 6, false, 0);
				explSprite.drawAtTime(g, 6, world.time - spinStart, (targetX - cameraX) / 10000 + 5, (posY - cameraY) / 10000 + 2, false, 0);
			}
			else
			{
				explSprite.drawAtTime(g, 6, world.time - spinStart, (targetX - cameraX) / 10000 - 8, (posY - cameraY) / 10000, false, 0);
				explSprite.drawAtTime(g, 6, world.time - spinStart, (targetX - cameraX) / 10000 + 8, (posY - cameraY) / 10000 + 2, false, 0);
			}
		}
	}
	
	public final void paintSprite(Graphics g, Image img, AnimatedSprite mkSprite, AnimatedSprite alarmSprite, int cameraX, int cameraY)
	{
		if(img != null)
		{
			// Anchor 20 is TOP|LEFT, drawn 20 px right of and below the vehicle.
			g.drawImage(img, (posX - cameraX) / 10000 + 20, (posY - cameraY) / 10000 + 20, 20);
		}
		if(visible)
		{
			// Marker and alarm frames are timed from trailDelay.
			mkSprite.drawAtTime(g, 2, world.time - trailDelay, (posX - cameraX) / 10000, (posY - cameraY) / 10000, false, 0);
			// Image vehicles get two alarm copies 15 px either side; animated ones get one centred
			// copy, and only when alarmSprite is given.
			if(alarm && animation == null)
			{
				alarmSprite.drawAtTime(g, 0, world.time - trailDelay, (posX - cameraX) / 10000 - 15, (posY - cameraY) / 10000, false, 0);
				alarmSprite.drawAtTime(g, 0, world.time - trailDelay, (posX - cameraX) / 10000 + 15, (posY - cameraY) / 10000, false, 0);
			}
			else if(alarm && alarmSprite != null)
			{
				alarmSprite.drawAtTime(g, 0, world.time - trailDelay, (posX - cameraX) / 10000, (posY - cameraY) / 10000, false, 0);
			}
		}
		// State 2 draws each stored sample, and its centre copy pairs the sample's x with the
		// current y; state 1 below centres every copy on the current position.
		if(state == 2)
		{
			for(int i = 0; i < 4; i++)
			{
		        if(trailX[i] != -1 && animation == null) 
		        {
		        	mkSprite.drawAtTime(g, 5, world.time - trailTime[i], (trailX[i] - cameraX) / 10000 - 15, (trailY[i] - cameraY) / 10000, true, 0);
		        	mkSprite.drawAtTime(g, 5, world.time - trailTime[i], (trailX[i] - cameraX) / 10000 + 15, (trailY[i] - cameraY) / 10000, true, 0);
		        }
		        if(trailX[i] != -1)
		        {
		        	mkSprite.drawAtTime(g, 5, world.time - trailTime[i], (trailX[i] - cameraX) / 10000, (posY - cameraY) / 10000, true, 0);
		        }
			}
		}
		if(state == 1)
		{
			for(int i = 0; i < 4; i++)
			{
		        if(trailX[i] != -1 && animation == null) 
		        {
		        	mkSprite.drawAtTime(g, 5, world.time - trailTime[i], (trailX[i] - cameraX) / 10000 - 15, (trailY[i] - cameraY) / 10000, true, 0);
		        	mkSprite.drawAtTime(g, 5, world.time - trailTime[i], (trailX[i] - cameraX) / 10000 + 15, (trailY[i] - cameraY) / 10000, true, 0);
		        }
		        if(trailX[i] != -1)
		        {
		        	mkSprite.drawAtTime(g, 5, world.time - trailTime[i], (posX - cameraX) / 10000, (posY - cameraY) / 10000, true, 0);
		        }
			}
		}
	}

	/**
	 * dontSpin picks between removal and sway: false sets state 3 and sends the event at once,
	 * while true counts the loss and starts a 3650 ms sway whose event is sent when it ends.
	 */
	public final void update(long now, boolean dontSpin)
	{
		if(exploding)
		{
			if(now > stopBy)
			{
				exploding = false;
				if(!dontSpin)
				{
					state = 3;
					world.losses++;
					world.onVehicleEvent(world.mission, null, (byte)0);
				}
				else
				{
					world.losses++;
					spinUntil = now + 3650L;
					spinStart = now;
					spinning = true;
					targetX = posX + 80000;
					spinSteps = 0;
					turnRight = false;
				}
			}
			if(now > warnUntil)
			{
				showWarning = false;
			}
		}
		if(spinning)
		{
			// Sway targets alternate between posX + 80000 and posX - 80000, each moved 10000
			// inward per spinSteps; with spinSteps 0 and turnRight false, the first target is posX
			// - 80000.
			if(turnRight)
				steer(targetX, posY, (posX + 80000) - (10000*spinSteps), posY);
			else
				steer(targetX, posY, (posX - 80000) + (10000*spinSteps), posY);
			
			if(now > spinUntil)
			{
				spinning = false;
				// State 7 from the mission 10 path is kept; any other state ends as 3.
				if(state != 7)
				{
					state = 3;
				}
				world.onVehicleEvent(world.mission, null, (byte)0);
			}
		}
	}

	

	public final void advanceState()
	{
		switch(state)
		{
		default:
			break;
		// A countdown of 1 to 3 moves to state 2, and 0 starts a 1050 ms explosion with a 300 ms
		// warning and ends the vehicle.
		case 0:
			if(countdown <= 3 && countdown > 0)
			{
				state = 2;
				return;
			} 
			if(countdown == 0)
			{
				stopBy = world.time + 1050L;
				warnUntil = world.time + 300L;
				startTime = world.time;
				exploding = true;
				showWarning = true;
				state = 3;
			}
			
			break;
		// Each zero countdown costs one life and restarts the count at 5; with the default of 1
		// life, the first explosion sets state 3.
		case 1:
			if(countdown == 0)
			{
				stopBy = world.time + 1050L;
				warnUntil = world.time + 300L;
				startTime = world.time;
				exploding = true;
				showWarning = true;
				lives--;
				countdown = 5;
				if(lives == 0) 
				{
					state = 3;
				}
			}
			break;
		case 2:
			// A countdown of 1 or 2 moves to state 1.
			if(countdown <= 2 && countdown > 0)
			{
				state = 1;
				return;
			} 
			break;
		case 3:
			break;
		}
	}

	public final void draw(Graphics g, int cameraX, int cameraY)
	{
		// Anchor 3 centres the image, and the clip is reset to 176 by 208 before it is drawn; the
		// animation is timed by the wall clock rather than by world.time.
		int screenX = (posX - cameraX) / 10000;
		int screenY = (posY - cameraY) / 10000;
		if(image != null)
		{
			g.setClip(0, 0, 176, 208);
			g.drawImage(image, screenX, screenY, 3);
		}
		if(animation != null)
		{
			animation.drawAtTime(g, angleIndex, System.currentTimeMillis(), screenX, screenY, true, 0);
		}
	}

}
