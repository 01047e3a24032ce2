/**
 * Draws one frame of a composite sprite by walking that frame's byte record, taking each part's
 * clip rectangle and source image from shared static tables, and passing it to the platform
 * renderer, mirrored when needed. The width and height getters read fixed header bytes of the
 * current frame.
 */
public final class SpriteFrame {
	public boolean visible = true;
	public byte variant;
	public byte mirror = 0;

	private short frameIndex = 0;
	public int offsetX;
	public int offsetY;
	private static Sprite[] tileImages;
	private byte[][] frames;
	private static byte[] tileSizes;

	private static byte[] partTable;

	public final void draw(int x, int y) {
		// A frame index of -1 means no frame, so nothing is drawn.
		if (!visible || frameIndex == -1) {
			return;
		}
		int baseX = x + offsetX;
		int baseY = y + this.offsetY;
		byte[] tag = frames[frameIndex];
		int frameType = tag[0] & 3;

		Renderer renderer = Platform.getRenderer();
		// each part after the 5-byte header: dx, dy, 16-bit part index (high bit = flipped)
		int pos = 5;
		while (pos < tag.length) {
			int dx = tag[pos++];
			byte dy = tag[pos++];

			int partIndex = (tag[pos++] & 255) << 8 | tag[pos++] & 255;
			int fm = 0;

			if (frameType == 2 && mirror == 1)
				fm = 2;

			boolean flipped = (partIndex & 0x8000) != 0;
			if (flipped) {
				partIndex &= 32767;
				if (fm == 2)
					fm = 0;
				else
					fm = 2;
			}

			// Each part entry is five bytes: clip x, y, width, height, then image index.
			int offset = partIndex * 5;

			int clipX = partTable[offset++] & 255;
			int clipY = partTable[offset++] & 255;
			int clipW = partTable[offset++] & 255;
			int clipH = partTable[offset++] & 255;
			int tImgIdx = partTable[offset] & 255;

			byte tileInfo = SpriteFrame.tileSizes[tImgIdx];

			// An out-of-range variant falls back to 0. For example, variant 3 with a low-seven-bit
			// count of 2 uses image tImgIdx.
			byte tileVariant = variant < (tileInfo & 127) ? variant : 0;
			Sprite image = SpriteFrame.tileImages[tImgIdx + tileVariant];
			// This holds only when the frame-level mirror applies. It then reflects the part about
			// the origin, so dx 4 with width 10 becomes -14.
			if (fm == 2 && !flipped || fm == 0 && flipped) {
				dx = -dx - clipW;
			}
			renderer.drawRegion(image, clipX, clipY, clipW, clipH, fm, dx + baseX, dy + baseY, 20);
		}
	}

	public final int getWidth() {
		// Any index out of range, including -1, gives 0.
		return frameIndex >= 0 && frameIndex < this.frames.length ? this.frames[this.frameIndex][2] : 0;
	}

	public final int getHeight() {
		return frameIndex >= 0 && frameIndex < this.frames.length ? this.frames[this.frameIndex][4] : 0;
	}
}
