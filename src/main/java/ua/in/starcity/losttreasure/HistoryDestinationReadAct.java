/*
 * Shows the destinations of a road from the JSON reply in the launching intent: the road name, a
 * list of destination ids and names, and the description of the chosen destination. onCreate reads
 * roadid and destinationnumber from MyCacheMemory, parses the reply, keeps each description in a
 * map keyed by id, and first shows the last row's description. Tapping a row looks its description
 * up by the id shown in that row. The exit button sends a roaduser request through MyReqTask, and
 * a reply with result 1 opens RoadGoAct.
 */
package ua.in.starcity.losttreasure;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//ПРОСМОТР АДРЕСОВ С ОПИСАНИЯМИ
@SuppressWarnings("ALL")
public class HistoryDestinationReadAct extends Activity {
    Context context = this;

    //КЭШ
    MyCacheMemory mycache = new MyCacheMemory(context);

    TextView roadnametv;
    TextView destinationdescriptiontv;
    Button btnexitinroadgo;
    public ListView listview;

    /**
     * Maps a destination id, as text, to its description; filled in onCreate and read on each row
     * tap.
     */
    HashMap<String, String> destinationiddescription = new HashMap<>();

    int roadid;
    // Stays empty when the reply lacks it, so the exit request still goes out.
    String roadnamestr = "";
    int destinationnumber;
    int destinationid;
    /**
     * Id of the last parsed row, whose description is shown first; stays 0 if no row was read.
     */
    int destinationiddescriptiondefault;

    TextView destinationidtv;

    String [] idarray;

    String response;

    MyHttpURLConnect myhp;

    // получим смещение часового пояса относительно UTC
    int utcraznica = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.historydestinationread);

        roadnametv = findViewById(R.id.roadnametv);
        destinationdescriptiontv = findViewById(R.id.destinationdescriptiontv);
        btnexitinroadgo = findViewById(R.id.btnexitinroadgo);
        listview = findViewById(R.id.listview);

        //КЭШ путь для связи с сервером
        roadid= Integer.parseInt(mycache.read("roadid",""));
        // A missing destinationnumber in the cache falls back to "0".
        destinationnumber= Integer.parseInt(mycache.read("destinationnumber","0"));

        // получение интента пришедшего из предыдущей активити
        Intent intent = getIntent();
        // извлечем строку из интента
        response = intent.getStringExtra("response");

        // A bad reply jumps to the empty catch, keeping the rows and descriptions read before the
        // failure.
        try {
            assert response != null;
            //ВЫВОД СПИСКА ЦЕЛЕЙ
            ArrayList<HashMap<String, Object>> destinationlist = new ArrayList<>();
            JSONObject json = new JSONObject(response);

            //попробуем вынуть из ответа поле
            roadid=json.getInt("result");
            roadnamestr=json.getString("roadname");

            JSONArray datalist = json.getJSONArray("datalist");
            idarray=new String[datalist.length()];
            for (int i = 0; i < datalist.length(); i++) {
                idarray[i]=datalist.getJSONObject(i).getString("destinationid");
                HashMap<String, Object> m = new HashMap<>();
                // The id is read as an int for the row and turned into text for the map key, so a
                // tap's parsed id finds the same key.
                int destinationidhm=datalist.getJSONObject(i).getInt("destinationid");
                m.put("destinationid", destinationidhm);
                m.put("destinationname", datalist.getJSONObject(i).getString("destinationname"));
                destinationiddescription.put(String.valueOf(destinationidhm),datalist.getJSONObject(i).getString("destinationdescription"));

                destinationiddescriptiondefault=destinationidhm;

                destinationlist.add(m);

                // Rebuilt on each pass over the growing list, so the final adapter shows all rows;
                // with no rows no adapter is set.
                SimpleAdapter adapter = new SimpleAdapter(context, destinationlist, R.layout.historydestinationlistuser,
                        new String[]{"destinationid","destinationname"},
                        new int[]{R.id.destinationidtv, R.id.destinationnametv}
                );
                listview.setAdapter(adapter);

                // Выбор Item
                listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            }
        }
        catch (Exception ignored) {
        }


        roadnametv.setText(roadnamestr);
        // Shows the last row's description; with no rows the lookup is for key "0".
        destinationdescriptiontv.setText(destinationiddescription.get(String.valueOf(destinationiddescriptiondefault)));

        //клик по определенной цели - выводим ее описание
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                destinationidtv = view.findViewById(R.id.destinationidtv);
                // The id is parsed back from the row's TextView and turned into text again to find
                // the description: row 12 looks up "12".
                destinationid= Integer.parseInt(destinationidtv.getText().toString());

                destinationdescriptiontv.setText(destinationiddescription.get(String.valueOf(destinationid)));

            }
        });

        //ВЫХОД на путь GO
        btnexitinroadgo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //возвращаем на ГО
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "roaduser");
                myhp.add("destinationnumber", String.valueOf(destinationnumber));
                // The road name is URL-encoded before it is added; destinationnumber comes from
                // the cache, and utcraznica is the zone offset in whole hours.
                myhp.add("roadname", URLEncoder.encode(roadnamestr));
                myhp.add("utcraznica", String.valueOf(utcraznica));//часовой пояс
                new MyReqTask().execute("roaduser");
            }
        });

    }

    //Ответ соединения
    private void MyReturn(HashMap<String,String> hmret){
        // получаем распарсиненыи ответ
        String jsonres = hmret.get("query");
        String function=hmret.get("function");
        if  (function!=null && jsonres!=null) {
            try {
                JSONObject json = new JSONObject(jsonres);
                // Result 0 gives a toast; only result 1 opens RoadGoAct with the reply, and a
                // missing result key goes to the JSON catch.
                int result = json.getInt("result");
                if (result==0) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }

                switch (function) {
                    case "roaduser":
                        if (result==1) {
                            Intent intent = new Intent(context, RoadGoAct.class);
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
     * Runs one request: the dialog is shown before, query runs off the main thread, and the dialog
     * is closed before the reply goes to MyReturn.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String,String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = HistoryDestinationReadAct.this.myhp;

        @SuppressLint("WrongThread")
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            //функция
            HashMap<String, String> hmans = new HashMap<>();
            // params[0] is the action name, carried back so MyReturn can pick the case.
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
