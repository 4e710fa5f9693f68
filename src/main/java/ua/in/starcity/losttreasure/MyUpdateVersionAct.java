/*
 * Shows the update layout, whose single button opens the address passed in the urlapk extra with
 * an ACTION_VIEW intent, leaving the download to whichever app handles that address.
 */
package ua.in.starcity.losttreasure;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

//Вышла новая версия: кнопка открывает адрес нового apk
public class MyUpdateVersionAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updateversion);
        final CharSequence urlapk = getIntent().getCharSequenceExtra("urlapk");
        findViewById(R.id.updatebtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.valueOf turns an absent extra into the text "null" here instead of
                // throwing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(urlapk))));
            }
        });
    }
}
