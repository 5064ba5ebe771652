/**
 * Keeps a camera over a tile map and draws the map, its objects, units and overlays for each
 * frame. loadMap sizes the view and locks the map region bucket under the screen centre. Each
 * frame, follow aims the camera at the focus unit and stepTowardTarget moves it at a capped speed,
 * relocking the bucket and calling findRegion when the view moves. render then applies any shake
 * and paints tile layers through drawLayers, which uses a wrapping tile cache (drawView,
 * drawTileRange, blitBuffer) that createBuffer must set up first. Last, render builds a
 * depth-sorted draw list of map objects, units, the effect animation, trail dots and the cursor
 * arrow, and draws it in order. Much state is static and shared across instances, and reset and
 * initTileSets read or clear it per level.
 */
public final class MapView {
	private GameWorld game;
	private TileMap map;
	private Unit[] units;
	/**
	 * Nonzero only on an axis where the map is smaller than the play area. It then holds a
	 * negative shift that render adds to the view so the map sits centred.
	 */
	public int offsetX, offsetY;
	/**
	 * Top-left corner of the view in map pixels, kept between 0 and the limit by stepTowardTarget.
	 */
	public int viewX, viewY;
	/**
	 * Largest view coordinate: map size in pixels minus play-area size, set by loadMap.
	 */
	private int limitY, limitX;
	/**
	 * Position stepTowardTarget moves the view toward. scrollX and scrollY clamp it to the same
	 * range as the view.
	 */
	private int targetX, targetY;
	/**
	 * Pixels per step. Only the magnitude is used, and zero holds that axis still.
	 */
	public int speedX, speedY;
	/**
	 * Play area in tiles plus two, so partly visible tiles at both edges are covered by the direct
	 * tile loops.
	 */
	public int tilesTall, tilesWide;
	/**
	 * Map bucket under the screen centre. render collects units from it and its eight neighbours.
	 */
	public static int bucketX, bucketY;
	/**
	 * Bucket that currently holds the map's region lock, unlocked when the centre bucket changes.
	 */
	private int prevBucketX, prevBucketY;
	public Frame[] sprites;
	/**
	 * Per-object tile positions in parallel arrays, kept ordered by row so render can take them as
	 * already sorted by depth.
	 */
	public static byte[] objectTileX, objectTileY;
	public static Sprite[] objectSprites;
	/**
	 * Pixel shift added to an object's tile position for drawing, culling and depth; initObjects
	 * sets it to 0 and 16.
	 */
	public static int objectOffsetX, objectOffsetY;
	public static int objectCount;
	/**
	 * Maps a cell index (row * width + col) to its object's array index, or -1 for an empty cell.
	 */
	public static short[] objectIndexMap;
	public int visibleCount;
	/**
	 * Kind of each draw-list entry, as read back by render's final loop: 0 map object, 1 unit, 2
	 * effect animation, 3 trail dot, 4 cursor arrow.
	 */
	private byte[] drawKinds;
	/**
	 * Index into that kind's own array, stored as a byte and read back with & 0xff, so 0 to 255.
	 */
	private byte[] drawIndices;
	public static boolean fading;
	/**
	 * Height in pixels of the black bars drawFade paints at top and bottom; fadeStep is added once
	 * per drawFade call.
	 */
	public static int fadeLevel, fadeStep;
	public static int[] trailX, trailY;
	public static Sprite dotSprite, selectSprite, highlightSprite;
	public static Sprite[] arrowSprites;
	public static int arrowIndex;
	/**
	 * Default buffer size; createBuffer replaces both values from the play-area size.
	 */
	private static int bufferWidth = 256;
	private static int bufferHeight = 336;
	/**
	 * Wrapping tile cache: tile (x, y) is stored at pixel (x*16 mod bufferWidth, y*16 mod
	 * bufferHeight).
	 */
	public static Frame buffer;
	public static Graphics bufferGraphics;
	/**
	 * Forces the next drawView to repaint every visible tile instead of only newly exposed strips.
	 */
	public static boolean redrawNeeded;
	/**
	 * Tile range currently held in the buffer, compared by drawView with the new visible range.
	 */
	private static int cacheLeft, cacheTop, cacheRight, cacheBottom;
	/**
	 * Index of the first region rectangle overlapping the view, or -1 when none does.
	 */
	public static int activeRegion;
	public static int tileSetIndex;
	/**
	 * When set, drawLayers draws the map's own cells through the cached buffer instead of region
	 * tile sets.
	 */
	public static boolean showAll;
	/**
	 * When above zero and no region overlaps the view, findRegion clears showAll, so drawLayers
	 * draws map cells straight to the screen without the buffer.
	 */
	public static int regionLevel;
	/**
	 * One packed 16-bit tile grid per level tile set, row-major, with sizes in the two arrays
	 * below.
	 */
	public static short[][] tileSetData;
	public static short[] tileSetWidths;
	public static short[] tileSetHeights;
	public static Frame[][] tileSetSprites;
	public static int shakeAmplitudeX, shakeAmplitudeY;
	public static int shakeFrames;
	public static boolean shaking, shakeForever;
	/**
	 * View position when shake was called. Every shaking frame jitters around it.
	 */
	public static int savedX, savedY;
	public int startX, startY;
	/**
	 * Lets follow steer the camera toward the focus unit.
	 */
	public static boolean autoScroll;

