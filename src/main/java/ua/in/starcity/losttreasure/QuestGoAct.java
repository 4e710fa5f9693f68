/*
 * Shows a live map of quest participants, polled from a server every five seconds while the
 * activity is in the foreground, and lets the user leave the quest or open a history screen. A
 * Timer task hops onto the UI thread, builds a request in the shared myhp field and starts a
 * MyReqTask. The task copies that field when it is constructed, sends the query in the background
 * and hands the reply text to MyReturn. MyReturn parses the JSON: poll replies refill the parallel
 * row arrays and UpdateMarker redraws them, while backquest and history replies open QuestAct or
 * HistoryAct with the raw reply. Every request path must assign myhp before creating its
 * MyReqTask.
 */
package ua.in.starcity.losttreasure;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestGoAct extends FragmentActivity implements OnMapReadyCallback, LocationListener, GoogleMap.OnMarkerClickListener {
    final Context context = this;
    GoogleMap mMap;
    /**
     * Local time zone offset in whole hours, truncated by integer division, so +5:30 is sent as 5.
     * It is computed once, when the activity is created.
     */
    int utcraznica = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000*60*60);
    Timer mTimer = null;
    long delay = 1000; //интервал начального старта таймера
    long updatebd_interval = 1000 * 5; //интервал выполнения таймера

    Button backquestbtn;
    Button historybtn;
    /**
     * Scratch fields for MyReturn. result holds the last reply's status; the others are
     * overwritten for each parsed row before being copied into the arrays below.
     */
    int result;
    int questid;
    String questnamestr;
    int userid;
    int timelast;
    int roadid;
    String latitudetxt;
    String longitudetxt;
    String roadnamestr;

    /**
     * Parallel arrays: index i in every array describes the same row. Only the first ilatlong
     * entries are filled.
     */
    int [] useridarray;
    int [] timelastarray;
    int [] roadidarray;
    String [] latitudearray;
    String [] longitudearray;
    String [] roadnamearray;
    /**
     * Count of filled rows in the arrays. It is reset to 0 before each refill.
     */
    int ilatlong;
    /**
     * 0 until the first non-empty redraw has moved the camera; after that the camera is left where
     * the user puts it.
     */
    int firstn = 0;
    int mydialog = 1;
    TextView questnametv;
    int DEFAULT_ZOOM = 15;
    /**
     * Age in seconds at and above which a marker is drawn at the floor opacity myalpha.
     */
    float timealfahidden = 600;
    float myalpha = 0.4f;

    MyHttpURLConnect myhp;

    /**
     * Marker icons indexed by road colour number. UpdateMarker wraps the index with the array
     * length.
     */
    int[] imgsArray;
    /**
     * Set by UpdateMarker to the arrays it is drawing from, so one redraw works on one consistent
     * set of references.
     */
    int [] roadidarraytemp;
    String [] roadnamearraytemp;
    String [] latitudearraytemp;
    String [] longitudearraytemp;
    int [] useridarraytemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Throws AssertionError if the layout has no map fragment, so the activity never runs
        // without a map. getMapAsync later calls onMapReady on this activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questgo);

        questnametv = findViewById(R.id.questnametv);
        backquestbtn = findViewById(R.id.backquestbtn);
        historybtn = findViewById(R.id.historybtn);

        questid = getIntent().getIntExtra("questid",0);
        questnamestr = getIntent().getStringExtra("questname");

        questnametv.setText(questnamestr);

        roadidarray = null;

        imgsArray = new int[]{
                R.drawable.piplemarker0,
                R.drawable.piplemarker2,
                R.drawable.piplemarker4,
                R.drawable.piplemarker6,
                R.drawable.piplemarker8,
                R.drawable.piplemarker3,
                R.drawable.piplemarker5,
                R.drawable.piplemarker7,
                R.drawable.piplemarker1
        };

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);

        if (mapFragment == null) {
            throw new AssertionError();
        }
        mapFragment.getMapAsync(this);

        // Leaving the quest sends backquest with the quest id and the hour offset. MyReturn opens
        // QuestAct only when the reply's result is 1.
        backquestbtn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               mydialog = 1;
               myhp = new MyHttpURLConnect(context);
               myhp.add("action","backquest");
               myhp.add("questid", String.valueOf(questid));
               myhp.add("utcraznica",String.valueOf(utcraznica));
               new MyReqTask().execute("backquest");
           }
        });

        // Requests the quest-wide history. The per-user history is requested from the marker info
        // window in onMapReady.
        historybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mydialog = 1;
                myhp = new MyHttpURLConnect(context);
                myhp.add("action","history");
                myhp.add("questid", String.valueOf(questid));
                myhp.add("utcraznica",String.valueOf(utcraznica));
                new MyReqTask().execute("history");
            }
        });

    }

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

    @Override
    protected void onResume() {
        // The timer is created only when none is running. onPause cancels it and sets it back to
        // null, so each return to the foreground starts exactly one new polling timer.
        if (mTimer == null) {
            super.onResume();

            mTimer = new Timer();
            MyTimerTask mMyTimerTask = new MyTimerTask();
            //первый запрос через delay, затем каждые updatebd_interval
            mTimer.schedule(mMyTimerTask, delay, updatebd_interval);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling stops polling in the background. Requests already started still finish and
        // are handled by MyReturn.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Opens this app's system details page, where the user can grant the location permission. Used
     * from onMapReady when neither location permission is held.
     */
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appSettingsIntent.setData(uri);
        startActivityForResult(appSettingsIntent, 0);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Kept in a field because UpdateMarker draws on it. Until this runs, mMap is null and
        // UpdateMarker returns early.
        mMap = googleMap;

        /* Установка слушателя на события окна информации маркера */
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Marker titles are built as "userid: roadname > time". Splitting at the first
                // colon only, with limit 2, keeps colons in the time text out of the split, so
                // element 0 is the user id.
                String[] useridgooarray = marker.getTitle().split(":",2);
                mydialog = 1;
                myhp = new MyHttpURLConnect(context);
                myhp.add("action","history");
                myhp.add("questid", String.valueOf(questid));
                myhp.add("userid",useridgooarray[0]);
                myhp.add("utcraznica",String.valueOf(utcraznica));
                new MyReqTask().execute("historyuser");
            }
        });


        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // The toast tells the user to allow geolocation. The method then returns before the
        // my-location layer is enabled; map setup above has already been applied.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0443\u043f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044e \u043a \u0413\u0435\u043e\u043b\u043e\u043a\u0430\u0446\u0438\u0438!", Toast.LENGTH_SHORT).show();
            openApplicationSettings();
            return;
        }
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
    }

    private void UpdateMarker() {
        // A poll can answer before onMapReady: the kept arrays are drawn by the next poll.
        if (mMap == null) return;
        // Every redraw removes all markers and rebuilds them from the current arrays.
        mMap.clear();

        int ilatlongtemp = ilatlong;
        int[] timelastarraytemp = timelastarray;
        useridarraytemp = useridarray;
        roadidarraytemp = roadidarray;
        roadnamearraytemp = roadnamearray;
        latitudearraytemp = latitudearray;
        longitudearraytemp = longitudearray;

        int ncolor = 0;
        // Nothing is drawn when no poll has stored rows or the last one stored none, so an empty
        // reply leaves the map blank.
        if (roadidarraytemp != null && ilatlongtemp > 0) {
            if (firstn == 0) {
                CameraUpdate updatecam = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(Double.valueOf(latitudearraytemp[0]), Double.valueOf(longitudearraytemp[0])),//позиция камеры
                        DEFAULT_ZOOM
                );
                //переместить камеру к первой точке
                mMap.animateCamera(updatecam);

            }
            firstn = 1;
            // The marker colour index goes up each time roadid changes from one row to the next,
            // so rows must come grouped by roadid. imgsArray holds nine icons, so the tenth road
            // takes the first colour again.
            int nidpre = roadidarraytemp[0];
            for (int i = 0; i < ilatlongtemp; i++) {
                //новый маршрут - новый цвет маркера
                if (nidpre != roadidarraytemp[i]) {
                    ncolor++;
                }

                nidpre = roadidarraytemp[i];

                float markeralpha = myalpha;
                // Rows younger than timealfahidden fade linearly with age. Older rows skip this
                // and keep myalpha.
                if (timelastarraytemp[i] < timealfahidden) {
                    // With the floor myalpha at 0.4 the scale is 600 / 0.6 = 1000 seconds, so
                    // timelast 0 gives alpha 1, 300 gives 0.7 and 599 about 0.4. At 600 seconds
                    // or more, the marker keeps the floor.
                    markeralpha = 1f - ((float) timelastarraytemp[i] / (timealfahidden / (1f - myalpha)));
                }

                String mytimelast = myformattimelast(timelastarraytemp[i]);

                LatLng point = new LatLng(Double.valueOf(latitudearraytemp[i]), Double.valueOf(longitudearraytemp[i]));

                // zIndex(i) makes later rows draw above earlier ones where markers overlap. The
                // title format is what the info window click parses.
                mMap.addMarker(new MarkerOptions().draggable(true)
                        .icon(BitmapDescriptorFactory.fromResource(imgsArray[ncolor % imgsArray.length]))
                        .title(useridarraytemp[i] + ": " + roadnamearraytemp[i] + " > " + mytimelast)
                        .alpha(markeralpha)
                        .position(point).zIndex(i));

            }
            roadidarraytemp = null;
        }
    }

    /**
     * Formats a count of seconds for a marker title. Leading zeros are added only to parts that
     * follow another part: 45 gives "45", 125 gives "02:05", 3725 gives "01:02:05".
     */
    private String myformattimelast(int s) {
        // Integer division: 3725 s gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5
        // seconds.
        long hours = s / 3600;
        long  minutes = (s % 3600) / 60;
        long  seconds = s % 60;
        String hourspre = "";
        String minutespre = "";
        String secondspre = "";
        if (hours < 10) {
            hourspre = "0";
        }
        if (minutes < 10) {
            minutespre = "0";
        }
        if (seconds < 10) {
            secondspre = "0";
        }
        if (hours==0) {
            if (minutes == 0) {
                // With no hours and no minutes, the seconds are returned without padding, so 5
                // gives "5".
                return String.valueOf(seconds);
            } else {
                return minutespre + minutes +":" + secondspre + seconds;
            }
        } else {
            return hourspre + hours +":" + minutespre + minutes +":" + secondspre + seconds;
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }


    /**
     * Runs one request: shows the dialog before, sends the query off the UI thread, then stops the
     * dialog and passes the name and reply to MyReturn on the UI thread.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = QuestGoAct.this.myhp;
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            // The map carries the request name and the reply text to MyReturn. myhp is the task's
            // own, the request built last before the task was created.
            HashMap<String, String> hmans = new HashMap<String, String>();
            hmans.put("function",params[0]);
            // May block on the network, which is why it runs in doInBackground and not on the UI
            // thread.
            hmans.put("query",myhp.query());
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

    private void MyReturn(HashMap<String, String> hmret) {
        // A null reply or request name is ignored without any message.
        String jsonres = hmret.get("query");
        String function = hmret.get("function");
        if(function == null || jsonres == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(jsonres);
            result = json.getInt("result");
            // A result of 0 always shows the error toast. For backquest it also turns the quest
            // title red. The switch still runs, but each branch acts only on result 1.
            if (result == 0) {
                if (function.equals("backquest")) {
                    questnametv.setTextColor(Color.argb(255, 200, 0, 0));
                }
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet),Toast.LENGTH_LONG).show();
            }

            switch (function) {
                // On success the arrays are replaced by new ones sized to the reply, and the rows
                // are copied in reply order. UpdateMarker runs even when result is not 1, and then
                // redraws the previously stored rows.
                case "updatebdread":
                    if (result == 1) {
                        JSONArray retdata = json.getJSONArray("retdata");

                        useridarray = new int[retdata.length()];
                        timelastarray = new int[retdata.length()];
                        roadidarray = new int[retdata.length()];
                        roadnamearray = new String[retdata.length()];
                        latitudearray = new String[retdata.length()];
                        longitudearray = new String[retdata.length()];

                        // The counter is reset before the loop. If a row lacks a field, a
                        // JSONException leaves the new arrays only partly filled, ilatlong counts
                        // the rows copied so far, and this reply does not redraw.
                        ilatlong = 0;
                        for (int i = 0; i < retdata.length(); i++) {
                            userid = retdata.getJSONObject(i).getInt("userid");
                            timelast = retdata.getJSONObject(i).getInt("timelast");
                            roadid = retdata.getJSONObject(i).getInt("roadid");
                            roadnamestr = retdata.getJSONObject(i).getString("roadname");
                            latitudetxt = retdata.getJSONObject(i).getString("latitude");
                            longitudetxt = retdata.getJSONObject(i).getString("longitude");

                            useridarray[ilatlong]=userid;
                            timelastarray[ilatlong]=timelast;
                            roadidarray[ilatlong]=roadid;
                            roadnamearray[ilatlong]=roadnamestr;
                            latitudearray[ilatlong]=latitudetxt;
                            longitudearray[ilatlong]=longitudetxt;

                            ilatlong++;
                        }
                    }
                    UpdateMarker();
                    break;
                case "backquest":
                    if (result == 1) {
                        Intent intent = new Intent(context,QuestAct.class);
                        // The raw JSON reply is handed on unparsed. The receiving activity reads
                        // it from the "response" extra.
                        intent.putExtra("response",jsonres);
                        startActivity(intent);
                    }
                    break;
                case "history":
                // Quest-wide and per-user history differ only in the request sent; both open
                // HistoryAct with the raw reply.
                case "historyuser":
                    if (result == 1) {
                        Intent intent = new Intent(context,HistoryAct.class);
                        intent.putExtra("response",jsonres);
                        startActivity(intent);
                    }

                    break;
                default:
                    // A request name with no case here shows that name together with the full
                    // reply text.
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + function + getResources().getText(R.string.errorfunction2) + jsonres,Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (JSONException e) {
            //неразборчивый ответ сервера: сообщение об ошибке
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet),Toast.LENGTH_LONG).show();
        }
    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            // TimerTask.run executes on the Timer's own thread. Building the request, starting the
            // AsyncTask and touching views are moved onto the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The poll assigns the shared myhp field just like the buttons do. Each
                    // MyReqTask copies the field when it is constructed, so a later request cannot
                    // change an earlier task's connection. Unlike the other requests, this one
                    // sends no hour offset.
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action","updatebdread");
                    myhp.add("questid", String.valueOf(questid));
                    mydialog = 0;
                    new MyReqTask().execute("updatebdread");
                }
            });
        }
    }
}
