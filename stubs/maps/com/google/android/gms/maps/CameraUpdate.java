// Stand-in for the Google Maps SDK (Play services), which cannot run here: it draws nothing and
// keeps what the app gives it, so that a run can read it and act as a user does on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    public final LatLng target;
    /** NaN when the update keeps the zoom. */
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
