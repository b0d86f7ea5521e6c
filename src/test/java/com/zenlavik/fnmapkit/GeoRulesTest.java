/*
 * Checks the geometry the map kit builds on, each test standing alone with literal inputs. It
 * covers great-circle distance and bearing through GeoUtils, latitude/longitude boxes that may
 * wrap the antimeridian, plain x/y rectangles, the Mercator projection's round trip, and the
 * quadtree's range search before and after a removal. No state is shared between the tests.
 */
package com.zenlavik.fnmapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlavik.fnmapkit.geo.GeoBounds;
import com.zenlavik.fnmapkit.geo.GeoPoint;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;
import com.zenlavik.fnmapkit.projection.MercatorProjection;
import com.zenlavik.fnmapkit.quadtree.QuadTree;

import org.junit.Test;

import java.util.Collection;

/** Rules the map kit rests on: distances, bounds, projection and quadtree queries. */
public class GeoRulesTest {

    @Test
    public void distanceAndBearing() {
        // Every case starts at the origin, so each target differs in one coordinate and the
        // expected bearing is a compass point.
        LatLng2 a = new LatLng2(0, 0);
        // One degree of arc on a sphere of 6,371 km radius is 6,371,000 × π / 180 ≈ 111,195 m; the
        // 1 m tolerance absorbs rounding.
        assertEquals(111195, GeoUtils.distanceMeters(a, new LatLng2(1, 0)), 1);
        assertEquals(90, GeoUtils.initialBearing(a, new LatLng2(0, 1)), 1e-9);
        // due west comes out as -90, inside [-180, 180)
        assertEquals(-90, GeoUtils.initialBearing(a, new LatLng2(0, -1)), 1e-9);
        // Due south gives -180 rather than 180, which pins the closed lower end of the half-open
        // range.
        assertEquals(-180, GeoUtils.initialBearing(a, new LatLng2(-1, 0)), 1e-9);
    }

    @Test
    public void boundsAcrossTheAntimeridian() {
        // The two corners lie 20 degrees apart across longitude 180 but 340 degrees apart the
        // other way, so the builder is expected to pick the short span that wraps.
        LatLngBounds2 bounds = new LatLngBounds2.Builder()
                .include(new LatLng2(-10, 170))
                .include(new LatLng2(10, -170))
                .build();
        // A southwest longitude greater than the northeast one is how a wrapping box shows itself,
        // and contains then accepts both 180 and -175.
        assertEquals(170, bounds.southwest.longitude, 0);
        assertEquals(-170, bounds.northeast.longitude, 0);
        assertTrue(bounds.contains(new LatLng2(0, 180)));
        assertTrue(bounds.contains(new LatLng2(0, -175)));
        assertFalse(bounds.contains(new LatLng2(0, 0)));
        // The centre falls on the antimeridian, which may come out as 180 or -180, hence the
        // absolute value.
        assertEquals(180, Math.abs(bounds.getCenter().longitude), 1e-9);

        LatLngBounds2 plain = new LatLngBounds2.Builder().include(new LatLng2(1, 2)).include(new LatLng2(3, 4)).build();
        // Without wrapping, the centre is the plain midpoint: ((1+3)/2, (2+4)/2) = (2, 3).
        assertEquals(new LatLng2(2, 3), plain.getCenter());
        // Latitude 0 is below the south edge at 1, even though longitude 3 is inside.
        assertFalse(plain.contains(new LatLng2(0, 3)));
    }

    @Test
    public void geoBoundsEdges() {
        // The corner (10, 10) counts as inside, so containment includes the edges, while
        // intersection below needs overlapping area.
        GeoBounds bounds = new GeoBounds(0, 10, 0, 10);
        assertTrue(bounds.containsXY(10, 10));
        // rectangles sharing only an edge do not intersect
        assertFalse(bounds.intersects(new GeoBounds(10, 20, 0, 10)));
        // An overlap of one unit on each axis, from 9 to 10, is enough.
        assertTrue(bounds.intersects(new GeoBounds(9, 20, 9, 20)));
        assertTrue(bounds.containsBounds(bounds));
    }

    @Test
    public void mercatorRoundTrip() {
        // With scale 1, longitude 90 maps to x = (90 + 180) / 360 = 0.75 and the equator to y =
        // 0.5, the middle of the square.
        MercatorProjection projection = new MercatorProjection(1);
        GeoPoint p = projection.toPoint(new LatLng2(0, 90));
        assertEquals(0.75, p.x, 1e-12);
        assertEquals(0.5, p.y, 1e-12);
        // Projecting and then unprojecting an arbitrary point must return it to within 1e-9
        // degrees.
        LatLng2 back = projection.toLatLng(projection.toPoint(new LatLng2(25.03, 121.56)));
        assertEquals(25.03, back.latitude, 1e-9);
        assertEquals(121.56, back.longitude, 1e-9);
    }

    /**
     * A minimal item holding a fixed position, which is all the quadtree needs to place and
     * compare it.
     */
    private static class Item implements QuadTree.Item {
        final GeoPoint point;

        Item(double x, double y) {
            point = new GeoPoint(x, y);
        }

        @Override
        public GeoPoint getPoint() {
            return point;
        }
    }

    @Test
    public void quadTreeSearchAfterSplitAndRemove() {
        QuadTree<Item> tree = new QuadTree<>(0, 1, 0, 1);
        Item inside = null;
        // One hundred points on the diagonal are far more than one node holds, so the tree must
        // split before searching; item 30 is kept to check removal.
        for (int i = 0; i < 100; i++) {
            Item item = new Item(i / 100.0, i / 100.0);
            tree.insert(item);
            if (i == 30) {
                inside = item;
            }
        }
        tree.insert(new Item(2, 2)); // outside: ignored
        Collection<Item> found = tree.search(new GeoBounds(0.25, 0.35, 0.25, 0.35));
        // The box from 0.25 to 0.35 takes i = 25 through 35 with both ends included, which is 11
        // items.
        assertEquals(11, found.size());
        assertTrue(found.contains(inside));
        assertTrue(tree.remove(inside));
        assertFalse(tree.search(new GeoBounds(0.25, 0.35, 0.25, 0.35)).contains(inside));
        // The point at (2, 2) lies outside the root box and was never stored, so a box covering
        // everything finds the 100 diagonal points less the removed one.
        assertEquals(100 - 1, tree.search(new GeoBounds(-1, 3, -1, 3)).size());
    }
}
