/*
 * Drives MainActivity under Robolectric against a call-log content provider registered before each
 * test, checking the list rows, search, permission requests, the row and menu actions, the
 * options-menu dialogs, the refresh event and scroll restore. Each test first seeds calls through
 * the content resolver, then grants permissions and builds the activity with start(), since the
 * activity reads the log while it is set up. Helpers stand in for user taps on row buttons, popup
 * items, menu items and dialog buttons, and idle the main looper afterwards so posted work runs
 * before the assertions. Permission prompts are checked by assertAsked and answered by grant.
 */
package com.priraren.calltimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.CallLog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import calllog.CallLogProvider;

import com.fuxmodded.calltimer.R;
import com.priraren.calltimer.event.RefreshEvent;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String READ_CALL_LOG = Manifest.permission.READ_CALL_LOG;
  private static final String READ_CONTACTS = Manifest.permission.READ_CONTACTS;
  private static final String WRITE_CALL_LOG = Manifest.permission.WRITE_CALL_LOG;
  private static final String CALL_PHONE = Manifest.permission.CALL_PHONE;

  /**
   * The same application object the activity runs in, so permissions granted through its shadow
   * are seen by the activity's permission checks.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept so tests can drive the lifecycle further, as pause, stop and recreate do.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void registerCallLog() {
    // Registers the provider under the call-log authority so the content resolver routes
    // CallLog.Calls.CONTENT_URI to it; this must happen before any insert or activity start.
    Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
  }

  @After
  public void leaveBus() {
    // The default EventBus is a process-wide singleton, so an activity left registered would
    // receive events posted in later tests.
    if (activity != null) {
      EventBus.getDefault().unregister(activity);
    }
  }

  /**
   * DATE is in milliseconds and DURATION in seconds, as the expected duration texts below confirm.
   */
  private void insertCall(String name, String number, int type, long date, int duration) {
    ContentValues values = new ContentValues();
    values.put(CallLog.Calls.CACHED_NAME, name);
    values.put(CallLog.Calls.NUMBER, number);
    values.put(CallLog.Calls.TYPE, type);
    values.put(CallLog.Calls.DATE, date);
    values.put(CallLog.Calls.DURATION, duration);
    app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
  }

  /**
   * Call i gets date 1000 * i ms and duration i seconds, so the last one inserted is the newest
   * and comes first in the list.
   */
  private void insertCalls(int count) {
    for (int i = 0; i < count; i++) {
      insertCall("Caller " + i, "+1555010" + i, CallLog.Calls.INCOMING_TYPE, 1000L * i, i);
    }
  }

  /**
   * Permissions are granted before setup() because setup() runs create, start and resume, where
   * the activity reads the call log or asks for access; any permission not listed stays denied.
   */
  private void start(String... granted) {
    shadowOf(app).grantPermissions(granted);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private ListView list() {
    return activity.findViewById(R.id.listView);
  }

  /**
   * Builds a fresh row from the adapter with no view to reuse, so any position can be read whether
   * or not it is laid out on screen.
   */
  private View row(int position) {
    return list().getAdapter().getView(position, null, list());
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Queries the provider directly, bypassing the activity, so it shows what was really deleted;
   * try-with-resources closes the cursor.
   */
  private int callLogCount() {
    try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
      return c.getCount();
    }
  }

  private void assertAsked(int requestCode, String... permissions) {
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(requestCode, request.requestCode);
    // Robolectric records the permission prompt as a started activity; reading it here also
    // removes it, so a later getNextStartedActivity sees only what the app itself started.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
        shadowOf(activity).getNextStartedActivity().getAction());
    // Joining both arrays compares the permissions in order, not as a set.
    assertEquals(String.join(",", permissions), String.join(",", request.requestedPermissions));
    // Idles first so work the activity posted to the main looper, such as the toast, has run.
    idle();
    assertEquals(activity.getString(R.string.error_permission), ShadowToast.getTextOfLatestToast());
  }

  private void grant(int requestCode, String... permissions) {
    shadowOf(app).grantPermissions(permissions);
    // Left all zero, which is PackageManager.PERMISSION_GRANTED, so every permission reads as
    // granted; the app-level grant above makes later permission checks agree with this result.
    int[] results = new int[permissions.length];
    activity.onRequestPermissionsResult(requestCode, permissions, results);
  }

  /** Opens the row's menu and picks the item, as a tap on it would. */
  private void pickRowMenuItem(int position, int itemId) {
    // The option button opens a popup menu whose content is a ListView of MenuItem entries; the
    // matching entry is clicked by position, and if none matches nothing is clicked.
    row(position).findViewById(R.id.option_button).performClick();
    ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
    ListAdapter items = menu.getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
        menu.performItemClick(null, i, i);
      }
    }
    idle();
  }

  /**
   * Clicks an options-menu item, idles so the dialog it opens is shown, then returns the newest
   * dialog.
   */
  private AlertDialog menuDialog(int itemId) {
    shadowOf(activity).clickMenuItem(itemId);
    idle();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private void press(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle();
  }

  @Test
  public void listsCallsNewestFirstWithTypeIconLabelDateAndDuration() {
    // The later calls are one, two and three seconds past this base, so their shown times step by
    // one second, for example day + 3000 shows the seconds as 12.
    long day = new GregorianCalendar(2026, 4, 28, 21, 5, 9).getTimeInMillis();
    insertCall("Alice", "+15550101", CallLog.Calls.OUTGOING_TYPE, day, 3725);
    insertCall(null, "+15550102", CallLog.Calls.INCOMING_TYPE, day + 1000, 60);
    insertCall("Bob", "", CallLog.Calls.MISSED_TYPE, day + 2000, 0);
    insertCall("", "+15550104", CallLog.Calls.VOICEMAIL_TYPE, day + 3000, 90061);
    insertCall(null, null, CallLog.Calls.REJECTED_TYPE,
        new GregorianCalendar(2026, 4, 29, 0, 30, 0).getTimeInMillis(), 180122);
    start(READ_CALL_LOG, READ_CONTACTS);

    // Rows run newest first. Durations split seconds into days, hours, minutes and seconds, drop
    // zero parts and use the singular for 1: 3725 = 3600 + 120 + 5 gives 1 hour and 2 minutes and
    // 5 seconds, 60 gives 1 minute, and 0 gives 0 seconds. Labels show Name (number), the number
    // alone when the name is blank, the name alone when the number is blank, and Unknown when both
    // are missing.
    String[][] expected = {
        {"nonsaprei", "Unknown", "Fri, 29 May 2026, 00:30:00",
            "2 days and 2 hours and 2 minutes and 2 seconds"},
        {"voicemail", "+15550104", "Thu, 28 May 2026, 21:05:12",
            "1 day and 1 hour and 1 minute and 1 second"},
        {"missed", "Bob", "Thu, 28 May 2026, 21:05:11", "0 seconds"},
        {"incoming", "+15550102", "Thu, 28 May 2026, 21:05:10", "1 minute"},
        {"outgoing", "Alice (+15550101)", "Thu, 28 May 2026, 21:05:09",
            "1 hour and 2 minutes and 5 seconds"}};
    assertEquals(expected.length, list().getAdapter().getCount());
    for (int i = 0; i < expected.length; i++) {
      View row = row(i);
      ImageView type = row.findViewById(R.id.type_image);
      assertEquals(expected[i][0], activity.getResources().getResourceEntryName(
          shadowOf(type.getDrawable()).getCreatedFromResId()));
      assertEquals(expected[i][1], text(row, R.id.name_text));
      assertEquals(expected[i][2], text(row, R.id.date_text));
      assertEquals(expected[i][3], text(row, R.id.hourglass_text));
    }
    // emptyLayout is visible when there are rows and invisible when the log is empty, as the next
    // test checks.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
  }

  @Test
  public void withNoCallsShowsTheEmptyTextAndHidesTheSearch() {
    start(READ_CALL_LOG, READ_CONTACTS);

    assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
  }

  @Test
  public void withoutReadPermissionsAsksAndLoadsOnceGranted() {
    insertCalls(2);
    start(READ_CONTACTS);

    // Without READ_CALL_LOG the activity asks for it and sets no adapter; the grant below makes it
    // load both calls.
    assertAsked(12, READ_CALL_LOG);
    assertNull(list().getAdapter());
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());

    grant(12, READ_CALL_LOG);
    assertEquals(2, list().getAdapter().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLayout).getVisibility());
  }

  @Test
  public void searchFiltersByNumberOrName() throws InterruptedException {
    insertCall("Alice", "+15550101", CallLog.Calls.OUTGOING_TYPE, 1, 1);
    insertCall("Bob", "+15550202", CallLog.Calls.INCOMING_TYPE, 2, 1);
    insertCall(null, "+15550303", CallLog.Calls.MISSED_TYPE, 3, 1);
    start(READ_CALL_LOG, READ_CONTACTS);
    SearchView search = activity.findViewById(R.id.searchView);

    search.setQuery("lic", false);
    // "lic" matches only Alice's name, "0303" only the third call's number, and the empty query
    // brings back all three rows.
    awaitCount(1);
    assertEquals("Alice (+15550101)", text(row(0), R.id.name_text));

    search.setQuery("0303", false);
    awaitCount(1);
    assertEquals("+15550303", text(row(0), R.id.name_text));

    search.setQuery("", false);
    awaitCount(3);
  }

  /** The filter runs on its own thread and hands its result to the main looper. */
  private void awaitCount(int count) throws InterruptedException {
    // Polls for up to 100 rounds of 20 ms, about two seconds, idling the main looper each time so
    // the filter's result is delivered.
    for (int i = 0; i < 100 && list().getAdapter().getCount() != count; i++) {
      Thread.sleep(20);
      idle();
    }
    assertEquals(count, list().getAdapter().getCount());
  }

  @Test
  public void callAsksForPermissionThenCallsTheRowsNumber() {
    insertCall("Alice", "+15550101", CallLog.Calls.OUTGOING_TYPE, 1, 1);
    insertCall("Withheld", "", CallLog.Calls.INCOMING_TYPE, 0, 1);
    start(READ_CALL_LOG, READ_CONTACTS);
    Uri alice = Uri.fromParts("tel", "+15550101", null);

    // The first tap only asks for CALL_PHONE, and the number waits; the grant below dials it
    // without a second tap.
    row(0).findViewById(R.id.call_button).performClick();
    assertAsked(14, CALL_PHONE);
    assertNull(shadowOf(activity).getNextStartedActivity());

    grant(14, CALL_PHONE);
    assertEquals(alice, shadowOf(activity).getNextStartedActivity().getData());

    // With the permission held, a tap places an ACTION_CALL right away.
    row(0).findViewById(R.id.call_button).performClick();
    Intent call = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals(alice, call.getData());

    // A row without a number does not dial the number that waited for the permission.
    row(1).findViewById(R.id.call_button).performClick();
    // Row 1 is the call with an empty number and date 0, so the intent carries the bare scheme.
    assertEquals("tel:", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void sendTextOpensAMessageToTheRowsNumber() {
    insertCall("Alice", "+15550101", CallLog.Calls.OUTGOING_TYPE, 1, 1);
    start(READ_CALL_LOG, READ_CONTACTS);

    pickRowMenuItem(0, R.id.send_text);

    Intent sms = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, sms.getAction());
    assertEquals("sms", sms.getData().getScheme());
    assertEquals("+15550101", sms.getData().getSchemeSpecificPart());
  }

  @Test
  public void deleteAsksForPermissionThenRemovesTheRowFromTheCallLogAndTheList() {
    insertCall("Alice", "+15550101", CallLog.Calls.OUTGOING_TYPE, 1, 1);
    insertCall("Bob", "+15550202", CallLog.Calls.INCOMING_TYPE, 2, 1);
    start(READ_CALL_LOG, READ_CONTACTS);

    // Row 1 is Alice's older call; it is removed only once WRITE_CALL_LOG is granted, and Bob's
    // row then moves to position 0.
    pickRowMenuItem(1, R.id.delete);
    assertAsked(11, WRITE_CALL_LOG);
    assertEquals(2, callLogCount());

    grant(11, WRITE_CALL_LOG);
    assertEquals(1, callLogCount());
    assertEquals(1, list().getAdapter().getCount());
    assertEquals("Bob (+15550202)", text(row(0), R.id.name_text));

    // The permission is held now, so the delete runs with no prompt.
    pickRowMenuItem(0, R.id.delete);
    assertEquals(0, callLogCount());
    assertEquals(0, list().getAdapter().getCount());
  }

  @Test
  public void deleteAllAsksToConfirmAndForPermissionAndOnlyYesEmptiesTheCallLog() {
    insertCalls(3);
    start(READ_CALL_LOG, READ_CONTACTS);

    // Cancelling the confirmation asks for nothing; only the positive button goes on to the
    // permission request.
    press(menuDialog(R.id.action_delete_all), AlertDialog.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getLastRequestedPermission());

    press(menuDialog(R.id.action_delete_all), AlertDialog.BUTTON_POSITIVE);
    assertAsked(84, WRITE_CALL_LOG);
    assertEquals(3, callLogCount());

    grant(84, WRITE_CALL_LOG);
    assertEquals(0, callLogCount());
    assertEquals(0, list().getAdapter().getCount());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
  }

  @Test
  public void aboutShowsNameVersionAndOpensTheStoreOrItsWebPage() {
    start(READ_CALL_LOG, READ_CONTACTS);

    AlertDialog about = menuDialog(R.id.action_info);
    TextView message = about.findViewById(android.R.id.message);
    assertEquals("Version: 1.0\n\nPowered by ExampleModder.", message.getText().toString());
    assertEquals("Rate it", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("My apps", about.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    assertEquals("OK", about.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

    // The first attempt opens the store link with the app's package id.
    press(about, AlertDialog.BUTTON_POSITIVE);
    assertEquals("market://details?id=com.fuxmodded.calltimer",
        shadowOf(activity).getNextStartedActivity().getDataString());

    // With no store app to take the market link, the store's web page opens instead.
    Intent web = new Intent(Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=com.fuxmodded.calltimer"));
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
    // checkActivities(true) makes an intent that no activity resolves fail as on a device; only
    // the web intent has a resolver, so the store link fails and the activity falls back to the
    // web page.
    shadowOf(app).checkActivities(true);
    press(menuDialog(R.id.action_info), AlertDialog.BUTTON_POSITIVE);
    assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void everyTwelfthInfoTapVibratesAndShowsThePicture() {
    start(READ_CALL_LOG, READ_CONTACTS);

    for (int round = 0; round < 2; round++) {
      // Taps 1 to 11 show the normal info dialog; the 12th shows the picture, and the second round
      // shows the count starts again after each picture.
      for (int tap = 1; tap < 12; tap++) {
        assertTrue(menuDialog(R.id.action_info).getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
      }
      AlertDialog picture = menuDialog(R.id.action_info);
      assertEquals("Close", picture.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
      assertEquals(View.GONE, picture.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
      Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
      // Each picture dialog comes with a 120 ms vibration.
      assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }
  }

  @Test
  public void refreshEventReloadsAfterAboutAQuarterSecondOnlyWhileStarted() {
    start(READ_CALL_LOG, READ_CONTACTS);
    ListAdapter before = list().getAdapter();

    EventBus.getDefault().post(new RefreshEvent());
    // The reload is delayed: the adapter is unchanged after 200 ms and replaced by 300 ms, so the
    // delay lies between the two.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertSame(before, list().getAdapter());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertNotSame(before, list().getAdapter());

    // Once stopped, a posted event causes no reload even after a full second.
    controller.pause().stop();
    ListAdapter stopped = list().getAdapter();
    EventBus.getDefault().post(new RefreshEvent());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertSame(stopped, list().getAdapter());
  }

  @Test
  public void recreatingKeepsTheScrollPosition() {
    insertCalls(40);
    start(READ_CALL_LOG, READ_CONTACTS);
    // Idling lays out the list so the first visible position reflects the selection.
    list().setSelection(25);
    idle();
    assertEquals(25, list().getFirstVisiblePosition());

    // recreate() builds a new activity, so the field is replaced and later lookups read the new
    // list.
    activity = controller.recreate().get();
    idle();

    assertEquals(25, list().getFirstVisiblePosition());
  }
}
