/*
 * Shows one quest's participants and one participant's route. onCreate fills a list from the JSON
 * reply passed in the launching intent (quest id, quest name and datalist rows), and onMapReady
 * draws the same reply's datamap points as markers joined by red lines with arrow ends. A row tap,
 * the user-number button, the back button and the context-menu delete each fill the shared myhp
 * connection with an action and its parameters, then start a MyReqTask. That task shows a dialog,
 * runs the query off the main thread, then hands the reply to MyReturn, which opens HistoryAct
 * again or QuestAct with the new JSON. The go button only opens QuestGoAct with the quest id and
 * name.
 */
package ua.in.starcity.losttreasure;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Просмотр пользователей по ответам
@SuppressWarnings("ALL")
public class HistoryAct extends FragmentActivity implements OnMapReadyCallback {

    //СПИСОК
    Context context = this;

    /**
     * Id TextView of the last tapped row; its text is the user id sent in the history request.
     */
    TextView useridlist;

    public ListView listview;
    //КАРТА
    int userid;
    /**
     * Previous and current route points while onMapReady walks datamap; each drawn segment runs
     * from destinationpre to destinationlast.
     */
    LatLng destinationpre;
    LatLng destinationlast;

    // получим смещение часового пояса относительно UTC
    int utcraznica = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;

    int DEFAULT_ZOOM = 15; //Как приблизить карту при старте
    GoogleMap mMap;
    // последний принятый ответ
    String response;

    //HTTP ОТПРАВКА ЗАПРОСОВ
    MyHttpURLConnect myhp;

    /**
     * User ids of the datalist rows in list order, so a list position maps to its user id for the
     * context menu; stays null if the reply has no datalist.
     */
    String [] idarray;

    EditText userided;

    Button useridhistorybtn;
    Button backquestbtn;
    Button questgobtn;

    /**
     * Read from the incoming reply and sent with every request, so the server answers for the same
     * quest; also passed on to QuestGoAct.
     */
    int questid;
    String questnamestr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        userided=findViewById(R.id.userided);
        useridhistorybtn=findViewById(R.id.useridhistorybtn);
        backquestbtn=findViewById(R.id.backquestbtn);
        questgobtn=findViewById(R.id.questgobtn);

        listview = findViewById(R.id.listview);

        // getMapAsync later calls onMapReady on this activity; the AssertionError stops start-up
        // when the layout holds no mapview fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview);
        if (mapFragment == null) {
            throw new AssertionError();
        }
        mapFragment.getMapAsync(this);

        // получение интента пришедшего из предыдущей активити
        Intent intent = getIntent();
        // извлечем строку из интента
        response = intent.getStringExtra("response");

