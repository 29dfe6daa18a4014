import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one animation of a SpriteBank through the static GameCanvas.graphics.
 *
 * Records of the bank's AnimationData, all little-endian:
 * clip (6 bytes): image slot, x, y, width, height, transform of a region of frameImages[slot];
 * step (4 bytes): part as u16, then two bytes kept for timing;
 * animation k: steps animationOffsets[k] to animationOffsets[k + 1];
 * piece (5 bytes): clip, dx and dy as signed 16-bit offsets from the draw point;
 * part p: pieces partOffsets[p] to partOffsets[p + 1].
 */
public final class Actor {
    public SpriteBank sheet;
    /** The records of sheet, cached when an animation or step is chosen; cleared with sheet. */
    public AnimationData sheetData;
    /** The colour variant: which of the four frameImages of a slot is drawn. */
    public byte palette;
    public boolean hidden;
    public int animation;
    public int step;
    public int width;
    public int height;
    private final int[] box = new int[4];
    /** The current step's pieces: from firstPiece up to endPiece. */
    private int firstPiece;
    private int endPiece;

    public final void setAnimation(int animation) {
        this.animation = animation;
        hidden = false;
        setFrame(0);
    }

    public final void setFrame(int step) {
        this.step = step;
        fillOffsets(box);
        width = box[2] - box[0];
        height = box[3] - box[1];
    }

    /** Finds the current step's pieces; false when the step has none. */
    private boolean pieces() {
        sheetData = sheet == null ? null : sheet.data;
        AnimationData d = sheetData;
        if (d == null || d.animationOffsets == null || d.partOffsets == null || animation < 0 || animation >= (d.animationCount & 0xFFFF)) {
            return false;
        }
        int s = (d.animationOffsets[animation] & 0xFFFF) + step;
        if (step < 0 || s >= (d.animationOffsets[animation + 1] & 0xFFFF)) {
            return false;
        }
        int part = (d.sequenceData[s * 4] & 0xFF) | (d.sequenceData[s * 4 + 1] & 0xFF) << 8;
        if (part >= (d.partCount & 0xFFFF)) {
            return false;
        }
        firstPiece = d.partOffsets[part] & 0xFFFF;
        endPiece = d.partOffsets[part + 1] & 0xFFFF;
        return true;
    }

    private static int shortAt(byte[] b, int i) {
        return (short) ((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8);
    }

    /** Fills left, top, right and bottom of the current step, relative to the draw point. */
    public final void fillOffsets(int[] out) {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (!pieces()) {
            return;
        }
        boolean first = true;
        for (int p = firstPiece; p < endPiece; p++) {
            byte[] piece = sheetData.pieceData;
            int clip = (piece[p * 5] & 0xFF) * 6;
            int left = shortAt(piece, p * 5 + 1);
            int top = shortAt(piece, p * 5 + 3);
            int right = left + (sheetData.frameData[clip + 3] & 0xFF);
            int bottom = top + (sheetData.frameData[clip + 4] & 0xFF);
            if (first || left < out[0]) out[0] = left;
            if (first || top < out[1]) out[1] = top;
            if (first || right > out[2]) out[2] = right;
            if (first || bottom > out[3]) out[3] = bottom;
            first = false;
        }
    }

    /** Draws the current step with its draw point at x, y; the clip is left as it is. */
    public final void draw(int x, int y) {
        if (hidden || !pieces()) {
            return;
        }
        Graphics g = GameCanvas.graphics;
        for (int p = firstPiece; p < endPiece; p++) {
            byte[] piece = sheetData.pieceData;
            byte[] clip = sheetData.frameData;
            int c = (piece[p * 5] & 0xFF) * 6;
            Image[] images = GameCanvas.frameImages[clip[c] & 0xFF];
            Image image = images[palette & 3] != null ? images[palette & 3] : images[0];
            if (image == null) {
                continue;
            }
            int cx = clip[c + 1] & 0xFF;
            int cy = clip[c + 2] & 0xFF;
            int w = Math.min(clip[c + 3] & 0xFF, image.getWidth() - cx);
            int h = Math.min(clip[c + 4] & 0xFF, image.getHeight() - cy);
            if (w > 0 && h > 0) {
                g.drawRegion(image, cx, cy, w, h, clip[c + 5] & 7, x + shortAt(piece, p * 5 + 1), y + shortAt(piece, p * 5 + 3), Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
