package com.valsaro.metrorbt.jobs;

import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Play services' part of a map, which does not run under Robolectric: the map object that
 * OnMapReadyCallback.onMapReady hands over (it draws nothing, and keeps the markers put on it)
 * and the factories MapsInitializer sets up.
 */
final class PlayServicesMap {
    final List<LatLng> markers = new ArrayList<>();

    /** A map as Play services would give the app, after setting up the factories the map's drawing calls. */
    GoogleMap newMap() {
        BitmapDescriptorFactory.zza(service(zze.class));
        CameraUpdateFactory.zza(service(ICameraUpdateFactoryDelegate.class));
        return new GoogleMap(service(IGoogleMapDelegate.class));
    }

    /** A service object whose calls succeed: objects it hands back are services too, numbers 0. */
    @SuppressWarnings("unchecked")
    private <T> T service(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("addMarker") && args[0] instanceof MarkerOptions) markers.add(((MarkerOptions) args[0]).getPosition());
            Class<?> r = method.getReturnType();
            if (r == boolean.class) return false;
            if (r == int.class || r == long.class || r == float.class || r == double.class) return r == int.class ? 0 : r == long.class ? 0L : r == float.class ? 0f : 0d;
            if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
            if (method.getName().equals("equals")) return proxy == args[0];
            return r.isInterface() ? service(r) : null;
        });
    }
}
