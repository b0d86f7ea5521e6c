/*
 * Defers building a map SDK camera update until the platform is known. A from* method stores a
 * CameraFactory closure over portable model values. Later, resolve makes a helper instance bound
 * to the platform's factory class and runs the closure. The closure turns the values into platform
 * objects through the Resolver, reflectively calls a static method such as newLatLngZoom, and the
 * result is cached under the requested return type. Reflection failures print a stack trace and
 * yield null.
 */
package com.zenlavik.fnmapkit;

import com.zenlavik.fnmapkit.model.CameraState;
import com.zenlavik.fnmapkit.model.LatLng2;
import com.zenlavik.fnmapkit.model.LatLngBounds2;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Camera update builder.
 */
public final class CameraUpdateBuilder {

    /**
     * Set only on the helper instances that resolve creates; the instance handed to callers keeps
     * this null and uses its cache instead.
     */
    private Class<?> factoryClass;
    /**
     * Null until a from* method runs; each call replaces the previous closure, so the last one
     * wins.
     */
    private CameraFactory factory;
    /**
     * Keyed by return type; it also holds null results, so a failed creation is not retried.
     */
    private HashMap<Class<?>, Object> cache;

    CameraUpdateBuilder() {
        cache = new HashMap<>();
    }

    private CameraUpdateBuilder(Class<?> factoryClass) {
        this.factoryClass = factoryClass;
    }

    private Object createCameraPosition(Object cameraPosition) {
        Object update = null;

        try {
            // getMethod matches parameter types exactly, so the static method must take the
            // argument's runtime class, and invoke with a null receiver requires it to be static.
            // A null from the Resolver makes getClass throw NullPointerException, which these
            // catches do not cover.
            update = factoryClass.getMethod("newCameraPosition", cameraPosition.getClass()).invoke(null, cameraPosition);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return update;
    }

    private Object createLatLngZoom(Object latLng, float zoom) {
        Object update = null;

        try {
            // float.class selects a primitive float parameter; invoke unboxes the boxed zoom.
            update = factoryClass.getMethod("newLatLngZoom", new Class<?>[]{latLng.getClass(), float.class}).invoke(null, latLng, zoom);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return update;
    }

    private Object createLatLngBounds(Object bounds, int padding) {
        Object update = null;

        try {
            update = factoryClass.getMethod("newLatLngBounds", new Class<?>[]{bounds.getClass(), int.class}).invoke(null, bounds, padding);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return update;
    }

    private Object createLatLng(Object object) {
        Object update = null;

        try {
            update = factoryClass.getMethod("newLatLng", object.getClass()).invoke(null, object);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return update;
    }

    /**
     * Resolve the camera update object. A created result is cached per return type, null included.
     */
    public <T> T resolve(Class<?> factoryClass, Class<T> returnType, Resolver resolver) {
        CameraUpdateBuilder builder = new CameraUpdateBuilder(factoryClass);
        Object cameraUpdate;
        // On a hit, factoryClass and resolver are ignored, so the first resolve for a return type
        // fixes the result; a later call with another factory class still gets the cached object.
        if (cache.containsKey(returnType)) {
            cameraUpdate = cache.get(returnType);
        } else if (factory != null) {
            cameraUpdate = factory.create(builder, resolver);
            cache.put(returnType, cameraUpdate);
        } else {
            // If no from* method was called, null is returned and nothing is cached.
            cameraUpdate = null;
        }
        if (cameraUpdate != null) {
            // cast throws ClassCastException if the factory method's result is not a returnType.
            return returnType.cast(cameraUpdate);
        } else {
            return null;
        }
    }

    /**
     * Builder from camera state.
     */
    void fromCameraPosition(final CameraState cameraState) {
        factory = new CameraFactory() {
            @Override
            public Object create(CameraUpdateBuilder builder, Resolver resolver) {
                return builder.createCameraPosition(resolver.resolve(cameraState));
            }
        };
    }

    /**
     * Builder from latLng.
     */
    void fromLatLng(final LatLng2 latLng) {
        factory = new CameraFactory() {
            @Override
            public Object create(CameraUpdateBuilder builder, Resolver resolver) {
                return builder.createLatLng(resolver.resolve(latLng));
            }
        };
    }

    /**
     * Builder from latLng and zoom.
     */
    void fromLatLngZoom(final LatLng2 latLng, final float zoom) {
        factory = new CameraFactory() {
            @Override
            public Object create(CameraUpdateBuilder builder, Resolver resolver) {
                return builder.createLatLngZoom(resolver.resolve(latLng), zoom);
            }
        };
    }

    /**
     * Builder from LatLng bounds and padding.
     */
    void fromLatLngBounds(final LatLngBounds2 bounds, final int padding) {
        factory = new CameraFactory() {
            @Override
            public Object create(CameraUpdateBuilder builder, Resolver resolver) {
                return builder.createLatLngBounds(resolver.resolve(bounds), padding);
            }
        };
    }

    private interface CameraFactory {
        Object create(CameraUpdateBuilder builder, Resolver resolver);
    }

    /**
     * Converts each portable model type into the platform's own object; the overload is chosen at
     * compile time from the declared type of the captured value.
     */
    public interface Resolver {
        Object resolve(CameraState cameraState);

        Object resolve(LatLng2 latLng2);

        Object resolve(LatLngBounds2 bounds);
    }
}
