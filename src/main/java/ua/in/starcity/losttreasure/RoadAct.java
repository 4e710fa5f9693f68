/*
 * An activity for editing one route of points. It reads a server answer passed in the intent extra
 * "response", lists the points in a ListView and plots them on a Google map as fixed markers
 * joined by red arrowed lines. A tap on the map places one draggable new marker, linked by a line
 * from the last saved point. Every action (open a point, save the name, go back, move or delete a
 * point, add or relocate a point) fills the shared myhp field and then runs MyReqTask. MyReqTask
 * passes the answer to MyReturn, which opens DestinationAct, a fresh RoadAct or QuestAct, or shows
 * a toast. The map callbacks share markerlastadd, polylinelast, destinationpre and
 * destinationlast. roadid stays 0 until onMapReady parses the response.
 */
package ua.in.starcity.losttreasure;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoadAct extends FragmentActivity implements OnMapReadyCallback, OnMarkerClickListener,OnMapClickListener {
    EditText roadnameed;
    Button backquestbtn, roadsavebtn;
    Context context = this;
    String response, roadnamestr;
    String[] idarray, namearray;
    GoogleMap mMap;
    /**
     * The one unsaved marker placed by a map tap; each new tap replaces it, and it is the only
     * draggable marker.
     */
    Marker markerlastadd = null;
    /**
     * The line drawn most recently by drawPolylineWithArrowEndcap. Only this line can be removed
     * later; earlier route segments stay on the map.
     */
    Polyline polylinelast = null;
    /**
     * destinationpre is the last saved route point after onMapReady, and the start of the line to
     * a new point. destinationlast is the newest point, whether loaded, tapped or dragged.
     */
    LatLng destinationlast, destinationpre;
    MyHttpURLConnect myhp;
    TextView destinationid;
    View mapview;
    /**
     * The offset in milliseconds is cut down to whole hours by integer division. For example,
     * +5:30 is 19800000 ms, which becomes 5, and -3:00 becomes -3. It is sent as utcraznica with
     * roadsave and backquest.
     */
    int result, roadid, utcraznica = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
    Double latitudedouble, longitudedouble;
    String latitudeeditstr, longitudeeditstr, destinationidstr;
    public ListView listview;
    int DEFAULT_ZOOM = 17;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.road);
        roadnameed = findViewById(R.id.roadnameed);
        listview = findViewById(R.id.listview);
        mapview = findViewById(R.id.mapview);
        roadsavebtn = findViewById(R.id.roadsavebtn);
        backquestbtn = findViewById(R.id.backquestbtn);

        SupportMapFragment mapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.mapview);
        assert mapFragment != null;
        // onMapReady runs later, on the map's own schedule, so the route markers, roadid and the
        // road name are not available when onCreate returns.
        mapFragment.getMapAsync(this);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // Fine and coarse location are asked for in two separate requests, with codes 10 and
            // 11.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
        }

        Intent intent = getIntent();
        response = intent.getStringExtra("response");
        ArrayList<HashMap<String, Object>> destinationlist = new ArrayList<>();

        try {
            JSONObject json = new JSONObject(response);
            JSONArray retdata = json.getJSONArray("retdata");

            // Only sized here; the entries are filled in onMapReady. Until then the context menu
            // reads null names and ids.
            idarray = new String[retdata.length()];
            namearray = new String[retdata.length()];

            // The adapter is rebuilt and set on each pass over the shared destinationlist, so the
            // last pass shows every row. With an empty retdata no adapter is set and the list is
            // never registered for a context menu.
            for (int i = 0; i < retdata.length(); i++) {
                HashMap<String, Object> hm = new HashMap<>();
                hm.put("destinationid", retdata.getJSONObject(i).getString("destinationid"));
                hm.put("destinationname", retdata.getJSONObject(i).getString("destinationname"));
                destinationlist.add(hm);

                SimpleAdapter adapter = new SimpleAdapter(
                        context,
                        destinationlist,
                        R.layout.list,
                        new String[]{"destinationid", "destinationname"},
                        new int[]{R.id.idtextview, R.id.nametextview});
                listview.setAdapter(adapter);
                listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                registerForContextMenu(listview);
            }
        } catch (JSONException ignored) {
        }
        listview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is taken from the row's own TextView instead of idarray, so opening a
                // point works even before onMapReady fills the arrays.
                destinationid = view.findViewById(R.id.idtextview);
                destinationidstr = (String) destinationid.getText();
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "destination");
                myhp.add("destinationid", destinationidstr);
                new MyReqTask().execute("destination");
            }
        });
        roadsavebtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "roadsave");
                // roadid is still 0 if this is pressed before onMapReady has parsed the response.
                myhp.add("roadid", String.valueOf(roadid));
                // Only the road name is URL-encoded here, using the platform's default charset.
                // The numeric fields need no encoding.
                myhp.add("roadname",  URLEncoder.encode(roadnameed.getText().toString()));
                myhp.add("utcraznica", String.valueOf(utcraznica));
                new MyReqTask().execute("roadsave");
            }
        });
        backquestbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "backquest");
                myhp.add("roadid", String.valueOf(roadid));
                myhp.add("utcraznica", String.valueOf(utcraznica));
                new MyReqTask().execute("backquest");
            }
        });


    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.listview) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(namearray[info.position]);
            // The item ids 0, 1 and 2 are the positions in this array. onContextItemSelected maps
            // the id through its own array in the same order, so both arrays must keep the same
            // order.
            String[] menuItems = {"вверх", "вниз", "удалить"};
            for (int i = 0; i < menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String[] menuItems = {"up", "down", "delete"};
        // Comparing the name against menuItems[k] is the same as testing menuItemIndex == k.
        // Exactly one of the three branches below runs.
        String menuItemName = menuItems[menuItemIndex];
        // info.position indexes idarray, which matches the list rows because both are filled from
        // retdata in the same order.
        String listItemdestinationid = idarray[info.position];

        if(menuItemName.equals(menuItems[0])){
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "destinationsortup");
            myhp.add("destinationid", listItemdestinationid);
            new MyReqTask().execute("destinationsortup");
        }
        if(menuItemName.equals(menuItems[1])){
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "destinationsortdown");
            myhp.add("destinationid", listItemdestinationid);
            new MyReqTask().execute("destinationsortdown");
        }
        if(menuItemName.equals(menuItems[2])){
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "destinationdelete");
            myhp.add("destinationid", listItemdestinationid);
            new MyReqTask().execute("destinationdelete");
        }
        return true;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMapClick(LatLng point) {

    }
    public void openApplicationSettings() {
        // Opens the system details page for this app's own package, so the user can grant location
        // access there. It is called from onMapReady when neither location permission is granted.
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appSettingsIntent.setData(uri);
        startActivityForResult(appSettingsIntent, 0);
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {

                destinationlast = point;

                // On a repeat tap, the old unsaved marker is removed. Its line is removed only
                // when destinationpre is set, because only then was a line drawn. A non-null
                // markerlastadd means an earlier tap already set polylinelast to that line.
                if(markerlastadd != null){
                    markerlastadd.remove();
                    if(destinationpre != null){
                        polylinelast.remove();}}

                // The "Сохранить" title is what the info window listener reads to send
                // destinationadd for this marker.
                markerlastadd = googleMap.addMarker(new MarkerOptions().draggable(true).position(point).title("Сохранить"));
                if(destinationpre != null){
                    // With an empty saved route, destinationpre is null, so a new point gets a
                    // marker but no line.
                    drawPolylineWithArrowEndcap(context, mMap, destinationpre, destinationlast);}

                googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            // Called repeatedly while the user drags a marker.
            @Override
            public void onMarkerDrag(Marker marker) {

                // Only markerlastadd is draggable, so each drag event removes the previous line
                // and draws a new one to the current position. At most one line to the new point
                // is ever on the map.
                destinationlast = marker.getPosition();

                if(markerlastadd != null){
                    if(destinationpre != null){
                        polylinelast.remove();}}
                if(destinationpre != null){
                    drawPolylineWithArrowEndcap(context, mMap, destinationpre, destinationlast);}
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

                destinationlast = marker.getPosition();

                if(markerlastadd != null){
                    if(destinationpre != null){
                        polylinelast.remove();}}
                if(destinationpre != null){
                    drawPolylineWithArrowEndcap(context, mMap, destinationpre, destinationlast);}

                googleMap.animateCamera(CameraUpdateFactory.newLatLng(destinationlast));
            }

            @Override
            public void onMarkerDragStart(Marker marker) {

                // The line removed here is the one drawn when the marker was placed. It is
                // replaced by a line to the same spot.
                destinationlast = marker.getPosition();

                if(markerlastadd != null){
                    if(destinationpre != null){
                        polylinelast.remove();}}
                if(destinationpre != null){
                drawPolylineWithArrowEndcap(context, mMap, destinationpre, destinationlast);}

            }
        });
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLng markerLocation = marker.getPosition();
                marker.showInfoWindow();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerLocation));
                // Returning true consumes the click, so the map's default handling is skipped. The
                // info window and the camera move are done by hand here.
                return true;
            }
        });
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                LatLng markerLocation = marker.getPosition();
                // String.valueOf writes the full double, for example 50.4501 becomes "50.4501".
                // The same text is sent for both titles.
                latitudedouble = markerLocation.latitude;
                longitudedouble = markerLocation.longitude;
                latitudeeditstr = String.valueOf(latitudedouble);
                longitudeeditstr = String.valueOf(longitudedouble);

                // Saved markers carry the title "Редактировать" and send their coordinates with
                // roadid as destinationlatlng. A tapped marker carries "Сохранить" and sends
                // destinationadd. A marker with any other title sends nothing.
                if (marker.getTitle().equals("Редактировать")) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "destinationlatlng");
                    myhp.add("roadid", String.valueOf(roadid));
                    myhp.add("latitude", latitudeeditstr);
                    myhp.add("longitude", longitudeeditstr);
                    new MyReqTask().execute("destinationlatlng");
                }
                if (marker.getTitle().equals("Сохранить")) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "destinationadd");
                    myhp.add("roadid", String.valueOf(roadid));
                    myhp.add("latitude", latitudeeditstr);
                    myhp.add("longitude", longitudeeditstr);
                    new MyReqTask().execute("destinationadd");
                }
            }
        });
        // Hybrid shows satellite imagery with road labels. All gestures and the zoom buttons are
        // switched on.
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        // Only the location layer needs a location permission. The saved route, roadid and the road
        // name are read from the response either way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Разрешите доступ приложению к Геолокации!", Toast.LENGTH_SHORT).show();
            openApplicationSettings();
        } else {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
        try {
            JSONObject json = new JSONObject(response);
            // If "roadid" is missing, getInt throws, roadid stays 0, and the name and markers are
            // skipped.
            roadid = json.getInt("roadid");
            roadnamestr = json.getString("roadname");
            roadnameed.setText(roadnamestr);
            JSONArray retdata = json.getJSONArray("retdata");
            String latitudetemp, longitudetemp;

            // If a later entry fails to parse, the catch below leaves that and all following slots
            // null.
            idarray = new String[retdata.length()];
            namearray = new String[retdata.length()];

            for (int i = 0; i < retdata.length(); i++) {
                latitudetemp = retdata.getJSONObject(i).getString("latitude");
                longitudetemp = retdata.getJSONObject(i).getString("longitude");

                idarray[i] = retdata.getJSONObject(i).getString("destinationid");
                namearray[i] = retdata.getJSONObject(i).getString("destinationname");

                destinationlast = new LatLng(Double.valueOf(latitudetemp), Double.valueOf(longitudetemp));
                // zIndex(i) draws later points above earlier ones where markers overlap.
                mMap.addMarker(new MarkerOptions().draggable(false).position(destinationlast).title("Редактировать").zIndex(i));

                if(i == retdata.length()-1){
                    // The camera jumps without animation to the last point, at DEFAULT_ZOOM 17.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destinationlast, DEFAULT_ZOOM));}
                if(i > 0){
                    // For i > 0, this draws segment i-1 → i. With three points, segments 0→1 and
                    // 1→2 are drawn, and polylinelast ends up as 1→2.
                    drawPolylineWithArrowEndcap(context, mMap, destinationpre, destinationlast);}
                    // This line sits outside the if and runs for every i, including 0. After the
                    // loop it holds the last saved point, where a tapped point's line starts.
                    destinationpre = destinationlast;
            }
        } catch (Exception ignored) {
        }

    }
    public BitmapDescriptor getEndCapIcon(Context context, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.polylinestrelka);
        assert drawable != null;
        // Bounds must be set before drawing, or the drawable would paint nothing into the bitmap.
        // They are set to the image's own size, so it fills the bitmap exactly.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // MULTIPLY tints the image: white pixels take the given color, black stays black, and
        // transparent areas stay transparent.
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void drawPolylineWithArrowEndcap(Context context, GoogleMap googleMap,
                                            LatLng fromLatLng, LatLng toLatLng) {
        int lineColor = Color.RED;
        int arrowColor = Color.RED;
        BitmapDescriptor arrowDescriptor = getEndCapIcon(context, arrowColor);
        // Each call adds one segment and overwrites polylinelast. The cap's reference width is 8
        // against a stroke width of 10, so the arrow image is drawn at 10 / 8 = 1.25 times its own
        // size.
        polylinelast = googleMap.addPolyline(new PolylineOptions()
                .geodesic(true)
                .color(lineColor)
                .width(10)
                .startCap(new RoundCap())
                .endCap(new CustomCap(arrowDescriptor, 8.0f))
                .jointType(JointType.ROUND)
                .add(fromLatLng, toLatLng));
    }


    /**
     * The task takes the shared myhp field when it is created, so myhp must be fully set up before
     * execute. A second request started before the first finishes does not change the first.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = RoadAct.this.myhp;
        /**
         * params[0] is the name passed to execute. Every caller in this class passes the same text
         * as its "action" value, and MyReturn dispatches on that name.
         */
        protected HashMap<String, String> doInBackground(String... params) {
            HashMap<String, String> hmans = new HashMap<>();
            hmans.put("function", params[0]);
            // query() runs on the background thread, so the network call stays off the UI thread.
            hmans.put("query", myhp.query());
            return hmans;
        }

        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            // The progress dialog is closed before MyReturn, so it is already gone when MyReturn
            // opens another activity.
            myhp.MyDialogStop();
            MyReturn(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the dialog is up for the whole
            // request.
            myhp.MyDialogStart();
        }
    }

    /**
     * Dispatches on the function name stored by MyReqTask. If the query or the name is null,
     * nothing is shown; an answer with no integer "result" gets the error toast.
     */
    private void MyReturn(HashMap<String, String> hmret) {
        String jsonres = hmret.get("query");
        String function = hmret.get("function");

        if ((function != null) && (jsonres != null)) {
            try {
                JSONObject json = new JSONObject(jsonres);
                // The value is kept in the result field. A result other than 0 or 1 gets no toast,
                // and the known cases ignore it.
                result = json.getInt("result");
                // After the error toast, the switch below still runs. Each known case requires
                // result == 1, so nothing else happens, but the default case still shows its
                // toast.
                if (result == 0) {
                    if ((function.equals("destinationdelete")) || (function.equals("destinationsortdown")) || (function.equals("destinationsortup")) || (function.equals("roadsave"))) {
                        // Red text marks a failed change to the route or name. A successful
                        // roadsave turns the text blue at the end of this method.
                        roadnameed.setTextColor(Color.argb(255, 255, 0, 0));
                    }
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }

                switch (function) {
                    case "destination":
                        if (result == 1) {
                            // Opening a point, relocating one and adding one all pass the raw
                            // answer on to DestinationAct as its "response".
                            Intent intent = new Intent(context, DestinationAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "destinationlatlng":
                        if (result == 1) {
                            Intent intent = new Intent(context, DestinationAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "destinationadd":
                        if (result == 1) {
                            Intent intent = new Intent(context, DestinationAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "destinationsortup":
                        if (result == 1) {
                            // The answer must carry "roadid", "roadname" and "retdata", because
                            // the new RoadAct parses it in onCreate and onMapReady. This activity
                            // is not finished, so the new one opens on top of it.
                            Intent intent = new Intent(context, RoadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "destinationsortdown":
                        if (result == 1) {
                            Intent intent = new Intent(context, RoadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "destinationdelete":
                        if (result == 1) {
                            Intent intent = new Intent(context, RoadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "backquest":
                        if (result == 1) {
                            // The answer is passed to QuestAct. As with the other cases, this
                            // activity stays on the back stack.
                            Intent intent = new Intent(context, QuestAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "roadsave":
                        if (result == 1) {
                            Toast.makeText(context, "Успешно!", Toast.LENGTH_SHORT).show();
                            roadnameed.setTextColor(Color.argb(255, 0, 0, 255));
                        }
                        break;
                    default:
                        // An unknown function name is shown together with the raw answer, whatever
                        // the result value.
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + function + getResources().getText(R.string.errorfunction2) + jsonres, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException ignored) {
                // Invalid JSON, or an answer with no integer "result", ends up here.
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }
    }
}
