package pointcloud;

// One point of the cloud: its pixel coordinates, the slice index as Z, and its colour.
public class Point {

    /**
     * A point has no setters, so its values stay as built. The colour ints are stored without any
     * range check.
     */
    private double x, y, z;
    private int r, g, b;

    public Point(double x, double y, double z, int r, int g, int b) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public int r() {
        return r;
    }

    public int g() {
        return g;
    }

    public int b() {
        return b;
    }
}
