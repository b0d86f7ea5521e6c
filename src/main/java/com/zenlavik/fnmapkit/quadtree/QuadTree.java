/*
 * Spatial index that keeps items by their point, storing them in a set at a leaf until the leaf
 * holds more than 50 and then splitting it into four quadrants, up to depth 40. insert and remove
 * route a point by comparing it with each node's centre, so remove must see the same point the
 * item had when it was inserted. search visits only nodes whose bounds meet the range. insert and
 * remove silently ignore points outside the root bounds.
 */
package com.zenlavik.fnmapkit.quadtree;

import com.zenlavik.fnmapkit.geo.GeoBounds;
import com.zenlavik.fnmapkit.geo.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QuadTree<T extends QuadTree.Item> {
    /**
     * A leaf splits once it holds more than this many items, unless it is at MAX_DEPTH; leaves at
     * that depth grow without limit, which also stops endless splitting when many items share one
     * point.
     */
    private static final int MAX_ITEMS = 50;

    private static final int MAX_DEPTH = 40;

    public interface Item {
        GeoPoint getPoint();
    }

    private final GeoBounds bounds;
    /**
     * Items of a leaf: null until the first insert and set back to null by split, so only leaves
     * hold items.
     */
    private Set<T> items;
    private final int depth;
    /**
     * Null for a leaf, otherwise four children: index 0 for x and y below the centre, 1 for x at
     * or above and y below, 2 for x below and y at or above, 3 for both at or above.
     */
    private List<QuadTree<T>> children = null;

    public QuadTree(double minX, double maxX, double minY, double maxY) {
        this(new GeoBounds(minX, maxX, minY, maxY));
    }

    private QuadTree(double minX, double maxX, double minY, double maxY, int depth) {
        this(new GeoBounds(minX, maxX, minY, maxY), depth);
    }

    public QuadTree(GeoBounds bounds) {
        this(bounds, 0);
    }

    private QuadTree(GeoBounds bounds, int depth) {
        this.bounds = bounds;
        this.depth = depth;
    }

    /**
     * Drops all children and empties this node's set, so the tree becomes a single empty leaf
     * again.
     */
    public void clear() {
        children = null;
        if (items != null) {
            items.clear();
        }
    }

    public void insert(T item) {
        // check bounds:
        GeoPoint p = item.getPoint();
        if (this.bounds.containsXY(p.x, p.y)) {
            insertAt(p.x, p.y, item);
        }
    }

    private void insertAt(double x, double y, T item) {
        if (this.children != null) {
            // A point exactly on a centre line goes to the higher-index child; removeAt uses the
            // same comparisons, so it finds the item again.
            if (y < bounds.centerY) {
                if (x < bounds.centerX) {
                    this.children.get(0).insertAt(x, y, item);
                } else {
                    this.children.get(1).insertAt(x, y, item);
                }
            } else {
                if (x < bounds.centerX) {
                    this.children.get(2).insertAt(x, y, item);
                } else {
                    this.children.get(3).insertAt(x, y, item);
                }
            }
            return;
        }

        if (items == null) {
            items = new HashSet<T>();
        }

        items.add(item);

        // Example: the 51st item added to a depth-0 leaf triggers split, which redistributes all
        // 51 items into the children.
        if (items.size() > MAX_ITEMS && depth < MAX_DEPTH) {
            split();
        }
    }

    public boolean remove(T item) {
        GeoPoint p = item.getPoint();
        if (this.bounds.containsXY(p.x, p.y)) {
            return removeAt(p.x, p.y, item);
        }
        return false;
    }

    private boolean removeAt(double x, double y, T item) {
        if (this.children != null) {
            if (y < bounds.centerY) {
                if (x < bounds.centerX) {
                    return this.children.get(0).removeAt(x, y, item);
                } else {
                    return this.children.get(1).removeAt(x, y, item);
                }
            } else {
                if (x < bounds.centerX) {
                    return this.children.get(2).removeAt(x, y, item);
                } else {
                    return this.children.get(3).removeAt(x, y, item);
                }
            }
        }
        if (items == null) {
            return false;
        }
        // Lookup uses T's equals and hashCode, because items is a HashSet; empty leaves are left
        // in place and children are never merged back.
        return items.remove(item);
    }

    public Collection<T> search(GeoBounds range) {
        List<T> results = new ArrayList<T>();
        collectIn(range, results);
        return results;
    }

    private void collectIn(GeoBounds range, Collection<T> results) {
        /* terminate early if range does not overlap bounds */
        if (!bounds.intersects(range))
            return;

        if (children != null) {
            for (QuadTree<T> quad : children) {
                quad.collectIn(range, results);
            }
        } else if (items != null) {
            // When the range covers the whole leaf, every item is added without testing each
            // point.
            if (range.containsBounds(bounds)) {
                results.addAll(items);
            } else {
                for (T item : items) {
                    if (range.containsPoint(item.getPoint()))
                        results.add(item);
                }
            }
        }
    }

    private void split() {
        children = new ArrayList<QuadTree<T>>(4);
        children.add(new QuadTree<T>(bounds.left,  bounds.centerX, bounds.top,    bounds.centerY, depth + 1));
        children.add(new QuadTree<T>(bounds.centerX,  bounds.right,  bounds.top,    bounds.centerY, depth + 1));
        children.add(new QuadTree<T>(bounds.left,  bounds.centerX, bounds.centerY, bounds.bottom, depth + 1));
        children.add(new QuadTree<T>(bounds.centerX,  bounds.right,  bounds.centerY, bounds.bottom, depth + 1));

        // items is set to null before reinserting, so insertAt sees the new children and forwards
        // each item down instead of adding it back here; a child that receives too many items
        // splits in turn.
        Set<T> oldNodes = items;
        items = null;
        for (T item : oldNodes) {
            insertAt(item.getPoint().x, item.getPoint().y, item);
        }
    }
}