	/**
	 * Resets the static fade flag and sizes the tile-set arrays from the current level, so
	 * StageScreen.levelId must already be set.
	 */
	public MapView(GameWorld game) {
		this.game = game;
		this.map = game.map;
		fading = false;
		initTileSets();
	}
	/**
	 * Drops references to every array, sprite and buffer. createBuffer, loadMap and initTileSets
	 * must run again before anything draws.
	 */
	public final void release() {
		if(this.sprites != null) {
			for(int i = 0; i < this.sprites.length; i++)
				this.sprites[i] = null;
				
			this.sprites = null;
		}
		trailX = null;
		trailY = null;
		objectTileX = null;
		objectTileY = null;
		objectSprites = null;
		objectIndexMap = null;
		this.drawKinds = null;
		this.drawIndices = null;
		buffer = null;
		bufferGraphics = null;
		tileSetData = null;
		tileSetWidths = null;
		tileSetHeights = null;
		if(tileSetSprites != null) {
			for(int i = 0; i < tileSetSprites.length; i++)
				tileSetSprites[i] = null;
				
			tileSetSprites = null;
		}
	}
	/**
	 * Returns the unsigned byte at offset 25 of the resource, or -1 if opening, skipping or
	 * reading throws.
	 */
	public static final int readTileSetId(String resource) {
		int value = -1;
		try {
			DataReader reader = ResourceLoader.open(resource);
			reader.skip(25);
			value = reader.readByte() & 0xff;
			reader.close();
		} catch(Exception ex) {}
		return value;
	}
	public final void update() {
		stepTowardTarget();
	}
	/**
	 * Resets the static view state before a level loads. Touches statics only: LevelData and
	 * Catalog are not loaded yet when this runs.
	 */
	public static final void reset() {
		fading = shaking = shakeForever = false;
		fadeLevel = 0;
		activeRegion = tileSetIndex = -1;
		regionLevel = 0;
		objectCount = 0;
		redrawNeeded = true;
		autoScroll = true;
	}
	/**
	 * The per-frame camera step. With autoScroll the view heads for the focus unit (not while
	 * shaking, which sets its own targets). When the view moved, the region is looked up again;
	 * the buffer is redrawn whole only if the region changed.
	 */
	public final void follow() {
		// The old view is kept to tell whether this step moved the camera.
		int x = this.viewX, y = this.viewY;
		if(autoScroll && !shaking && ActorRegistry.focus != null)
			centerOn(ActorRegistry.focus.pixelX(), ActorRegistry.focus.pixelY(), 16, 16);
		update();
		if(x != this.viewX || y != this.viewY) {
			int region = activeRegion;
			// findRegion sets redrawNeeded whenever it finds a region or picks showAll. Clearing
			// it again when the region is unchanged and no redraw was pending keeps drawView's
			// cheap strip update.
			boolean redraw = redrawNeeded;
			findRegion(this.viewX, this.viewY);
			if(region == activeRegion && !redraw) redrawNeeded = false;
		}
	}
	/**
	 * Jumps the camera to the tile (see centerOnTile), looks up the region and redraws the
	 * buffer whole.
	 */
	public final void centerOn(int xTile, int yTile) {
		centerOnTile(xTile, yTile);
		findRegion(this.viewX, this.viewY);
		redrawNeeded = true;
	}
	/**
	 * Target puts (x, y) at the play-area centre. For example, with playWidth 240, x 400 and viewX
	 * 0, the delta is 280 and the target is 280, clamped to limitX.
	 */
	public final void centerOn(int x, int y, int speedX, int speedY) {
		scrollY(y - (StageScreen.playHeight >>> 1) - this.viewY, speedY);
		scrollX(x - (StageScreen.playWidth >>> 1) - this.viewX, speedX);
	}
	/**
	 * Target is relative to the current view and clamped to [0, limitY]. A zero delta returns
	 * early, leaving an earlier target and speed in effect.
	 */
	public final void scrollY(int delta, int speed) {
		if(delta == 0) return;
		this.targetY = this.viewY + delta;
		if(this.targetY < 0)
			this.targetY = 0;
		else if(this.targetY > this.limitY)
			this.targetY = this.limitY;
		this.speedY = speed;
	}
	public final void scrollX(int delta, int speed) {
		if(delta == 0) return;
		this.targetX = this.viewX + delta;
		if(this.targetX < 0)
			this.targetX = 0;
		else if(this.targetX > this.limitX)
			this.targetX = this.limitX;
		this.speedX = speed;
	}
	/**
	 * Places the view without animation; tiles outside the map leave everything unchanged.
	 */
	public final void centerOnTile(int xTile, int yTile) {
		if(xTile >= 0 && xTile < this.map.width && yTile >= 0 && yTile < this.map.height) {
			boolean scrolledLeft = false;
			boolean scrolledUp = false;
			// Tiles from the view's left edge to the given tile, for example ((240 - 16) >>> 5) +
			// 1 = 8 for a 240-pixel play area. Tile 20 then gives left tile 12 and viewX 192.
			int halfWidthTiles = ((StageScreen.playWidth - 16) >>> 5) + 1;
			int scrolledLeftTile;
			if((scrolledLeftTile = xTile - halfWidthTiles) < 0) scrolledLeftTile = 0;
			this.viewX = scrolledLeftTile << 4;
			this.targetX = this.viewX;
			if(scrolledLeftTile == 0) {
				this.viewX = 0;
				this.targetX = this.viewX;
				scrolledLeft = true;
			}
			if(!scrolledLeft) {
				int scrolledRightTile;
				// If half a screen to the right would reach the last column, the view snaps to
				// limitX so it never shows past the map's right edge.
				if((scrolledRightTile = xTile + halfWidthTiles) >= this.map.width) scrolledRightTile = this.map.width - 1;
				if(scrolledRightTile == this.map.width - 1) {
					this.viewX = this.limitX;
					this.targetX = this.viewX;
				}
			}
			int halfHeightTiles = ((StageScreen.playHeight - 16) >>> 5) + 1;
			int scrolledUpTile;
			if((scrolledUpTile = yTile - halfHeightTiles) < 0) scrolledUpTile = 0;
			this.viewY = scrolledUpTile << 4;
			this.targetY = this.viewY;
			if(scrolledUpTile == 0) {
				this.viewY = 0;
				this.targetY = this.viewY;
				scrolledUp = true;
			}
			if(!scrolledUp) {
				int scrolledDownTile;
				// The same edge snap for the bottom, using limitY.
				if((scrolledDownTile = yTile + halfHeightTiles) >= this.map.height) scrolledDownTile = this.map.height - 1;
				if(scrolledDownTile == this.map.height - 1) {
					this.viewY = this.limitY;
					this.targetY = this.viewY;
				}
			}
			// The bucket under the screen centre owns the locked map region. The new region is
			// locked before the old one is unlocked, so at least one region is held throughout the
			// switch.
			bucketX = this.map.bucketColumn((this.viewX + (StageScreen.playWidth >> 1)) >> 4);
			bucketY = this.map.bucketRow((this.viewY + (StageScreen.playHeight >> 1)) >> 4);
			if(bucketX != this.prevBucketX || bucketY != this.prevBucketY) {
				this.map.lockRegion(bucketX, bucketY);
				this.map.unlockRegion(this.prevBucketX, this.prevBucketY);
				this.prevBucketX = bucketX;
				this.prevBucketY = bucketY;
			}
		}
	}
	/**
	 * An axis with a nonzero offset, where the map is smaller than the play area, is not checked.
	 * If both offsets are nonzero the camera always counts as settled.
	 */
	public final boolean isSettled() {
		if(this.offsetX == 0 && this.offsetY == 0) {
			if(this.viewX == this.targetX && this.viewY == this.targetY)
				return true;
			else
				return false;
		} else if(this.offsetX == 0) {
			if(this.viewX == this.targetX)
				return true;
			else
				return false;
		} else if(this.offsetY == 0) {
			if(this.viewY == this.targetY)
				return true;
			else
				return false;
		} else
			return true;
	}
	public final int setSpeedX(int speedX) {
		return this.speedX = speedX;
	}
	public final int setSpeedY(int speedY) {
		return this.speedY = speedY;
	}
	public final void loadMap() {
		this.map = this.game.map;
		this.units = ActorRegistry.units;
		// Example: a 30-tile map is 480 pixels wide, so with playWidth 240, limitX is 240.
		this.limitX = this.map.width * 16 - StageScreen.playWidth;
		this.limitY = this.map.height * 16 - StageScreen.playHeight;
		this.offsetX = 0;
		// Example: a 10-tile map is 160 pixels wide. In a 240 play area offsetX becomes -(120 -
		// 80) = -40, so tile 0 is drawn 40 pixels in from the left.
		if(this.map.width << 4 < StageScreen.playWidth) this.offsetX = -(StageScreen.playWidth / 2 - (this.map.width << 4) / 2);
		this.offsetY = 0;
		if(this.map.height << 4 < StageScreen.playHeight) this.offsetY = -(StageScreen.playHeight / 2 - (this.map.height << 4) / 2);
		this.viewX = 0;
		this.targetX = 0;
		this.viewY = 0;
		this.targetY = 0;
		bucketX = this.map.bucketColumn((this.viewX + (StageScreen.playWidth >> 1)) >> 4);
		bucketY = this.map.bucketRow((this.viewY + (StageScreen.playHeight >> 1)) >> 4);
		// The bucket locked here is recorded so the first bucket change unlocks it.
		this.prevBucketX = bucketX;
		this.prevBucketY = bucketY;
		this.map.lockRegion(bucketX, bucketY);
		this.tilesWide = StageScreen.playWidth / 16 + 2;
		this.tilesTall = StageScreen.playHeight / 16 + 2;
		// The draw list holds at most 300 entries across all kinds.
		this.drawKinds = new byte[300];
		this.drawIndices = new byte[300];
		initObjects();
		// The map's object plane is cleared only after initObjects has scanned the map for
		// objects.
		for(int i = 0; i < this.map.objectPlane.length; i++)
			this.map.objectPlane[i] = null;
			
		this.map.objectPlane = null;
		loadTrailSprite();
		loadMarkerSprites();	
	}
	/**
	 * Each axis moves by |speed|, or by the remaining distance when that is shorter, so it lands
	 * exactly on the target. Example: viewX 100, target 110, speed 16 gives dx 10. A zero speed
	 * holds the axis.
	 */
	private void stepTowardTarget() {
		int dx = 0, dy = 0;
		if(this.viewX != this.targetX && this.speedX != 0) {
			if(Math.abs(this.viewX - this.targetX) < Math.abs(this.speedX)) {
				dx = this.targetX - this.viewX;
			} else
				dx = this.targetX > this.viewX ? Math.abs(this.speedX) : -Math.abs(this.speedX);
			this.viewX += dx;
			if(this.viewX < 0) {
				this.viewX = 0;
			} else if(this.viewX > this.limitX)
				this.viewX = this.limitX;
		}
		if(this.viewY != this.targetY && this.speedY != 0) {
			if(Math.abs(this.viewY - this.targetY) < Math.abs(this.speedY)) {
				dy = this.targetY - this.viewY;
			} else
				dy = this.targetY > this.viewY ? Math.abs(this.speedY) : -Math.abs(this.speedY);
			this.viewY += dy;
			if(this.viewY < 0) {
				this.viewY = 0;
			} else if(this.viewY > this.limitY)
				this.viewY = this.limitY;
		}
		// The region lock follows the centre bucket, and only changes when that bucket changes.
		if(dx != 0 || dy != 0) {
			bucketX = this.map.bucketColumn((this.viewX + (StageScreen.playWidth >> 1)) >> 4);
			bucketY = this.map.bucketRow((this.viewY + (StageScreen.playHeight >> 1)) >> 4);
			if(bucketX != this.prevBucketX || bucketY != this.prevBucketY) {
				this.map.lockRegion(bucketX, bucketY);
				this.map.unlockRegion(this.prevBucketX, this.prevBucketY);
				this.prevBucketX = bucketX;
				this.prevBucketY = bucketY;
				return;
			}
		}
	}
	/**
	 * true makes drawFade grow the bars 4 pixels per call; false shrinks them, and fading ends
	 * when they reach zero.
	 */
	public static final void startFade(boolean inOut) {
		if(inOut) {
			fadeStep = 4;
		} else
			fadeStep = -4;
		fading = true;
	}
	/**
	 * Growing bars stop at 32 pixels, eight calls from zero, with fading still set. Shrinking bars
	 * clear fading at 0.
	 */
	public static final void drawFade() {
		fadeLevel += fadeStep;
		if(fadeStep > 0) {
			if(fadeLevel >= 32) fadeLevel = 32;
		} else if(fadeLevel <= 0) {
			fadeLevel = 0;
			fading = false;
		}
		StageScreen.graphics.setColor(0);
		StageScreen.graphics.fillRect(0, 0, StageScreen.playWidth, fadeLevel);
		StageScreen.graphics.fillRect(0, StageScreen.playHeight - fadeLevel, StageScreen.playWidth, fadeLevel);
	}
	public static final void loadTrailSprite() {
		dotSprite = StageScreen.spriteLoader.getSprite(243);
		// Five positions, one per trail dot that render computes.
		trailX = new int[5];
		trailY = new int[5];
	}
	public static final void loadMarkerSprites() {
		selectSprite = StageScreen.spriteLoader.getSprite(452);
		highlightSprite = StageScreen.spriteLoader.getSprite(482);
		// render draws arrowSprites[arrowIndex] for the cursor.
		arrowSprites = new Sprite[3];
		arrowSprites[0] = StageScreen.spriteLoader.getSprite(261, false);
		arrowSprites[1] = StageScreen.spriteLoader.getSprite(262, false);
		arrowSprites[2] = StageScreen.spriteLoader.getSprite(263, false);
	}
	public final void drawMarker(Graphics g, int x, int y, boolean blueMarker) {
		// Same map-to-screen transform as render: subtract the view plus the centring offset.
		int screenX = x - (this.viewX + this.offsetX);
		int screenY = y - (this.viewY + this.offsetY);
		if(blueMarker) {
			selectSprite.draw(g, screenX, screenY, 0);
			return;
		} else {
			highlightSprite.draw(g, screenX, screenY, 0);
			return;
		}
	}
	public static final void createBuffer() {
		// Play area in whole tiles plus two, for example (240 / 16 + 2) * 16 = 272. The spare
		// tiles let newly exposed columns and rows be written without overwriting the visible
		// part.
		bufferWidth = (StageScreen.playWidth / 16 + 2) * 16;
		bufferHeight = (StageScreen.playHeight / 16 + 2) * 16;
		buffer = ResourceLoader.createFrame(bufferWidth, bufferHeight);
		bufferGraphics = buffer.graphics();
		bufferGraphics.setColor(0);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		redrawNeeded = true;
	}
	/**
	 * Brings the buffer up to date for the visible tile range, clamped to the map, then copies it
	 * to the screen in one to four pieces, because the view can straddle the buffer's wrap edges.
	 */
	public final void drawView(int xCorner, int yCorner) {
		int firstXTile = xCorner >> 4;
		int firstYTile = yCorner >> 4;
		int lastXTile = (xCorner + StageScreen.playWidth - 1) >> 4;
		int lastYTile = (yCorner + StageScreen.playHeight - 1) >> 4;
		firstXTile = firstXTile < 0 ? 0 : firstXTile;
		firstYTile = firstYTile < 0 ? 0 : firstYTile;
		lastXTile = lastXTile < this.map.width ? lastXTile : this.map.width - 1;
		lastYTile = lastYTile < this.map.height ? lastYTile : this.map.height - 1;
		if(redrawNeeded) {
			redrawNeeded = false;
			drawTileRange(firstXTile, firstYTile, lastXTile, lastYTile);
			cacheLeft = firstXTile;
			cacheTop = firstYTile;
			cacheRight = lastXTile;
			cacheBottom = lastYTile;
		} else {
			// only the columns and rows that scrolled into view are redrawn into the wrapping buffer
			if(cacheLeft != firstXTile || cacheRight != lastXTile) {
				int drawX1, drawX2;
				// When the old range starts at or right of the new one, the view moved left and
				// the new columns are firstXTile to cacheLeft - 1; otherwise they are cacheRight +
				// 1 to lastXTile. Example: cached 10..25, new 9..24 draws only column 9.
				if(cacheLeft >= firstXTile && cacheRight >= lastXTile) {
					drawX1 = firstXTile;
					drawX2 = cacheLeft - 1;
				} else {
					drawX1 = cacheRight + 1;
					drawX2 = lastXTile;
				}
				drawTileRange(drawX1, firstYTile, drawX2, lastYTile);
				cacheLeft = firstXTile;
				cacheRight = lastXTile;
			}
			if(cacheTop != firstYTile || cacheBottom != lastYTile) {
				int dirtyY1, dirtyY2;
				// Rows follow the same rule. After the column update above, the new strip spans
				// the full new width.
				if(cacheTop >= firstYTile && cacheBottom >= lastYTile) {
					dirtyY1 = firstYTile;
					dirtyY2 = cacheTop - 1;
				} else {
					dirtyY1 = cacheBottom + 1;
					dirtyY2 = lastYTile;
				}
				drawTileRange(firstXTile, dirtyY1, lastXTile, dirtyY2);
				cacheTop = firstYTile;
				cacheBottom = lastYTile;
			}
		}
		// Buffer coordinates of the view's edges. Example: width 272, play 240, xCorner 100 gives
		// left 100 and right 68. That wraps, so 172 pixels come from x 100 and 68 pixels from x 0,
		// placed at screen x 172.
		int srcLeft = xCorner % bufferWidth;
		int srcTop = yCorner % bufferHeight;
		int srcRight = (xCorner + StageScreen.playWidth) % bufferWidth;
		int srcBottom = (yCorner + StageScreen.playHeight) % bufferHeight;
		if(srcRight > srcLeft) {
			if(srcBottom > srcTop) {
				blitBuffer(srcLeft, srcTop, StageScreen.playWidth, StageScreen.playHeight, 0, 0);
			} else {
				blitBuffer(srcLeft, srcTop, StageScreen.playWidth, StageScreen.playHeight - srcBottom, 0, 0);
				blitBuffer(srcLeft, 0, StageScreen.playWidth, srcBottom, 0, StageScreen.playHeight - srcBottom);
			}
		} else if(srcBottom > srcTop) {
			blitBuffer(srcLeft, srcTop, StageScreen.playWidth - srcRight, StageScreen.playHeight, 0, 0);
			blitBuffer(0, srcTop, srcRight, StageScreen.playHeight, StageScreen.playWidth - srcRight, 0);
		} else {
			blitBuffer(srcLeft, srcTop, StageScreen.playWidth - srcRight, StageScreen.playHeight - srcBottom, 0, 0);
			blitBuffer(srcLeft, 0, StageScreen.playWidth - srcRight, srcBottom, 0, StageScreen.playHeight - srcBottom);
			blitBuffer(0, srcTop, srcRight, StageScreen.playHeight - srcBottom, StageScreen.playWidth - srcRight, 0);
			blitBuffer(0, 0, srcRight, srcBottom, StageScreen.playWidth - srcRight, StageScreen.playHeight - srcBottom);
			return;
		}
	}
	/**
	 * Draws tiles into the buffer at wrapped positions, stepping 16 pixels and wrapping at the
	 * buffer size.
	 */
	public final void drawTileRange(int startX, int startY, int endX, int endY) {
		int screenY = startY << 4;
		screenY %= bufferHeight;
		int rowStartX = startX << 4;
		rowStartX %= bufferWidth;
		if(showAll) {
			for(int y = startY; y <= endY; y++) {
				int screenX = rowStartX;
				for(int x = startX; x <= endX; x++) {
					// Map cells hold a 1-based tile number in the low byte, with 0 meaning empty;
					// empty cells are filled black.
					int trans, t = this.map.cells[y][x];
					if((t & 0xff) != 0) {
						t = (t & 0xff) - 1;
						// the two top bits of a cell select the tile's transform
						if((this.map.cells[y][x] & 0xc0000000) == 0xc0000000) {
							trans = 1;
						} else if((this.map.cells[y][x] & 0x80000000) != 0) {
							trans = 2;
						} else if((this.map.cells[y][x] & 0x40000000) != 0) {
							trans = 3;
						} else
							trans = 0;
						if(trans == 0) {
							bufferGraphics.drawFrame(this.sprites[t], screenX, screenY, 0);
						} else
							bufferGraphics.drawRegion(this.sprites[t], 0, 0, 16, 16, trans, screenX, screenY, 0);
					} else {
						bufferGraphics.setColor(0);
						bufferGraphics.fillRect(screenX, screenY, 16, 16);
					}
					screenX += 16;
					if(screenX >= bufferWidth) screenX -= bufferWidth;
				}
				screenY += 16;
				if(screenY >= bufferHeight) screenY -= bufferHeight;
			}
			return;
		}
		// The region path draws from the active tile set, whose 16-bit entries use bits 0xc000 for
		// the transform. Empty entries leave the buffer cell untouched.
		short[] tiles = tileSetData[tileSetIndex];
		short tileWidth = tileSetWidths[tileSetIndex];
		Frame[] tileSprites = tileSetSprites[tileSetIndex];
		for(int y = startY; y <= endY; y++) {
			int screenX = rowStartX;
			for(int x = startX; x <= endX; x++) {
				int trans;
				int t;
				if((t = tiles[x + y * tileWidth] & 0xff) != 0) {
					t = (t & 0xff) - 1;
					if((tiles[x + y * tileWidth] & 0xc000) == 0xc000) {
						trans = 1;
					} else if((tiles[x + y * tileWidth] & 0x8000) != 0) {
						trans = 2;
					} else if((tiles[x + y * tileWidth] & 0x4000) != 0) {
						trans = 3;
					} else
						trans = 0;
					// Each tile is clipped to its own 16x16 cell in the buffer.
					bufferGraphics.setClip(screenX, screenY, 16, 16);
					if(trans == 0) {
						bufferGraphics.drawFrame(tileSprites[t], screenX, screenY, 0);
					} else
						bufferGraphics.drawRegion(tileSprites[t], 0, 0, 16, 16, trans, screenX, screenY, 0);
				}
				screenX += 16;
				if(screenX >= bufferWidth) screenX -= bufferWidth;
			}
			screenY += 16;
			if(screenY >= bufferHeight) screenY -= bufferHeight;
		}
	}
	/**
	 * Clips the screen to the destination rectangle and draws the whole buffer shifted so that
	 * (srcX, srcY) lands on (destX, destY); only the clipped part shows.
	 */
	public static final void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
		StageScreen.graphics.setClip(destX, destY, width, height);
		StageScreen.graphics.drawFrame(buffer, destX - srcX, destY - srcY, 0);
	}
	public static final void findRegion(int x, int y) {
		// A flat list of x, y, width, height per region. The first region overlapping a
		// play-area-sized rectangle at (x, y) wins.
		int[] regions = Catalog.regionRects[StageScreen.levelId];
		activeRegion = -1;
		if(regions != null && regions.length != 0) {
			for(int i = 0; i < regions.length; i += 4) {
				int regionX = regions[i];
				int regionY = regions[i + 1];
				int regionWidth = regions[i + 2];
				int regionHeight = regions[i + 3];
				if(x < regionX + regionWidth && x + StageScreen.playWidth >= regionX && y < regionY + regionHeight && y + StageScreen.playHeight >= regionY) {
					activeRegion = i / 4;
					break;
				}
			}
		}
		if(activeRegion >= 0) {
			// The region's first tile set is the one drawView caches through drawTileRange.
			tileSetIndex = Catalog.regionTileSets[StageScreen.levelId][activeRegion][0];
			showAll = false;
			redrawNeeded = true;
			return;
		} else {
			tileSetIndex = -1;
			if(regionLevel > 0) {
				showAll = false;
			} else {
				showAll = true;
				redrawNeeded = true;
				return;
			}
		}
	}
	/**
	 * Draws background layers. Region layers come first, then either the whole map through the
	 * buffer (showAll) or the map cells directly on top.
	 */
	public final void drawLayers(int x, int y) {
		int minX;
		int minY;
		if(activeRegion >= 0) {
			minX = minY = 0;
			int tileSetCount = Catalog.regionTileSets[StageScreen.levelId][activeRegion].length;
			int regionLeft = Catalog.regionBounds[StageScreen.levelId][activeRegion * 4];
			int regionTop = Catalog.regionBounds[StageScreen.levelId][activeRegion * 4 + 1];
			int regionRight = regionLeft + Catalog.regionBounds[StageScreen.levelId][activeRegion * 4 + 2];
			int regionBottom = regionTop + Catalog.regionBounds[StageScreen.levelId][activeRegion * 4 + 3];
			// the view clamped to the region's bounds
			minX = x;
			if(x < regionLeft) {
				minX = regionLeft;
			} else if(minX + StageScreen.playWidth > regionRight)
				minX = regionRight - StageScreen.playWidth;
			minY = y;
			if(y < regionTop) {
				minY = regionTop;
			} else if(minY + StageScreen.playHeight > regionBottom)
				minY = regionBottom - StageScreen.playHeight;
			for(int i = 0; i < tileSetCount; i++) {
				int tileSetIdx = Catalog.regionTileSets[StageScreen.levelId][activeRegion][i];
				short[] tiles = tileSetData[tileSetIdx];
				// each layer scrolls in proportion to its size against the region's
				int drawX = (minX - regionLeft) * ((tileSetWidths[tileSetIdx] << 4) - StageScreen.playWidth) / (regionRight - regionLeft - StageScreen.playWidth);
				int drawY = (minY - regionTop) * ((tileSetHeights[tileSetIdx] << 4) - StageScreen.playHeight) / (regionBottom - regionTop - StageScreen.playHeight);
				if(i == 0) {
					// Only the first layer goes through the cached buffer; later layers are drawn
					// tile by tile every frame.
					drawView(drawX, drawY);
				} else {
					int startX;
					if((startX = drawX >> 4) < 0) startX = 0;
					int startY;
					if((startY = drawY >> 4) < 0) startY = 0;
					int endX;
					if((endX = startX + this.tilesWide) > tileSetWidths[tileSetIdx]) endX = tileSetWidths[tileSetIdx];
					int endY;
					if((endY = startY + this.tilesTall) > tileSetHeights[tileSetIdx]) endY = tileSetHeights[tileSetIdx];
					short tileWidth = tileSetWidths[tileSetIdx];
					Frame[] tileSprites = tileSetSprites[tileSetIdx];					
					for(int yi = startY; yi < endY; yi++) {
						for(int xi = startX; xi < endX; xi++) {
							int trans;
							int t;
							if((t = tiles[xi + yi * tileWidth] & 0xff) != 0) {
								t = (t & 0xff) - 1;
								if((tiles[xi + yi * tileWidth] & 0xc000) == 0xc000) {
									trans = 1;
								} else if((tiles[xi + yi * tileWidth] & 0x8000) != 0) {
									trans = 2;
								} else if((tiles[xi + yi * tileWidth] & 0x4000) != 0) {
									trans = 3;
								} else
									trans = 0;
								if(trans == 0) {
									StageScreen.graphics.drawFrame(tileSprites[t], (xi << 4) - drawX, (yi << 4) - drawY, 20);
								} else
									StageScreen.graphics.drawRegion(tileSprites[t], 0, 0, 16, 16, trans, (xi << 4) - drawX, (yi << 4) - drawY, 20);
							}
						}
					}
				}
			}
		}
		if(showAll) {
			drawView(x, y);
			return;
		}
		// Map cells are drawn straight to the screen, skipping empty cells so layers beneath show
		// through.
		if((minY = y >> 4) < 0) minY = 0;
		if((minX = x >> 4) < 0) minX = 0;
		int maxY;
		if((maxY = minY + this.tilesTall) > this.map.height) maxY = this.map.height;
		int maxX;
		if((maxX = minX + this.tilesWide) > this.map.width) maxX = this.map.width;
		for(int yi = minY; yi < maxY; yi++) {
			for(int xi = minX; xi < maxX; xi++) {
				int trans, t = this.map.cells[yi][xi];
				if((t & 0xff) != 0) {
					t = (t & 0xff) - 1;
					if((this.map.cells[yi][xi] & 0xc0000000) == 0xc0000000) {
						trans = 1;
					} else if((this.map.cells[yi][xi] & 0x80000000) != 0) {
						trans = 2;
					} else if((this.map.cells[yi][xi] & 0x40000000) != 0) {
						trans = 3;
					} else
						trans = 0;
					if(trans == 0) {
						StageScreen.graphics.drawFrame(this.sprites[t], (xi << 4) - x, (yi << 4) - y, 20);
					} else
						StageScreen.graphics.drawRegion(this.sprites[t], 0, 0, 16, 16, trans, (xi << 4) - x, (yi << 4) - y, 20);
				}
			}
		}
	}
	/**
	 * Shifts the listed unit types' sort depth by one tile up or down without moving the sprite.
	 */
	public static final int depthOffset(int unitType) {
		switch(unitType) {
		case 4: return -16;
		case 41: return 16;
		case 14:
		case 46: return -16;
		case 25:
		case 26: return -16;
		}
		return 0;
	}
	public final void render() {
		int drawX, drawY;
		// The draw origin is taken before the shake changes the target, so the jitter shows once
		// update moves the view.
		drawX = this.viewX;
		drawY = this.viewY;
		if(shaking) {
			int offset = StageScreen.randomRange(-shakeAmplitudeX, shakeAmplitudeX);
			// The view resets to savedX and aims at a random offset with speed equal to that
			// offset, so one step lands there. Example: savedX 100, offset -3 gives target 97 and
			// the view moves 3 left. An offset of 0 returns early in scrollX.
			this.viewX = savedX;
			scrollX(offset, offset);
			offset = StageScreen.randomRange(-shakeAmplitudeY, shakeAmplitudeY);
			this.viewY = savedY;
			scrollY(offset, offset);
			// The counter is checked before it is decremented. With frames 3, the stop first
			// happens on the fifth shaking render.
			if(!shakeForever && shakeFrames < 0) stopShake();
			shakeFrames--;
		}
		// With the map smaller than the play area, the background is painted first to fill the
		// margins around it.
		if(this.offsetX != 0 || this.offsetY != 0) {
			drawX = this.offsetX + drawX;
			drawY = this.offsetY + drawY;
			StageScreen.graphics.setClip(0, 0, StageScreen.playWidth, StageScreen.playHeight);
			StageScreen.paintBackground(StageScreen.graphics, true);
		}
		StageScreen.graphics.setClip(0, 0, StageScreen.playWidth, StageScreen.playHeight);
		drawLayers(drawX, drawY);
		StageScreen.graphics.setClip(0, 0, StageScreen.playWidth, StageScreen.playHeight);
		int minX = bucketX - 1;
		int minY = bucketY - 1;
		int maxX = bucketX + 1;
		int maxY = bucketY + 1;
		int entry = 0;
		this.visibleCount = 0;
		// Objects are kept in row order, and their depth is tile row * 16 plus objectOffsetY, so
		// the visible ones enter the list already sorted.
		while(entry < objectCount) {
			if(!isCulled(StageScreen.spriteLoader.frames[objectSprites[entry].frameIndex], (objectTileX[entry] << 4) + objectOffsetX, (objectTileY[entry] << 4) + objectOffsetY))
				this.drawIndices[this.visibleCount++] = (byte)entry;
			entry++;
		}
		// mark every visible map object as kind 0 by doubling copies
		this.drawKinds[0] = 0;
		// Example: with 5 visible objects the copies are 1, 2 and then 1, filling 2, 4 and 5
		// entries.
		int filled = 1;
		while(filled < this.visibleCount) {
			int copy = filled;
			if((filled << 1) > this.visibleCount) copy = this.visibleCount - filled;
			System.arraycopy(this.drawKinds, 0, this.drawKinds, filled, copy);
			filled = filled << 1;
		}
		// the following entries are inserted into the draw list sorted by depth
		for(int y = minY; y <= maxY; y++) {
			for(int x = minX; x <= maxX; x++) {
				Unit unit;
				Sprite frame;
				// A bucket's unit chain ends at an index of 0 or below.
				int i = this.map.firstInBucket(x, y);
				while(i > 0) {
					// Units with bit 0x40 of flags set are not drawn.
					if(((unit = this.units[i]).flags & 0x40) == 0) {
						// Culling uses the unit's raw pixel row; sorting adds depthOffset to it.
						int depth = (unit.row << 4) + unit.subRow;
						if((frame = unit.currentSprite()) == null) {
							i = this.map.nextInBucket(i);
						} else {
							if(!isCulled(StageScreen.spriteLoader.frames[frame.frameIndex], (unit.col << 4) + unit.subCol, depth)) {
								depth += depthOffset(unit.unitType);
								int minEntry = 0;
								int maxEntry = this.visibleCount - 1;
								// Upper-bound search: it ends at the first entry deeper than the
								// new one, so equal depths go after existing entries and are drawn
								// above them.
								while(minEntry <= maxEntry) {
									int center = maxEntry + minEntry >> 1;
									int centerDepth;
									if(this.drawKinds[center] == 1) {
										Unit centerUnit;
										centerDepth = ((centerUnit = this.units[this.drawIndices[center] & 0xff]).row << 4) + centerUnit.subRow;
										centerDepth += depthOffset(centerUnit.unitType);
									} else
										centerDepth = (objectTileY[this.drawIndices[center] & 0xff] << 4) + objectOffsetY;
									if(depth < centerDepth) {
										maxEntry = center - 1;
									} else
										minEntry = center + 1;
								}
								// After the search maxEntry is minEntry - 1, so the increment
								// gives the insertion point. Later entries shift right by one.
								maxEntry++;
								int entryIdx = this.visibleCount - 1;
								while(entryIdx >= maxEntry) {
									this.drawKinds[entryIdx + 1] = this.drawKinds[entryIdx];
									this.drawIndices[entryIdx + 1] = this.drawIndices[entryIdx];
									entryIdx--;
								}
								this.drawKinds[maxEntry] = 1;
								this.drawIndices[maxEntry] = (byte)i;
								this.visibleCount++;
							}
							i = this.map.nextInBucket(i);
						}
					} else
						i = this.map.nextInBucket(i);
				}
			}
		}
		if(StageScreen.animState != -1) {
			int minEntry;
			int maxEntry;
			int center;
			int centerDepth;
			Unit unit;
			int entryIdx;
			// The effect animation's position has 8 fractional bits; >> 8 gives pixels.
			int depth = StageScreen.animY >> 8;
			if(!isCulled(StageScreen.spriteLoader.frames[StageScreen.effectSprites[StageScreen.animState].frameIndex], StageScreen.animX >> 8, depth)) {
				minEntry = 0;
				maxEntry = this.visibleCount - 1;
				while(minEntry <= maxEntry) {
					center = maxEntry + minEntry >> 1;
					if(this.drawKinds[center] == 1) {
						centerDepth = (unit = this.units[this.drawIndices[center] & 0xff]).row << 4;
						centerDepth = centerDepth + unit.subRow;
						centerDepth += depthOffset(unit.unitType);
					} else
						centerDepth = (objectTileY[this.drawIndices[center] & 0xff] << 4) + objectOffsetY;
					if(depth < centerDepth) {
						maxEntry = center - 1;
					} else
						minEntry = center + 1;
				}
				maxEntry++;
				entryIdx = this.visibleCount - 1;
				while(entryIdx >= maxEntry) {
					this.drawKinds[entryIdx + 1] = this.drawKinds[entryIdx];
					this.drawIndices[entryIdx + 1] = this.drawIndices[entryIdx];
					entryIdx--;
				}
				this.drawKinds[maxEntry] = 2;
				this.drawIndices[maxEntry] = 0;
				this.visibleCount++;
			}
		}
		if(ActorRegistry.focus != null && ActorRegistry.focus.follower != null) {
			int minEntry;
			int maxEntry;
			int center;
			int centerDepth;
			Unit unit;
			int entryIdx;
			int dotX = ActorRegistry.focus.follower.pixelX();
			int dotY = ActorRegistry.focus.follower.pixelY();
			// Five dots split the gap between follower and focus into sixths, truncating. Example:
			// follower x 100, focus x 160 gives step 10 and dots at 110 to 150.
			int stepX = (ActorRegistry.focus.pixelX() - dotX) / 6;
			int stepY = (ActorRegistry.focus.pixelY() - dotY) / 6;
			for(entry = 0; entry < 5; entry++) {
				dotX += stepX;
				dotY += stepY;
				// Positions are stored even for culled dots, because trail depths and drawing read
				// them by dot number.
				trailX[entry] = dotX;
				trailY[entry] = dotY;
				if(!isCulled(StageScreen.spriteLoader.frames[dotSprite.frameIndex], dotX, dotY)) {
					int depth = dotY;
					minEntry = 0;
					maxEntry = this.visibleCount - 1;
					while(minEntry <= maxEntry) {
						center = maxEntry + minEntry >> 1;
						if(this.drawKinds[center] == 1) {
							centerDepth = (unit = this.units[this.drawIndices[center] & 0xff]).row << 4;
							centerDepth = centerDepth + unit.subRow;
							centerDepth += depthOffset(unit.unitType);
						} else if(this.drawKinds[center] == 0) {
							centerDepth = (objectTileY[this.drawIndices[center] & 0xff] << 4) + objectOffsetY;
						} else if(this.drawKinds[center] == 2) {
							centerDepth = StageScreen.animY >> 8;
						} else
							centerDepth = trailY[this.drawIndices[center] & 0xff];
						if(depth < centerDepth) {
							maxEntry = center - 1;
						} else
							minEntry = center + 1;
					}
					maxEntry++;
					entryIdx = this.visibleCount - 1;
					while(entryIdx >= maxEntry) {
						this.drawKinds[entryIdx + 1] = this.drawKinds[entryIdx];
						this.drawIndices[entryIdx + 1] = this.drawIndices[entryIdx];
						entryIdx--;
					}
					this.drawKinds[maxEntry] = 3;
					this.drawIndices[maxEntry] = (byte)entry;
					this.visibleCount++;
				}
			}
		}
		// The cursor position also has 8 fractional bits; a negative coordinate keeps it out of
		// the list.
		if(Cursor.posX >= 0 && Cursor.posY >= 0) {
			int minEntry;
			int maxEntry;
			int center;
			int centerDepth;
			int depth = Cursor.posY >> 8;
			if(!isCulled(StageScreen.spriteLoader.frames[arrowSprites[arrowIndex].frameIndex], Cursor.posX >> 8, depth)) {
				minEntry = 0;
				maxEntry = this.visibleCount - 1;
				while(minEntry <= maxEntry) {
					center = maxEntry + minEntry >> 1;
					if(this.drawKinds[center] == 1) {
						Unit centerUnit;
						centerDepth = (centerUnit = this.units[this.drawIndices[center] & 0xff]).row << 4;
						centerDepth = centerDepth + centerUnit.subRow;
						centerDepth += depthOffset(centerUnit.unitType);
					} else if(this.drawKinds[center] == 0) {
						centerDepth = (objectTileY[this.drawIndices[center] & 0xff] << 4) + objectOffsetY;
					} else if(this.drawKinds[center] == 2) {
						centerDepth = StageScreen.animY >> 8;
					} else
						centerDepth = trailY[this.drawIndices[center] & 0xff];
					if(depth < centerDepth) {
						maxEntry = center - 1;
					} else
						minEntry = center + 1;
				}
				maxEntry++;
				int entryIdx = this.visibleCount - 1;
				while(entryIdx >= maxEntry) {
					this.drawKinds[entryIdx + 1] = this.drawKinds[entryIdx];
					this.drawIndices[entryIdx + 1] = this.drawIndices[entryIdx];
					entryIdx--;
				}
				this.drawKinds[maxEntry] = 4;
				this.drawIndices[maxEntry] = (byte)entry;
				this.visibleCount++;
			}
		}
		for(int i = 0; i < this.visibleCount; i++) {
			Sprite frame;
			if(this.drawKinds[i] == 1) {
				int flip;
				Unit unit;
				byte dir;
				// Facing code 3 uses direction 1's sprites drawn with flip 1. A direction past the
				// animation's row falls back to 0, and an animation index past the table draws
				// nothing.
				if((unit = this.units[this.drawIndices[i] & 0xff]).facingCode == 3) {
					dir = 1;
					flip = 1;
				} else {
					dir = unit.facingCode;
					flip = 0;
				}
				if(unit.animation < unit.sprites.length) {
					if(dir > unit.sprites[unit.animation].length - 1) dir = 0;
					frame = unit.sprites[unit.animation][dir];
				} else
					frame = null;
				if(frame != null) {
					int pixX = (unit.col << 4) - drawX + unit.subCol;
					int pixY = (unit.row << 4) - drawY + unit.subRow;
					// While attackTimer is positive, the unit is drawn only on even timer values.
					if(unit.attackTimer <= 0 || (unit.attackTimer & 1) == 0)
						frame.draw(StageScreen.graphics, pixX, pixY, flip);
				}
			} else if(this.drawKinds[i] == 0) {
				entry = this.drawIndices[i] & 0xff;
				objectSprites[entry].draw(StageScreen.graphics, (objectTileX[entry] << 4) + objectOffsetX - drawX, (objectTileY[entry] << 4) + objectOffsetY - drawY, 0);
			} else if(this.drawKinds[i] == 2) {
				StageScreen.effectSprites[StageScreen.animState].draw(StageScreen.graphics, (StageScreen.animX >> 8) - drawX, (StageScreen.animY >> 8) - drawY, 0);
			} else if(this.drawKinds[i] == 3) {
				entry = this.drawIndices[i] & 0xff;
				dotSprite.draw(StageScreen.graphics, trailX[entry] - drawX, trailY[entry] - drawY, 0);
			} else
				arrowSprites[arrowIndex].draw(StageScreen.graphics, (Cursor.posX >> 8) - drawX, (Cursor.posY >> 8) - drawY, 0);
		}
	}
	/**
	 * The bounds hold the frame's left, top, right and bottom relative to (x, y). An object is
	 * culled when that box lies wholly outside the view rectangle.
	 */
	public final boolean isCulled(short[] bounds, int x, int y) {
		if(bounds[2] + x < this.viewX || bounds[3] + y < this.viewY || bounds[0] + x >= this.viewX + StageScreen.playWidth || bounds[1] + y >= this.viewY + StageScreen.playHeight)
			return true;
		else
			return false;
	}
	/**
	 * Index 0 of the unit list is skipped. Only units with a nonzero id advance.
	 */
	public static final void updateAnimations() {
		int i = 0;
		int count = ActorRegistry.units.length;
		for(i = 1; i < count; i++) {
			Unit unit;
			if((unit = ActorRegistry.units[i]).id != 0) {
				byte dir;
				Sprite sprite;
				// Picks the sprite with the same facing and fallback rules as render, then
				// advances it whether or not it is visible.
				dir = unit.facingCode == 3 ? (byte)1 : unit.facingCode;
				if(unit.animation < unit.sprites.length) {
					if(dir > unit.sprites[unit.animation].length - 1) dir = 0;
					sprite = unit.sprites[unit.animation][dir];
				} else
					sprite = null;
				if(sprite != null) sprite.nextFrame();
			}
		}
		for(i = 0; i < objectCount; i++)
			objectSprites[i].nextFrame();
	}
	public final void handleMessage(Event msg) {
		int flags;
		// Only exact flag values 8, 64, 1, 32 and 16 act; any other value, including a
		// combination, is ignored.
		if((flags = msg.getFlags()) == 8) {
			StageScreen.openDialog(1, null, StageScreen.levelText(msg.param), msg.source, -1);
			StageScreen.queueSound((byte)21, (byte)1);
			return;
		} else if(flags == 64) {
			StageScreen.openDialog(0, StageScreen.levelText(msg.source), StageScreen.levelText(msg.param), -1, -1);
			StageScreen.queueSound((byte)4, (byte)1);
			return;
		} else if(flags == 1) {
			StageScreen.showToast(StageScreen.levelText(msg.source));
			return;
		} else if(flags == 32) {
			StageScreen.startStars(msg.source);
			return;
		} else if(flags == 16) {
			// For flag 16, source is the shake frame count and param packs both amplitudes.
			shake(msg.source, Event.unpackX(msg.param), Event.unpackY(msg.param));
			return;
		}
	}
	public final void initObjects() {
		// Room for 256 objects; the index map starts at -1 in every cell.
		objectTileX = new byte[256];
		objectTileY = new byte[256];
		objectSprites = new Sprite[256];
		objectIndexMap = new short[this.map.width * this.map.height];
		objectCount = 0;
		objectOffsetX = 0;
		objectOffsetY = 16;
		int row = 0;
		while(row < this.map.height) {
			int col = 0;
			while(col < this.map.width) {
				objectIndexMap[row * this.map.width + col] = -1;
				col++;
			}
			row++;
		}
		row = 0;
		// Scanning row by row keeps objects ordered by row and then column. Map object types are
		// 1-based, so sprite type - 1 is loaded.
		while(row < this.map.height) {
			int type;
			int col = 0;
			while(col < this.map.width) {
				if((type = this.map.objectTypeAt(col, row)) != 0) {
					objectTileX[objectCount] = (byte)col;
					objectTileY[objectCount] = (byte)row;
					objectSprites[objectCount] = StageScreen.spriteLoader.getSprite(type - 1);
					objectSprites[objectCount].setAnimated(true);
					objectIndexMap[row * this.map.width + col] = (short)objectCount;
					objectCount++;
				}
				col++;
			}
			row++;
		}
	}
	public final void initTileSet(int index) {
		tileSetData[index] = new short[this.map.width * this.map.height];
		tileSetWidths[index] = (short)this.map.width;
		tileSetHeights[index] = (short)this.map.height;
		int x = 0;
		while(x < this.map.width) {
			int y = 0;
			while(y < this.map.height) {
				// Upper tile in the high byte, lower tile in the low byte. The high byte's top
				// bits become the transform bits drawTileRange reads.
				tileSetData[index][x + y * this.map.width] = (short)((this.map.upperTile(x, y) << 8) | this.map.lowerTile(x, y));
				y++;
			}
			x++;
		}
	}
	public final int addObject(int tileX, int tileY, int type, boolean animated, boolean fromStart) {
		// Returns -1 when 255 objects exist, when the tile is off the map, or when the cell
		// already has an object.
		if(objectCount >= 255) return -1;
		if(tileX < 0 || tileY < 0 || tileX >= this.map.width || tileY >= this.map.height) return -1;
		int entry;
		int cell = tileY * this.map.width + tileX;
		if(objectIndexMap[cell] >= 0) return -1;
		// objects stay ordered by row; insert after the last one on a row not below this
		entry = 0;
		// The insert point follows every object on a row at or above tileY. Example: rows [2, 2,
		// 5] with new row 2 gives entry 2.
		while(entry < objectCount && tileY >= objectTileY[entry])
			entry++;
		int i = objectCount - 1;
		while(i >= entry) {
			objectTileX[i + 1] = objectTileX[i];
			objectTileY[i + 1] = objectTileY[i];
			objectSprites[i + 1] = objectSprites[i];
			i--;
		}
		objectTileX[entry] = (byte)tileX;
		objectTileY[entry] = (byte)tileY;
		objectSprites[entry] = StageScreen.spriteLoader.getSprite(type);
		objectSprites[entry].setAnimated(animated);
		// fromStart plays from frame 0; otherwise the sprite is stopped on its last frame.
		if(fromStart) {
			objectSprites[entry].restart();
			objectSprites[entry].setFrame(0);
		} else {
			objectSprites[entry].stop();
			objectSprites[entry].setFrame(objectSprites[entry].getFrameCount() - 1);
		}
		i = 0;
		// Indexes at or past the insertion point are bumped so every cell still points at its
		// shifted object.
		while(i < objectIndexMap.length) {
			if(objectIndexMap[i] >= entry) objectIndexMap[i] = (short)(objectIndexMap[i] + 1);
			i++;
		}
		objectIndexMap[cell] = (short)entry;
		objectCount++;
		return entry;
	}
	/**
	 * Swaps only the sprite of the object already at the cell; position and order are kept.
	 * Returns -1 when there is none.
	 */
	public final int replaceObject(int tileX, int tileY, int type, boolean animated, boolean fromStart) {
		if(objectCount < 1) return -1;
		int cell = tileY * this.map.width + tileX;
		int entry;
		if((entry = objectIndexMap[cell]) < 0 || entry >= objectCount) return -1;
		objectSprites[entry] = StageScreen.spriteLoader.getSprite(type);
		objectSprites[entry].setAnimated(animated);
		if(fromStart) {
			objectSprites[entry].restart();
			objectSprites[entry].setFrame(0);
		} else {
			objectSprites[entry].stop();
			objectSprites[entry].setFrame(objectSprites[entry].getFrameCount() - 1);
		}
		return entry;
	}
	/**
	 * One empty slot per level tile set. initTileSet fills the data, widths and heights, and the
	 * sprites are assigned elsewhere.
	 */
	public static final void initTileSets() {
		int count = Catalog.levelTileSets[StageScreen.levelId].length;
		tileSetData = new short[count][];
		tileSetSprites = new Frame[count][];
		tileSetWidths = new short[count];
		tileSetHeights = new short[count];
	}
	/**
	 * The current view becomes the centre of the jitter. frames 0 stops shaking, a negative count
	 * shakes until stopShake, and a positive count sets the counter render uses.
	 */
	public final void shake(int frames, int amplitudeX, int amplitudeY) {
		savedX = this.viewX;
		savedY = this.viewY;
		if(frames == 0) {
			shaking = false;
			StageScreen.vibrate(0);
			return;
		} else if(frames < 0) {
			shakeForever = true;
			StageScreen.vibrate(Integer.MAX_VALUE);
		} else {
			shakeForever = false;
			shakeFrames = frames;
			StageScreen.vibrate(frames * 50);
		}
		shaking = true;
		shakeAmplitudeX = amplitudeX;
		shakeAmplitudeY = amplitudeY;
	}
	public final void stopShake() {
		shaking = shakeForever = false;
		StageScreen.vibrate(0);
	}
}
