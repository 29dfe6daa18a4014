/**
 * One car of a race: the player, a rival, a police car, traffic or a bonus pick-up.
 *
 * A car stands at a segment of the track and an offset of 0 to 999 in it, posX units beside the
 * middle of the road; speed is 256 a metre a second, and a segment is 1000 units long.
 */
public final class Car {
    /**
     * The rival rows of TRACK.pak, one per rival: speed (256 is the player's top speed), start
     * position beside the road, start distance ahead of the player, lateral wander, hits left,
     * hits in all and the rival's last hit count.
     */
    public static int[][] carParams;
    public static int[][] shapes;

    public boolean active;
    public boolean inUse;
    public int segment;
    public int offset;
    /** Laps the car has gone round: advance counts them, and a car placed by the player takes the player's. */
    public int lap;
    public int speed;
    /** Top speed, then the speed above which the speed lines show. */
    public int[] limits = new int[2];
    /** What the car is drawn as in a road slice: 0 player, 1 rival, 2 enemy, 3 police, 4 traffic, 5 background, 6 bonus. */
    public int spriteIndex;
    public int kind;
    public int mode;
    public int slot;
    /** Top speed, acceleration, braking, steering, rival speed gain, half width, length. */
    public short[] stats;
    public Actor[] parts;
    public int cameraPreset;
    public int fuel;
    public int state;
    public int turn;
    public int posX;
    /** How many paints the car comes in. */
    public int paintCount;
    public int frameIndex;
    public int spawnIndex;
    public int cooldown;
    /** The car's depth on screen at its last draw. */
    public int depth;
    public int variant;
    /** The loadImageSet cache the car is drawn from; cache 0, the police car, unless bound. */
    private int imageSet;

    public Car(int kind, int partCount) {
        this.kind = kind;
        spriteIndex = kind;
        parts = new Actor[partCount];
        for (int part = 0; part < partCount; part++) {
            parts[part] = new Actor();
        }
    }

    public final void release() {
        for (int part = 0; part < parts.length; part++) {
            parts[part].sheet = null;
            parts[part].sheetData = null;
        }
        parts = new Actor[0];
        stats = null;
    }

    public final void bindImageSet(int cache) {
        imageSet = cache;
    }

    /** Distance of b ahead of a along the track, the shorter way round. */
    public static int gapBetween(Car a, Car b) {
        int length = GameCanvas.trackLength * 1000;
        int gap = (b.segment * 1000 + b.offset) - (a.segment * 1000 + a.offset);
        if (gap > length / 2) {
            gap -= length;
        } else if (gap < -length / 2) {
            gap += length;
        }
        return gap;
    }

    /** How far the car has gone, laps included. */
    public final int travelled() {
        return (lap * GameCanvas.trackLength + segment) * 1000 + offset;
    }

    /** Moves the car by distance units, carrying whole segments and wrapping at the track's end. */
    public final void advance(int distance) {
        offset += distance;
        while (offset >= 1000) {
            offset -= 1000;
            if (++segment >= GameCanvas.trackLength) {
                segment = 0;
                lap++;
            }
        }
        while (offset < 0) {
            offset += 1000;
            if (--segment < 0) {
                segment = GameCanvas.trackLength - 1;
                lap--;
            }
        }
    }

    /** Moves the car on for dt milliseconds at its speed. */
    public final void travel(int dt) {
        advance(speed * dt / 2560);
    }

    public final void moveTo(int segment, int offset) {
        this.segment = segment;
        this.offset = offset;
        posX = 0;
        speed = 0;
        state = 0;
    }

    /** Puts the car distance units behind the given place, going the speed of the player. */
    public final void snapTo(int segment, int offset, int distance) {
        this.segment = segment;
        this.offset = offset;
        lap = GameCanvas.player.lap;
        advance(-distance);
        speed = GameCanvas.player.speed;
    }

    /** Places the car distance units ahead of segment, going at speed. */
    public final void setup(int segment, int speed, int distance) {
        this.segment = segment;
        offset = 0;
        lap = GameCanvas.player.lap;
        advance(distance);
        this.speed = speed;
        posX = (short) carParams[slot][1];
    }

    public final void start() {
        active = true;
        state = 0;
        cooldown = 0;
        carParams[slot][4] = carParams[slot][5];
        carParams[slot][6] = -1;
    }

    /** More than 0 while the car still runs: a rival's hits left, or 1 for any other car. */
    public final int life() {
        return state != 0 ? 0 : spriteIndex == 1 ? carParams[slot][4] : 1;
    }

    /** The speed this car makes for: a rival keeps to its share of the player's top speed. */
    private int targetSpeed() {
        if (state != 0) {
            return 0;
        }
        if (spriteIndex == 1) {
            return GameCanvas.player.limits[0] * carParams[slot][0] / 256 + stats[4];
        }
        return stats[0];
    }

