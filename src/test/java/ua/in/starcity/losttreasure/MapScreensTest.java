/*
 * Robolectric tests of the map screens: the live quest view, the road editor, the point editor and
 * the history view. Each test opens a screen from a reply string and inspects the markers,
 * polylines and camera target recorded on the activity's mMap. It then acts through simulated
 * taps, drags and info-window clicks, and checks the form values posted and the screen that
 * follows. The last tests cover error replies, missing coordinates, denied location permission and
 * the repeating of road icons.
 */
package ua.in.starcity.losttreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CustomCap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MapScreensTest extends ServerRun {

    /**
     * Road with two points; the editor is expected to draw one marker per point and one line
     * between them.
     */
    static final String ROAD = "{result:1,roadid:11,roadname:'Север',retdata:["
            + "{destinationid:21,destinationname:'Дуб',latitude:50.1,longitude:30.1},"
            + "{destinationid:22,destinationname:'Река',latitude:50.2,longitude:30.2}]}";
    /**
     * Point reply used for opening, adding and editing points; its coordinates place the point's
     * marker.
     */
    static final String POINT = "{result:1,destinationid:21,destinationname:'Дуб',destinationdescription:'Под дубом',"
            + "latitude:50.1,longitude:30.1,newdestination:0}";
    /**
     * History reply: datalist fills the player list, userid picks the selected player, and datamap
     * gives three track fixes.
     */
    static final String HISTORY = "{result:1,questid:5,questname:'Клад',datalist:["
            + "{userid:7,roadname:'Север',timef:'10:00'},{userid:9,roadname:'Юг',timef:'10:05'}],userid:9,datamap:["
            + "{latitude:50.1,longitude:30.1,timef:'t1'},{latitude:50.2,longitude:30.2,timef:'t2'},"
            + "{latitude:50.3,longitude:30.3,timef:'t3'}]}";

    /**
     * Compares coordinates with a tolerance of 1e-9 degrees, because the values pass through
     * doubles.
     */
    static void assertAt(double latitude, double longitude, LatLng point) {
        assertEquals(latitude, point.latitude, 1e-9);
        assertEquals(longitude, point.longitude, 1e-9);
    }

    /**
     * The newest polyline, which is the one that reflects the latest drag or redraw.
     */
    static Polyline last(GoogleMap map) {
        return map.polylines.get(map.polylines.size() - 1);
    }

    @Test
    public void playersShownLiveByRoadAndAge() throws Exception {
        // Three players aged 0, 300 and 3725 seconds. Their titles are expected to show 0, 05:00
        // and 01:02:05 (3725 = 1 h 2 min 5 s), and their opacity falls from 1 to 0.7 to 0.4 as age
        // grows.
        reply("updatebdread", "{result:1,retdata:["
                + "{userid:7,timelast:0,roadid:11,roadname:'Север',latitude:50.1,longitude:30.1},"
                + "{userid:8,timelast:300,roadid:11,roadname:'Север',latitude:50.2,longitude:30.2},"
                + "{userid:9,timelast:3725,roadid:12,roadname:'Юг',latitude:50.3,longitude:30.3}]}");
        reply("history", HISTORY);
        QuestGoAct live = open(QuestGoAct.class, new Intent(RuntimeEnvironment.getApplication(), QuestGoAct.class)
                .putExtra("questid", 5).putExtra("questname", "Клад"));
        assertEquals("Клад", ((TextView) live.findViewById(R.id.questnametv)).getText().toString());
        Thread.sleep(1500); // the first poll waits on the main looper when history is pressed
        live.findViewById(R.id.historybtn).performClick();
        idle();
        // No progress dialog may stay open once the history request has returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        follow(live, HistoryAct.class);
        GoogleMap map = live.mMap;
        // The markers arrive asynchronously, so the test waits until all three are present.
        waitFor(() -> map.markers.size() == 3);
        assertEquals("5", sent("updatebdread").get("questid"));
        String[] titles = {"7: Север > 0", "8: Север > 05:00", "9: Юг > 01:02:05"};
        // Road 11 is expected to get piplemarker0 and road 12 piplemarker2, so two players on the
        // same road share an icon.
        int[] icons = {R.drawable.piplemarker0, R.drawable.piplemarker0, R.drawable.piplemarker2};
        float[] alphas = {1f, 0.7f, 0.4f};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], map.markers.get(i).getTitle());
            assertEquals(icons[i], map.markers.get(i).options.icon.resourceId);
            assertEquals(alphas[i], map.markers.get(i).options.alpha, 1e-6);
        }
        // The camera is expected to centre on the first player's fix.
        assertAt(50.1, 30.1, map.cameraTarget);

        // Tapping a player's info window asks for that player's history, userid 9 here.
        map.tapInfoWindow(map.markers.get(2));
        idle();
        assertEquals("9", sent("history").get("userid"));
        follow(live, HistoryAct.class);
        reply("backquest", QuestActTest.QUEST);
        click(live, R.id.backquestbtn);
        assertEquals("5", sent("backquest").get("questid"));
        follow(live, QuestAct.class);
    }

    @Test
    public void roadDrawnAndNewPointAddedOnTheMap() {
        reply("destinationadd", POINT);
        RoadAct road = open(RoadAct.class, ROAD);
        assertEquals("Север", ((EditText) road.findViewById(R.id.roadnameed)).getText().toString());
        assertEquals(2, ((ListView) road.findViewById(R.id.listview)).getAdapter().getCount());
        GoogleMap map = road.mMap;
        assertEquals(2, map.markers.size());
        assertEquals("Редактировать", map.markers.get(0).getTitle());
        assertEquals(1, map.polylines.size());
        // The single line ends at the second point, 50.2/30.2, and has a custom end cap drawn from
        // a bitmap.
        assertAt(50.2, 30.2, last(map).options.points.get(1));
        assertNotNull(((CustomCap) last(map).options.endCap).bitmapDescriptor.bitmap);
        assertAt(50.2, 30.2, map.cameraTarget);

        // A map tap adds an unsaved third marker titled Сохранить. Dragging it draws a fresh line,
        // so the newest polyline ends at the dragged spot.
        map.tapMap(new LatLng(50.3, 30.3));
        Marker pending = map.markers.get(2);
        assertEquals("Сохранить", pending.getTitle());
        map.drag(pending, new LatLng(50.4, 30.4));
        assertEquals(2, map.polylines.size());
        assertAt(50.4, 30.4, last(map).options.points.get(1));
        // Saving posts the dragged coordinates, not the tapped ones, as the text "50.4" and
        // "30.4".
        map.tapInfoWindow(pending);
        idle();
        assertEquals("11", sent("destinationadd").get("roadid"));
        assertEquals("50.4", sent("destinationadd").get("latitude"));
        assertEquals("30.4", sent("destinationadd").get("longitude"));
        follow(road, DestinationAct.class);
    }

    @Test
    public void pointOpenedFromListOrSavedMarker() {
        reply("destination", POINT);
        reply("destinationlatlng", POINT);
        RoadAct road = open(RoadAct.class, ROAD);
        // Row 1 is the second point, so destination is posted with id 22.
        clickRow((ListView) road.findViewById(R.id.listview), 1);
        assertEquals("22", sent("destination").get("destinationid"));
        follow(road, DestinationAct.class);

        Marker saved = road.mMap.markers.get(0);
        // The first tap only shows the info window. The second tap, on the window, posts
        // destinationlatlng with the road id and the marker's coordinates.
        road.mMap.tapMarker(saved);
        assertTrue(saved.infoWindowShown);
        road.mMap.tapInfoWindow(saved);
        idle();
        assertEquals("11", sent("destinationlatlng").get("roadid"));
        assertEquals("50.1", sent("destinationlatlng").get("latitude"));
        follow(road, DestinationAct.class);
    }

    @Test
    public void roadReorderedRenamedAndLeft() {
        reply("destinationsortdown", ROAD);
        reply("roadsave", "{result:1}");
        reply("backquest", QuestActTest.QUEST);
        RoadAct road = open(RoadAct.class, ROAD);
        // The chosen context menu item moves the first point, id 21, down, and the reply reopens
        // the road editor.
        menu(road, 1, 0);
        assertEquals("21", sent("destinationsortdown").get("destinationid"));
        follow(road, RoadAct.class);

        // A name containing & must reach roadname whole, and a success reply turns the field blue.
        type(road, R.id.roadnameed, "Север & Co");
        click(road, R.id.roadsavebtn);
        assertEquals("11", sent("roadsave").get("roadid"));
        assertEquals("Север & Co", sent("roadsave").get("roadname"));
        assertEquals(Color.BLUE, ((EditText) road.findViewById(R.id.roadnameed)).getCurrentTextColor());

        click(road, R.id.backquestbtn);
        assertEquals("11", sent("backquest").get("roadid"));
        follow(road, QuestAct.class);
    }

    @Test
    public void pointEditedMovedAndDeleted() {
        reply("destinationnameedit", "{result:1}");
        reply("destinationeditlatlong", "{result:1}");
        reply("destinationdelete", ROAD);
        reply("backroad", ROAD);
        DestinationAct point = open(DestinationAct.class, POINT);
        assertEquals("Под дубом", ((EditText) point.findViewById(R.id.destinationdescriptioned)).getText().toString());
        GoogleMap map = point.mMap;
        assertAt(50.1, 30.1, map.markers.get(0).getPosition());

        type(point, R.id.destinationnameed, "Старый дуб");
        // Free text containing & and a number must arrive unsplit in destinationdescription, and a
        // success reply toasts Успешно!.
        type(point, R.id.destinationdescriptioned, "Копать 10 см & под корнем");
        click(point, R.id.destinationsavebtn);
        assertEquals("21", sent("destinationnameedit").get("destinationid"));
        assertEquals("Старый дуб", sent("destinationnameedit").get("destinationname"));
        assertEquals("Копать 10 см & под корнем", sent("destinationnameedit").get("destinationdescription"));
        assertEquals("Успешно!", toast());

        // In the point editor, a map tap moves the single marker instead of adding another; its
        // info window then posts the new coordinates.
        map.tapMap(new LatLng(50.5, 30.5));
        assertEquals(1, map.markers.size());
        map.tapInfoWindow(map.markers.get(0));
        idle();
        assertEquals("50.5", sent("destinationeditlatlong").get("latitude"));
        assertEquals("30.5", sent("destinationeditlatlong").get("longitude"));

        click(point, R.id.destinationdeletebtn);
        assertEquals("21", sent("destinationdelete").get("destinationid"));
        // Deleting the point answers with the road and opens the road editor, and going back does
        // the same.
        follow(point, RoadAct.class);
        click(point, R.id.backroadbtn);
        assertEquals("21", sent("backroad").get("destinationid"));
        follow(point, RoadAct.class);
    }

    @Test
    public void questHistoryShowsPlayersAndTrack() {
        reply("history", HISTORY);
        reply("historyuserdelete", HISTORY);
        reply("backquest", QuestActTest.QUEST);
        QuestAct quest = QuestActTest.quest();
        click(quest, R.id.historybtn);
        assertEquals("5", sent("history").get("questid"));
        HistoryAct history = follow(quest, HistoryAct.class);
        assertEquals(2, ((ListView) history.findViewById(R.id.listview)).getAdapter().getCount());
        // The userid field is filled from the reply's userid, 9, rather than from a list row.
        assertEquals("9", ((EditText) history.findViewById(R.id.userided)).getText().toString());
        GoogleMap map = history.mMap;
        assertEquals(3, map.markers.size());
        // The track is three markers, the first with the red circle icon and the last titled with
        // its time, t3, with two line segments between them.
        assertEquals(R.drawable.circlered, map.markers.get(0).options.icon.resourceId);
        assertEquals("t3", map.markers.get(2).getTitle());
        assertEquals(2, map.polylines.size());

        clickRow((ListView) history.findViewById(R.id.listview), 0);
        assertEquals("7", sent("history").get("userid"));
        follow(history, HistoryAct.class);
        type(history, R.id.userided, "8");
        click(history, R.id.useridhistorybtn);
        assertEquals("8", sent("history").get("userid"));
        follow(history, HistoryAct.class);
        // The context menu here deletes the history of the second row's player, userid 9.
        menu(history, 0, 1);
        assertEquals("9", sent("historyuserdelete").get("userid"));
        follow(history, HistoryAct.class);
        click(history, R.id.backquestbtn);
        assertEquals("5", sent("backquest").get("questid"));
        follow(history, QuestAct.class);
        click(history, R.id.questgobtn);
        // questgobtn is expected to start the live view with questid 5 as an int extra.
        assertEquals(5, started(history).getIntExtra("questid", 0));
    }

    @Test
    public void mapErrors() {
        // result 0 counts as failure: the field turns red and the errorotvet text is toasted.
        reply("roadsave", "{result:0}");
        RoadAct road = open(RoadAct.class, ROAD);
        click(road, R.id.roadsavebtn);
        assertEquals(Color.RED, ((EditText) road.findViewById(R.id.roadnameed)).getCurrentTextColor());
        assertEquals(road.getString(R.string.errorotvet), toast());

        // a reply without coordinates leaves the point off the map
        assertEquals(0, open(DestinationAct.class, "{result:1,destinationid:21,destinationname:'Дуб'}").mMap.markers.size());

        // without location permission only the location layer is off
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        road = open(RoadAct.class, ROAD);
        assertEquals("Разрешите доступ приложению к Геолокации!", toast());
        assertEquals(2, road.mMap.markers.size());
        Intent settings;
        // Other intents started during the open are skipped until the app-details settings intent
        // that the denied permission should lead to.
        do settings = started(road); while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        // With permission denied, saving, deleting from the menu and drawing on the other two map
        // screens must all still work.
        click(road, R.id.roadsavebtn);
        assertEquals("11", sent("roadsave").get("roadid"));
        menu(road, 2, 1);
        assertEquals("22", sent("destinationdelete").get("destinationid"));
        assertAt(50.1, 30.1, open(DestinationAct.class, POINT).mMap.markers.get(0).getPosition());
        assertEquals(3, open(HistoryAct.class, HISTORY).mMap.markers.size());
    }

    @Test
    public void tenthRoadTakesTheFirstColourAgain() throws Exception {
        StringBuilder rows = new StringBuilder("{result:1,retdata:[");
        // Ten rows, one for each road from 0 to 9, all at the same spot and all aged 0.
        for (int road = 0; road < 10; road++) rows.append(road > 0 ? "," : "").append("{userid:" + road + ",timelast:0,roadid:" + road + ",roadname:'r',latitude:50,longitude:30}");
        reply("updatebdread", rows + "]}");
        GoogleMap map = open(QuestGoAct.class, new Intent(RuntimeEnvironment.getApplication(), QuestGoAct.class)).mMap;
        waitFor(() -> map.markers.size() == 10);
        // The tenth road's marker is expected to use piplemarker0 again.
        assertEquals(R.drawable.piplemarker0, map.markers.get(9).options.icon.resourceId);
    }
}
