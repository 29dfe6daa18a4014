/**
 * Loads one entry of the animation pak into five tables, each read as an unsigned 16-bit count
 * followed by its data. Frames, sequences and pieces are fixed-size byte records of 6, 4 and 5
 * bytes each. Animations and parts are offset tables built from one delta per entry.
 */
public final class AnimationData {
    public short frameCount;
    public byte[] frameData = null;
    public short sequenceCount;
    public byte[] sequenceData = null;
    public short animationCount;
    public short[] animationOffsets = null;
    public short pieceCount;
    public byte[] pieceData = null;
    public short partCount;
    public short[] partOffsets = null;

    public AnimationData(int index) {
        // With -1 nothing is read, so counts stay 0 and arrays stay null.
        if (index != -1) {
            loadAnimation(index);
        }
    }

    /**
     * Counts become -1 here, unlike the 0 left by constructing with -1.
     */
    public final void reset() {
        this.frameCount = -1;
        this.frameData = null;
        this.sequenceCount = -1;
        this.sequenceData = null;
        this.animationCount = -1;
        this.animationOffsets = null;
        this.pieceCount = -1;
        this.pieceData = null;
        this.partCount = -1;
        this.partOffsets = null;
    }

    public final boolean loadAnimation(int index) {
        GameCanvas.openResource("/ANIM.pak");
        GameCanvas.seekEntry(index);
        try {
            frameCount = GameCanvas.readShort();
            // Masking with 0xFFFF reads the count as unsigned, so 3 frames need 18 bytes.
            frameData = new byte[(frameCount & 0xFFFF) * 6];
            // A short read returns false with later fields left as before.
            if (GameCanvas.readBytes(frameData, (frameCount & 0xFFFF) * 6) != (frameCount & 0xFFFF) * 6) return false;
            sequenceCount = GameCanvas.readShort();
            sequenceData = new byte[(sequenceCount & 0xFFFF) * 4];
            if (GameCanvas.readBytes(sequenceData, (sequenceCount & 0xFFFF) * 4) != (sequenceCount & 0xFFFF) * 4) return false;
            animationCount = GameCanvas.readShort();
            // Holds count+1 running totals starting at 0; deltas 4 and 2 give 0, 4, 6.
            animationOffsets = new short[(animationCount & 0xFFFF) + 1];
            animationOffsets[0] = 0;
            // Offsets are stored as deltas; accumulate them.
            for (int k = 1; k < (animationCount & 0xFFFF) + 1; k++) {
                animationOffsets[k] = (short)((animationOffsets[k - 1] & 0xFFFF) + GameCanvas.readByte());
            }
            pieceCount = GameCanvas.readShort();
            pieceData = new byte[(pieceCount & 0xFFFF) * 5];
            if (GameCanvas.readBytes(pieceData, (pieceCount & 0xFFFF) * 5) != (pieceCount & 0xFFFF) * 5) return false;
            partCount = GameCanvas.readShort();
            partOffsets = new short[(partCount & 0xFFFF) + 1];
            partOffsets[0] = 0;
            for (int k = 1; k < (partCount & 0xFFFF) + 1; k++) {
                partOffsets[k] = (short)((partOffsets[k - 1] & 0xFFFF) + GameCanvas.readByte());
            }
            return true;
        } catch (Exception e2) {
            return false;
        }
    }

}
