// Stand-in for the Google Maps SDK (Play services), which cannot run here: it draws nothing and
// keeps what the app gives it, so that a run can read it and act as a user does on the map.
// The controls it switches are not drawn, so it keeps nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setZoomGesturesEnabled(boolean enabled) {}
    public void setCompassEnabled(boolean enabled) {}
    public void setAllGesturesEnabled(boolean enabled) {}
    public void setMapToolbarEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
}
