/*
 * Shows one quest from the JSON reply passed in as the "response" extra: its name and start time
 * go into editable fields and its roads into a list, while idarray and namearray hold each road's
 * id and name by row position. Each user action (a button, a row tap or a row context-menu item)
 * fills a new myhp with an "action" value and its parameters, then starts a MyReqTask with the
 * same action label. The task calls myhp.query() off the UI thread and hands the label and the
 * reply to MyReturn. MyReturn uses the label and the reply's "result" to open RoadAct, HistoryAct,
 * LoginAct or a fresh QuestAct carrying that reply. The current questid is written to mycache on
 * each resume and set to "0" on exit or after a delete.
 */
package ua.in.starcity.losttreasure;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestAct extends Activity implements View.OnClickListener {
    Context context = this;

    MyCacheMemory mycache = new MyCacheMemory(context);
    /**
     * Whole hours of the device time zone's offset from UTC, sent as utcraznica with most
     * requests. Integer division drops any fraction: an offset of 7,200,000 ms gives 2, and
     * 19,800,000 ms (5.5 h) gives 5.
     */
    int utcraznica = (TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (3600 * 1000);
    /**
     * Each action assigns a new instance just before creating its MyReqTask, and the task copies
     * this reference when it is constructed.
     */
    MyHttpURLConnect myhp;

    EditText questnameed, timestarted, roadnameadded;
    public ListView listview;
    Button roadaddbtn, questdeletebtn, questnamesavebtn, questexitbtn, questgobtn, historybtn;

    /**
     * These stay 0 until onCreate parses the reply. If parsing throws before newquest is read,
     * newquest stays 0 and the keyboard prompt is skipped.
     */
    int questid, newquest, roadid;
    String questnamestr, timestartstr;
    String response;
    /**
     * Filled in the same order as the list rows, so a context-menu position indexes a road's id
     * and name directly. Both arrays stay null when retdata is empty.
     */
    String idarray[], namearray[];
    TextView roadidtv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quest);

        questnameed = findViewById(R.id.questnameed);
        timestarted = findViewById(R.id.timestarted);
        roadnameadded = findViewById(R.id.roadnameadded);

        listview = findViewById(R.id.listview);
        roadaddbtn = findViewById(R.id.roadaddbtn);
        questdeletebtn = findViewById(R.id.questdeletebtn);
        questnamesavebtn = findViewById(R.id.questnamesavebtn);
        questexitbtn = findViewById(R.id.questexitbtn);
        questgobtn = findViewById(R.id.questgobtn);
        historybtn = findViewById(R.id.historybtn);

        // если не предоставлены permissions, запрашиваем их
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
        }

        // MyReturn restarts this activity with sort and delete replies under this key, so those
        // replies are parsed here too and need questid, questname, timestart, newquest and
        // retdata.
        response = getIntent().getStringExtra("response");
        try {
            HashMap<String, Object> hm;
            ArrayList<HashMap<String, Object>> roadlist = new ArrayList<HashMap<String, Object>>();
            // Any exception in this block ends parsing silently, keeping whatever fields and rows
            // were set before it.
            JSONObject json = new JSONObject(response);
            questid = json.getInt("questid");
            questnamestr = json.getString("questname");
            timestartstr = json.getString("timestart");
            newquest = json.getInt("newquest");
            questnameed.setText(questnamestr);
            timestarted.setText(timestartstr);
            JSONArray retdata = json.getJSONArray("retdata");
            // With an empty retdata the list gets no adapter and keeps its layout height.
            if (retdata.length() > 0) {
                idarray = new String[retdata.length()];
                namearray = new String[retdata.length()];
                for (int i = 0; i < retdata.length(); i++) {
                    hm = new HashMap<String, Object>();
                    hm.put("roadid", retdata.getJSONObject(i).getString("roadid"));
                    hm.put("roadname", retdata.getJSONObject(i).getString("roadname"));
                    roadlist.add(hm);
                    // устанавливаем массив данных в listView
                    SimpleAdapter adapter = new SimpleAdapter(context, roadlist,
                            R.layout.list, new String[]{"roadid",
                            "roadname"}, new int[]{R.id.idtextview,
                            R.id.nametextview});
                    // Each pass builds an adapter over all rows added so far, so after the last
                    // pass the list shows every road.
                    listview.setAdapter(adapter);
                    listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    this.registerForContextMenu(listview);
                    // The arrays receive the same values as the row maps, so index i always
                    // matches list position i.
                    idarray[i] = retdata.getJSONObject(i).getString("roadid");
                    namearray[i] = retdata.getJSONObject(i).getString("roadname");
                }
                // устанавливаем высоту listview
                int listheight = 100;
                // The height is 100 plus 60 per row, in pixels; for example, 3 roads give 100 + 3
                // × 60 = 280.
                for (int i = 0; i < listview.getAdapter().getCount(); i++) {
                    listheight = listheight + 60;
                }
                listview.getLayoutParams().height = listheight;
            }
        } catch (Exception er) {
        }
        // When the reply has newquest 1, the cursor goes to the road name field and the soft
        // keyboard stays shown.
        if (newquest == 1) {
            // устанавливаем фокус на поле roadnameadded
            roadnameadded.requestFocus();
            // показываем клавиатуру
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The id is read from the tapped row's id TextView rather than from idarray, and
                // its text must parse as an int.
                roadidtv = view.findViewById(R.id.idtextview);
                roadid = Integer.parseInt(roadidtv.getText().toString());
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "roadpre");
                myhp.add("roadid", String.valueOf(roadid));
                // The label given to execute comes back to MyReturn as "function". A "roadpre"
                // reply with result 1 opens RoadAct.
                new MyReqTask().execute("roadpre");
            }
        });
        roadaddbtn.setOnClickListener(this);
        questdeletebtn.setOnClickListener(this);
        questnamesavebtn.setOnClickListener(this);
        questexitbtn.setOnClickListener(this);
        questgobtn.setOnClickListener(this);
        historybtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so if this screen comes back after the exit
        // button wrote "0", the cache holds this quest's id again.
        mycache.write("questid", String.valueOf(questid));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Items get ids 0, 1 and 2 in the order up, down, delete. onContextItemSelected maps an id
        // back by indexing its own array, so both arrays must keep the same order.
        if (v.getId() == R.id.listview) {
            AdapterView.AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(namearray[info.position]);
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
        // For example, choosing the second item gives id 1, which maps to "down", so roadsortdown
        // is sent for idarray at the pressed row's position.
        String menuItemName = menuItems[menuItemIndex];
        String listItemroadid = idarray[info.position];
        if (menuItemName.equals("up")) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "roadsortup");
            myhp.add("roadid", listItemroadid);
            myhp.add("utcraznica", String.valueOf(utcraznica));
            new MyReqTask().execute("roadsortup");
        }
        if (menuItemName.equals("down")) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "roadsortdown");
            myhp.add("roadid", listItemroadid);
            myhp.add("utcraznica", String.valueOf(utcraznica));
            new MyReqTask().execute("roadsortdown");
        }
        if (menuItemName.equals("delete")) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "roaddelete");
            myhp.add("roadid", listItemroadid);
            myhp.add("utcraznica", String.valueOf(utcraznica));
            new MyReqTask().execute("roaddelete");
        }
        // Every item counts as handled, including when a request was started.
        return true;
    }

    @Override
    public void onClick(View v) {
        Intent intentbtn;
        switch (v.getId()) {
            // A "history" reply with result 1 opens HistoryAct with that reply.
            case R.id.historybtn:
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "history");
                myhp.add("questid", String.valueOf(questid));
                myhp.add("utcraznica", String.valueOf(utcraznica));
                new MyReqTask().execute("history");
                break;
            // Only questid is sent. On success, MyReturn clears the cached questid and opens
            // LoginAct.
            case R.id.questdeletebtn:
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "questdelete");
                myhp.add("questid", String.valueOf(questid));
                new MyReqTask().execute("questdelete");
                break;
            case R.id.questexitbtn:
                // запомним, что quest не активен
                mycache.write("questid", "0");
                // переход на Loginact
                intentbtn = new Intent(context, LoginAct.class);
                startActivity(intentbtn);
                break;
            // Opens QuestGoAct without a request. It passes questid as an int extra and the name
            // loaded from the reply, not the edited field text.
            case R.id.questgobtn:
                intentbtn = new Intent(context, QuestGoAct.class);
                intentbtn.putExtra("questid", questid);
                intentbtn.putExtra("questname", questnamestr);
                startActivity(intentbtn);
                break;
            case R.id.questnamesavebtn:
                // An empty name shows a toast and sends nothing. The start time is sent as typed,
                // with no check. Text values are URL-encoded before add; numbers are passed
                // unchanged.
                if (questnameed.getText().length() > 0) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "questnameedit");
                    myhp.add("questid", String.valueOf(questid));
                    myhp.add("questname", URLEncoder.encode(questnameed.getText().toString()));
                    myhp.add("timestart", URLEncoder.encode(timestarted.getText().toString()));
                    myhp.add("utcraznica", String.valueOf(utcraznica));
                    new MyReqTask().execute("questnameedit");
                } else {
                    Toast.makeText(context, "Введите название квеста!",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.roadaddbtn:
                // With an empty road name, only the hint turns red. Otherwise a "roadadd" reply
                // with result 1 opens RoadAct with that reply.
                if (roadnameadded.getText().length() > 0) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "roadadd");
                    myhp.add("questid", String.valueOf(questid));
                    myhp.add("roadname", URLEncoder.encode(roadnameadded.getText().toString()));
                    new MyReqTask().execute("roadadd");
                } else {
                    roadnameadded.setHintTextColor(Color.argb(255, 255, 0, 0));
                }
                break;
            // Reached for any other view whose click listener is this activity.
            default:
                Toast.makeText(getApplicationContext(), "onclick=default",
                        Toast.LENGTH_LONG).show();
                break;
        }

    }

    /**
     * Called from onPostExecute on the UI thread, so it can change views and start activities. A
     * "result" of 0 means failure and 1 means success. Any other number neither shows the error
     * toast nor navigates. A reply without "result" throws JSONException and shows the error
     * toast.
     */
    private void MyReturn(HashMap<String, String> hmret) {
        int result;
        String jsonres = hmret.get("query");
        String function = hmret.get("function");
        // A missing query or function name ends handling silently. A reply that is not valid JSON
        // gets the error toast.
        if (function != null && jsonres != null) {
            try {
                JSONObject json = new JSONObject(jsonres);
                result = json.getInt("result");
                // при ошибке сервера подсвечиваем название quest и выводим сообщение
                if (result == 0) {
                    // For these labels the quest name turns red. questnameedit sets the same red
                    // again in its own case below.
                    if (function.equals("history") || function.equals("roaddelete")
                            || function.equals("roadsortdown") || function.equals("roadsortup")
                            || function.equals("questnameedit")) {
                        questnameed.setTextColor(Color.argb(255, 200, 0, 0));
                    }
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet),
                            Toast.LENGTH_LONG).show();
                }
                Intent intent;
                // Each case acts only on result 1. A failure was already reported above.
                switch (function) {
                    case "roadadd":
                    case "roadpre":
                        if (result == 1) {
                            intent = new Intent(context, RoadAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "questnameedit":
                        if (result == 1) {
                            // Green marks a saved name, and the cache gets the text from the field
                            // rather than from the reply.
                            questnameed.setTextColor(Color.argb(255, 0, 180, 0));
                            // запишем измененное название quest
                            mycache.write("questname", questnameed.getText().toString());
                        }
                        if (result == 0) {
                            questnameed.setTextColor(Color.argb(255, 200, 0, 0));
                        }
                        break;
                    case "questdelete":
                        if (result == 1) {
                            // After a delete, the user returns to LoginAct. The cached questid is
                            // cleared as on exit, so LoginAct does not log in to it again.
                            mycache.write("questid", "0");
                            intent = new Intent(context, LoginAct.class);
                            startActivity(intent);
                        }
                        break;
                    case "roadsortup":
                    case "roadsortdown":
                    case "roaddelete":
                        if (result == 1) {
                            // A new QuestAct is started over this one, which is not finished here.
                            // The new instance parses the reply in its onCreate.
                            intent = new Intent(context, QuestAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    case "history":
                        if (result == 1) {
                            intent = new Intent(context, HistoryAct.class);
                            intent.putExtra("response", jsonres);
                            startActivity(intent);
                        }
                        break;
                    default:
                        // Every label this class passes to execute has a case above, so this toast
                        // appears only for some other label. It joins two string resources with
                        // the label and the raw reply.
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getText(R.string.errorfunction1)
                                        + function
                                        + getResources().getText(
                                R.string.errorfunction2) + jsonres,
                                Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (JSONException ignored) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Every request keeps the myhp it was created with, from execute until onPostExecute
     * finishes.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = QuestAct.this.myhp;
        // выполнение кода перед началом выполнения
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground starts.
            myhp.MyDialogStart();
        }

        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            //здесь отсылаем myhp.query и в MyReturn получаем результат
            HashMap<String, String> hmans = new HashMap<String, String>();
            // params[0] is the label given to execute. MyReturn switches on it.
            hmans.put("function", params[0]);
            // query() runs on the background thread. If it returns null, MyReturn does nothing
            // with the reply.
            hmans.put("query", myhp.query());
            return hmans;
        }

        // по окончании загрузки - убираем диалог и обрабатываем результат
        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            // The dialog is stopped before MyReturn runs, so it closes even when MyReturn starts
            // another activity.
            myhp.MyDialogStop();
            MyReturn(result);
        }
    }
}
