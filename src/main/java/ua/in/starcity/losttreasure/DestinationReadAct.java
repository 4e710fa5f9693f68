package ua.in.starcity.losttreasure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

//Просмотр точки маршрута
public class DestinationReadAct extends Activity {
    Context context = this;
    MyHttpURLConnect myhp;
    MyCacheMemory mycache = new MyCacheMemory(context); //включение программы кэша
    //разница во времени между Гринвичем и текущим часовым поясом в часах
    int utcraznica = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
    String response;
    int roadid; //номер отрезка пути
    String roadnamestr; //название отрезка пути
    String destinationdescriptionstr; //описание точки маршрута
    TextView destinationdescriptiontv;
    Button roadgobtn;
    int destinationread; //флажок для просмотра текста точки маршрута
    int destinationnumber; //номер точки маршрута для чтения


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destinationread);
        destinationdescriptiontv = findViewById(R.id.destinationdescriptiontv);
        roadgobtn = findViewById(R.id.roadgobtn);

        destinationread = Integer.parseInt(mycache.read("destinationread", "0")); //флажок для просмотра текста точки маршрута

        Intent intent = getIntent();
        response = intent.getStringExtra("response"); //ответ сервера на подключение
        // Any failure while reading the reply is dropped. Fields read before the failing key keep
        // their values, and the rest stay 0 or null.
        try {
            assert response != null;
            JSONObject jsonobj = new JSONObject(response);
            roadid = jsonobj.getInt("roadid"); //номер отрезка пути
            roadnamestr = jsonobj.getString("roadname"); //название отрезка пути
            destinationdescriptionstr = jsonobj.getString("destinationdescription"); //описание точки маршрута
        } catch (Exception ignored) {
        }
        // The cache must hold an integer string; a missing entry reads as 0.
        destinationnumber = Integer.parseInt(mycache.read("destinationnumber", "0")); //номер точки маршрута для чтения

        destinationdescriptiontv.setText(destinationdescriptionstr);

        //кнопка идти по маршруту
        roadgobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //сбрасываем флажок просмотра точки маршрута
                mycache.write("destinationread", "0"); //флажок для просмотра текста точки маршрута
                //записываем номер точки маршрута (+1)
                mycache.write("destinationnumber", String.valueOf(destinationnumber + 1)); //номер точки маршрута для чтения

                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "roaduser");
                myhp.add("destinationnumber", String.valueOf(destinationnumber + 1));
                // The road name is percent-encoded; the numbers go as plain digits.
                myhp.add("roadname", URLEncoder.encode(roadnamestr));
                // utcraznica is whole hours, truncated toward zero and fixed when this screen
                // object was created. +5:30 gives 19800000 / 3600000 = 5, and -3:30 gives -3.
                myhp.add("utcraznica", String.valueOf(utcraznica));

                new MyReqTask().execute("roaduser");
            }
        });
    }

    /**
     * A missing function or reply shows nothing. A reply that is not JSON, or result 0, shows the
     * error toast, and only result 1 opens the next screen.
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
                    case "roaduser":
                        if (result == 1) {
                            // The whole reply is passed on as "response" for RoadGoAct to read.
                            Intent intent = new Intent(this, RoadGoAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + functionres + getResources().getText(R.string.errorfunction2) + jsonres, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ignored) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the request off the UI thread. The dialog opens before it and closes before MyReturn
     * handles the tagged reply.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = DestinationReadAct.this.myhp;
        @Override
        protected HashMap<String, String> doInBackground(String... function) {
            HashMap<String, String> hmans = new HashMap<String, String>();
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
