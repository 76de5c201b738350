/*
 * Draws a sprite of kind 3 that never moves, passing drawSprite a direction picked at random from
 * 0 to 3, until collected; update does nothing.
 */
import javax.microedition.lcdui.Graphics;

class FlutteringSprite extends Sprite {
	public FlutteringSprite(MainCanvas game, int x, int y) {
		this.game = game;
		this.kind = 3;
		this.moveMode = 0;
		this.x = (short) x;
		this.y = (short) y;
		this.direction = (byte) (Math.abs(game.random.nextInt()) % 4);
	}

	public FlutteringSprite(MainCanvas game, short[] objs) {
		this(game, objs[1], objs[2]);
	}

	public void update() {
	}

	public void paint(Graphics g) {
		if (collected == 0) {
			// bob up and down every other paint
			int wing;
			// On even paint counts the sprite is drawn two pixels lower, so it alternates between
			// two heights.
			if (game.paintCount % 2 == 0)
				wing = 2;
			else
				wing = 0;
			game.drawSprite(g, direction, x - game.cameraX, y + wing
					+ game.cameraY);
		}
	}
}
