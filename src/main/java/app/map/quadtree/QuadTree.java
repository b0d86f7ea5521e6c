package app.map.quadtree;

import app.map.geometry.Bounds;
import app.map.geometry.Point2D;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements a quad-tree data structure that divides a given area of the Map into quadrants. Each quadrant corresponds to an instance of
 * QuadTree. Each QuadTree can contain a list of items that each has an location in 2D space. Each QuadTree has 4 child QuadTrees if the
 * number of items in it exceeds 50 (up to a depth of 40). This data structure speeds up spatial operations such as checking if an item is contained
 * within an area (which is useful for clustering).
 */
public class QuadTree<T extends QuadTree.Item> {

    /**
     * Root is 0. A leaf at depth 40 never splits, however many items it holds.
     */
    private final int depth;

    /** A rectangular region of the overall projected earth. */
    private final Bounds bounds;

    /** If this level is a leaf node, this list contains the items at this level. Otherwise null. */
    private List<T> items;

    /** The four child QuadTrees if this level is not a leaf node. Otherwise null. */
    private List<QuadTree<T>> children = null;

    /** An object that can be added to a {@code QuadTree}. */
    public interface Item {
        Point2D getPoint();
    }

    public QuadTree(double minX, double minY, double maxX, double maxY) {
        this(new Bounds(minX, minY, maxX, maxY));
    }

    private QuadTree(double minX, double minY, double maxX, double maxY, int level) {
        this(new Bounds(minX, minY, maxX, maxY), level);
    }

    public QuadTree(Bounds bounds) {
        this(bounds, 0);
    }

    private QuadTree(Bounds bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    private void insertAt(double x, double y, T i) {
        // Once children exist, items stays null here and every insert is routed down.
        if (children != null) {    // this is not a leaf node
            // Quadrant index: 0 is low y and low x, 1 is low y and high x, 2 is high y and low x,
            // 3 is high y and high x. A point exactly on a midline goes to the higher side.
            int idx = y < bounds.midY ? x < bounds.midX ? 0 : 1 :
                    x < bounds.midX ? 2 : 3;
            children.get(idx).insertAt(x, y, i);
        } else {    // this is a leaf node
            if (items == null) {
                items = new ArrayList<T>();
            }
            items.add(i);

            // A split happens on the 51st item, and only below depth 40.
            if (items.size() > 50 && depth < 40) {
                split();
            }
        }
    }

    private void collectInRange(Bounds range, Collection<T> results) {

        // Prunes whole subtrees that the range cannot touch.
        if (!bounds.intersects(range)) {
            return;
        }
        if (children != null) {
            for (QuadTree<T> child : children) {
                child.collectInRange(range, results);
            }
        } else if (items != null) {
            // A leaf wholly inside the range is copied without testing each point.
            if (range.contains(bounds)) {
                results.addAll(items);
            } else {
                for (T item : items) {
                    if (range.contains(item.getPoint())) {
                        results.add(item);
                    }
                }
            }
        }
    }

    /**
     * Splits this node into four child quadrants and moves its items into them.
     */
    private void split() {
        // Children are created at depth + 1 so the depth limit still applies.
        children = new ArrayList<>(4);

        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
        children.add(new QuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
        children.add(new QuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));

        List<T> oldItems = items;
        // items must be null before re-inserting. insertAt then sees children and routes each old
        // item into a quadrant instead of back into this list.
        items = null;
        for (T item : oldItems) {
            insertAt(item.getPoint().x, item.getPoint().y, item);
        }
    }

    /**
     * Insert an item.
     */
    public void insert(T item) {
        Point2D point = item.getPoint();

        // Points outside the root bounds are dropped without notice.
        if (bounds.contains(point.x, point.y)) { // this quad contains the item
            insertAt(point.x, point.y, item);
        }
    }

    /**
     * Search for all items within a given bounds.
     */
    public Collection<T> search(Bounds searchBounds) {
        // Returns a new list on every call, empty when nothing matches.
        final List<T> results = new ArrayList<>();
        collectInRange(searchBounds, results);
        return results;
    }

    /**
     * Removes all points from the quadTree
     */
    public void clear() {
        // Dropping children discards every item below them. A leaf keeps its list object but
        // empties it.
        children = null;
        if (items != null) {
            items.clear();
        }
    }
}
