package ua.in.starcity.losttreasure;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing one route point: its name, description and map position. Every change goes to
 * the server as an "action" request, and the reply decides what opens next.
 */
public class DestinationAct extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {
    Context context = this;
    Button destinationdeletebtn, destinationsavebtn, backroadbtn;
    EditText destinationnameed, destinationdescriptioned;
    String response; //ответ сервера на подключение
    int destinationid; //номер точки маршрута для обращения к ней
    String destinationnamestr; //название точки маршрута
    String destinationdescriptionstr; //описание точки маршрута
    MyHttpURLConnect myhp; // создание объекта класса для работы с подключением к серверу
    GoogleMap mMap; //создание объекта Goolge-карты
    Double latitudedouble, longitudedouble; //переменная для широты, долготы
    int DEFAULT_ZOOM = 19; //масштаб (чем больше, тем ближе)
    int newdestination; //если 1, то точка новая и фокус ставится на название точки

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destination);
        destinationnameed = findViewById(R.id.destinationnameed);
        destinationdescriptioned = findViewById(R.id.destinationdescriptioned);
        destinationdeletebtn = findViewById(R.id.destinationdeletebtn);
        destinationsavebtn = findViewById(R.id.destinationsavebtn);
        backroadbtn = findViewById(R.id.backroadbtn);

        Intent intent = getIntent();
        response = intent.getStringExtra("response"); //ответ сервера на подключение
        // Any failure while reading the reply is dropped. Fields read before the failing key keep
        // their values, later ones stay at their defaults (0 or null), and the edit fields keep
        // their layout text.
        try {
            assert response != null;
            JSONObject jsonobj = new JSONObject(response);

            destinationid = jsonobj.getInt("destinationid"); //номер точки маршрута для обращения к ней
            destinationnamestr = jsonobj.getString("destinationname"); //название точки маршрута
            destinationdescriptionstr = jsonobj.getString("destinationdescription"); //описание точки маршрута
            // Coordinates are read as text and then parsed, so "50.45" becomes 50.45 whether or
            // not the server quoted the number.
            latitudedouble = Double.valueOf(jsonobj.getString("latitude"));
            longitudedouble = Double.valueOf(jsonobj.getString("longitude"));

            // If the key is missing or parsing stopped earlier, this stays 0 and the keyboard is
            // not forced open.
            newdestination = jsonobj.getInt("newdestination"); //если 1, то точка новая и фокус ставится на название точки

            destinationnameed.setText(destinationnamestr); //название точки маршрута
            destinationdescriptioned.setText(destinationdescriptionstr); //описание точки маршрута
        } catch (Exception ignored) {
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapview);
        assert mapFragment != null;
        // The map arrives later in onMapReady. By then onCreate has finished and the point's
        // coordinates are set, if the reply held them.
        mapFragment.getMapAsync(this);

        //кнопка удаления точки маршрута
        destinationdeletebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each button builds a fresh request in the shared myhp field. MyReqTask reads
                // that field, so every parameter must be added before execute. The string passed
                // to execute comes back in MyReturn and picks the follow-up.
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "destinationdelete");
                myhp.add("destinationid", String.valueOf(destinationid));
                new MyReqTask().execute("destinationdelete");
            }
        });

        //кнопка записи имени и описания точки маршрута
        destinationsavebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "destinationnameedit");
                myhp.add("destinationid", String.valueOf(destinationid));
                // Name and description are percent-encoded here; the id is plain digits and is
                // sent as is.
                myhp.add("destinationname", URLEncoder.encode(destinationnameed.getText().toString()));
                myhp.add("destinationdescription", URLEncoder.encode(destinationdescriptioned.getText().toString()));
                new MyReqTask().execute("destinationnameedit");
            }
        });

        //кнопка возврата к маршруту
        backroadbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "backroad");
                myhp.add("destinationid", String.valueOf(destinationid));
                new MyReqTask().execute("backroad");
            }
        });

        //для новой точки ставим фокус на название и показываем клавиатуру
        if (newdestination == 1){
            destinationnameed.requestFocus();
            // Kept visible so the name of a new point can be typed right away.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onMapClick(LatLng latLng) {

    }

    /**
     * Opens this app's system details page ("package:" plus the package name) so the user can
     * grant location access.
     */
    public void openApplicationSettings() {
        Intent appSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        appSettingsIntent.setData(uri);
        startActivityForResult(appSettingsIntent, 0);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;

        // A map tap clears every marker and drops one draggable marker at the tap, so at most one
        // point marker exists. The position is not saved until its info window is tapped.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                googleMap.clear();
                googleMap.addMarker(new MarkerOptions()
                        .draggable(true)
                        .position(point)
                        .title("Сохранить местоположение")
                );
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            // Dragging only recenters the camera; the new position is saved through the info
            // window.
            @Override
            public void onMarkerDragEnd(Marker marker) {
                LatLng point = marker.getPosition();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(point));
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LatLng markerLocation = marker.getPosition();
                marker.showInfoWindow();
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(markerLocation));
                return true;
            }
        });

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The local coordinates change before the server answers, so they hold the new
                // position even if the save fails.
                LatLng markerLocation = marker.getPosition();
                latitudedouble = markerLocation.latitude;
                longitudedouble = markerLocation.longitude;

                //записываем местоположение точки маршрута
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "destinationeditlatlong");
                myhp.add("destinationid", String.valueOf(destinationid));
                myhp.add("latitude", String.valueOf(latitudedouble));
                myhp.add("longitude", String.valueOf(longitudedouble));
                new MyReqTask().execute("destinationeditlatlong");
            }
        });

        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);

        // With neither fine nor coarse location granted, only the location layer is left off:
        // setMyLocationEnabled needs one of these permissions. The point's marker is shown either
        // way, when the reply gave its coordinates.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Разрешите доступ приложению к Геолокации!", Toast.LENGTH_SHORT).show();
            openApplicationSettings();
        } else {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        if (latitudedouble != null && longitudedouble != null) {
            googleMap.addMarker(new MarkerOptions()
                    .draggable(true)
                    .position(new LatLng(latitudedouble, longitudedouble))
                    .title("Сохранить местоположение")
            );
            // Jumps straight to the stored point at zoom 19, without animation.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudedouble, longitudedouble), DEFAULT_ZOOM));
        }
    }

    /**
     * Handles a finished request. A missing function or reply shows nothing. A reply that is not
     * JSON, or result 0, shows the error toast, only result 1 triggers the follow-up, and any other
     * value does neither.
     */
    private void MyReturn(HashMap<String, String> hmret) {
        String jsonres, functionres; // переменные ответа сервера
        jsonres = hmret.get("query");
        functionres = hmret.get("function");
        if (functionres != null && jsonres != null) {
            try {
                JSONObject js = new JSONObject(jsonres);
                int result = js.getInt("result");
                if (result == 0) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }
                switch (functionres) {
                    case "destinationnameedit":
                    case "destinationeditlatlong":
                        if (result == 1) {
                            Toast.makeText(context, "Успешно!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case "backroad":
                    case "destinationdelete":
                        if (result == 1) {
                            // The whole reply is passed on as "response" for RoadAct to read.
                            Intent intent = new Intent(context, RoadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    default:
                        // An unknown function name is shown together with the raw reply.
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + functionres + getResources().getText(R.string.errorfunction2) + jsonres, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ignored) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs one server request off the UI thread. The progress dialog is shown in onPreExecute and
     * closed in onPostExecute before the reply is handled; both run on the UI thread.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = DestinationAct.this.myhp;
        @Override
        protected HashMap<String, String> doInBackground(String... function) {
            HashMap<String, String> hmans = new HashMap<String, String>();
            // function[0] tags the reply so MyReturn knows which request it answers.
            hmans.put("function", function[0]);
            hmans.put("query", myhp.query()); //выполнение запроса к MyHttpURLConnect для пересылки данных на сервер и получения ответа с его стороны
            return hmans;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            myhp.MyDialogStop(); //закрываем диалоговое окно
            MyReturn(result); //открываем нужное Activity в соответствии с ответом
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myhp.MyDialogStart(); //открываем диалоговое окно
        }
    }
}
