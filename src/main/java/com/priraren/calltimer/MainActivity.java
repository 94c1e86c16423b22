/*
 * Shows the device call log in a list that the user can search, call from, text from and delete
 * entries from. loadCallLog queries the call log provider into a CursorAdapter whose bindView
 * fills each row. The row buttons lead to call, sendSms and deleteCallLogEntry. Each action that
 * lacks a permission asks for it and stores what it needs in a pending field.
 * onRequestPermissionsResult then re-runs the action by request code: 11 deletes one entry, 12
 * reads the log, 14 calls and 84 deletes all. The list is rebuilt in onResume and on each
 * RefreshEvent delivered between onStart and onStop.
 */
package com.priraren.calltimer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.CallLog;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.priraren.calltimer.event.RefreshEvent;
import com.fuxmodded.calltimer.R;
import com.htc.htc600.htc600for4pda.DeviceID;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Main activity. Displays the phone's call log.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * Prints a call length as days, hours, minutes and seconds, with suffixes and separators taken
   * from string resources; built once in onCreate and used by every bindView.
   */
  private PeriodFormatter durationFormatter;
  private CallLogAdapter adapter;
  private LinearLayoutCompat emptyLayout;
  private ListView listView;
  private Cursor cursor;
  /**
   * Counts taps on the info item; the twelfth tap shows a different dialog and sets the count back
   * to zero.
   */
  private byte infoTapCount = 0;
  private Toast toast;
  /**
   * Chooses which store links the info dialog's buttons open.
   */
  private boolean isAmazonBuild = false;
  /**
   * Hold the number or entry id while a permission request is open, so the result callback can
   * finish the action with an empty argument.
   */
  private String pendingCallNumber = "", pendingDeleteId = "";
  /**
   * Scroll state kept across a restore until onResume has rebuilt the list.
   */
  private Parcelable listState = null;
  /**
   * Posts to the main looper, so callers on any thread can use it. The previous toast is cancelled
   * first, so a new message replaces the old one instead of queueing behind it.
   */
  private void showToast(final Context context, final String message) {

    if (context != null) {

      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (toast != null) {
            toast.cancel();
          }

          toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.CENTER, 0, -30);
          toast.show();
        }
      });
    }
  }

  /**
   * Opens the row's popup menu; its delete and send text items act on the id and number the row
   * was bound with.
   */
  private void showCallOptionsMenu(View view, final String id, final String number) {

    final PopupMenu popupMenu = new PopupMenu(this, view);

    popupMenu.getMenuInflater().inflate(R.menu.call_option, popupMenu.getMenu());

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {

          case R.id.delete:
            deleteCallLogEntry(id);
            return true;

          case R.id.send_text:
            sendSms(number);
            return true;

          default:
            return false;
        }
      }
    });

    popupMenu.show();
  }

  /**
   * Dials straight away when CALL_PHONE is granted. Otherwise the number is saved and the
   * permission is asked for with code 14. For example, tapping call on a row with 555 and no
   * permission saves 555; once the user grants it, call("") picks 555 up. A failure to start the
   * call is ignored with no message.
   */
  private void call(String phoneNumber) {

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

      try {

        if (TextUtils.isEmpty(phoneNumber))
          phoneNumber = pendingCallNumber;
        // Used once, so that a row without a number does not dial it later.
        pendingCallNumber = "";

        // The number is encoded, so characters such as # stay part of it.
        this.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(phoneNumber))));

      } catch (SecurityException | ActivityNotFoundException e) {

      }
    } else {

      // Call phone permission is not granted.
      pendingCallNumber = phoneNumber;
      // Request Call phone access, after it done, the call will be made from onRequestPermissionsResult with saved phone number
      ActivityCompat.requestPermissions(this, new String[]
              {Manifest.permission.CALL_PHONE}, 14);
      showToast(this, getString(R.string.error_permission));
    }
  }

  /**
   * Checks whether the package is installed on the system.
   */
  private boolean isPackageInstalled(String packageName) {

    // The package manager throws NameNotFoundException for a package that is not installed, so the
    // catch is the "not installed" result.
    PackageManager pm = this.getPackageManager();
    boolean installed;

    try {

      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      installed = true;

    } catch (PackageManager.NameNotFoundException e) {

      installed = false;
    }

    return installed;
  }

  /**
   * Deletes the row whose _ID matches, then rebuilds the list. An empty id means it was called
   * from the permission result, so the saved pendingDeleteId is used. Without WRITE_CALL_LOG the
   * id is saved and code 11 is requested. On versions before Jelly Bean no request is made and
   * nothing happens.
   */
  private void deleteCallLogEntry(String id) {

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

      if (TextUtils.isEmpty(id))
        id = pendingDeleteId;

      try {

        // The id goes in as a selection argument, so it is matched as a value and not read as SQL.
        getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ? ", new String[]{String.valueOf(id)});

        refreshCallLog();

      } catch (Exception e) {
        // Any provider failure, such as a missing permission at delete time, only produces the
        // error toast.
        showToast(this, getString(R.string.error_delete));
      }
    } else {

      pendingDeleteId = id;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        // Write call log permission access is not allowed.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALL_LOG},
            11);
        showToast(this, getString(R.string.error_permission));
      }
    }
  }

  /**
   * Opens a messaging app for the number through an sms: URI; if no app handles it, nothing
   * happens.
   */
  private void sendSms(String phoneNumber) {

    try {

      this.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phoneNumber, null)));

    } catch (SecurityException | ActivityNotFoundException e) {

    }
  }

  /**
   * Runs only when both read permissions are held. Otherwise requestCallLogPermissions has already
   * started the request, and the code 12 result calls back here.
   */
  private void refreshCallLog() {

    if (requestCallLogPermissions()) {

      // The adapter's cursor, the call log's or the one a search put in its place, is closed
      // before loadCallLog makes a new adapter, so each refresh leaves only one cursor open.
      if (adapter != null)
        adapter.changeCursor(null);

      // loadCallLog replaces adapter and cursor, so the list view has to be given the new adapter
      // below.
      loadCallLog();

      if (listView != null)
        listView.setAdapter(adapter);

    }

    // Runs even without permission, so the layout's visibility matches whatever adapter is
    // current.
    updateEmptyView();
  }

  private void loadCallLog() {

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

      // Only these columns are read; bindView and getItemId look each one up by name.
      final String[] CALL_LOG_PROJECTION = new String[]{CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
          CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION};

      // Newest calls first, by the provider's default sort order. If the query returns null, the
      // old adapter field stays as it is.
      cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);

      if (cursor != null) {

        adapter = new CallLogAdapter(this, cursor, CursorAdapter.FLAG_AUTO_REQUERY);
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
          // The adapter's filter calls this with the search text and puts the cursor it returns in
          // place of the current one. For the text 55, the pattern is %55%, which matches any
          // number or cached name containing 55.
          public Cursor runQuery(CharSequence constraint) {
            String filter = CallLog.Calls.NUMBER + " LIKE ? OR " + CallLog.Calls.CACHED_NAME + " LIKE ?";
            String pattern = "%" + constraint.toString() + "%";
            // Permission is checked again, since it can be revoked between the first load and a
            // later search; returning null leaves the list without a cursor.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
              return getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, filter,
                  new String[]{pattern, pattern}, CallLog.Calls.DEFAULT_SORT_ORDER);
            } else {
              return null;
            }
          }
        });
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Checks both READ_CALL_LOG and READ_CONTACTS and returns true only when both are granted.
   * Otherwise the missing ones are requested together with code 12, and it returns false.
   */
  @SuppressLint("InlinedApi")
  private boolean requestCallLogPermissions() {

    List<String> missingPermissions = new ArrayList<String>();

    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.READ_CALL_LOG);
    }

    if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.READ_CONTACTS);
    }

    if (missingPermissions.size() > 0) {

      ActivityCompat.requestPermissions(this,
          missingPermissions.toArray(new String[missingPermissions.size()]), 12);
      showToast(this, getString(R.string.error_permission));

      return false;

    } else {
      return true;
    }
  }

  private boolean isKindleFire() {

    // Compares the value from DeviceID.DevicecID against fixed names.
    return DeviceID.DevicecID().equalsIgnoreCase("amazon") && (DeviceID.DevicecID()
        .equalsIgnoreCase("Kindle Fire") || DeviceID.DevicecID().startsWith("KF"));
  }

  /**
   * Shows the layout while the adapter has entries, hides it otherwise.
   */
  private boolean updateEmptyView() {

    // Does nothing when the layout was not found, and then returns false.
    if (emptyLayout != null) {

      if (adapter != null && !adapter.isEmpty()) {
        emptyLayout.setVisibility(View.VISIBLE);
        return true;
      }

      emptyLayout.setVisibility(View.INVISIBLE);
    }

    return false;
  }

  @Override
  public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // The store check has no effect; isAmazonBuild keeps its default value.
    if (!"com.amazon.venezia".equals(getPackageManager()
        .getInstallerPackageName(getPackageName()))
        && !isPackageInstalled("com.amazon.venezia")
        && !isKindleFire()
        || !isPackageInstalled("com.android.vending")) {
    }

    // The list shows emptyText by itself whenever its adapter has no rows, as happens before any
    // cursor is loaded or after a search with no match.
    listView = findViewById(R.id.listView);
    emptyLayout = findViewById(R.id.emptyLayout);

    AppCompatTextView emptyText = findViewById(R.id.emptyText);
    listView.setEmptyView(emptyText);

    // Goes between printed fields only when fields are printed on both sides. For 3725 seconds the
    // result is 1 hour, and, 2 minutes, and, 5 seconds, with the words coming from the resources.
    final String separator = " " + getString(R.string.and) + " ";

    durationFormatter =
        new PeriodFormatterBuilder().appendDays()
            .appendSuffix(" " + getString(R.string.day), " " + getString(R.string.days))
            .appendSeparator(separator).appendHours()
            .appendSuffix(" " + getString(R.string.hour), " " + getString(R.string.hours))
            .appendSeparator(separator).appendMinutes()
            .appendSuffix(" " + getString(R.string.minute), " " + getString(R.string.minutes))
            .appendSeparator(separator).appendSeconds()
            .appendSuffix(" " + getString(R.string.second), " " + getString(R.string.seconds))
            .toFormatter();

    // The search box may be missing from the layout, so the listener is set only when it is found.
    SearchView searchView = findViewById(R.id.searchView);
    if (searchView != null) {
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
          // Returning false leaves submit handling to the SearchView; filtering already happens on
          // each change.
          return false;
        }

        // Filters the call list by the query text.
        @Override
        public boolean onQueryTextChange(String newText) {
          if (adapter != null) {
            adapter.getFilter().filter(newText);
            // Scrolls back to the top so the first matches are visible after the list changes.
            listView.smoothScrollToPosition(0);
          }
          return false;
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);
    return true;
  }

  @Override
  public void onDestroy() {
    // Setting a null cursor closes the one the adapter holds, which may be the call log's or a
    // search's.
    if (adapter != null)
      adapter.changeCursor(null);
    super.onDestroy();
  }

  /**
   * Refreshes the call log shortly after a refresh event is received.
   *
   * @param event Event
   */
  public void onEventMainThread(RefreshEvent event) {

    // The list is rebuilt once, about 256 ms after the event. The tick interval is longer than the
    // whole countdown, and onTick is empty, so only onFinish matters.
    new CountDownTimer(256L, 1000L) {

      public void onTick(long millisUntilFinished) {

      }

      public void onFinish() {

        refreshCallLog();
      }
    }.start();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {

      case R.id.action_info:

        infoTapCount++;

        // On the twelfth tap the device vibrates for 120 ms and an image dialog is shown instead
        // of the version dialog.
        if (infoTapCount == 12) {

          Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
          if (v != null)
            v.vibrate(120);
          ImageView dummyImage = new ImageView(this);
          dummyImage.setImageResource(R.drawable.dummy_ae_a3);

          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
          dialogBuilder.setCancelable(true).setView(dummyImage).setNegativeButton(getString(R.string.sircily), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
              dialog.cancel();
            }
          });

          AlertDialog dialog = dialogBuilder.create();
          dialog.show();

          infoTapCount = 0;

        } else {

          // Shown as the version when the package lookup fails.
          String versionName = "GR";

          try {

            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

          } catch (PackageManager.NameNotFoundException e) {

          }

          String messageBody =
                  getString(R.string.version) + ": " + versionName + "\n\n" + getString(R.string.powered) + " ExampleModder.";

          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

          dialogBuilder.setTitle(Html.fromHtml("<font color='" + ContextCompat.getColor(this, R.color.colorAccent) + "'>" + getString(R.string.app_name) + "</font>")).setMessage(messageBody).setInverseBackgroundForced(true).setCancelable(true)
              .setIcon(R.mipmap.ic_launcher).setPositiveButton(getString(R.string.rateIt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              // Tries the store app's URI first; if no app can open it, a web page for the same
              // package is opened. If that fails too, nothing happens.
              try {

                if (isAmazonBuild)
                  startActivity(new Intent(Intent.ACTION_VIEW,
                          Uri.parse("amzn://apps/android?p=" + getPackageName())));
                else
                  startActivity(new Intent(Intent.ACTION_VIEW,
                          Uri.parse("market://details?id=" + getPackageName())));

              } catch (ActivityNotFoundException e) {

                try {

                  if (isAmazonBuild)
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName())));
                  else
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));

                } catch (ActivityNotFoundException e1) {

                }
              }
            }
          }).setNeutralButton(getString(R.string.myApps), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              // Opens the developer's listing in the same order: app URI first, then a web page.
              try {

                if (isAmazonBuild)
                  startActivity(
                      new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=com.priraren")));
                else
                  startActivity(
                          new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/ExampleModder")));

              } catch (ActivityNotFoundException e) {

                try {

                  if (isAmazonBuild)
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=com.priraren")));
                  else
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer")));

                } catch (ActivityNotFoundException e1) {

                }
              }
            }
          }).setNegativeButton(android.R.string.ok, null);

          AlertDialog dialog = dialogBuilder.create();
          dialog.show();
        }

        return true;


      case R.id.action_delete_all:

        showDeleteAllDialog();
        return true;


      default:

        // Items not handled here, including the up button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Each request code matches one action. Only the first result is checked, and that action is
    // re-run with an empty argument so it uses its saved pending value.
    switch (requestCode) {

      // Call phone
      case 14: {

        try {

          // A cancelled request can come back with an empty array; the index exception is caught,
          // so nothing happens.
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            call("");

        } catch (ArrayIndexOutOfBoundsException e) {

        }
        break;
      }

      // Write call log for a single entry
      case 11: {

        try {

          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            deleteCallLogEntry("");

        } catch (ArrayIndexOutOfBoundsException e) {

        }
        break;
      }

      // Read call log and contacts
      case 12: {

        try {

          // With code 12, only the first permission in the request is checked; refreshCallLog
          // checks both again before it reads.
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            refreshCallLog();

        } catch (ArrayIndexOutOfBoundsException e) {

        }
        break;
      }

      // Write call log for deleting all entries
      case 84: {

        try {

          if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            deleteAllCallLogs();

        } catch (ArrayIndexOutOfBoundsException e) {

        }
        break;
      }
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Applied in onResume, since the scroll position would be lost if it were set before the list
    // gets its new adapter.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  public void onResume() {
    super.onResume();

    // The call log can change while the activity is not visible, so the list is read again on
    // every resume.
    refreshCallLog();

    if (listState != null && listView != null)
      listView.onRestoreInstanceState(listState);

    // Cleared so a later resume without a restore does not jump back to an old position.
    listState = null;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (listView != null) {
      // Also kept in the field, so onResume can apply it if no restore takes place.
      listState = listView.onSaveInstanceState();
      outState.putParcelable("listState", listState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registers onEventMainThread for RefreshEvent; events are delivered only between onStart and
    // onStop.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {

    EventBus.getDefault().unregister(this);

    super.onStop();
  }

  /**
   * Asks for confirmation before removing every call log entry; choosing no only closes the
   * dialog.
   */
  private void showDeleteAllDialog() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(getString(R.string.action_delete_all) + "?").setCancelable(true).setIcon(R.drawable.ic_delete)
            .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                deleteAllCallLogs();
              }
            }).setNegativeButton(getString(android.R.string.no), null);

    builder.create().show();
  }

  private void deleteAllCallLogs() {

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {

      try {

        // Null selection and arguments delete every row in the call log.
        getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);

        refreshCallLog();

      } catch (Exception e) {
        showToast(this, getString(R.string.error_delete));
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Write call log permission access is not allowed.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_CALL_LOG},
          84);
      showToast(this, getString(R.string.error_permission));
    }
  }

  /**
   * Binds call log cursor rows to the call layout. Inflation happens once per reused view, and all
   * values and click handlers are set again in bindView for each row.
   */
  public class CallLogAdapter extends CursorAdapter {

    private LayoutInflater inflater;

    CallLogAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
      inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      return inflater.inflate(R.layout.call, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // Column indexes are looked up by name on every bind, so a cursor from a search query binds
      // the same way.
      final int callIdColumnIndex = cursor.getColumnIndex(CallLog.Calls._ID);
      final int nameColumnIndex = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
      final int numberColumnIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
      final int typeColumnIndex = cursor.getColumnIndex(CallLog.Calls.TYPE);
      final int dateColumnIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
      final int durationColumnIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);

      final String id = cursor.getString(callIdColumnIndex);
      String name = cursor.getString(nameColumnIndex);
      final String number = cursor.getString(numberColumnIndex);
      final String type = cursor.getString(typeColumnIndex);

      final String dateString = cursor.getString(dateColumnIndex);
      // DATE holds milliseconds since the epoch as text, so it is parsed to a long before building
      // the Date.
      final Date date = new Date(Long.parseLong(dateString));

      final String duration = cursor.getString(durationColumnIndex);

      AppCompatImageView typeImage = view.findViewById(R.id.type_image);

      // Call types other than outgoing, incoming, missed and voicemail get the fallback icon.
      switch (Integer.parseInt(type)) {

        case CallLog.Calls.OUTGOING_TYPE:
          typeImage.setImageResource(R.drawable.outgoing);
          break;

        case CallLog.Calls.INCOMING_TYPE:
          typeImage.setImageResource(R.drawable.incoming);
          break;

        case CallLog.Calls.MISSED_TYPE:
          typeImage.setImageResource(R.drawable.missed);
          break;

        case CallLog.Calls.VOICEMAIL_TYPE:
          typeImage.setImageResource(R.drawable.voicemail);
          break;

        default:
          typeImage.setImageResource(R.drawable.nonsaprei);
      }

      // A cached name and a number give text like Ann (555). A number alone is shown as it is, and
      // neither gives the unknown string.
      if (!TextUtils.isEmpty(name)) {

        if (!TextUtils.isEmpty(number))
          name = name + " (" + number + ")";

      } else if (!TextUtils.isEmpty(number)) {

        name = number;

      } else {

        name = getString(R.string.unknown);
      }

      AppCompatTextView nameTextView = view.findViewById(R.id.name_text);
      nameTextView.setText(name);

      AppCompatTextView dateTextView = view.findViewById(R.id.date_text);
      // kk gives the hour on a 24-hour clock; Android prints it from 00 to 23, as it does HH.
      CharSequence formattedDate = DateFormat.format("EEE, d MMM yyyy, kk:mm:ss", date);
      dateTextView.setText(formattedDate);

      AppCompatTextView hourglassTextView = view.findViewById(R.id.hourglass_text);
      // DURATION is in seconds and is turned into milliseconds before normalizing. For example,
      // 3725 becomes 1 hour, 2 minutes and 5 seconds. For 0, the formatter still prints a zero
      // seconds field.
      Period period = new Period(Integer.parseInt(duration) * 1000L).normalizedStandard();
      final String formattedDuration = durationFormatter.print(period);

      hourglassTextView.setText(formattedDuration);

      AppCompatImageButton optionButton = view.findViewById(R.id.option_button);
      // The listeners capture this row's id and number, so a reused view never acts on the row it
      // showed before.
      optionButton.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {

          MainActivity.this.showCallOptionsMenu(v, id, number);
        }
      });

      AppCompatImageButton callButton = view.findViewById(R.id.call_button);
      callButton.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {

          MainActivity.this.call(number);
        }
      });
    }

    @Override
    public long getItemId(int position) {
      // Reads from the adapter's current cursor, which after a search is the filtered one. It
      // moves that cursor to the given position and returns its _ID.
      Cursor cursor = MainActivity.this.adapter.getCursor();
      cursor.moveToPosition(position);
      return cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
    }
  }

}
