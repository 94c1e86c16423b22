/*
 * Seeds the call log with five calls, grants every permission the app asks for, starts
 * MainActivity and prints each row as icon entry name, label, date and duration. The provider is
 * registered before the activity starts, so the first load already sees the calls. With all four
 * permissions granted, no permission prompt interrupts the load.
 */
package com.priraren.calltimer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import calllog.CallLogProvider;

import com.fuxmodded.calltimer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the host's part and no more. Puts a few calls into the phone's call log, grants what
 * the app asks for, starts MainActivity and prints each row as the screen shows it.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    // Must come before any insert so the resolver can route CONTENT_URI.
    Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
    Object[][] calls = {
        {"Alice", "+15550101", CallLog.Calls.OUTGOING_TYPE, 3725},
        {null, "+15550102", CallLog.Calls.INCOMING_TYPE, 59},
        {"Bob", "+15550103", CallLog.Calls.MISSED_TYPE, 0},
        {null, "+15550104", CallLog.Calls.VOICEMAIL_TYPE, 90061},
        {null, "", CallLog.Calls.REJECTED_TYPE, 1}};
    // Each call adds an hour before it is stored, so the first call is one hour past this base and
    // the rejected call, five hours past it, is the newest and prints first.
    long date = 1780000000000L;
    for (Object[] call : calls) {
      ContentValues values = new ContentValues();
      values.put(CallLog.Calls.CACHED_NAME, (String) call[0]);
      values.put(CallLog.Calls.NUMBER, (String) call[1]);
      values.put(CallLog.Calls.TYPE, (Integer) call[2]);
      // Durations are in seconds; 3725 prints as 1 hour and 2 minutes and 5 seconds.
      values.put(CallLog.Calls.DURATION, (Integer) call[3]);
      values.put(CallLog.Calls.DATE, date += 3600000L);
      app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
    shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.CALL_PHONE);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    ListView list = activity.findViewById(R.id.listView);
    // Each row is built fresh from the adapter, so every position prints whether or not it is laid
    // out on screen.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      ImageView type = row.findViewById(R.id.type_image);
      System.out.println(String.join(" | ",
          activity.getResources().getResourceEntryName(
              shadowOf(type.getDrawable()).getCreatedFromResId()),
          ((TextView) row.findViewById(R.id.name_text)).getText(),
          ((TextView) row.findViewById(R.id.date_text)).getText(),
          ((TextView) row.findViewById(R.id.hourglass_text)).getText()));
    }
  }
}
