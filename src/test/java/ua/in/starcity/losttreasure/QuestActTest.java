/*
 * Robolectric tests of the organiser's quest screen, opened from a quest reply whose newquest is
 * 0. They cover adding, opening, reordering and deleting roads, renaming the quest, deleting or
 * leaving it, and the error paths. Each test checks the posted form values, the cached quest
 * values and the screen opened next.
 */
package ua.in.starcity.losttreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

public class QuestActTest extends ServerRun {

    /**
     * Uses the login tests' quest, id 5 with roads 11 and 12, so row indexes here map to those
     * road ids.
     */
    static final String QUEST = String.format(LoginActTest.QUEST, 0);
    static final String ROAD = "{result:1,roadid:12,roadname:'Юг',retdata:[]}";

    static QuestAct quest() {
        return open(QuestAct.class, QUEST);
    }

    static ListView list(QuestAct quest) {
        return quest.findViewById(R.id.listview);
    }

    @Test
    public void addRoadOpensIt() {
        reply("roadadd", ROAD);
        QuestAct quest = quest();
        // Both & and + must survive into roadname. Because MyHttpURLConnect.add sends values as
        // given, an unencoded + would be read back as a space and an & would start a new field.
        type(quest, R.id.roadnameadded, "Юг & Co+");
        click(quest, R.id.roadaddbtn);
        assertEquals("5", sent("roadadd").get("questid"));
        assertEquals("Юг & Co+", sent("roadadd").get("roadname"));
        follow(quest, RoadAct.class);
    }

    @Test
    public void roadClickOpensIt() {
        reply("roadpre", ROAD);
        QuestAct quest = quest();
        clickRow(list(quest), 1);
        assertEquals("12", sent("roadpre").get("roadid"));
        follow(quest, RoadAct.class);
    }

    @Test
    public void renameSavesNameAndStart() {
        reply("questnameedit", "{result:1}");
        QuestAct quest = quest();
        type(quest, R.id.questnameed, "Клад & 2");
        type(quest, R.id.timestarted, "2026-12-21 09:30:00");
        click(quest, R.id.questnamesavebtn);
        assertEquals("Клад & 2", sent("questnameedit").get("questname"));
        assertEquals("2026-12-21 09:30:00", sent("questnameedit").get("timestart"));
        // Success turns the name green, rgb(0,180,0), and caches the new name.
        assertEquals(Color.rgb(0, 180, 0), ((EditText) quest.findViewById(R.id.questnameed)).getCurrentTextColor());
        assertEquals("Клад & 2", cached("questname"));
    }

    @Test
    public void reorderReopensInNewOrder() {
        reply("roadsortup", "{result:1,questid:5,questname:'Клад',timestart:'x',newquest:0,"
                + "retdata:[{roadid:12,roadname:'Юг'},{roadid:11,roadname:'Север'}]}");
        QuestAct quest = quest();
        // Moving row 1, road 12, up reopens the screen in the server's new order, with road 12
        // first.
        menu(quest, 0, 1);
        assertEquals("12", sent("roadsortup").get("roadid"));
        QuestAct reopened = follow(quest, QuestAct.class);
        assertEquals("12", ((Map<?, ?>) list(reopened).getAdapter().getItem(0)).get("roadid"));

        reply("roaddelete", QUEST);
        // In the reopened list road 12 is row 0, so its deletion posts roadid 12.
        menu(reopened, 2, 0);
        assertEquals("12", sent("roaddelete").get("roadid"));
        follow(reopened, QuestAct.class);
    }

    @Test
    public void deleteQuestForgetsIt() {
        reply("questdelete", "{result:1}");
        QuestAct quest = quest();
        assertEquals("5", cached("questid"));
        click(quest, R.id.questdeletebtn);
        assertEquals("5", sent("questdelete").get("questid"));
        follow(quest, LoginAct.class);
        assertEquals("0", cached("questid"));
        // Deleting resets questid to "0", so the login screen does not try to log back in.
        assertFalse(actions().contains("questlogin"));
    }

    @Test
    public void exitForgetsQuest() {
        QuestAct quest = quest();
        click(quest, R.id.questexitbtn);
        assertEquals("0", cached("questid"));
        follow(quest, LoginAct.class);
    }

    @Test
    public void questErrors() {
        QuestAct quest = quest();
        click(quest, R.id.roadaddbtn);
        // An empty road name only turns the hint red, and an empty quest name toasts; neither
        // sends a request.
        assertEquals(Color.RED, ((EditText) quest.findViewById(R.id.roadnameadded)).getCurrentHintTextColor());
        type(quest, R.id.questnameed, "");
        click(quest, R.id.questnamesavebtn);
        assertEquals("Введите название квеста!", toast());
        assertEquals(0, requests.size());

        type(quest, R.id.questnameed, "Клад");
        click(quest, R.id.questnamesavebtn);
        // No reply was set for questnameedit, and the screen treats that as an error: it toasts,
        // turns the name dark red and opens no new screen.
        assertEquals(quest.getString(R.string.errorotvet), toast());
        assertEquals(Color.rgb(200, 0, 0), ((EditText) quest.findViewById(R.id.questnameed)).getCurrentTextColor());
        assertNull(started(quest));
    }
}