        // Any missing key or bad JSON jumps to the empty catch: if it fails before questid is
        // read, questid stays 0, and if it fails partway through datalist, the rows added before
        // the failure stay listed.
        try {
            ArrayList<HashMap<String, Object>> userlist = new ArrayList<>();
            JSONObject json = new JSONObject(response);

            questid=json.getInt("questid");
            questnamestr=json.getString("questname");

            JSONArray datalist = json.getJSONArray("datalist");
            idarray=new String[datalist.length()];
            for (int i = 0; i < datalist.length(); i++) {
                idarray[i]=datalist.getJSONObject(i).getString("userid");
                HashMap<String, Object> m = new HashMap<>();
                m.put("userid", datalist.getJSONObject(i).getString("userid"));
                m.put("roadname", datalist.getJSONObject(i).getString("roadname"));
                m.put("timef", datalist.getJSONObject(i).getString("timef"));
                userlist.add(m);

                // The adapter is rebuilt over the growing list on each pass, so after the last
                // pass it shows every row; for an empty datalist no adapter is set and the list
                // stays blank.
                SimpleAdapter adapter = new SimpleAdapter(context, userlist, R.layout.historylistuser,
                        new String[]{"userid","roadname","timef"},
                        new int[]{R.id.idtextview, R.id.roadnameed, R.id.timeend}
                );
                listview.setAdapter(adapter);

                // Выбор Item
                listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                // Long-pressing a row then opens the menu built in onCreateContextMenu.
                registerForContextMenu(listview);
            }
        }
        catch (Exception ignored) {
        }


        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user id comes from the tapped row's own id TextView, not from idarray.
                useridlist = view.findViewById(R.id.idtextview);
                //устанавливаем данные для отправки
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "history");
                myhp.add("questid", String.valueOf(questid));
                myhp.add("userid", (String) useridlist.getText());
                // utcraznica is the time zone offset in whole hours, cut toward zero: +5:30 is
                // 19800000 ms, and 19800000 / 3600000 gives 5.
                myhp.add("utcraznica", String.valueOf(utcraznica));
                // MyReqTask takes the myhp field when created, so the connection must be assigned
                // and filled before execute.
                new MyReqTask().execute("history");
            }
        });

        // Sends the text typed in userided as the user id, for the same quest.
        useridhistorybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Просмотр по номеру пользователя
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "history");
                myhp.add("questid", String.valueOf(questid));
                myhp.add("userid", userided.getText().toString());
                myhp.add("utcraznica", String.valueOf(utcraznica));
                new MyReqTask().execute("history");
            }
        });

        // Asks the server for the quest by its id; MyReturn opens QuestAct with the reply.
        backquestbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Назад
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "backquest");
                myhp.add("questid", String.valueOf(questid));
                myhp.add("utcraznica", String.valueOf(utcraznica));
                new MyReqTask().execute("backquest");
            }
        });

        // Opens QuestGoAct directly, with no server request.
        questgobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentquestgo = new Intent(context, QuestGoAct.class);
                intentquestgo.putExtra("questid", questid);
                intentquestgo.putExtra("questname", questnamestr);
                startActivity(intentquestgo);
            }
        });



    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the list gets the menu: its title is the row's user id from idarray, and each
        // item's id is its index in menuItems.
        if (v.getId()==R.id.listview) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(idarray[acmi.position]);
            String[] menuItems = {"удалить"};
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the index set in onCreateContextMenu, so id 0 maps to "delete" here while
        // the menu shows its own label; the row position picks the user id from idarray.
        AdapterView.AdapterContextMenuInfo acmi =(AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        String[] menuItems = {"delete"};
        String menuItemName = menuItems[menuItemIndex];
        String listItemuserid = idarray[acmi.position];

        // Sends historyuserdelete for that user; MyReturn then reopens this screen with the reply.
        if (menuItemName.equals("delete")) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "historyuserdelete");
            myhp.add("questid", String.valueOf(questid));
            myhp.add("userid", listItemuserid);
            myhp.add("utcraznica", String.valueOf(utcraznica));
            new MyReqTask().execute("historyuserdelete");
        }

        return true;
    }

    /**
     * Opens the system details page of this app's package, where the user can grant location
     * access.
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
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        // Жесты
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        // Проверка разрешений; без них отправляем в настройки приложения
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // Reached only when both fine and coarse location are denied; if either one is
            // granted, the location layer and its button are turned on.
            Toast.makeText(this, "Разрешите доступ приложению к Геолокации!", Toast.LENGTH_SHORT).show();
            openApplicationSettings();
            // Only the location layer needs the permission: the route below is drawn either way.
        } else {
            //вывод значка текущего местоположения и кнопки
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }

        //Промежут. адреса на карте
        try {
            // полный распарсиненный ответ (ввиде JSONObject /конструктор распарсинивания в классе!/)
            JSONObject json = new JSONObject(response);
            // разбираем от JSON объект и получаем массив
            JSONArray datamap = json.getJSONArray("datamap");

            // номер пользователя, чей маршрут показан
            if (datamap.length()>0){
                // userid and the edit box are set only when datamap has points, so an empty route
                // leaves the box unchanged.
                userid=json.getInt("userid");
                userided.setText(String.valueOf(userid));
            }




            // Trace for three points A, B, C: markers at A, B and C; the camera moves to A, then
            // B; segments A→B and B→C. A bad point ends the loop in the catch, keeping what was
            // already drawn.
            for (int i = 0; i < datamap.length(); i++) {
                String latitudetemp=datamap.getJSONObject(i).getString("latitude");
                String longitudetemp=datamap.getJSONObject(i).getString("longitude");
                String timef = datamap.getJSONObject(i).getString("timef");

                destinationlast=new LatLng(Double.valueOf(latitudetemp), Double.valueOf(longitudetemp));

                // zIndex i puts later points above earlier ones where markers overlap, anchor 0.5,
                // 0.5 centres the circle on the point, and the title shows that point's time.
                mMap.addMarker(new MarkerOptions()
                        .draggable(false)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered))
                        .anchor(0.5f, 0.5f)
                        .position(new LatLng(Double.valueOf(latitudetemp),Double.valueOf(longitudetemp)))
                        .title(timef)
                        .zIndex(i));


                // The camera moves to the first point and then to the second, so a one-point route
                // is shown too.
                if (i<=1){
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(destinationlast, DEFAULT_ZOOM));
                }

                if (i>0) {
                    drawPolylineWithArrowEndcap(context, mMap, destinationpre, destinationlast);//стрелка
                }

                // Set after drawing, so the next pass starts its segment at this point.
                destinationpre=destinationlast;



            }

        }
        catch (Exception ignored) {

        }

    }



    //получить значок стрелки конца линии
    public BitmapDescriptor getEndCapIcon(Context context, int polylineColor) {
        // Получаем значок стрелки конца линии
        Drawable drawable = ContextCompat.getDrawable(context, R.mipmap.polylinestrelka);
        // The AssertionError stops when the arrow drawable can't be loaded.
        if (drawable == null) {
            throw new AssertionError();
        }
        // Устанавливаем границы значка
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Окрашиваем значок цветом линии
        drawable.setColorFilter(polylineColor, PorterDuff.Mode.MULTIPLY);
        // Создаем пустой растровый образ для значка
        Bitmap outBitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        // The tinted drawable is drawn at its natural size into an ARGB bitmap, because the map
        // takes caps as a BitmapDescriptor; MULTIPLY keeps the icon's shading while taking on the
        // line colour.
        Canvas canvas = new Canvas(outBitmap);
        // Рисуем значок стрелки конца линии в растровом образе
        drawable.draw(canvas);
        // Возвращаем растровый образ в BitmapDescriptor-значке для карты
        return BitmapDescriptorFactory.fromBitmap(outBitmap);
    }
    // Рисуем линию со стрелкой
    public void drawPolylineWithArrowEndcap(Context context, GoogleMap map, LatLng startPoint, LatLng endPoint) {
        // Рисуем красную линию с затупленными краями

        int arrowColor=Color.RED;
        // Arrow and line share red, so the tinted cap matches the line. A new cap bitmap is built
        // for every segment. The cap's reference width of 8 against the line width of 5 makes the
        // map draw the arrow bitmap at 5/8 of its size.
        int polylineColor=Color.RED;
        // Получаем значок стрелки конца линии
        BitmapDescriptor endCapIcon = getEndCapIcon(context, arrowColor);
        // Рисуем линию между двумя точками
        map.addPolyline(new PolylineOptions()
                .add(startPoint, endPoint)
                .width(5)
                .geodesic(true)// линия по кратчайшему пути на поверхности Земли
                .color(polylineColor)
                // Затупляем оба конца линии
                .startCap(new RoundCap())
                // Добавляем стрелку конца линии
                .endCap(new CustomCap(endCapIcon, 8))
                .jointType(JointType.ROUND));
    }


    //Ответ соединения
    private void MyReturn(HashMap<String,String> hmret){
        // получаем распарсиненыи ответ
        String jsonres = hmret.get("query");
        // function is the action name MyReqTask got in execute; when the reply or name is null,
        // nothing is shown.
        String function=hmret.get("function");
        if  (function!=null && jsonres!=null) {
            try {
                JSONObject json = new JSONObject(jsonres);
                // A missing result key goes to the JSON catch. Result 0 gives a toast and then
                // still reaches the switch, whose cases act only on 1; other values do nothing.
                int result = json.getInt("result");
                if (result==0) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }

                switch (function) {
                    // Both history and historyuserdelete start a fresh HistoryAct over this one
                    // with the new reply, while backquest starts QuestAct.
                    case "history":
                        if (result==1) {
                            //список пользователей квеста
                            Intent intent = new Intent(context, HistoryAct.class);
                            intent.putExtra("response", jsonres);// в качистве пар ключ значение
                            startActivity(intent);
                        }
                        break;
                    case "backquest":
                        if (result==1) {
                            Intent intent = new Intent(context, QuestAct.class);
                            intent.putExtra("response", jsonres);// в качистве пар ключ значение
                            startActivity(intent);
                        }
                        break;
                    case "historyuserdelete":
                        if (result==1) {
                            Intent intent = new Intent(context, HistoryAct.class);
                            intent.putExtra("response", jsonres);// в качистве пар ключ значение
                            startActivity(intent);
                        }
                        break;
                    // An unknown action name is shown together with the raw reply.
                    default:
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1)+function+getResources().getText(R.string.errorfunction2)+jsonres, Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException ignored) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Runs one request: onPreExecute shows the dialog on the main thread, doInBackground runs
     * query off it, and onPostExecute closes the dialog and passes the reply to MyReturn.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String,String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = HistoryAct.this.myhp;

        @SuppressLint("WrongThread")
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            //функция
            HashMap<String, String> hmans = new HashMap<>();
            // params[0] is the action name, carried back so MyReturn knows which request this
            // reply answers.
            hmans.put("function", params[0]);
            //результаты запроса
            hmans.put("query", myhp.query());
            return hmans;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            //останов диалога
            myhp.MyDialogStop();
            //возвращаем пришедший ответ с сервера
            MyReturn(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //вывод диалога
            myhp.MyDialogStart();
        }
    }

}
