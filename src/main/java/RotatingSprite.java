/*
 * A catcher of kind 0 that can slide along a short path and cycles through eight animation frames.
 * The constructor and reset both derive a 21-pixel step vector from the move mode. update moves
 * the sprite every second tick, then either bounces it back after four steps or halts it there,
 * and it turns the frame every third tick. Player2 reads the sprite's state and calls
 * getTurnDirection to follow it.
 */
import javax.microedition.lcdui.Graphics;

class RotatingSprite extends Sprite {
	
	final static int animationFrames = 4;	
	byte turnMode;
	byte frame;
	byte turnStep;
	byte movePattern;
	byte turnStart;
	byte targetFrame;

	
	public RotatingSprite(MainCanvas g, int newX, int newY, int newDirection, 
			int newMoveMode, int newTurnMode, int newFrame, int newMovePattern, int newTurnStart,
			int newTargetFrame) {
		
		turnStep = 1;	
		
		game = g;
		kind = 0x00;
		x = (short)newX;
		y = (short)newY;
		direction = (byte)newDirection;

		collected = 0;

		// Get specified turning animation frame, or just make frame zero.
		if( newFrame >= 0 && newFrame <= 7 )
			frame = (byte)newFrame;
		else
			frame = 0;
		
		// Get specified target frame, or just make it zero.
		if( newTargetFrame >= 0 && newTargetFrame <= 7 )
			targetFrame = (byte)newTargetFrame;
		else
			targetFrame = 0;
		
		// Get specified move mode.
		if( (newMoveMode >= 0 &&  newMoveMode <= 8) || (newMoveMode >= 13 && newMoveMode <= 20) )
			moveMode = (byte)newMoveMode;
		else
			moveMode = 0;

		switch( moveMode )
		{
			case 0:	// Doesn't move.
				break;
			case 1:
			case 13:
				dx = 21;
				dy = 0;
				break;
			case 2:
			case 15:
				dx = 0;
				dy = -21;
				break;
			case 3:
			case 6:
				dx = 21;
				dy = -21;
				break;
			case 4:
			case 8:
				dx = -21;
				dy = -21;
				break;
			case 5:
			case 19:
				dx = -21;
				dy = 21;
				break;
			case 7:
			case 20:
				dx = 21;
				dy = 21;
				break;
			case 14:
			case 17:
				dx = -21;
				dy = 0;
				break;
			case 16:
			case 18:
				dx = 0;
				dy = 21;
				break;
		}
                

		// reset copies movePattern and turnStart into moveMode and turnMode.
		if( newTurnMode >= 0 && newTurnMode <= 4 )
			turnMode = (byte)newTurnMode;
		else
			turnMode = 0;
                
		if( newMovePattern >= 0 && newMovePattern <= 20 )
			movePattern = (byte)newMovePattern;
		else 
			movePattern = 0;

		if( newTurnStart >= 0 && newTurnStart <= 4 )
			turnStart = (byte)newTurnStart;
		else
			turnStart = 0;
		
	}
	
