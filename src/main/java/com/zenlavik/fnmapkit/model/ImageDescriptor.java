/*
 * Holds one bitmap and converts it into whichever descriptor type a provider asks for, at the
 * moment of use, so model code needs no provider import.
 */
package com.zenlavik.fnmapkit.model;

import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;

/**
 * A marker or overlay image, turned into the provider's own descriptor type when it is drawn: the
 * provider's factory class is asked by reflection for {@code fromBitmap(Bitmap)}, as
 * CameraUpdateBuilder does for camera updates.
 */
public final class ImageDescriptor {
    private final Bitmap bitmap;

    /**
     * Package-private, so descriptors are only created inside this package, such as through
     * BitmapDescriptorFactory2.
     */
    ImageDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the provider's descriptor, or null when the factory has no such method.
     */
    public <T> T resolve(Class<?> factoryClass, Class<T> type) {
        try {
            // invoke gets null as its receiver because fromBitmap is called as a static method. A
            // result of another type makes cast throw ClassCastException, which none of the
            // catches below handle.
            return type.cast(factoryClass.getMethod("fromBitmap", Bitmap.class).invoke(null, bitmap));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Reached after any of the three reflection failures, each of which is printed and
        // otherwise ignored.
        return null;
    }
}
