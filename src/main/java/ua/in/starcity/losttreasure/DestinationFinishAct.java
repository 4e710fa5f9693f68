package ua.in.starcity.losttreasure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

//Финиш маршрута
public class DestinationFinishAct extends Activity {
    Context context = this;
    MyCacheMemory mycache = new MyCacheMemory(context); //включение программы кэша
    String response, destinationdescriptionstr;
    int userid;
    TextView idusertxtview, destinationdescriptiontv;
    Button backloginuserexitbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.destinationfinish);

        idusertxtview = findViewById(R.id.idtextview);
        destinationdescriptiontv = findViewById(R.id.destinationdescriptiontv);
        backloginuserexitbtn = findViewById(R.id.backloginuserexitbtn);

        // The cache must hold an integer string here; a missing entry reads as "0".
        userid = Integer.parseInt(mycache.read("userid", "0")); //номер пользователя (номер дела) получаем из кэша
        idusertxtview.setText(String.valueOf(userid)); //номер ID авторизованного пользователя заносим на экран

        Intent intent = getIntent();
        response = intent.getStringExtra("response"); //ответ сервера на подключение
        try {
            assert response != null;
            JSONObject jsonobj = new JSONObject(response);
            destinationdescriptionstr = jsonobj.getString("destinationdescription"); //описание точки маршрута
        } catch (Exception ignored) {
        }
        // If reading the reply failed, the text is null and the view shows nothing.
        destinationdescriptiontv.setText(destinationdescriptionstr);

        //кнопка выхода: сбросить параметры пользователя и начать заново
        backloginuserexitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three keys go back to "0", the same default the screens use when a key is
                // missing, so the next user starts as if nothing were cached.
                mycache.write("destinationnumber", "0"); //номер точки маршрута для чтения
                mycache.write("destinationread", "0"); //флажок для просмотра текста точки маршрута
                mycache.write("userid", "0"); //номер пользователя (номер дела)
                startActivity(new Intent(context, LoginAct.class));
            }
        });
    }
}
