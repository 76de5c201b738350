import javax.microedition.lcdui.Graphics;

/**
 * Moves the player between objects, checks hits against at most eight objects at a time, and
 * follows the object it is caught by.
 */
class Player2 {
	final static int collectRange = 7;
	static int hitRangeX = 19;
        static int hitRangeY = 19;
	MainCanvas game;
	/**
	 * Any state other than 0 or 1 makes update do nothing.
	 */
	int state = 0x00; // 0 = normal, 1 = caught
	int x;
        int y;
	byte dx, dy;
	byte lives;
        int startX;
	int startY;
	int endX;
        int endY;
	byte frame;
	int timer;
	int turnDirection;
	int showLaunch;
        boolean pathPending;
	boolean engaged;
        int stepX, stepY;
	
	public void reset(){
		state = 0x00;
		dx = 8;
		dy = 0;
		timer = 0;
		showLaunch = 0;
		frame = 0;
	}
		
	public Player2(MainCanvas g) {
		game = g;
		dx = 8;
		dy = 0;
		lives = 3;
		timer = 0;
		showLaunch = 0;
	}
	
	// used to check for a collision with things in the level
	public boolean collidesWith(int i) {
		Sprite s = (Sprite)game.objects.elementAt(i);
                int wide = s.getWidth()/2;
                int high = s.getHeight()/2;
                int objX = s.x;
                int objY = s.y;
                if((x >= objX - wide - hitRangeX) && (x < objX) &&
                    (y > objY - high - hitRangeY) && (y < objY + high) &&
                    (dx > 0)){
                    s = null;
                    return true;
                }else if((x > objX) && (x <= (objX + wide)) &&
                    (y > objY - high - hitRangeY) && (y < objY + high) &&
                    (dx < 0)){
                    s = null;
                    return true;
                }else if((x > objX - wide - hitRangeX) && (x < objX + wide) &&
                    (y >= objY - high - hitRangeY) && (y < objY) &&
                    (dy > 0)){
                    s = null;
                    return true;
                }else if((x > objX - wide - hitRangeX) && (x < objX + wide) &&
                    (y > objY) && (y < objY + high) &&
                    (dy < 0)){
                    s = null;
                    return true;
                }
                s = null;
                return false;
	}
	
	// use to find the next object the player will collide with
	public int findNextCollision(int i)
	{
		int j = i;
		int k = j + 8;
		if(k >= game.objects.size() )
		k = game.objects.size();
		
		while(( j < k ) && !(collidesWith(j))){ j++; }

		return j;
	}
	
	/**
	 * Engaged when either the caught object or the next free one is still moving or turning; while
	 * engaged, update adds gravity to dy.
	 */
	public void updateEngaged()
	{
                // findNextFreeIndex must return a valid index here: the cast to RotatingSprite and
                // elementAt both throw otherwise.
                int j = game.findNextFreeIndex();
            
                RotatingSprite m = (RotatingSprite)game.objects.elementAt( game.selectedIndex );
                RotatingSprite n = (RotatingSprite)game.objects.elementAt( j );
                if( m.moveMode != 0 || m.turnMode != 0 || n.moveMode != 0 || n.turnMode != 0 )
                {
                    engaged = true;
                }else{
                    engaged = false;
                }
	}	
	
	/**
	 * Called as key 5 frees the player from a jar that holds it (direction 0): decides whether
	 * gravity acts on the flight, as update does when a jar lets go at once.
	 */
	public void jump()
	{
		updateEngaged();
	}
	
