/*
 * Guides the user to one destination point of a route. It reads the route and point from a JSON
 * intent extra, counts down until the start time, then shows the distance and an arrow toward the
 * point on a hybrid map. Three java.util.Timer instances drive it, and each posts its work to the
 * UI thread. One is a one-second countdown that lasts until the screen is destroyed; the other two
 * are a two-second poll of the newest last known location and a five-second upload of the
 * position, which are created in onResume, cancelled in onPause and first fire only after the
 * countdown's time left. A fix closer than 10 metres, or a cached flag set by an earlier arrival,
 * sends a request whose answer opens the next screen; every server call is built in the shared
 * myhp field, run by MyReqTask and dispatched by function name in MyReturn.
 */
package ua.in.starcity.losttreasure;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives map, location provider and sensor callbacks itself; only the map and sensor callbacks
 * do work, since positions come from polling in getlocation.
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
public class RoadGoAct extends FragmentActivity implements OnMapReadyCallback,
        LocationListener, SensorEventListener {

    /**
     * Alias of the activity, used as a Context by the anonymous listeners and the inner tasks.
     */
    Context context = this;
    GoogleMap mMap;
    /**
     * Request being built; each call site replaces it, and MyReqTask copies it at creation so each
     * task keeps its own connection.
     */
    MyHttpURLConnect myhp;

    /**
     * delay is in milliseconds and timeover in seconds left before the start; the two intervals
     * are the location poll and upload periods in milliseconds.
     */
    long delay = 0, timeover = 0, intervalgetlocation = 2000, intervalupdatebd = 5000;

    Location location;

    Button backloginbtn;
    TextView distancetv, timestarttv, roadnametv;
    ImageView historymenuimg, strelkaimg;

    /**
     * The last pair is the position last sent by updatebd; it starts at 0.0 like latitude and
     * longitude, so nothing is sent before the first fix. The destination pair comes from the
     * intent JSON.
     */
    double latitudelast, longitudelast, latitudedestination, longitudedestination;
    /**
     * Last fix handled by getlocation_update; a fix with the same coordinates is skipped.
     */
    double latitude, longitude;

    int DEFAULT_ZOOM = 17;
    /**
     * angle is the bearing to the point in degrees from north, -180 to 180, and lastAngle is where
     * the arrow animation last ended. sensor is 1 when an orientation sensor exists; warningGPS is
     * 1 when the network fix was chosen.
     */
    int lastAngle = 0, angle, destinationread, roadid, destinationnumber, warningGPS, userid, sensor = 0;

    String response, timestartstr, roadnamestr;


    /**
     * A null timer means it is not scheduled; onResume and onPause rely on that to avoid
     * scheduling twice.
     */
    Timer timergetlocation = null, timerdoroad = null, timerupdatebd = null;
    /**
     * String key-value store also read by other screens; numbers go in and come out as text.
     */
    MyCacheMemory mycache = new MyCacheMemory(context);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.roadgo);

        roadnametv = this.findViewById(R.id.roadnametv);
        historymenuimg = this.findViewById(R.id.historymenuimg);
        timestarttv = this.findViewById(R.id.timestarttv);
        strelkaimg = this.findViewById(R.id.strelkaimg);
        distancetv = this.findViewById(R.id.distancetv);
        backloginbtn = this.findViewById(R.id.backloginbtn);

        // A missing key gives 0; a stored value that is not a number makes parseInt throw.
        userid = Integer.parseInt(mycache.read("userid", "0"));

        mycache.write("questid", "0");

        // The point of the road this screen leads to; it is sent with every arrival and history
        // request.
        destinationnumber = Integer.parseInt(mycache.read("destinationnumber", "0"));

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        //Проверка датчиков телефона
        List<Sensor> listSensor = mSensorManager.getSensorList(Sensor.TYPE_ALL);

        for (int i = 0; i < listSensor.size(); i++) {
            // The flag is set for an orientation sensor, the one onResume listens to. When it is
            // set, the location update leaves the arrow alone and onSensorChanged drives it.
            if (listSensor.get(i).getType() == Sensor.TYPE_ORIENTATION) {
                sensor = 1;
            }
        }

        //Исходные данные
        response = getIntent().getStringExtra("response");
        // Any failure in parsing is swallowed and leaves the remaining fields at their defaults: a
        // null name, a destination of 0.0, 0.0 and a timeover of 0, which shows the arrow at once.
        try {
            assert response != null;

            JSONObject json = new JSONObject(response);

            roadid = json.getInt("roadid");

            // Cached right after it is read, so it is stored even if a later key is missing.
            mycache.write("roadid", String.valueOf(roadid));
            roadnamestr = json.getString("roadname");
            // getString also turns JSON numbers into text, so the coordinates may arrive as
            // numbers or strings.
            latitudedestination = Double.parseDouble(json.getString("latitude"));
            longitudedestination = Double.parseDouble(json.getString("longitude"));

            timestartstr = json.getString("timestart");
            // Seconds still to wait before the route starts; zero means it has started.
            timeover = json.getLong("timeover");
        } catch (Exception ignored) {
        }

        roadnametv.setText(roadnamestr);

        delay = timeover * 1000;

        // No wait: the countdown text is hidden and the arrow shown straight away; UpdateTimeOver
        // makes the same switch later when a wait runs out.
        if (delay == 0) {
            timestarttv.setVisibility(View.GONE);
            strelkaimg.setVisibility(View.VISIBLE);
        }

        // onResume has not run yet, so timergetlocation is still null here and the one-second
        // countdown starts whenever time is left; its first tick comes at once.
        if (timeover > 0) {
            if (timergetlocation == null) {
                timerdoroad = new Timer();
                timerdoroad.schedule(new DoRoadTimerTask(), 0, 1000);
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        assert mapFragment != null;
        // onMapReady is called later on the main thread; until then mMap stays null.
        mapFragment.getMapAsync(this);

        // Asks the server for the history text of the current point; MyReturn opens it when the
        // result is 1.
        historymenuimg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "historydestinationread");
                myhp.add("roadid", String.valueOf(roadid));
                myhp.add("destinationnumber", String.valueOf(destinationnumber));
                new MyReqTask().execute("historydestinationread");
            }
        });

        // Opens the login screen without finishing this one.
        backloginbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, LoginAct.class));
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause cancels and nulls these timers, and each resume recreates them. The countdown
        // timer keeps running meanwhile, so the first read waits only for what is left of it.
        delay = Math.max(timeover, 0) * 1000;
        // Timer.schedule rejects a negative delay, and timeover ends at -1, hence the clamp above.
        // Example: with 30 seconds left the first location read comes at 31000 ms and then every
        // 2000 ms, and the first upload at 32000 ms and then every 5000 ms, one second after the
        // first read.
        if (timergetlocation == null) {
            timergetlocation = new Timer();
            timergetlocation.schedule(new TimerGetLocationStart(), delay + 1000, intervalgetlocation);
        }

        if (timerupdatebd == null) {
            timerupdatebd = new Timer();
            timerupdatebd.schedule(new TimerUpdateBDStart(), delay + 2000, intervalupdatebd);
        }

        // Set to 1 by getlocation_update on arrival; while it stays set, the arrival request is
        // sent again on each resume.
        destinationread = Integer.parseInt(mycache.read("destinationread", "0"));

        if (destinationread == 1) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "destinationread");
            myhp.add("destinationnumber", String.valueOf(destinationnumber));
            myhp.add("roadid", String.valueOf(roadid));
            new MyReqTask().execute("destinationread");
        }

        //Управление сенсорами
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (timergetlocation != null) {
            timergetlocation.cancel();
            timergetlocation = null;
        }

        if (timerupdatebd != null) {
            timerupdatebd.cancel();
            timerupdatebd = null;
        }
        // Stops orientation events while the screen is not visible; onResume registers again.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown keeps running while paused; it ends with the screen.
        if (timerdoroad != null) {
            timerdoroad.cancel();
        }
    }

    /**
     * Turns seconds into days and h:m:s text, leaving out leading zero units. Examples: 45 gives
     * 45, 125 gives 02:05, 3725 gives 01:02:05, and 90061 gives one day followed by 01:01:01. A
     * null argument would throw on unboxing.
     */
    private String myformattime(Long sectime) {
        long days = sectime / 86400;
        long hours = (sectime % 86400) / 3600;
        long minutes = (sectime % 3600) / 60;
        long seconds = (sectime % 60);
        String hourspre = "", minutespre = "", secondspre = "";
        if (hours < 10) {
            hourspre = "0";
        }
        if (minutes < 10) {
            minutespre = "0";
        }
        if (seconds < 10) {
            secondspre = "0";
        }
        String formattimestr;
        if (days == 0) {
            if (hours == 0) {
                if (minutes == 0) {
                    formattimestr = String.valueOf(seconds);
                } else {
                    formattimestr = minutespre + minutes + ":" + secondspre + seconds;
                }
            } else {
                formattimestr = hourspre + hours + ":" + minutespre + minutes + ":" + secondspre + seconds;
            }
        } else {
            formattimestr = days + "дн. " + hourspre + hours + ":" + minutespre + minutes + ":" + secondspre + seconds;
        }
        return formattimestr;
    }

    @SuppressLint("DefaultLocale")
    private void getlocation_update() {
        // Shown on every poll that picked the network fix, so every two seconds, before the
        // unchanged-position check.
        if (warningGPS == 1) {
            Toast.makeText(getApplicationContext(),
                    "Нет данных GPS!\n(неточное местоположение)",
                    Toast.LENGTH_SHORT).show();
        }

        // Only a changed fix is processed; otherwise distance, arrow and camera stay as they are.
        if (latitude != location.getLatitude() || longitude != location.getLongitude()) {

            latitude = location.getLatitude();
            longitude = location.getLongitude();

            // Truncated to whole metres, so 9.9 m counts as 9 and arrives, while 10.5 m counts as
            // 10 and does not.
            int dist = (int) distance_in_meter(latitude, longitude, latitudedestination,
                    longitudedestination);

            distancetv.setText(dist + " м");

            // Arrival: the flag is cached for onResume and the request is sent; while the user
            // stays in range it is sent again on each changed fix.
            if (dist < 10) {
                mycache.write("destinationread", "1");

                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "destinationread");
                myhp.add("destinationnumber", String.valueOf(destinationnumber));
                myhp.add("roadid", String.valueOf(roadid));
                new MyReqTask().execute("destinationread");
            }

            double difflong = (longitudedestination - longitude);
            double difflat = (latitudedestination - latitude);
            // East-west degrees shrink with latitude, so the longitude difference is scaled by its
            // cosine to match latitude degrees. atan2(east, north) gives a bearing clockwise from
            // north: a point due east gives 90, due west -90 and due south 180.
            float dlong = (float) (Math.cos((latitude) * (Math.PI / 180)) * difflong);
            float dlat = (float) difflat;
            angle = (int) Math.toDegrees(Math.atan2(dlong, dlat));

            // Without an orientation sensor the arrow shows the bearing on screen directly; with
            // one, onSensorChanged turns it using this angle.
            if (sensor == 0) {
                int angle2 = angle;
                //Управляем стрелкой чтобы всегда крутилась и не испугали пользователей большим
                //углом, чтобы шла "По стрелке, а не против нее"
                int graduspovorot = (lastAngle - angle);
                // Example: lastAngle 170 and angle -170 differ by 340, so the target becomes 190
                // and the arrow turns 20 degrees forward instead of 340 back.
                if (graduspovorot < -180) {
                    angle2 -= 360;
                }
                if (graduspovorot > 180) {
                    angle2 += 360;
                }

                // This RotateAnimation constructor takes the pivot in pixels, so half the width
                // and height spin the arrow about its centre.
                float pivotX = strelkaimg.getWidth() >> 1;
                float pivotY = strelkaimg.getHeight() >> 1;

                Animation animation = new RotateAnimation(
                        lastAngle, angle2, pivotX, pivotY);

                // The unadjusted angle is stored, so the next difference is again taken between
                // two values in the -180 to 180 range.
                lastAngle = angle;

                animation.setDuration(1000);
                // The animation does not change the view itself; fill-after keeps the drawn arrow
                // at its final angle.
                animation.setFillAfter(true);
                strelkaimg.startAnimation(animation);
            }

            // A fix can come before onMapReady; the camera then follows from the next one.
            if (mMap != null) mMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
    }

    /**
     * Positions come from getLastKnownLocation polling in getlocation, so this and the other
     * provider callbacks do nothing.
     */
    @SuppressLint("Override")
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Haversine distance in metres with an earth radius taken at the two latitudes; the order of
     * the points does not matter, as each difference only enters through a squared sine. Example:
     * 0.001 degrees of latitude apart at the equator gives dLat of about 1.745e-5 radians and
     * about 111 m.
     */
    private static double distance_in_meter(double lat1, double long1, double lat2, double long2) {
        double R = radius_earth(lat1, lat2);
        double dLat = (lat1 - lat2) * Math.PI / 180;
        double dLon = (long1 - long2) * Math.PI / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians; for a between 0 and 1 this atan2 form equals 2
        // asin(sqrt a).
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Radius from the equatorial (a) and polar (b) radii in metres at the mean latitude latsr of
     * the two points, in radians. At the equator the result is exactly a, 6378137.
     */
    private static Double radius_earth(double phi, double lambda) {
        double a = 6378137;
        double b = 6356752;
        double latsr = (phi + lambda) / 2 * Math.PI / 180;

        // Geocentric radius formula; at a pole the cosine is 0 and the result reduces to b,
        // 6356752.
        return Math.sqrt((Math.pow((Math.pow(a, 2) * Math.cos(latsr)), 2) + Math.pow((Math.pow(b, 2) * Math.sin(latsr)), 2)) /
                (Math.pow((a * Math.cos(latsr)), 2) + Math.pow((b * Math.sin(latsr)), 2)));
    }

    /**
     * Opens this app's page in system settings, addressed by a package URI, so the user can grant
     * location access; this screen pauses while settings are open, so onPause stops the polling
     * timers.
     */
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appSettingsIntent.setData(uri);
        startActivityForResult(appSettingsIntent, 0);
    }

    private void getlocation() {

        /*Определяем от куда брать координаты: GPS or Internet*/
        @SuppressLint("ServiceCast") LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        assert locationManager != null;
        boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Runs every two seconds from TimerGetLocationStart; with both providers off it only shows
        // a toast.
        if ((locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) || isNetworkEnable) {

            // Either fine or coarse permission is enough; with neither, the user is sent to
            // settings and this poll ends.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this,
                        "Разрешите доступ приложению к Местоположению!",
                        Toast.LENGTH_LONG).show();

                openApplicationSettings();

                return;
            }
            Location locationNET = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); // локация из интернета
            Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); // локация из GPS

            // A missing fix counts as time 0, so a provider with a fix wins over one without.
            long NETLocationTime = 0, GPSLocationTime = 0;

            if (null != locationNET) {
                NETLocationTime = locationNET.getTime(); // получаем время, когда была определена локация через интернет
            }

            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime(); // получаем время, когда была определена локация через GPS
            }

            // The strictly newer fix wins; a tie, including both missing, picks network and sets
            // the warning. Example: GPS at 1000 ms and network at 1500 ms choose network.
            if (0 < GPSLocationTime - NETLocationTime) {
                location = locationGPS;
                warningGPS = 0;
            } else {
                location = locationNET;
                warningGPS = 1;
            }

            // The field is overwritten on every poll, so with no fix from either provider it
            // becomes null and the update is skipped.
            if (location != null) {

                getlocation_update();
            } else {
                Toast.makeText(this,
                        "Включите GPS! Нет данных!",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    "Включите интернет и GPS!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the position at most every five seconds and only when it moved since the last send;
     * the stored pair is updated before the request, so the same spot is not sent again even if
     * this request fails.
     */
    private void updatebd() {

        if (latitudelast != latitude || longitudelast != longitude) {
            latitudelast = latitude;
            longitudelast = longitude;

            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "updatebd");
            myhp.add("userid", String.valueOf(userid));
            myhp.add("roadid", String.valueOf(roadid));
            myhp.add("latitude", String.valueOf(latitude));
            myhp.add("longitude", String.valueOf(longitude));
            // MyReturn does nothing with this answer apart from the error toast on result 0.
            new MyReqTask().execute("updatebd");
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Hybrid imagery with zoom controls, compass, all gestures and the map toolbar.
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // setMyLocationEnabled throws a SecurityException without a location permission, so the
        // location layer and its button are turned on only when one is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(this,
                    "Разрешите доступ приложению к Местоположению!",
                    Toast.LENGTH_LONG).show();

            openApplicationSettings();

        } else {

            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        // The camera starts on the point; only the location layer needs the permission.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudedestination, longitudedestination),
                DEFAULT_ZOOM));
    }

    private void UpdateTimeOver() {

        // Called once per second on the UI thread. Example: timeover 3 shows 2, 1 and 0 on the
        // first three ticks; the fourth takes it to -1 and swaps the countdown for the arrow.
        timeover = timeover - 1;

        if (timeover < 0) {

            // The null check makes the switch run once; a tick posted before the cancel finds the
            // field null and only lowers timeover further.
            if (timerdoroad != null) {

                timerdoroad.cancel();
                timerdoroad = null;

                timestarttv.setVisibility(View.GONE);
                strelkaimg.setVisibility(View.VISIBLE);
            }
        } else {

            // Shows the start time as received and the remaining time formatted by myformattime.
            timestarttv.setText("Начало квеста: " + timestartstr
                    + "\nОсталось: " + myformattime(timeover));
        }
    }

    //Управление азимутом телефона стрелкой
    private SensorManager mSensorManager;

    /**
     * Turns the arrow by the difference between the bearing and the phone's heading; values[0] of
     * an orientation event is the azimuth, 0 to 360 degrees clockwise from magnetic north.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        //Ловит сигнал и сравнивает
        int degree = Math.round(event.values[0]);
        // Example: the point due east, bearing 90, with the phone facing east, azimuth 90, gives
        // 0, so the arrow points straight up.
        int anglepre = angle - degree;
        int angle2 = anglepre;
        // Example: lastAngle 10 and anglepre -350 differ by 360, so the target becomes 10 and the
        // arrow stays still, as both mean the same direction.
        int graduspovorot = lastAngle - anglepre;
        //Управляем стрелкой чтобы всегда крутилась и не испугали пользователей большим
        // углом, чтобы шла "По стрелке, а не против нее"
        if (graduspovorot < -180) {
            angle2 -= 360;
        }
        if (graduspovorot > 180) {
            angle2 += 360;
        }

        float pivotX = strelkaimg.getWidth() >> 1;
        float pivotY = strelkaimg.getHeight() >> 1;

        Animation animation = new RotateAnimation(
                lastAngle, angle2, pivotX, pivotY);
        animation.setDuration(500);
        animation.setFillAfter(true);

        strelkaimg.startAnimation(animation);

        // Unlike the GPS path, the adjusted angle is stored, since it is where this animation ends
        // and the next one starts from it.
        lastAngle = angle2;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Runs one server request: onPreExecute shows the dialog on the UI thread, doInBackground
     * calls query off it, and onPostExecute closes the dialog and hands the result to MyReturn on
     * the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    //Работа со сторонним потоком
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = RoadGoAct.this.myhp;
        @Override
        protected HashMap<String, String> doInBackground(String... strings) {

            HashMap<String, String> hmans = new HashMap<>();
            // The function name given to execute, which MyReturn uses to route the answer.
            hmans.put("function", strings[0]);
            // myhp is the task's own, taken from the field when the task was created.
            hmans.put("query", myhp.query());
            return hmans;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            myhp.MyDialogStop();
            MyReturn(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myhp.MyDialogStart();
        }
    }

    //Обработчик событий
    private void MyReturn(HashMap<String, String> hmret) {
        // Nothing happens when either entry is missing; text that is not JSON or lacks a result
        // key shows the error toast.
        String jsonres, function;

        jsonres = hmret.get("query");
        function = hmret.get("function");

        if (function != null && jsonres != null) {
            try {
                JSONObject json_data = new JSONObject(jsonres);
                int result = json_data.getInt("result");

                // Result 0 is a server error for any function, and for an arrival check it also
                // turns the road name red; no switch branch handles 0, so only the toast follows.
                if (result == 0) {

                    if (function.equals("destinationread")) {
                        roadnametv.setTextColor(Color.argb(255, 200, 0, 0));
                    }
                    Toast.makeText(getApplicationContext(),
                            getResources().getText(R.string.errorotvet),
                            Toast.LENGTH_LONG).show();
                }

                switch (function) {
                    case "destinationread":

                        // 1 opens the point's text and 2 the finish screen; both get the raw JSON
                        // as their response extra.
                        if (result == 1) {
                            Intent intent = new Intent(context, DestinationReadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }

                        if (result == 2) {
                            Intent intent = new Intent(context, DestinationFinishAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;

                    case "updatebd":
                        //Пока ничего
                        break;

                    case "historydestinationread":
                        if (result == 1) {
                            Intent intent = new Intent(context, HistoryDestinationReadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;

                    // An unknown function name is shown together with the raw answer.
                    default:
                        Toast.makeText(getApplicationContext(),
                                getResources().getText(R.string.errorfunction1) + function +
                                        getResources().getText(R.string.errorfunction2) + jsonres,
                                Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ignored) {
                Toast.makeText(getApplicationContext(),
                        getResources().getText(R.string.errorotvet),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each timer task posts its work to the UI thread, so views and fields are touched only from
     * the main thread.
     */
    class TimerGetLocationStart extends TimerTask {
        public void run() {

            RoadGoAct.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getlocation();
                }
            });
        }
    }

    /**
     * Upload tick, every five seconds after its first run.
     */
    class TimerUpdateBDStart extends TimerTask {
        public void run() {

            RoadGoAct.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updatebd();
                }
            });
        }
    }

    /**
     * Countdown tick, once per second until UpdateTimeOver or onDestroy cancels it.
     */
    class DoRoadTimerTask extends TimerTask {
        public void run() {

            RoadGoAct.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    UpdateTimeOver();
                }
            });
        }
    }
}
