package util;

// The top-left corner of one wave tile.
public class WavePoint {

    private float x;
    private float y;

    public WavePoint(float x, float y) {
        this.x = x;
        this.y = y;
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
}
