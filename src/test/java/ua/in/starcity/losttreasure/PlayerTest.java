/*
 * Robolectric tests of the player's route screen and the screens it leads to. Each test seeds
 * last-known fixes per provider, opens RoadGoAct from a road reply, then waits for its timed
 * updates. It checks the distance text, arrow angle, countdown, posted position and cached
 * progress. The cached destinationnumber and destinationread carry the player's place on the route
 * between screens and are reset when the route is finished.
 */
package ua.in.starcity.losttreasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PlayerTest extends ServerRun {

    /**
     * Road reply with the point at 50.0/30.0; %d fills timeover, the seconds left before the quest
     * starts.
     */
    static final String ROADGO = "{result:1,roadid:11,roadname:'Север',latitude:50.0,longitude:30.0,"
            + "timestart:'2026-12-20 10:00:00',timeover:%d}";

    /**
     * Enables the provider and sets its last known fix. The time stamp lets tests decide which of
     * two providers' fixes is newer.
     */
    static void fix(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(provider, true);
        shadowOf(manager).setLastKnownLocation(provider, location);
    }

    static RoadGoAct road(int timeover) {
        return open(RoadGoAct.class, String.format(ROADGO, timeover));
    }

    static String text(RoadGoAct road, int id) {
        return ((TextView) road.findViewById(id)).getText().toString();
    }

    @Test
    public void followRoadShowsDistanceAndUploadsPosition() throws Exception {
        cache("userid", "42");
        fix(LocationManager.GPS_PROVIDER, 50.001, 30.0, 1000);
        RoadGoAct road = road(0);
        MapScreensTest.assertAt(50.0, 30.0, road.mMap.cameraTarget);
        assertEquals("Север", text(road, R.id.roadnametv));
        assertEquals(View.VISIBLE, road.findViewById(R.id.strelkaimg).getVisibility());
        waitFor(() -> requests.size() > 0 && "updatebd".equals(actions().get(actions().size() - 1)));
        // 0.001 degree of latitude is about 111 m, so a player at 50.001, north of the point,
        // reads 111 м.
        assertEquals("111 м", text(road, R.id.distancetv));
        assertEquals(180, road.angle); // the point lies due south
        assertEquals("42", sent("updatebd").get("userid"));
        assertEquals("11", sent("updatebd").get("roadid"));
        assertEquals("50.001", sent("updatebd").get("latitude"));
        assertEquals("30.0", sent("updatebd").get("longitude"));
    }

    @Test
    public void countdownThenArrowAndNoWaitAfterResume() throws Exception {
        fix(LocationManager.GPS_PROVIDER, 50.0, 30.001, 1000);
        ActivityController<RoadGoAct> screen = controller(RoadGoAct.class,
                new Intent(RuntimeEnvironment.getApplication(), RoadGoAct.class).putExtra("response", String.format(ROADGO, 1)));
        RoadGoAct road = screen.get();
        waitFor(() -> text(road, R.id.timestarttv).length() > 0);
        // The remainder shown is one second below timeover, so 1 gives 0. The arrow stays hidden
        // until the countdown ends, and the countdown text is then removed.
        assertEquals("Начало квеста: 2026-12-20 10:00:00\nОсталось: 0", text(road, R.id.timestarttv));
        assertEquals(View.INVISIBLE, road.findViewById(R.id.strelkaimg).getVisibility());
        waitFor(() -> road.findViewById(R.id.strelkaimg).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, road.findViewById(R.id.timestarttv).getVisibility());

        // After a pause and resume, the distance must come back within 1.9 s, so resuming skips
        // any initial wait.
        screen.pause().resume();
        long resumed = System.currentTimeMillis();
        waitFor(() -> text(road, R.id.distancetv).length() > 0);
        assertTrue(System.currentTimeMillis() - resumed < 1900);
        assertEquals(-90, road.angle); // the point lies due west
    }

    @Test
    public void countdownCountsDays() throws Exception {
        RoadGoAct road = road(90062);
        waitFor(() -> text(road, R.id.timestarttv).length() > 0);
        // 90062 - 1 = 90061 s = 86400 + 3600 + 60 + 1, which is shown as 1дн. 01:01:01.
        assertEquals("Начало квеста: 2026-12-20 10:00:00\nОсталось: 1дн. 01:01:01", text(road, R.id.timestarttv));
    }

    @Test
    public void newerFixWinsAndNetworkIsWarnedAbout() throws Exception {
        // The GPS fix at time 2000 is newer than the network fix at 1000, so the GPS reading of
        // 111 м wins over the network's 222 м.
        fix(LocationManager.GPS_PROVIDER, 50.001, 30.0, 2000);
        fix(LocationManager.NETWORK_PROVIDER, 50.002, 30.0, 1000);
        RoadGoAct road = road(0);
        waitFor(() -> text(road, R.id.distancetv).length() > 0);
        assertEquals("111 м", text(road, R.id.distancetv));

        // A network fix stamped 3000 is now the newest, so it is used, giving 222 м, together with
        // a warning that GPS has no data.
        fix(LocationManager.NETWORK_PROVIDER, 50.002, 30.0, 3000);
        waitFor(() -> text(road, R.id.distancetv).equals("222 м"));
        assertEquals("Нет данных GPS!\n(неточное местоположение)", toast());
    }

    @Test
    public void noFixOrNoPermissionIsToasted() throws Exception {
        RoadGoAct road = road(0);
        // With no fix from any provider, the screen is expected to toast that GPS must be switched
        // on.
        waitFor(() -> "Включите GPS! Нет данных!".equals(toast()));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without permission, the camera still centres on the road's point and a permission toast
        // is shown.
        MapScreensTest.assertAt(50.0, 30.0, road(0).mMap.cameraTarget);
        assertEquals("Разрешите доступ приложению к Местоположению!", toast());
    }

    @Test
    public void reachingPointOpensItsTextThenGoesOn() throws Exception {
        reply("destinationread", "{result:1,roadid:11,roadname:'Север',destinationdescription:'Под дубом'}");
        reply("roaduser", String.format(ROADGO, 0));
        cache("destinationnumber", "2");
        // 50.00005 is about 5.6 m north of the point, which counts as reached: destinationread is
        // posted for point 2 and cached as "1" until the text is read.
        fix(LocationManager.GPS_PROVIDER, 50.00005, 30.0, 1000);
        RoadGoAct road = road(0);
        waitFor(() -> actions().contains("destinationread"));
        assertEquals("2", sent("destinationread").get("destinationnumber"));
        assertEquals("11", sent("destinationread").get("roadid"));
        assertEquals("1", cached("destinationread"));

        DestinationReadAct read = follow(road, DestinationReadAct.class);
        assertEquals("Под дубом", ((TextView) read.findViewById(R.id.destinationdescriptiontv)).getText().toString());
        click(read, R.id.roadgobtn);
        // Going on asks for the next point, 3, caches it, and clears the pending-read flag.
        assertEquals("3", sent("roaduser").get("destinationnumber"));
        assertEquals("Север", sent("roaduser").get("roadname"));
        assertEquals("3", cached("destinationnumber"));
        assertEquals("0", cached("destinationread"));
        follow(read, RoadGoAct.class);
    }

    @Test
    public void lastPointOpensFinishWhoseExitClearsTheCache() {
        reply("destinationread", "{result:2,destinationdescription:'Клад найден'}");
        // A pending read answered with result 2 goes straight to the finish screen, which shows
        // the user id.
        cache("destinationread", "1");
        cache("destinationnumber", "4");
        cache("userid", "42");
        RoadGoAct road = road(0);
        DestinationFinishAct finish = follow(road, DestinationFinishAct.class);
        assertEquals("42", ((TextView) finish.findViewById(R.id.idtextview)).getText().toString());
        assertEquals("Клад найден", ((TextView) finish.findViewById(R.id.destinationdescriptiontv)).getText().toString());
        click(finish, R.id.backloginuserexitbtn);
        // Leaving the finish screen resets route progress and the user id to "0", so the next
        // start gets a fresh id.
        assertEquals("0", cached("destinationnumber"));
        assertEquals("0", cached("destinationread"));
        assertEquals("0", cached("userid"));
        follow(finish, LoginAct.class);
    }

    @Test
    public void passedPointsCanBeReadAgain() throws Exception {
        reply("historydestinationread", "{result:1,roadname:'Север',datalist:["
                + "{destinationid:21,destinationname:'Дуб',destinationdescription:'Под дубом'},"
                + "{destinationid:22,destinationname:'Река',destinationdescription:'У реки'}]}");
        reply("roaduser", String.format(ROADGO, 0));
        cache("destinationnumber", "2");
        fix(LocationManager.GPS_PROVIDER, 50.001, 30.0, 1000);
        RoadGoAct road = road(0);
        Thread.sleep(2500); // a read and an upload wait on the main looper when the icon is tapped
        road.findViewById(R.id.historymenuimg).performClick();
        idle();
        assertTrue(actions().contains("updatebd"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        // The re-read request carries road 11 and the current point number, 2.
        assertEquals("11", sent("historydestinationread").get("roadid"));
        assertEquals("2", sent("historydestinationread").get("destinationnumber"));

        HistoryDestinationReadAct history = follow(road, HistoryDestinationReadAct.class);
        TextView description = history.findViewById(R.id.destinationdescriptiontv);
        // The last row's text is shown first, and tapping a row replaces it with that row's text.
        assertEquals("У реки", description.getText().toString());
        clickRow((ListView) history.findViewById(R.id.listview), 0);
        assertEquals("Под дубом", description.getText().toString());
        click(history, R.id.btnexitinroadgo);
        // Leaving rejoins the road with the unchanged point number, 2, and the road name from the
        // history reply.
        assertEquals("2", sent("roaduser").get("destinationnumber"));
        assertEquals("Север", sent("roaduser").get("roadname"));
        follow(history, RoadGoAct.class);

        // When the reply has no roadname, leaving posts an empty road name.
        history = open(HistoryDestinationReadAct.class, "{result:1,datalist:[]}");
        click(history, R.id.btnexitinroadgo);
        assertEquals("", sent("roaduser").get("roadname"));
    }
}
