/*
 * A full-screen canvas that draws the game, turns key presses into movement and action values, and
 * plays MIDI tracks. paint draws only when repaintPending is set, and then runs each pending step
 * in a fixed order: clear, splash, eyes, gameplay (when game.refreshPending is set), door overlay,
 * menu, border fill and the corner cross. Gameplay and menu are drawn after translating by the
 * game's offset, so the sprite helpers work in play-area coordinates. loadImages must run before
 * any sprite or map drawing, because those helpers read the images and coordinate tables it fills.
 * showNotify and hideNotify clear input and set game.paused, and hideNotify also stops the current
 * track.
 */
package Astro3003;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends FullCanvas
    implements CommandListener {

    Game game;

    /**
     * showNotify sets resumePending only when this is true.
     */
    boolean  wasVisible  = false;
    boolean  resumePending   = false;

    Graphics         graphics;
    Backdrop background;

    int 	canvasWidth;
    int 	canvasHeight;

    int 	blinkCounter;
    int 	frameIndex;
    int 	bobFrame;

    Image splashImage;
    int 	clearColor;
    boolean  clearPending = false;

    /**
     * paint returns at once unless this is set, and clears it when it draws, so each drawing pass
     * needs it set again.
     */
    boolean  repaintPending    = false;
    boolean  overlayPending    = false;

    /**
     * Counts down once per drawEyes call; when it drops below zero the next pair of frameTable is
     * taken.
     */
    int     frameDelay     = 0;
    // Pairs of (delay, frame) for the eye animation
    int     frameTable[]   = {
		4, 0, 1, 1, 
		1, 2, 1, 1, 
		3, 0, 1, 0, 
		1, 1, 1, 2, 
		1, 1, 99, 0
    };

    Image tilesImage;
    Image protImage;
    Image objImage;
    Image rocketImage;
    Image rocketFlameImage;
    Image doorImage;
    Image fuelImage;

    /**
     * Six bytes per sprite frame, read by drawSpriteFromCoords; filled by loadImages.
     */
    byte protCoords[];
    byte objCoords[];

    Image crossImage;

    boolean flameToggle;

    /**
     * Each is -1, 0 or 1, set by key presses and reset to 0 on release, show and hide.
     */
    int moveX;
    int moveY;
    int actionCode;

    Command commands[];

    Player players[];
    /**
     * Index into players of the track now playing, or -1 when none; stopMusic relies on it.
     */
    int    currentPlayer = -1;

    public
    GameCanvas(Game game) {
		this.game    = game;
		background = new Backdrop();
    }

    public final 
    void updateSize() {
		canvasWidth  = getWidth();
		canvasHeight = getHeight();
    }

    public final 
    void showNotify() {
        game.paused = false;

		// Input is cleared so no key state from before the canvas was hidden carries over.
		actionCode = 0;
		moveY      = 0;
		moveX      = 0;

		if (wasVisible) {
			resumePending = true;
		}
    }

    public final 
    void hideNotify() {
        game.paused = true;

        actionCode = 0;
		moveY      = 0;
		moveX      = 0;

        stopMusic();

        // A pause is requested only during play in state 54.
        if ((game.stage != 0) && (game.state == 54)) {
            game.menuRequested = true;
        }
    }

	public final
	Image loadImage(String resource) {
		// Returns null when the resource can't be read, so a missing file leaves that image field
		// null.
		System.gc();

		Image image = null;
		try {
			image = Image.createImage(resource);
		} catch ( IOException e ) {
			System.out.println("Error leyendo PNG: " + resource);
		}

		System.gc();
		return image;
	}

	public final
	void setBackgroundSize() {
		this.background.setViewSize(game.screenW, game.screenH);
	}

	public final
	void setBackgroundMap() {
		// Passes tilesImage, so loadImages must have run first.
		this.background.setMap(game.tiles, game.mapWidth, game.mapHeight, this.tilesImage, 0x1d);
	}

	public final
	void drawGameplay() {
		int i;

		// paint has already translated by the game offset, so this clip covers only the play area.
		graphics.setClip(0, 0, game.screenW, game.screenH);

		if (game.showPlayfield != 0) {
			background.setScroll(game.cameraX, game.cameraY);
			background.paint(this.graphics);
		} else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, game.screenW, game.screenH);
		}

        if (game.introActive != 0) {
            drawRocket();
        }

		// Twelve mover slots; null slots are skipped, and each sprite frame is firstFrame plus
		// pos.
		for (i = 0; i < 12; i++) {
			if (game.movers[i] != null) {
				drawSpriteFromCoords(
                    objImage,
                    game.movers[i].x - game.cameraX,
                    game.movers[i].y - game.cameraY,
                    game.movers[i].firstFrame + game.movers[i].pos,
                    objCoords
                );
			}
		}

        // The player is skipped while invincibleTimer is odd, so it flickers as the timer changes.
        if (game.playerActive != 0 && (game.invincibleTimer & 1) == 0) {
            drawSpriteFromCoords(
                protImage,
				game.playerX - game.cameraX,
				game.playerY - game.cameraY + game.bobOffset,
				game.playerFrame,
				protCoords
			);
		}

        if (game.introActive == 0) {
            if (game.itemsLeft == 0) {
                // Counted down once per paint. From a reset to 16, values 15 to 8 draw the two
                // frames (8 paints) and 7 to 0 draw nothing (8 paints); at -1 it resets, also
                // drawing nothing.
                if (--blinkCounter > 7) {
                    drawSpriteFromCoords(
                        objImage,
						0,
						1,
						0x3a,
						objCoords
                    );
					drawSpriteFromCoords(
						objImage,
						16,
						1,
						0x3b,
						objCoords
                    );
				} else if (blinkCounter < 0) {
                    blinkCounter = 16;
                }
            } else {
                // The second sprite's frame is 48 plus the remaining item count.
                drawSpriteFromCoords(objImage, 0, 1, 42, objCoords);
				drawSpriteFromCoords(objImage, 16, 1, 48 + game.itemsLeft, objCoords);
            }

			// Centers the 56-pixel bar, e.g. screenW 128 gives x 36; the fill is climbTimer/2
			// pixels wide, starting 15 pixels in.
			i = (game.screenW - 56) / 2;
			drawSpriteClipped(fuelImage, 0, 0, 56, 7, i, 1);

			if (game.climbTimer != 0) {
				drawSpriteClipped(fuelImage, 0, 7, game.climbTimer / 2, 3, i + 15, 3);
			}

			// frameIndex runs 0 to 31, so the shift gives 0 or 1 and the frame switches between 43
			// and 44 every 16 paints.
			drawSpriteFromCoords(objImage, game.screenW - 30,  1, 43 + (frameIndex >> 4), objCoords);
            frameIndex = ++frameIndex & 31;

			drawSpriteFromCoords(objImage, game.screenW - 15,  1, 48 + game.lives, objCoords);
        }
    }

	public final
	void paint(Graphics g) {
		if (!repaintPending) {
			return;
		}

		// Get access to the graphics
		repaintPending = false;
		graphics = g;

		// Fills the whole canvas with clearColor once per request.
		if (clearPending) {
			clearPending = false;
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(clearColor);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
		}

		// Dropped after drawing, so the splash appears only on the next drawn paint.
		if (splashImage != null) {
			drawCentered(splashImage);
			splashImage = null;
		}

		if (game.eyesVisible) {
			drawEyes();
		}

		// Undone before the borders are filled, since those use canvas coordinates.
		g.translate(game.offsetX, game.offsetY);

        if (game.refreshPending != 0) {
            game.refreshPending = 0;
            drawGameplay();
        }

        if (overlayPending) {
			overlayPending = false;

			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			drawCentered(doorImage);
        }

        if (game.menu.active != 0) {
            game.menu.paint(g);
        }

		g.translate(-game.offsetX, -game.offsetY);

		// Black out the borders around the play area
		if (game.state < 1000) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(0x000000);

			// With canvas 176, screenW 128 and offsetX 24, this fills columns 0–24 and 152–176.
			if (game.offsetX > 0) {
				g.fillRect(0, 0, game.offsetX, canvasHeight);
				g.fillRect(game.offsetX + game.screenW, 0, game.offsetX, canvasHeight);
			}
			if (game.offsetY > 0) {
				g.fillRect(0, 0, canvasWidth, game.offsetY);
				g.fillRect(0, game.offsetY + game.screenH, canvasWidth, game.offsetY);
			}
		}

		if (crossImage != null && game.menuCode != 0) {
			bobFrame = ++bobFrame & 0x07;

			// bobFrame wraps at 8, so the image bobs down 1 pixel for 4 paints out of every 8.
			int yOffset = (bobFrame >> 2);
			// menuCode 1 puts the cross at the left edge; any other non-zero value puts it at the
			// right.
			int x = (game.menuCode == 1) ? 2 : (canvasWidth - 9);

			drawImageAt(crossImage, x, canvasHeight - 9 + yOffset);
		}
    }

	// Draw current frame from frameTable
	public final
	void drawEyes() {
		// eyeFrame must start even. From 0, the first call moves it to 2, giving delay 4 and
		// frame 0. It is capped at the table length (20), so the last pair, with delay 99,
		// repeats.
		if (--frameDelay < 0) {
			game.eyeFrame += 2;
			if (game.eyeFrame > frameTable.length) {
				game.eyeFrame -= 2;
			}
			frameDelay = frameTable[game.eyeFrame - 2];
		}
		// The odd entry of the current pair picks which eye image is drawn.
		drawImageAt(game.eyeImages[frameTable[game.eyeFrame - 1]], 15, 83);
	}

	public final
	void loadImages() {
		tilesImage  = loadImage("/gfx/Tiles.png");
        protImage   = loadImage("/gfx/SprProt.png");
		objImage    = loadImage("/gfx/SprObj.png");
	    rocketImage = loadImage("/gfx/SprCohet.png");
		rocketFlameImage = loadImage("/gfx/SprCohetFoc.png");
		doorImage   = loadImage("/gfx/SprPorta.png");
        fuelImage   = loadImage("/gfx/SprFuel.png");

		// Coordinate tables come through game.readResource and are indexed six bytes per frame.
		protCoords = game.readResource("/gfx/SprProt.cor");
		objCoords  = game.readResource("/gfx/SprObj.cor");

		// Load cross image
		crossImage = loadImage("/gfx/aspa.png");
	}

	public final
	void drawCentered(Image image) {
		Graphics g = this.graphics;

		// Uses the live canvas size, not the cached canvasWidth and canvasHeight.
		g.setClip(0, 0, getWidth(), getHeight());

		g.drawImage(
			image,
			(canvasWidth  - image.getWidth()) / 2,
			(canvasHeight - image.getHeight()) / 2,
			Graphics.LEFT | Graphics.TOP
        );
	}

	public final
	void drawImageAt(Image image, int x, int y) {
		this.drawSpriteClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
	}

	public final
	void drawSpriteClipped(Image image, int x, int y, int width, int height, int x2, int y2) {
		Graphics g = this.graphics;

		// Skips sprites that start past the right or bottom edge.
		if (x2 >= canvasWidth || y2 >= canvasHeight) {
			return;
		}

		// Skips sprites that end at or before the left or top edge.
		if (x2 + width <= 0 || y2 + height <= 0) {
			return;
		}

		// Trims the left overhang: x2 -5, width 16, source x 32 becomes x2 0, width 11, source x
		// 37.
		if (x2 < 0) {
			x += -x2;
			width += x2;
			x2 = 0;
		}

		if (y2 < 0) {
			y += -y2;
			height += y2;
			y2 = 0;
		}

		g.setClip(x2, y2, width, height);
		// The image is shifted so source point (x, y) lands at (x2, y2), and the clip leaves only
		// a width by height window visible.
		g.drawImage(image, x2 - x, y2 - y, Graphics.LEFT | Graphics.TOP);
	}

	public final
	void drawTileFrame(Image image, int columns, int x, int y, int w, int h, int index) {
		// Index 5 with 3 columns of 16×16 frames gives u 32, v 16; with one column, frames stack
		// vertically.
		int u = (index % columns) * w;
		int v = (index / columns) * h;
		this.drawSpriteClipped(image, u, v, w, h, x, y);
	}

	// Each 6-byte entry: offsetX, offsetY, width, height, sourceX - 128, sourceY - 128
	public final
	void drawSpriteFromCoords(Image image, int x, int y, int index, byte[] coords) {
		// Width 0 marks an empty frame. Source bytes are signed, so adding 128 maps them to 0–255;
		// a stored -100 becomes 28.
		int i = index * 6;
		int ox = coords[i++];
		int oy = coords[i++];
		int w = coords[i++];

		if (w == 0) {
			return;
		}

		int h  = coords[i++];
		int sx = coords[i++] + 128;
		int sy = coords[i++] + 128;

		drawSpriteClipped(image, sx, sy, w, h, x + ox, y + oy);
	}

	public final
	void drawRocket() {
		int index;

		// shipHatch -1 hides the ship body; 1 also draws the piece at source (33, 0).
		if (game.shipHatch != -1) {
			drawSpriteClipped(this.rocketImage, 0, 0, 33, 87, game.shipX - game.cameraX + 16, game.shipY - game.cameraY + 0);

			drawSpriteClipped(this.rocketImage, 33, 32, 15, 23, game.shipX - game.cameraX + 1, game.shipY - game.cameraY + 57);
			drawSpriteClipped(this.rocketImage, 33, 57, 15, 23, game.shipX - game.cameraX + 49, game.shipY - game.cameraY + 57);

			if (game.shipHatch == 1) {
				drawSpriteClipped(this.rocketImage, 33, 0, 19, 30, game.shipX - game.cameraX + 31, game.shipY - game.cameraY + 57);
			}
		}

		// flameToggle flips each call, so every other call uses flameFrame - 1; with flameFrame 0
		// the flame shows only on alternate calls, since -1 is skipped.
		index = game.flameFrame;

		if (this.flameToggle) {
			index--;
		}

		this.flameToggle = !this.flameToggle;
		if (index > -1) {
			drawTileFrame(this.rocketFlameImage, 1, game.shipX - game.cameraX + 14, game.shipY - game.cameraY + 86, 40, 13, index);
		}

		// The door is centered across the play area at game.doorY whenever logoState is not -1.
		if (game.logoState != -1) {
			drawSpriteClipped(
				this.doorImage,
				0,
				0,
				this.doorImage.getWidth(),
				this.doorImage.getHeight(),
				(game.screenW - this.doorImage.getWidth()) / 2,
				game.doorY
            );
        }
	}

	public final
	void keyPressed(int keyCode) {
		// Each press clears earlier input, so only the latest key counts.
		moveX      = 0;
		moveY      = 0;
		actionCode = 0;

		switch (keyCode) {
		case KEY_SOFTKEY2:
			actionCode = 5;
			break;
		case KEY_SOFTKEY1:
			actionCode = 10;
			break;
		case KEY_NUM0:
			actionCode = 10;
			break;
		case KEY_NUM1:
			actionCode = 1;
			moveX = -1;
			moveY = -1;
			break;
		case KEY_NUM2:
			actionCode = 2;
			moveY = -1;
			moveX = 0;
			break;
		case KEY_NUM3:
			actionCode = 3;
			moveX = 1;
			moveY = -1;
			break;
		case KEY_NUM4:
			actionCode = 4;
			moveX = -1;
			moveY = 0;
			break;
		case KEY_NUM5:
			actionCode = 5;
			break;
		case KEY_NUM6:
			actionCode = 6;
			moveX = 1;
			moveY = 0;
			break;
		case KEY_NUM7:
			actionCode = 7;
			break;
		case KEY_NUM8:
			actionCode = 8;
			moveY = 1;
			moveX = 0;
			break;
		case KEY_NUM9:
			actionCode = 9;
			break;
		case KEY_POUND:
			actionCode = 10;
			break;
		case KEY_STAR:
			actionCode = 10;
			break;
		default:
			break;
		}

		// Runs after the key switch and overrides movement for keys the device maps to directions;
		// FIRE sets action 5. Keys 7 and 9 give an action with no movement.
		switch (getGameAction(keyCode)) {
		case UP:
			moveY = -1;
			moveX = 0;
			break;
		case LEFT:
			moveX = -1;
			moveY = 0;
			break;
		case RIGHT:
			moveX = 1;
			moveY = 0;
			break;
		case DOWN:
			moveY = 1;
			moveX = 0;
			break;
		case FIRE:
			actionCode = 5;
			break;
		}
	}

	public final
	void keyRepeated(int keyCode) {
	}

	public final
	void keyReleased(int keyCode) {
		// Any release clears everything, even if another key is still held.
		moveX      = 0;
		moveY      = 0;
		actionCode = 0;
	}

	public final
	void onSoftKey(int key) {
		// Index 0 requests the menu and 1 requests back; other indexes are ignored.
		switch (key) {
		case 0:
			game.pendingMenu = true;
			return;
		case 1:
			game.pendingBack = true;
			return;
		}
	}

	public final 
	void commandAction(Command cmd, Displayable displayable) {
		int i;

		// A command's position in commands is its soft-key index; with no array, commands are
		// ignored.
		if (commands != null) {
			for (i = 0; i < commands.length; i++) {
				if (cmd == commands[i]) {
					onSoftKey(i);
					return;
				}
			}
		}
	}

	public final
	void loadPlayers(String[] names) {
		// One player per name, in the same order; a failed load leaves a null entry.
		this.players = new Player[names.length];

		for (int i = 0; i < names.length; i++) {
			this.players[i] = createPlayer(names[i]);
		}
	}

	public final 
	Player createPlayer(String midiPath) {
		Player player = null;

		try {
			player = Manager.createPlayer(
				getClass().getResourceAsStream(midiPath),
				"audio/midi"
			);
			// The player is realized here but prefetched only when played.
			player.realize();
		} catch ( Exception error ) {
			error.printStackTrace();
		}

		return player;
	}

	public final 
	void playMusic(int trackIndex, int loops) {
		if (game.musicOn == 0) {
			return;
		}

		// Loop counts below 1 become -1, which the media API treats as looping without end.
		if (loops < 1) {
			loops = -1;
		}

		// Stops the current track first, so only one plays at a time.
		stopMusic();

		try {
			players[trackIndex].prefetch();

			VolumeControl volume = (VolumeControl)players[trackIndex].getControl("VolumeControl");
			if (volume != null) {
				// The level is on the API's 0–100 scale.
				volume.setLevel(80);
			}

			players[trackIndex].setLoopCount(loops);
			players[trackIndex].start();
		} catch ( Exception error ) {
			error.printStackTrace();
		}

		currentPlayer = trackIndex;
	}

	public final 
	void stopMusic() {
		if (currentPlayer == -1) {
			return;
		}

		// Exceptions are ignored, and currentPlayer is reset either way.
		try {
			players[currentPlayer].stop();
			players[currentPlayer].deallocate();
		} catch (Exception e) {
		}

		currentPlayer = -1;
	}

	public final
	void vibrate(int duration) {
		// Vibration is gated on soundOn, not musicOn.
		if (game.soundOn == 0) {
			return;
		}

		try {
			Display.getDisplay(game).vibrate(duration);
		} catch ( Exception e ) {
		}
	}
}
