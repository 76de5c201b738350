/*
 * A patrolling pickup of kind 2 that, until it is collected, slides back and forth in 10-pixel
 * steps along a row, a column or a diagonal. The constructor sets the step vector from the move
 * mode, and update applies that vector every second tick and reverses it at each end of the path.
 */
import javax.microedition.lcdui.Graphics;

class PatrolSprite extends Sprite {

	public PatrolSprite(MainCanvas g, int newX, int newY, int newDirection, int newMoveMode) {
		
		game = g;
		kind = 0x02;
		if( newDirection >= 0 && newDirection <= 3 )
			direction = (byte)newDirection;
		else
			direction = 0;
		x = (short)newX;
		y = (short)newY;

		// Any other move mode leaves moveMode at its default of 0, so dx and dy stay 0 and the
		// sprite stands still.
		if( newMoveMode >= 1 && newMoveMode <= 4 )
			moveMode = (byte)newMoveMode;
		
		switch( moveMode )
		{
			case 0:
				break;
			case 1:
				dx = 10;
				dy = 0;
				break;
			case 2:
				dy = 10;
				dx = 0;
				break;
			case 3:
				dx = 10;
				dy = -10;
				break;
			case 4:
				dx = 10;
				dy = 10;
				break;
		}
		collected = 0;
		ticks = 0;

	}

	public PatrolSprite(MainCanvas g, short[] s) {
		this(g, s[1], s[2], s[3], s[4]);
	}
	
	public void update() {
			if( collected == 0 )
			{
				ticks++;
				if( ticks % 2 == 0 )
				{
					x += dx;
					y += dy;
				
					// Count steps so the movement turns back:
					switch( moveMode )
					{
						case 0:
							break;
						case 1:
							if( dx > 0 )
								stepCount++;
							else if( dx < 0 )
								stepCount--;
							break;
						case 2:
							if( dy > 0 )
								stepCount++;
							else if( dy < 0 )
								stepCount--;
							break;
						case 3:
							if( dx > 0 )
								stepCount++;
							else if( dx < 0 )
								stepCount--;
							break;
						case 4:
							if( dy > 0 )
								stepCount++;
							else if( dy < 0 )
								stepCount--;
		
					}
					// stepCount climbs from 1 to 6 on the way out and falls back to 0 on the way
					// back, so mode 1 sweeps 60 pixels to the right and then returns.
					if( stepCount == 6 || stepCount == 0 )
					{
						dx = (byte)-dx;
						dy = (byte)-dy;	
					}
				}

			}
	}
	
	public void paint(Graphics g) {
			if( collected == 0 )
				game.drawSprite(g, 6 + direction, x - game.cameraX, y + game.cameraY);
	}
}