	/**
	 * Entries 1 to 9 of the level record map in order onto the parameters above; entry 0 is not
	 * read here.
	 */
	public RotatingSprite(MainCanvas g, short[] s) {
		this(g, s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9]);
	}
	
	// 1 if the target frame is less than 5 frames ahead, else -1.
	public int getTurnDirection() {
		// Counts forward steps from frame to targetFrame, wrapping from 7 to 0. For example, frame
		// 6 to target 1 takes 3 steps (7, 0, 1) and returns 1, while frame 1 to target 6 takes 5
		// steps and returns -1.
		int v = frame;
		int w = 0;
		while( targetFrame != v )
		{
			v++;
			if( v > 7 )
				v = 0;
			w++;
		}
		if( w < 5 )
			return 1;
		else
			return -1;
	}
      	
	public void update() {
			ticks++;
			if( ticks % 2 == 0 )	// Move every 2 ticks
			{
				x += dx;
				y += dy;
				
				// Count steps so the movement turns back or stops:
				switch( moveMode )
				{
					case 0:
						break;
					case 1:
					case 3:
					case 20:
						if( dx > 0 )
							stepCount++;
						else if( dx < 0 )
							stepCount--;
						break;
                                case 17:
                                                if( dx > 0 )
                                                        stepCount--;
                                                else if( dx < 0 )
                                                        stepCount++;
                                                break;
					case 4:
					case 2:
						if( dy > 0 )
							stepCount--;
						else if( dy < 0 )
							stepCount++;
						break;
                                case 18:
					case 19:		
						if( dy > 0 )
							stepCount++;
						else if( dy < 0 )
							stepCount--;
						break;

					case 13:
					case 14:
					case 15:
					case 16:
					case 5:
					case 6:
					case 8:
					case 7:

						stepCount++;	// always step up until you get to 4, then stop.
						break;
				}
                                // In every bouncing mode the step counting above makes stepCount
                                // rise from 0 on the way out, so the sprite reverses at 4 and
                                // again at 0, moving 84 pixels each way.
                                if(((moveMode >= 1)&&(moveMode <= 4))||((moveMode >= 17)&&(moveMode <= 20)))
				{
					if( stepCount == 4 || stepCount == 0 )
					{
						dx = (byte)-dx;
						dy = (byte)-dy;	
					}
				}else if(((moveMode >= 5)&&(moveMode <= 8))||((moveMode >= 13)&&(moveMode <= 16)))
				{
					// Stopping modes halt after their fourth step. Setting moveMode to 0 ends the
					// counting, so stepCount stays at 4, which Player2.update checks before
					// planning the next path.
					if( stepCount == 4 )
					{
						dx = 0;
						dy = 0;
						moveMode = 0;
					}   
				}
			}
			if( ticks % 3 == 0 )	// Change animation frame every 3 ticks
			{
				switch( turnMode )
				{
					case 0:
						break;
					// Mode 1 swings the frame up to 2 and back down to 0. A sprite that starts
					// elsewhere with turnStep 1 first wraps forward through 7 to reach 2.
					case 1:
						if( turnStep == 1 )
						{
							frame++;
							if( frame == 8 )
								frame = 0;
							if( frame == 2 )
								turnStep = -1;
						}else{
							frame--;
							if( frame == -1 )
								frame = 7;
							if( frame == 0)
								turnStep = 1;
						}
						break;
					case 2:
						if( turnStep == 1 )
						{
							frame++;
							if( frame == 8 )
								frame = 0;
							if( frame == 6 )
								turnStep = -1;
						}else{
							frame--;
							if( frame == -1 )
								frame = 7;
							if( frame == 4)
								turnStep = 1;
						}
						break;
					case 3:
						frame++;
						if( frame == 8 )
							frame = 0;
						break;
					case 4:
						frame--;
						if( frame == -1 )
							frame = 7;
						break;
				}
			}

	}
	
	/**
	 * Restores the level's motion: moveMode comes from movePattern with a fresh step vector,
	 * turnMode comes from turnStart, and the tick and turn state are reset. Position, frame and
	 * stepCount are left as they are.
	 */
	public void reset() {

		ticks = 0;
		speed = 1;
		turnStep = 1;
		
		moveMode = movePattern;
		switch( moveMode )
		{
			case 0:	// Doesn't move.
				break;
			case 1:
			case 13:
				dx = 21;
				dy = 0;
				break;
			case 2:
			case 15:
				dx = 0;
				dy = -21;
				break;
			case 3:
			case 6:
				dx = 21;
				dy = -21;
				break;
			case 4:
			case 8:
				dx = -21;
				dy = -21;
				break;
			case 5:
			case 19:
				dx = -21;
				dy = 21;
				break;
			case 7:
			case 20:
				dx = 21;
				dy = 21;
				break;
			case 14:
			case 17:
				dx = -21;
				dy = 0;
				break;
			case 16:
			case 18:
				dx = 0;
				dy = 21;
				break;
		}
		turnMode = turnStart;
	}
	
	public void clearCollected()
	{
		if( collected == 1 )
		collected = 0;
	}

	public void paint(Graphics g) {

			int firstImage = (direction == 0)? 18 : 10;
			game.drawSprite(g, firstImage + frame, x - game.cameraX, y + game.cameraY);

			// While the sprite is collected, the marker image is drawn on two of every four
			// paints, which makes it blink.
			if( collected == 1 && game.paintCount % 4 > 1)
				game.drawSprite(g, 33, x - game.cameraX, y + game.cameraY);
	}
}
