/*
 * Drives the start screen of a location quest: it reads saved progress from preferences, sends one
 * of several named requests to the game server, and opens the next screen from the JSON reply.
 * Each request is set up in the shared myhp field and run by MyReqTask, whose result carries the
 * request name back to MyReturn, which switches on it. onResume restores saved ids and field text,
 * and may request a new user id or repeat the quest login. onPause stores the field text for the
 * next resume. On creation, MyUpdateApp may first ask the server whether the app version should be
 * replaced.
 */
package ua.in.starcity.losttreasure;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAct extends Activity {

    Context context = this;
    /**
     * Field initialisers run before onCreate. The cache only keeps this reference, and preferences
     * are first read in onCreate, once the activity has its base context.
     */
    MyCacheMemory mycache=new MyCacheMemory(context);

    /**
     * Sent with the updateapp request; a reply with result 1 opens the update screen.
     */
    int version = 1;
    /**
     * Set to 1, it shortens the update check interval to one second.
     */
    int test=0;
    /**
     * The current time zone offset in whole hours, truncated: +10800000 ms gives 3, and a +5:30
     * zone (19800000 ms) gives 5. It is sent with the quest and road requests.
     */
    int utcraznica = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;

    /**
     * Loaded from preferences in onResume; roadid is taken from a roaduser reply.
     */
    int destinationnumber, destinationread, userid, roadid, questid;

    /**
     * Connection for the next request: each action builds a new one here, and MyReqTask takes it
     * when constructed.
     */
    MyHttpURLConnect myhp;

    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    int DIALOG_EXIT = 1;

    Button deleteroadgobtn, loginuserbtn, loginadminbtn, questaddbtn;
    EditText roadnameed, questnameed, questpassworded, newquestnameed, newquestpassworded;

    DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Resetting userid to 0 makes the next onResume ask the server for a fresh id, and
                // destinationnumber 0 is then sent with the next road request.
                case Dialog.BUTTON_POSITIVE :
                    mycache.write("destinationnumber", "0");
                    mycache.write("userid", "0");
                    Toast.makeText(context, "Маршруты очищены!", Toast.LENGTH_LONG).show();
                    break;
                // No and Cancel act the same and change nothing.
                case Dialog.BUTTON_NEGATIVE :
                case Dialog.BUTTON_NEUTRAL :
                    Toast.makeText(context, R.string.cancel, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Runs the update check before the views are bound. MyReturn touches no views for an
        // updateapp reply.
        new MyUpdateApp();

        questaddbtn = findViewById(R.id.questaddbtn);
        loginadminbtn = findViewById(R.id.loginadminbtn);
        loginuserbtn = findViewById(R.id.loginuserbtn);
        deleteroadgobtn = findViewById(R.id.deleteroadgobtn);

        newquestnameed = findViewById(R.id.newquestnameed);
        newquestpassworded = findViewById(R.id.newquestpassworded);
        questnameed = findViewById(R.id.questnameed);
        questpassworded = findViewById(R.id.questpassworded);
        roadnameed = findViewById(R.id.roadnameed);

        // The separate codes 10 and 11 let a result callback tell the two requests apart.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 10);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED)
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 11);

        // Creating a quest sends the name and password URL-encoded, then opens the quest screen on
        // result 1.
        questaddbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (newquestnameed.length() > 0 && newquestpassworded.length() > 0) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "questadd");
                    myhp.add("questname", URLEncoder.encode(newquestnameed.getText().toString()));
                    myhp.add("questpassword", URLEncoder.encode(newquestpassworded.getText().toString()));
                    myhp.add("utcraznica", String.valueOf(utcraznica));
                    new MyReqTask().execute("questadd");
                } else
                    Toast.makeText(context, "Введите название и пароль квеста", Toast.LENGTH_LONG).show();
            }
        });

        // Logs in to an existing quest with the same parameters as creating one; only the action
        // differs.
        loginadminbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questnameed.length() > 0 && questpassworded.length() > 0) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "questlogin");
                    myhp.add("questname", URLEncoder.encode(questnameed.getText().toString()));
                    myhp.add("questpassword", URLEncoder.encode(questpassworded.getText().toString()));
                    myhp.add("utcraznica", String.valueOf(utcraznica));
                    new MyReqTask().execute("questlogin");
                } else
                    Toast.makeText(context, "Введите название и пароль квеста", Toast.LENGTH_LONG).show();
            }
        });

        // Joins a road by name, sending the destination number loaded in the last onResume.
        loginuserbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roadnameed.length()>0) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "roaduser");
                    myhp.add("destinationnumber", String.valueOf(destinationnumber));
                    myhp.add("roadname", URLEncoder.encode(roadnameed.getText().toString()));
                    myhp.add("utcraznica", String.valueOf(utcraznica));
                    new MyReqTask().execute("roaduser");
                } else
                    Toast.makeText(context, "Введите название маршрута", Toast.LENGTH_LONG).show();
            }
        });

        deleteroadgobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDialog builds the dialog through onCreateDialog on first use and reuses it
                // afterwards.
                showDialog(DIALOG_EXIT);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Values are cached as strings. The default "0" covers keys never written, so a first run
        // has no user id.
        destinationnumber = Integer.parseInt(mycache.read("destinationnumber", "0"));
        destinationread = Integer.parseInt(mycache.read("destinationread", "0"));
        userid = Integer.parseInt(mycache.read("userid", "0"));
        // With no saved user id, a new one is requested; MyReturn caches it on result 1.
        if (userid == 0) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "useridnew");
            new MyReqTask().execute("useridnew");
            }
        // Restoring the text here lets the automatic login below send the saved quest name and
        // password.
        roadnameed.setText(mycache.read("roadname", ""));
        questnameed.setText(mycache.read("questname", ""));
        questpassworded.setText(mycache.read("questpassword", ""));
        questid = Integer.parseInt(mycache.read("questid", "0"));

        // A saved quest id repeats the login without a button press. A rejected login resets
        // questid to 0 in MyReturn, which stops this on later resumes.
        if (questid > 0) {
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "questlogin");
            myhp.add("questname", URLEncoder.encode(questnameed.getText().toString()));
            myhp.add("questpassword", URLEncoder.encode(questpassworded.getText().toString()));
            myhp.add("utcraznica", String.valueOf(utcraznica));
            new MyReqTask().execute("questlogin");
            }

        }

    @Override
    protected void onPause() {
        super.onPause();
        mycache.write("roadname", roadnameed.getText().toString());
        // A filled new-quest field wins over the login field, so after a quest is created its name
        // and password appear in the login fields on the next resume. Each of the two values is
        // chosen on its own.
        if (newquestnameed.getText().toString().length()>0)
            mycache.write("questname", newquestnameed.getText().toString());
            else
            mycache.write("questname", questnameed.getText().toString());
        if (newquestpassworded.getText().toString().length()>0)
            mycache.write("questpassword", newquestpassworded.getText().toString());
            else
                mycache.write("questpassword", questpassworded.getText().toString());
        }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_EXIT is built here; other ids go to the default handling.
        if (id == DIALOG_EXIT) {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.confirm);
            adb.setMessage(R.string.confirm_text);
            adb.setIcon(android.R.drawable.ic_dialog_info);
            // All three buttons share one listener, which tells them apart by the which code.
            adb.setPositiveButton(R.string.yes, myClickListener);
            adb.setNegativeButton(R.string.no, myClickListener);
            adb.setNeutralButton(R.string.cancel, myClickListener);
            return adb.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Handles a finished request: the request name picks the branch, and the reply's integer
     * result decides the next screen or message. Result values that no branch matches do nothing.
     */
    private void MyReturn(HashMap<String, String> hmret) {
        String jsonres = hmret.get("query");
        String function = hmret.get("function");
        // A missing function or reply is ignored. A reply that is not JSON or lacks an integer
        // result ends in the catch with the error toast.
        if (function != null && jsonres !=null)
        try {
            JSONObject json = new JSONObject(jsonres);
            int result = json.getInt("result");
            switch (function) {
                case "updateapp":
                    // Result 1 opens the update screen with the download address from resources.
                    if (result == 1) {
                        Intent updateapk = new Intent(context, MyUpdateVersionAct.class);
                        updateapk.putExtra("urlapk", getResources().getText(R.string.urlapk));
                        startActivity(updateapk);
                        }
                    break;
                case "questlogin":
                    if (result==1) {
                        // The raw reply is passed on whole, for the next screen to parse.
                        Intent questact = new Intent(context, QuestAct.class);
                        questact.putExtra("response", jsonres);
                        startActivity(questact);
                        }
                    if (result==0) {
                        // Clearing the cached quest id stops onResume from retrying this login.
                        // The password is then emptied and the name turned red, keeping its text.
                        mycache.write("questid", "0");
                        Toast.makeText(context, "Неверная пара Логин/Пароль", Toast.LENGTH_LONG).show();
                        questpassworded.setText(null);
                        questnameed.setTextColor(Color.argb(0xFF, 0xFF, 0x00, 0x00));
                        }
                    break;
                case "useridnew":
                    // An error reply may carry no userid: it reads as 0, and nothing is cached.
                    userid = json.optInt("userid");
                    if (result == 1) mycache.write("userid", String.valueOf(userid));
                    if (result == 0) {
                        Toast.makeText(context, "Ошибка сервера!", Toast.LENGTH_LONG).show();
                        roadnameed.setText("No_id");
                        }
                    break;
                case "questadd":
                    if (result==1) {
                        Intent questact = new Intent(context, QuestAct.class);
                        questact.putExtra("response", jsonres);
                        startActivity(questact);
                        }
                    if (result==0) Toast.makeText(context, "Ошибка сервера!", Toast.LENGTH_LONG).show();
                    break;
                case "roaduser":
                    if (result==1) {
                        // With destinationread at 1, the road reply is not shown. Instead a second
                        // request for the destination follows, using the roadid from this reply,
                        // and its reply comes back through this same switch. A reply without
                        // roadid throws and ends in the error toast.
                        if (destinationread==1) {
                            roadid = json.getInt("roadid");
                            myhp = new MyHttpURLConnect(context);
                            myhp.add("action", "destinationread");
                            myhp.add("destinationnumber", String.valueOf(destinationnumber));
                            myhp.add("roadid", String.valueOf(roadid));
                            new MyReqTask().execute("destinationread");
                            } else {
                                Intent roadgo = new Intent(context, RoadGoAct.class);
                                roadgo.putExtra("response", jsonres);
                                startActivity(roadgo);
                            }
                        }
                    if (result==0) {
                        Toast.makeText(context, "Не существует такого маршрута!", Toast.LENGTH_LONG).show();
                        roadnameed.setTextColor(Color.argb(0xFF, 0xC8, 0x00, 0x00));
                        }
                    break;
                case "destinationread":
                    if (result==1) {
                        Intent destinationreadact = new Intent(context, DestinationReadAct.class);
                        destinationreadact.putExtra("response", jsonres);
                        startActivity(destinationreadact);
                    }
                    // Result 2 opens the finish screen instead of the destination screen.
                    if (result==2) {
                          Intent destinationfinishact = new Intent(context, DestinationFinishAct.class);
                          destinationfinishact.putExtra("response", jsonres);
                          startActivity(destinationfinishact);
                         }
                    break;
                // An unknown request name shows both the name and the raw reply.
                default:
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1)+function+getResources().getText(R.string.errorfunction2)+jsonres, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(context, R.string.errorotvet, Toast.LENGTH_LONG).show();
            }
        }

    /**
     * Each request is built in myhp before execute. The task keeps that connection, so myhp may be
     * replaced before the task finishes.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // This request's own connection: a later request may replace the field meanwhile.
        MyHttpURLConnect myhp = LoginAct.this.myhp;

        /**
         * Runs off the UI thread: query() performs the request, and its reply text is stored
         * beside the request name that MyReturn switches on.
         */
        protected HashMap<String, String> doInBackground(String... params) {
            HashMap<String, String> hmans = new HashMap<>();
            hmans.put("function", params[0]);
            hmans.put("query", myhp.query());
            return hmans;
            }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            // The progress dialog from onPreExecute is closed before dispatch, because dispatch
            // may start another request that shows its own dialog.
            myhp.MyDialogStop();
            MyReturn(result);
            }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myhp.MyDialogStart();
            }
        }

    /**
     * Throttled version check, run each time the activity is created.
     */
    class MyUpdateApp {

        /**
         * Three hours in milliseconds: 1000*60*60*3 = 10,800,000.
         */
        Integer timeupdateinterval = 1000*60*60*3;
        /**
         * Read when the object is built, before the constructor overwrites the stored value. A
         * missing stamp reads as 0, so the first launch always checks.
         */
        Long timeupdatelast = Long.valueOf(mycache.read("timeupdatelast", "0")), timenow = new Date().getTime();

        private MyUpdateApp() {

            // The stamp is refreshed on every construction, whether or not a check follows. A
            // check therefore runs only after more than three hours pass with no LoginAct created.
            mycache.write("timeupdatelast", String.valueOf(timenow));

            if (test==1) timeupdateinterval = 1000;

            // Example: a last stamp at 9:00 and now at 13:00 give 14,400,000 ms. That is above
            // 10,800,000, so the check runs.
            if (timenow-timeupdatelast > timeupdateinterval) {

                // Allows network use on the UI thread, so the thread policy does not reject the
                // blocking socket probe below.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                StrictMode.setThreadPolicy(policy);
                boolean hostavailable = true;

                // The probe uses try-with-resources on Socket, which needs API 19. Older devices
                // skip the probe and send the request anyway.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    hostavailable = isHostAvailable();                  // proverka dostup k host

                if (hostavailable) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "updateapp");
                    myhp.add("version", String.valueOf(version));
                    new MyReqTask().execute("updateapp");
                    }
                }

            }

        /**
         * Resolves the game host and opens a TCP connection to port 80 within 3000 ms. A failed
         * lookup, a refused connection or a timeout each throw IOException and give false, and
         * try-with-resources closes the socket in every case.
         */
        @RequiresApi(api=Build.VERSION_CODES.KITKAT)
        boolean isHostAvailable() {
            try(Socket socket = new Socket()) {
                InetAddress inetAddress = InetAddress.getByName("quest-server.example");
                InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, 80);
                socket.connect(inetSocketAddress, 3000);
                return true;
                } catch(IOException e) {
                return false;
                }
            }
        }
    }