	public void update() {
            
			int i = game.findNextFreeIndex();

			if( state == 0x01 )	// Player is caught
			{
				// Position the player with respect to the object they've been caught by:
				x = (((Sprite)game.objects.elementAt( game.selectedIndex )).x) - 5;
				y = (((Sprite)game.objects.elementAt( game.selectedIndex )).y) - 8;

				// Next, check out the move pattern of the object it is caught by:
				byte movepattern = ((RotatingSprite)game.objects.elementAt(game.selectedIndex)).movePattern;

				// Patterns 5 to 8 and 13 to 16 step and then stop; the camera follows on odd ticks
				// only, because the sprites move on even ones.
				if( (((RotatingSprite)game.objects.elementAt(game.selectedIndex)).moveMode != 0) && ((((movepattern >= 13)&&(movepattern <= 16)) || ((movepattern >= 5)&&(movepattern <= 8))))&&
					(((Sprite)game.objects.elementAt(game.selectedIndex)).ticks % 2 != 0))		
				// The object is moving one step at a time:
				{
					game.cameraX += stepX;
					game.cameraY += stepY;
					// The camera's vertical range is 0 down to -256.
					if( game.cameraY > 0 )
						game.cameraY = 0;
					else if( game.cameraY <= -256 )
						game.cameraY = -256;
				}else if( ((movepattern >= 1)&&(movepattern <= 4))||((movepattern >= 17)&&(movepattern <= 20)) )
				{
					// Back-and-forth patterns set up the next path once per catch, when
					// pathPending is set.
					if(pathPending)		
					{
						game.setChain( i);
						startX = endX;
						startY = endY;
						endX = game.calcMidX();
						endY = game.calcMidY();
                                                // The path is split into 5 camera steps. The y step
                                                // is flipped because the camera adds cameraY when
                                                // drawing. Example: start 100, end 200 gives stepX
                                                // 20.
                                                stepX = (endX - startX)/5;
                                                stepY = (startY - endY)/5;
						pathPending = false;
					}
				}
				

				// For objects that step and then stop, set up the path once they have stopped
				if( (((movepattern >= 5)&&(movepattern <= 8))||((movepattern >= 13)&&(movepattern <= 16))) && 
					(((RotatingSprite)game.objects.elementAt(game.selectedIndex)).stepCount == 4) &&
					(pathPending) )
				{
					game.setChain( i);
					startX = endX;
					startY = endY;
					endX = game.calcMidX();
					endY = game.calcMidY();
                                        stepX = (endX - startX)/5;
                                        stepY = (startY - endY)/5;
					pathPending = false;
				}

			}else if( state == 0x00)	// Normal, not yet caught.	
			{
				
				
				timer++;

				// While a bomb flash runs (flashTicks is not 0), the player and camera stay still.
				if( game.flashTicks == 0 )
				{
					if(engaged)
					{
						if( timer % 2 == 0 )
						{
							dy++;	
						}
					}

					// findNextFreeIndex returning the list size means no object is left to go to.
					if( i != game.objects.size() )	// Not the end of the level yet!
					{
						// Camera movement:
	
						game.cameraX += stepX;
						game.cameraY += stepY;
						
                                                
						// The camera stops at endX - 64 so the target ends up 64 pixels from the
						// left edge, whichever way the camera moves.
						if( endX >= startX )
						{
							// Moving to the right
							if( game.cameraX > endX - 64 )
								game.cameraX = endX - 64;
						}else if( endX < startX )
						{
							// Moving to the left
							if( game.cameraX < endX - 64 )
								game.cameraX = endX - 64;
						}
						// In y the camera stops at 64 - endY and then keeps to 0 down to -256.
						if( endY <= startY )
						{
							// Moving up
							if( game.cameraY > 64 - endY )
								game.cameraY = 64 - endY;
							if( game.cameraY > 0 )
								game.cameraY = 0;
							else if( game.cameraY < -256 )
								game.cameraY = -256;	
						}else{
							// Moving down
							if( game.cameraY < 64 - endY )
								game.cameraY = 64 - endY;
							if( game.cameraY > 0 )
								game.cameraY = 0;
							else if( game.cameraY < -256 )
								game.cameraY = -256;	
						}

						// Update the player's position for 7 steps
						for(int q = 0; q < 7; q++)
						{
							x += dx;
							y += dy;
	
							// Check for collisions
							int w = findNextCollision( game.firstVisible );

							int v = game.firstVisible + 8;
							if( v >= game.objects.size() )
								v = game.objects.size();

							if( w < v ) // Next collision is not too far down to consider.
							{		
								Sprite s = (Sprite) game.objects.elementAt( w );
	
								// Objects are hit in list order; firstVisible moves past each one
								// hit, so it is never hit again.
								game.firstVisible = w+1;
								if( game.firstVisible == game.objects.size() )
								{
									// Passed the last object: the level is finished.
									game.playSound( 4 );
									// After the last stage the game goes to the end screen;
									// otherwise the final object is marked collected and the bonus
									// tally leads to the next stage.
									if( game.stageIndex == GameResources.levelData.length - 1 )
										game.state = MainCanvas.STATE_END_BYTE;
									else{
									((Sprite)game.objects.elementAt( game.objects.size()-1 )).collected = 1;
									game.state = MainCanvas.STATE_BONUS_BYTE;
									}
									return;
								}
	
								// Kind 3 adds score only; kind 2 also counts a coin.
								if( s.kind == 3 ) // We've got a big coin
								{
									game.score += 10;	
									s.collected = 1;
								}else if( s.kind == 2 ) // We've got a little coin
								{
									game.coinCount++;
									game.score += 10;
									s.collected = 1;
								}else if( s.kind == 1 ) // We've got a bomb!
								{
									game.flashTicks = 3;
									s.collected = 1;
									int distX = Math.abs(s.x - x);
									int distY = Math.abs(s.y - y);
									// The flash goes at the midpoint between the player and the
									// bomb.
									game.flashX = (s.x > x)? x + distX/2: s.x + distX/2;
									game.flashY = (s.y > y)? y + distY/2: s.y + distY/2;
								}else if( s.kind == 0 ) // We've got a rotating guy
								{
                                                                        // Kind 0 must be a RotatingSprite, or this cast
                                                                        // throws.
                                                                        RotatingSprite  rs = (RotatingSprite)s;
                                                                        timer = 0;
									engaged = false;
									rs.collected = 1;
									state = 0x01;
									x = rs.x - 5;	// move in front of the sprite.
									y = rs.y - 5;
									game.selectedIndex = w;
									pathPending = true;
									turnDirection = rs.getTurnDirection();
								
									// Position the camera with respect to the current objects...
									game.cameraX = endX - 64;
									game.cameraY = 64 - endY;
									if( game.cameraY > 0 )
										game.cameraY = 0;
									else if( game.cameraY <= -256 )
										game.cameraY = -256;
	
									game.state = MainCanvas.STATE_TURN_BYTE;
									// Any other direction lets go at once: the player is free
									// again and collected is cleared.
									if( rs.direction == 0 ) // Direction 0 keeps the player caught
									{
										return;
									}
								
									updateEngaged();
									
									rs.collected = 0;
									state = 0x0;
									game.state = MainCanvas.STATE_TURN_BYTE;
									return;	
								}	
							}
						}
					}
				}
			}
	}
	
