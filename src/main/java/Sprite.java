/*
 * The base class for level objects. It holds world position, kind, the collected flag, motion and
 * tick state, and it reports a hit-box size for each kind. Subclasses supply update and paint and
 * draw at x minus cameraX and y plus cameraY.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
	
	final static byte[] circleOffsets = { 15, -9, 16, -4, 16, 4, 15, 9, 8, 13, 4, 17, -4, 17, -8, 13, -15, 9, -16, 4, -16, -4, -15, -9, -8, -13, -4, -17, 4, -17, 8, -13 };
	final static byte[] cycleSteps = { 0, 6, 14, 4, 8, 14, 6, 12 };

        /**
         * Returns full widths, which Player2.collidesWith halves. Kind 1 is larger when direction
         * is 0, and an unknown kind gives 0.
         */
        public int getWidth(){

            int wide = 0;
            switch(kind)
            {
                case 0: wide = 15;
                        break;
                case 1: if(direction == 0) wide = 27;
                        else wide = 19;
                        break;
                case 2: wide = 9;
                        break;
                case 3: wide = 9;
                        break;
            }

            return wide;
        }
        public int getHeight(){

            int high = 0;
            switch(kind)
            {
                case 0: high = 15;
                        break;
                case 1: if(direction == 0) high = 21;
                        else high = 16;
                        break;
                case 2: high = 9;
                        break;
                case 3: high = 8;
                        break;
            }

            return high;
        }
        
    byte kind;
    byte collected;
	short x;
	short y;
	byte direction;
	byte moveMode;
	byte dx;
	byte dy;
	MainCanvas game;
	int ticks;
	byte stepCount;
	byte speed;
   		
	/**
	 * This runs before each subclass constructor, so these defaults hold unless the subclass sets
	 * them again.
	 */
	public Sprite(){
		
		collected = 0;
		ticks = 0;
		stepCount = 0;
		speed = 1;

	}
	
	public abstract void update();
   
    public abstract void paint(Graphics g);

}
