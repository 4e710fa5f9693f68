/*
 * Robolectric tests of the login screen. Each test pairs reply strings with server actions,
 * launches LoginAct, fills its fields and presses its buttons, then checks the form values posted
 * for each action, the values left in the cache and the screen opened next. Cached values such as
 * userid, questid and destinationnumber carry over between launches, so several tests relaunch to
 * check what a second start does or skips.
 */
package ua.in.starcity.losttreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class LoginActTest extends ServerRun {

    /**
     * Quest reply used both for creating and for logging in. The %d fills newquest, which is 1 for
     * a quest just made and 0 on login, and the two roads fill the quest screen's list.
     */
    static final String QUEST = "{result:1,questid:5,questname:'Клад',timestart:'2026-12-20 10:00:00',newquest:%d,"
            + "retdata:[{roadid:11,roadname:'Север'},{roadid:12,roadname:'Юг'}]}";
    static final String ROADGO = "{result:1,roadid:11,roadname:'Север',latitude:50.45,longitude:30.52,timestart:'x',timeover:0}";

    static LoginAct launch() {
        return open(LoginAct.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Clicks the given button of the newest alert dialog, then idles so the click's effects have
     * run before the test checks them.
     */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void firstLaunchGetsUserIdOnce() {
        reply("useridnew", "{result:1,userid:42}");
        LoginAct login = launch();
        assertEquals("42", cached("userid"));
        // the update check's progress dialog closes as well as the user id's
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        // Clearing the recorded requests makes it visible that the second launch sends no
        // useridnew and reuses the cached 42.
        requests.clear();
        launch();
        assertFalse(actions().contains("useridnew"));
        assertNull(started(login));
    }

    @Test
    public void newerVersionOpensUpdateScreenOnlyOnceInThreeHours() {
        // A reply with result 1 stands for a newer version on the server; the app is expected to
        // send its own version, 1 here.
        reply("updateapp", "{result:1}");
        LoginAct login = launch();
        assertEquals("1", sent("updateapp").get("version"));
        MyUpdateVersionAct update = follow(login, MyUpdateVersionAct.class);
        click(update, R.id.updatebtn);
        Intent download = started(update);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(update.getString(R.string.urlapk), download.getDataString());

        // Relaunching at once must skip the update check that ran moments before.
        requests.clear();
        launch();
        assertFalse(actions().contains("updateapp"));
    }

    @Test
    public void sameVersionOpensNothing() {
        reply("updateapp", "{result:0}");
        reply("useridnew", "{result:1,userid:42}");
        assertNull(started(launch()));
    }

    @Test
    public void createQuestOpensItWithRoadNameFocused() {
        // newquest 1 marks a fresh quest, for which QuestAct is expected to focus the road name
        // field so the first road can be typed.
        reply("questadd", String.format(QUEST, 1));
        LoginAct login = launch();
        type(login, R.id.newquestnameed, "Клад & Ко");
        type(login, R.id.newquestpassworded, "секрет");
        click(login, R.id.questaddbtn);
        // The & must arrive inside questname rather than split the form. Because
        // MyHttpURLConnect.add sends values as given, the screen has to encode its free text
        // first.
        assertEquals("Клад & Ко", sent("questadd").get("questname"));
        assertEquals("секрет", sent("questadd").get("questpassword"));
        QuestAct quest = follow(login, QuestAct.class);
        assertTrue(quest.findViewById(R.id.roadnameadded).isFocused());
    }

    @Test
    public void organiserLogsInAndIsLoggedInAgainOnResume() {
        reply("questlogin", String.format(QUEST, 0));
        LoginAct login = launch();
        type(login, R.id.questnameed, "Клад");
        type(login, R.id.questpassworded, "секрет");
        click(login, R.id.loginadminbtn);
        assertEquals("Клад", sent("questlogin").get("questname"));
        QuestAct quest = follow(login, QuestAct.class);
        assertEquals(2, ((ListView) quest.findViewById(R.id.listview)).getAdapter().getCount());
        assertEquals("5", cached("questid"));

        requests.clear();
        // With the password cached, a fresh launch is expected to log the organiser in again by
        // itself and post questlogin with that password.
        cache("questpassword", "секрет");
        launch();
        assertEquals("секрет", sent("questlogin").get("questpassword"));
    }

    @Test
    public void playerJoinsRoadByName() {
        reply("roaduser", ROADGO);
        // The cached point number, 3, is expected to be posted with the join, so the player
        // resumes at the same point.
        cache("destinationnumber", "3");
        LoginAct login = launch();
        type(login, R.id.roadnameed, "Север");
        click(login, R.id.loginuserbtn);
        assertEquals("Север", sent("roaduser").get("roadname"));
        assertEquals("3", sent("roaduser").get("destinationnumber"));
        follow(login, RoadGoAct.class);
    }

    @Test
    public void pendingReadOpensThePointOrTheFinish() {
        reply("roaduser", ROADGO);
        reply("destinationread", "{result:1,roadid:11,roadname:'Север',destinationdescription:'Под дубом'}");
        // destinationread set to 1 marks a point whose text is still unread, so joining the road
        // is followed by a destinationread request for road 11 and point 2.
        cache("destinationread", "1");
        cache("destinationnumber", "2");
        LoginAct login = launch();
        type(login, R.id.roadnameed, "Север");
        click(login, R.id.loginuserbtn);
        assertEquals("11", sent("destinationread").get("roadid"));
        assertEquals("2", sent("destinationread").get("destinationnumber"));
        follow(login, DestinationReadAct.class);

        // Result 2 stands for the end of the route and opens the finish screen instead of the
        // point text.
        reply("destinationread", "{result:2,destinationdescription:'Финиш'}");
        click(login, R.id.loginuserbtn);
        follow(login, DestinationFinishAct.class);
    }

    @Test
    public void resetClearsRoutesAndUserId() {
        reply("useridnew", "{result:1,userid:42}");
        cache("destinationnumber", "4");
        LoginAct login = launch();
        click(login, R.id.deleteroadgobtn);
        // Cancelling the reset only toasts, and destinationnumber stays 4.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Отмена", toast());
        assertEquals("4", cached("destinationnumber"));

        click(login, R.id.deleteroadgobtn);
        // Confirming sets destinationnumber and userid to "0", and a userid of "0" makes the next
        // launch ask for a new id, 43 here.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", cached("destinationnumber"));
        assertEquals("0", cached("userid"));
        reply("useridnew", "{result:1,userid:43}");
        launch();
        assertEquals("43", cached("userid"));
    }

    @Test
    public void loginErrors() {
        reply("useridnew", "{result:1,userid:42}");
        LoginAct login = launch();
        // With empty fields, the create and login buttons are stopped before any request is sent.
        click(login, R.id.questaddbtn);
        click(login, R.id.loginadminbtn);
        assertEquals("Введите название и пароль квеста", toast());
        click(login, R.id.loginuserbtn);
        assertEquals("Введите название маршрута", toast());
        assertFalse(actions().contains("questadd") || actions().contains("roaduser"));

        type(login, R.id.questnameed, "Клад");
        type(login, R.id.questpassworded, "не тот");
        // questid is seeded as 5 to show that a rejected login resets it to "0".
        cache("questid", "5");
        click(login, R.id.loginadminbtn);
        assertEquals("Неверная пара Логин/Пароль", toast());
        assertEquals("", ((EditText) login.findViewById(R.id.questpassworded)).getText().toString());
        assertEquals(Color.RED, ((EditText) login.findViewById(R.id.questnameed)).getCurrentTextColor());
        assertEquals("0", cached("questid"));

        // An unknown road name is expected to toast, colour the field dark red, rgb(200,0,0), and
        // open nothing.
        type(login, R.id.roadnameed, "Нет такого");
        click(login, R.id.loginuserbtn);
        assertEquals("Не существует такого маршрута!", toast());
        assertEquals(Color.rgb(200, 0, 0), ((EditText) login.findViewById(R.id.roadnameed)).getCurrentTextColor());
        assertNull(started(login));
    }
}