	public void paint(Graphics g) {
			if( state == 0 )
			{
				// The walk cycle uses four images, 26 to 29.
				if( frame == 4 ) frame = 0;
				game.drawSprite(g, 26+frame, x - game.cameraX, y + game.cameraY);
				frame++;
			}
	}
	
	/**
	 * Slides the player right until 12 pixels short of the first object, then sets the first path
	 * and ends the intro.
	 */
	public void paintIntro(Graphics g) {
		
			x += dx;
			if( x + 12 >= ((Sprite)game.objects.elementAt( 0 )).x )
			{
				x = ((Sprite)game.objects.elementAt( 0 )).x - 12;
				dx = 0;
				dy = 2;

				int i = game.findNextFreeIndex();
				game.setChain( i);

				endX = game.calcMidX();
				endY = game.calcMidY();
                                stepX = (endX - startX)/5;
                                stepY = (startY - endY)/5;
            
        			game.introPlaying = false;
				
				game.slidingIn = false;

			}
			int py = y;
			// Odd and even paint counts move the player by 2 pixels to make it bob.
			if( game.paintCount % 2 == 0 )	// Bob on alternate frames
				py += 2;

			game.drawSprite( g, 31, x - 2 - game.cameraX, py + 16 + game.cameraY);
			game.drawSprite( g, 30, x      - game.cameraX, py      + game.cameraY);
			if( game.paintCount % 2 == 1 )
				game.drawSprite( g, 4,  x - 21 - game.cameraX,  y + 12 + game.cameraY);
			else
				game.drawSprite( g, 5,  x - 21 - game.cameraX,  y + 10 + game.cameraY);
	}
}
