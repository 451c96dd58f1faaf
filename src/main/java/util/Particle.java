/*
 * Mutable per-sprite state with a getter and a setter for each of its five values; callers move a
 * sprite by writing its coordinates back each frame.
 */
package util;

// A falling sprite: its position, draw scale, fall speed and bitmap type.
public class Particle {

    private float x;
    private float y;
    private int type;
    private float scale;
    private float speed;

    /**
     * Stores every argument exactly as given, with no range check or clamping, so a zero or
     * negative scale or speed is kept.
     */
    public Particle(float x, float y, int type, float scale, float speed) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.scale = scale;
        this.speed = speed;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
