package pointcloud;

import java.util.ArrayList;

// A growing list of points, kept in the order they were added.
public class PointArray {

    private ArrayList<Point> points = new ArrayList<Point>();

    public void add(Point p) {
        points.add(p);
    }

    /**
     * Returns a new array sized to the list, so points added later do not appear in it.
     */
    public Point[] toArray() {
        return points.toArray(new Point[points.size()]);
    }
}
