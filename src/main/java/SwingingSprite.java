/*
 * Moves a kind-1 sprite on every second update tick while it is uncollected, and cycles a
 * three-frame animation. Modes 1 to 4 move along a fixed step vector and turn back; modes 9 to 12
 * walk a shared table of circle offsets between two bounds set for each mode.
 */
import javax.microedition.lcdui.Graphics;

class SwingingSprite extends Sprite {
	int frame;

	public SwingingSprite(MainCanvas game, int x, int y, int moveMode) {
		this.game = game;
		this.kind = 1;
		this.x = (short) x;
		this.y = (short) y;
		this.direction = 1;
		if ((moveMode >= 1 && moveMode <= 4) || (moveMode >= 9 || moveMode <= 12))
			this.moveMode = (byte) moveMode;
		switch (this.moveMode) {
		case 1:
			this.dx = 11;
			this.dy = 0;
			break;
		case 2:
			this.dy = 11;
			this.dx = 0;
			break;
		case 3:
			this.dx = 11;
			this.dy = -11;
			break;
		case 4:
			this.dx = 11;
			this.dy = 11;
			break;
		case 9:
		case 10:
		case 11:
		case 12:
			// path modes start at the first step of their range
			this.stepCount = Sprite.cycleSteps[(moveMode - 9) * 2];
			break;
		}
		this.collected = 0;
		this.ticks = 0;
		this.frame = 0;
	}

	public SwingingSprite(MainCanvas game, short[] objs) {
		this(game, objs[1], objs[2], objs[3]);
	}

	public void paint(Graphics g) {
		game.drawSprite(g, frame + 37, x - game.cameraX, y + game.cameraY);
	}

	public void update() {
		if (collected == 0) {
			if (game.paintCount % 2 == 0) {
				// Frame runs 0, 1, 2 and wraps, so paint draws images 37 to 39.
				frame++;
				if (frame == 3)
					frame = 0;
			}
			ticks++;
			if (ticks % 2 == 0) {
				if (moveMode >= 1 && moveMode <= 4) {
					// straight back-and-forth movement, reversing after 5 steps
					x += dx;
					y += dy;
					switch (moveMode) {
					case 1:
					case 3:
						if (dx > 0)
							stepCount++;
						else if (dx < 0)
							stepCount--;
						break;
					case 2:
					case 4:
						if (dy > 0)
							stepCount++;
						else if (dy < 0)
							stepCount--;
						break;
					}
					// Flipping at 5 or 0 keeps the count in that range; counting up from 0, the
					// fifth step of 11 pixels reverses both components.
					if (stepCount == 5 || stepCount == 0) {
						dx = (byte) (0 - dx);
						dy = (byte) (0 - dy);
					}
				} else if (moveMode >= 9 && moveMode <= 12) {
					// swing along the circle offsets between the mode's two step bounds
					if (speed == 1) {
						stepCount++;
						if (stepCount == Sprite.circleOffsets.length / 2)
							stepCount = 0;
						if (stepCount == Sprite.cycleSteps[(moveMode - 9) * 2 + 1])
							speed = -1;
						if (stepCount == 0) {
							// Index 0 means the count has just wrapped, so the last pair applies;
							// otherwise step n adds pair n-1.
							x += Sprite.circleOffsets[Sprite.circleOffsets.length - 2];
							y += Sprite.circleOffsets[Sprite.circleOffsets.length - 1];
						} else {
							x += Sprite.circleOffsets[(stepCount - 1) * 2];
							y += Sprite.circleOffsets[(stepCount - 1) * 2 + 1];
						}
					} else {
						stepCount--;
						if (stepCount == -1)
							stepCount = (byte) (Sprite.circleOffsets.length / 2 - 1);
						if (stepCount == Sprite.cycleSteps[(moveMode - 9) * 2])
							speed = 1;
						// The pair at the new index is the one the matching forward step added, so
						// backward steps retrace the path exactly.
						x -= Sprite.circleOffsets[stepCount * 2];
						y -= Sprite.circleOffsets[stepCount * 2 + 1];
					}
				}
			}
		}
	}
}
