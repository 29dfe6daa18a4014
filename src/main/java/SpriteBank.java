/**
 * One bank of /ANIM.pak: the clips, steps, animations and parts that an Actor plays.
 */
public final class SpriteBank {
    public final int index;
    public AnimationData data;

    public SpriteBank(int index) {
        this.index = index;
        load();
    }

    public final void load() {
        data = new AnimationData(index);
    }

    public final void release() {
        if (data != null) {
            data.reset();
        }
        data = null;
    }
}