    /** One step of dt milliseconds for every car but the player. */
    public final void drive(int dt) {
        int target = targetSpeed();
        if (speed < target) {
            speed = Math.min(target, speed + stats[1] * dt / 1000);
        } else if (speed > target) {
            speed = Math.max(target, speed - stats[2] * dt / 1000);
        }
        travel(dt);
        if (cooldown > 0) {
            cooldown -= dt;
        }
        // A wreck left far behind leaves the road.
        if (state != 0 && !inUse && gapBetween(GameCanvas.player, this) < -2000) {
            active = false;
        }
    }

    /** Traffic: takes the road once its slot is in use, and gives the slot up once far behind the player. */
    public final void update() {
        if (!inUse) {
            return;
        }
        if (!active) {
            active = true;
            stats = new short[] {(short) (2560 + 512 * (frameIndex & 3)), 2560, 5120, 0, 0, 250, 350, 0, 0, 0};
            posX = GameCanvas.laneOffset + GameCanvas.laneWidth * (frameIndex % Math.max(1, GameCanvas.laneCount));
        }
        if (gapBetween(GameCanvas.player, this) < -2000) {
            active = false;
            inUse = false;
        }
    }

    /** Turns the police on behind the player, where nothing chases yet. */
    public static void startChase() {
        Car police = GameCanvas.chaseCar;
        if (!police.active) {
            police.snapTo(GameCanvas.player.segment, GameCanvas.player.offset, 3000);
            police.posX = GameCanvas.player.posX;
            police.state = 0;
            police.active = true;
        }
    }

    /** Turns the background car on ahead of the player; nothing happens while it is on. */
    public static void placeBackgroundCar() {
        Car car = GameCanvas.backgroundCar;
        if (!car.active) {
            car.moveTo(GameCanvas.player.segment, GameCanvas.player.offset);
            car.advance(8000);
            car.active = true;
        }
    }

    /** Puts the bonus pick-up ahead of the player on a random lane. */
    public static void placeBonus() {
        Car bonus = GameCanvas.bonusCar;
        bonus.moveTo(GameCanvas.player.segment, GameCanvas.player.offset);
        bonus.advance(12000);
        bonus.posX = GameCanvas.laneOffset + GameCanvas.laneWidth * GameCanvas.randomRange(0, Math.max(1, GameCanvas.laneCount));
        bonus.active = true;
    }

    /** The start of a race: the player at the line, the rivals ahead and everything else off. */
    public static void resetAll() {
        Car player = GameCanvas.player;
        player.moveTo(0, 0);
        player.lap = 0;
        player.posX = GameCanvas.laneOffset;
        player.active = true;
        GameCanvas.chaseCar.active = false;
        GameCanvas.backgroundCar.active = false;
        GameCanvas.bonusCar.active = false;
        for (int index = 0; index < GameCanvas.enemies.length; index++) {
            GameCanvas.enemies[index].active = false;
        }
        for (int index = 0; index < GameCanvas.trafficCars.length; index++) {
            GameCanvas.trafficCars[index].active = false;
            GameCanvas.trafficCars[index].inUse = false;
        }
        int type = GameCanvas.levelParams[2];
        for (int index = 0; index < GameCanvas.rivals.length; index++) {
            Car rival = GameCanvas.rivals[index];
            rival.active = false;
            rival.slot = index;
            if (type != 1 && index < GameCanvas.rivalCount) {
                rival.setup(0, 0, carParams[index][2]);
                rival.start();
            }
        }
    }

    /** Draws the car from its image set where its place in slice projects to. */
    public final void draw(int slice) {
        depth = GameCanvas.sliceZ[slice] - 1000 + offset;
        if (depth < 100) {
            return;
        }
        int x = 88 + (GameCanvas.sliceX[slice] + posX) * GameCanvas.focalLength / depth;
        int y = GameCanvas.centerY - GameCanvas.sliceY[slice] * GameCanvas.focalLength / depth;
        // Size is in 1/512ths of the picture, which is its full size at the focal length.
        int size = GameCanvas.focalLength * 512 / depth;
        int width = GameCanvas.imageWidths[imageSet][0];
        GameCanvas.drawBestFitImage(GameCanvas.spriteImages[imageSet][0], size, x, y, GameCanvas.imageOffsetX[imageSet][0] * size >> 9,
                GameCanvas.imageOffsetY[imageSet][0] * size >> 9, 0, width * size >> 9, GameCanvas.imageHeights[imageSet][0] * size >> 9, width);
    }

    /** The player's car: its body part at its place on the road, leaning the way it steers. */
    public final void drawPlayer(int slice) {
        depth = GameCanvas.sliceZ[slice] - 1000 + offset;
        if (depth < 100) {
            depth = 100;
        }
        int x = 88 + (GameCanvas.sliceX[slice] + posX) * GameCanvas.focalLength / depth;
        int y = GameCanvas.centerY - GameCanvas.sliceY[slice] * GameCanvas.focalLength / depth;
        parts[0].setAnimation(0);
        parts[0].setFrame(turn);
        parts[0].draw(x, y);
    }
}
