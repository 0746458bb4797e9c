/*
 * Lists the alarm clocks held by the SleepStore singleton in a RecyclerView, and lets the user
 * add, edit, test and delete them. Adding an alarm runs through a chain of checks for the
 * write-settings, overlay and storage permissions. Each missing permission sends the user to its
 * grant screen and stops there. onResume and onRequestPermissionsResult pick the chain back up
 * when the user returns. Adding or editing opens AlarmConfigurationActivity with request code 0,
 * and onActivityResult then refreshes the list, may move a timer alarm's waking time, and
 * reschedules alarms. Static fields hold the list view, the vibrator and the context-menu
 * selection so that the static helpers can reach them. These fields are set in onCreate and
 * onViewCreated, so they must be set before those helpers run.
 */
package app.activities;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.AlarmListAdapter;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import app.util.text.TextBuilder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briteria.activities.AlarmConfigurationActivity;
import com.briteria.activities.MainActivity;
import com.briteria.pro.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AlarmClocksFragment.OnAlarmClocksInteractionListener} interface
 * to handle interaction events.
 */
public class AlarmClocksFragment extends Fragment {
    /**
     * The floating add button is assigned in onViewCreated and shown or hidden by the scroll
     * listener there.
     */
    public FloatingActionButton addButton = null;
    /**
     * Starts true. onCreate sets it false on API 23+ when the app may not write system settings,
     * and onResume sets it back to true once writing is allowed.
     */
    public boolean canWriteSettings = true;
    /**
     * Follows the same pattern for the overlay permission. While it is false, onResume checks
     * again on each return and opens a new alarm once overlays are allowed.
     */
    public boolean canDrawOverlays = true;
    /**
     * onResume sets this when it shows the write-settings rationale. From then on, a denied tap on
     * the add button shows the rationale dialog instead of going straight to the settings page.
     */
    public boolean writeSettingsPromptShown = false;
    /**
     * Counts taps on the add button made while writing settings is still denied.
     */
    public int writeSettingsAttempts = 0;
    /**
     * Holds the attempt count that onResume last acted on. onResume checks again only when
     * writeSettingsAttempts has grown past it, so each tap leads to at most one check on return.
     */
    public int maxWriteSettingsAttempts = 0;
    /**
     * Assigned in onCreate, this is used by the add button to log a "button_alarm" event.
     */
    public FirebaseAnalytics analytics = null;
    /**
     * Index into SleepStore's alarm list, stored by editAlarm. A value of -1 means no alarm is
     * selected, and openEditAlarm then does nothing.
     */
    public int selectedAlarmIndex = -1;

    /**
     * Static so that the static helpers can reach the list; onViewCreated assigns it.
     */
    public static RecyclerView alarmList;
    /**
     * Holds the same RecyclerView as alarmList, but typed as View; refreshAlarmList and
     * moveAlarmRow cast it back before using the adapter.
     */
    public static View alarmListView;
    /**
     * Set in onCreate and used by showAlarmContextMenu for its short buzz.
     */
    public static Vibrator vibrator;
    /**
     * When both the popup and the animator are set and the popup is showing, the add button
     * dismisses the popup and cancels the animation before going on.
     */
    public static PopupWindow alarmPopup;
    public static AnimatorSet alarmAnimator;


    /**
     * The host activity, cast in onAttach and cleared in onDetach. The offer callbacks check it
     * for null before using it.
     */
    public OnAlarmClocksInteractionListener listener;

    /**
     * Redraws every row once the list view exists. SleepStore.hasAnswered is true only around the
     * notify call and is reset to false after it. Before onViewCreated has run, this does nothing.
     */
    public static void refreshAlarmList() {
        if (alarmListView != null) {
            SleepStore.getInstance().hasAnswered = true;
            if (alarmListView != null) {
                if (alarmListView != null) {
                    ((RecyclerView) alarmListView).getAdapter().notifyDataSetChanged();
                }
            }
            SleepStore.getInstance().hasAnswered = false;
        }
    }

    /**
     * When MainActivity.screenMode is 1, resumes an add-alarm flow that was interrupted by a grant
     * screen. It then reloads the alarms, sorts them and redraws the list on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (MainActivity.screenMode == 1) {
            if (getContext() != null) {
                // Runs only when writing was denied at creation and the add button was tapped
                // again since the last check. For example, with 2 attempts and a max of 1, the
                // check runs and the max becomes 2, so a later resume without a new tap skips it.
                if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings && writeSettingsAttempts > maxWriteSettingsAttempts) {
                    maxWriteSettingsAttempts = writeSettingsAttempts;
                    // If writing is still denied, shows the rationale dialog; its yes button opens
                    // the system page that grants this package permission to write settings.
                    if (!Settings.System.canWrite(getContext())) {
                        writeSettingsPromptShown = true;
                        AlertDialog ad = new AlertDialog.Builder(getContext())
                                .setCancelable(true)
                                .setTitle(getContext().getResources().getString(R.string.str_permission_rationale_title_write_settings))
                                .setMessage(getContext().getResources().getString(R.string.str_permission_rationale_text_write_settings))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse(TextBuilder.of("package:").append(getContext().getPackageName()).toString()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create();
                        ad.show();
                    } else {
                        // Writing is now allowed, so the flow continues to the overlay check and
                        // then to storage, in the same order the add button uses.
                        canWriteSettings = true;
                        if (!Settings.canDrawOverlays(getContext())) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse(TextBuilder.of("package:").append(getContext().getPackageName()).toString()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Returning here skips the reload at the end of the method. That
                            // reload, and the overlay retry below, happen on the next resume after
                            // the overlay page.
                            return;
                        } else {
                            canDrawOverlays = true;
                        }

                        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            openNewAlarm();
                        } else {
                            // Request code 22 routes the answer to onRequestPermissionsResult,
                            // which opens a new alarm if the permission is granted.
                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
                        }
                    }
                }
                // Covers a user who left for the overlay page. Once overlays are allowed, the
                // storage check runs and then a new alarm is opened.
                if (Build.VERSION.SDK_INT >= 23 && !canDrawOverlays) {
                    if (Settings.canDrawOverlays(getContext())) {
                        canDrawOverlays = true;
                        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            openNewAlarm();
                        } else {
                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
                        }
                    }
                }
            }
        }


        // Reloads from storage on every resume, so alarms saved or changed in the configuration
        // screen show up in sorted order.
        SleepStore.getInstance().loadAlarms(getContext());
        SleepStore.getInstance().sortAlarms();
        alarmList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Opens the configuration screen for the alarm at selectedAlarmIndex, with "new" set to 0.
     * Request code 0 brings the result back to onActivityResult.
     */
    public final void openEditAlarm() {
        if (selectedAlarmIndex != -1) {
            Intent intent = new Intent(getContext(),
                    AlarmConfigurationActivity.class);
            intent.putExtra("new", 0);
            intent.putExtra("alarmIndex", selectedAlarmIndex);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Opens the configuration screen with "new" set to 1 and no index. Its result also comes back
     * to onActivityResult under request code 0.
     */
    public final void openNewAlarm() {
        Intent intent = new Intent(getActivity(),
                AlarmConfigurationActivity.class);
        intent.putExtra("new", 1);
        startActivityForResult(intent, 0);
    }

    public AlarmClocksFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_alarm_clocks, container, false);
    }


    /**
     * Gets the vibrator and analytics. On API 23+ it records whether writing settings and drawing
     * overlays are denied, and onResume later uses these flags to tell that a grant was pending.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        analytics = FirebaseAnalytics.getInstance(getContext());
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(getContext())) {
                canWriteSettings = false;
            }
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(getContext())) {
                canDrawOverlays = false;
            }
        }
    }


    /**
     * Lets the activity add its own items first, then inflates context_menu_alarms for the alarm
     * rows. onContextItemSelected handles the choices.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        MenuInflater m = getActivity().getMenuInflater();
        m.inflate(R.menu.context_menu_alarms, menu);

    }


    /**
     * Drops the host reference. Both offer callbacks check listener for null before calling it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Row position of the alarm whose menu is open. showAlarmContextMenu sets it, and
     * onContextItemSelected reads it for the test and delete actions.
     */
    public static int selectedPosition;
    /**
     * Database id of that same alarm; the delete action uses it to switch the alarm off and remove
     * it.
     */
    public static long selectedAlarmId;

    /**
     * Wires the add button, the adapter and layout manager, the context menu registration, and the
     * touch and scroll handling of the list.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        final SharedPreferences sharedPrefs = getContext()
                .getSharedPreferences("sleep",
                        Context.MODE_PRIVATE);

        // Add-button flow: possibly show the full-screen ad, then check write settings, overlay and
        // storage in that order. Each missing permission opens its grant screen and returns.
        this.addButton = (FloatingActionButton) view.findViewById(R.id.btnAddAlarm);
        this.addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 604800000 ms is 7 days; the full-screen ad is shown when targetMillis lies more than
                // a week from now in either direction.
                if (Math.abs(System.currentTimeMillis() - SleepStore.getInstance().targetMillis) > 604800000) {
                    // Asks MainActivity for the interstitial; adding the alarm still continues
                    // within the same tap.
                    MainActivity.getInstance().maybeShowInterstitial(true);
                }

                Bundle params = new Bundle();
                // Logged before any permission check, so every tap is counted, even one that stops
                // at a grant screen.
                analytics.logEvent("button_alarm", params);
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.System.canWrite(getContext())) {
                        // Each denied tap raises the count. onResume compares it with
                        // maxWriteSettingsAttempts to decide whether to check again on return.
                        writeSettingsAttempts++;
                        // The first denied tap goes straight to the settings page. After onResume
                        // has shown the rationale once, later taps repeat it as a dialog with only
                        // a yes button.
                        if (writeSettingsPromptShown) {
                            AlertDialog ad = new AlertDialog.Builder(getContext())
                                    .setCancelable(true)
                                    .setTitle(getContext().getResources().getString(R.string.str_permission_rationale_title_write_settings))
                                    .setMessage(getContext().getResources().getString(R.string.str_permission_rationale_text_write_settings))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse(TextBuilder.of("package:").append(getContext().getPackageName()).toString()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    })
                                    .create();
                            ad.show();
                            // Stops the tap here; the flow continues in onResume when the user
                            // comes back.
                            return;
                        } else {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(TextBuilder.of("package:").append(getContext().getPackageName()).toString()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            return;
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(getContext())) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse(TextBuilder.of("package:").append(getContext().getPackageName()).toString()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                }


                // A popup that is still showing is closed and its animation cancelled before
                // anything new opens.
                if ((alarmPopup != null) && (alarmAnimator != null)) {
                    if (alarmPopup.isShowing()) {
                        alarmPopup.dismiss();
                        alarmAnimator.cancel();
                    }
                }

                // phase is SleepStore.selectedIndex multiplied by SleepFragment.sessionFactor.
                // AlarmUtils.refresh runs before the check below reads the alarm count.
                int phase = SleepStore.getInstance().selectedIndex * SleepFragment.sessionFactor;
                AlarmUtils.refresh();

                // without the unlock value only the first alarm may be added; otherwise the offer is shown
                if ((phase == 245786442) || (SleepStore.getInstance().alarms.size() < 1))
                {
                    // Storage permission is requested only on API 23 and above; older versions
                    // open the configuration screen directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                            openNewAlarm();
                        } else {
                            // Request code 22 sends the answer to onRequestPermissionsResult,
                            // which checks overlays once more before opening the screen.
                            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 22);
                        }
                    } else {
                        openNewAlarm();
                    }
                }
                else
                {
                    // Otherwise shows a dialog. Its "see offer" button asks the host to show the
                    // offer with a null uri, and its "not now" button only closes the dialog.
                    new AlertDialog.Builder(getContext())
                            .setTitle(getResources().getString(R.string.str_unlock))
                            .setMessage(getResources().getString(R.string.new_alarm_sleep_cycle_alarm_clock))
                            .setPositiveButton(getResources().getString(R.string.str_see_offer), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null) listener.onOfferRequested(null);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.str_not_now), null)
                            .create()
                            .show();
                }
            }

        });


        AlarmListAdapter alarmsAdapter = new AlarmListAdapter(this);

        this.alarmList = (RecyclerView) view.findViewById(R.id.rvAlarmClocks);
        this.alarmList.setAdapter(alarmsAdapter);
        this.alarmList.setLayoutManager(new LinearLayoutManager(view.getContext()));

        // Registers this fragment for context menus, so that showContextMenu on the list reaches
        // onCreateContextMenu here.
        this.alarmList.setOnCreateContextMenuListener(this);
        // Publishes the same view to the static field used by refreshAlarmList, moveAlarmRow and
        // showAlarmContextMenu.
        this.alarmListView = this.alarmList;

        // Shows or hides the add button after a run of scroll events. More than 5 events in a row
        // moving away from the top hide it, and more than 10 in a row moving back up, or at an
        // offset of 5 or less, show it. An event in the other direction resets the opposite
        // counter.
        final ViewTreeObserver.OnScrollChangedListener globalListener = new ViewTreeObserver.OnScrollChangedListener() {
            // Offset seen at the previous event; it starts at 0, so the first event compares
            // against the top.
            int lastYOffset;
            int scrolledUpCount = 0;
            int scrolledDownCount = 0;

            @Override
            public void onScrollChanged() {
                // An offset smaller than the last one, or within 5 of the top, counts toward
                // showing the button. For example, going from 100 to 90 raises scrolledDownCount
                // and resets scrolledUpCount.
                if ((alarmList.computeVerticalScrollOffset() < lastYOffset) || (alarmList.computeVerticalScrollOffset() <= 5)) {
                    scrolledDownCount++;
                    if (scrolledDownCount > 10) {
                        if (!addButton.isShown()) {
                            addButton.show();
                        }
                    }
                    scrolledUpCount = 0;
                } else {
                    scrolledUpCount++;
                    if (scrolledUpCount > 5) {
                        if (addButton.isShown()) {
                            addButton.hide();
                        }
                    }
                    scrolledDownCount = 0;
                }
                lastYOffset = alarmList.computeVerticalScrollOffset();
            }
        };

        // Highlights the pressed row and clears the highlights on release, without consuming any
        // event. It also attaches the scroll listener the first time the list is touched.
        this.alarmList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            ViewTreeObserver observer;

            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    // childView is the row under the finger. oldChildView resolves to the same row
                    // through its child index, and it is null when nothing lies under the touch,
                    // because the index is then -1.
                    View childView = alarmList.findChildViewUnder(e.getX(), e.getY());
                    View oldChildView = alarmList.getChildAt(alarmList.indexOfChild(childView));
                    boolean isRowClick = true;

                    if (oldChildView != null) {
                        float yPositionInsideRow = e.getY() - oldChildView.getY();
                        // The switch area is the top-right corner of the row: its height is the
                        // height of swAlarmState plus 16 dp, with density turning dp into pixels.
                        float yThresholdInsideRow = alarmList.getChildAt(alarmList.indexOfChild(oldChildView)).findViewById(R.id.swAlarmState).getHeight() + 16.0f * SleepStore.getInstance().density;
                        if (yPositionInsideRow < yThresholdInsideRow) {
                            float xPositionInsideRow = e.getX() - oldChildView.getX();
                            // For example, with a screen width of 1080, a switch 150 px wide and a
                            // density of 3, the threshold is 1080 − 150 − 48 = 882. A press at x
                            // 900 inside the top band is then treated as a switch press, and the
                            // row is not highlighted.
                            float xThresholdInsideRow = SleepStore.getInstance().screenWidth - alarmList.getChildAt(alarmList.indexOfChild(oldChildView)).findViewById(R.id.swAlarmState).getWidth() - 16.0f * SleepStore.getInstance().density;
                            if (xPositionInsideRow > xThresholdInsideRow) {
                                isRowClick = false;
                            }
                        }
                    }

                    // Only presses outside the switch corner turn the row gray.
                    if (isRowClick) {
                        oldChildView = childView;
                        if (oldChildView != null) {
                            oldChildView.findViewById(R.id.linearLayoutMain).setBackgroundColor(ContextCompat.getColor(getContext(),R.color.highlight_gray));
                        }
                    }
                }

                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // Releasing the finger clears the highlight on every visible row.
                    resetRowHighlights(getContext());
                }

                // The scroll listener is attached on the first touch. If the stored observer is no
                // longer alive, the listener is moved to the list's current observer, and any
                // earlier copy is removed first so it is never added twice.
                if (observer == null) {
                    observer = alarmList.getViewTreeObserver();
                    observer.addOnScrollChangedListener(globalListener);
                } else if (!observer.isAlive()) {
                    observer = alarmList.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(globalListener);
                    observer.addOnScrollChangedListener(globalListener);
                }

                // Returns false so that the RecyclerView and its rows still handle the touch
                // themselves.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }


    /**
     * Stores the index, then opens the editor directly. On API 23+ without storage permission, it
     * asks through the activity with request code 23; onRequestPermissionsResult here opens the
     * editor for code 23 once permission is granted.
     */
    public void editAlarm(int alarmIndex) {
        selectedAlarmIndex = alarmIndex;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                openEditAlarm();
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 23);
            }
        } else {
            openEditAlarm();
        }
    }

    /**
     * Code 22 continues the new-alarm flow: it opens the screen only if overlays are also allowed,
     * and otherwise sends the user to the overlay page. Code 23 continues editing. A denial for
     * either code shows the str_not_set toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 22) {
            // Only the first result is checked, since each request asks for a single permission.
            // An empty result, as from a cancelled request, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Settings.canDrawOverlays(getContext())) {
                        openNewAlarm();
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                        intent.setData(Uri.parse(TextBuilder.of("package:").append(getContext().getPackageName()).toString()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    openNewAlarm();
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == 23) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                openEditAlarm();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.str_not_set), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sets every attached row back to transparent. When the list does not exist yet, it returns
     * without doing anything.
     */
    public void resetRowHighlights(Context context) {
        if (alarmList == null) {
            return;
        }
        for (int k = 0; k < alarmList.getChildCount(); k++) {
            alarmList.getChildAt(k).findViewById(R.id.linearLayoutMain).setBackgroundColor(ContextCompat.getColor(context,R.color.transparent));
        }
    }

    /**
     * Handles only an OK result for request code 0, from the configuration screen. It redraws the
     * list, finds the saved alarm, may move its waking time, and reschedules alarms.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                alarmList.getAdapter().notifyDataSetChanged();

                // The "alarmId" extra names the saved alarm. Without it, the alarm with the
                // largest id is chosen and the list scrolls to the top.
                boolean isAlarmIdInExtra = data.hasExtra("alarmId");

                long alarmId = 0;
                int alarmIndex = -1;

                if (isAlarmIdInExtra) {
                    alarmId = data.getLongExtra("alarmId", 0);
                    // Scrolls to the top only when the saved alarm sorts first in the list.
                    if ((SleepStore.getInstance().alarms.size() > 0) && (SleepStore.getInstance().alarms.get(0).id == data.getLongExtra("alarmId", 0))) {
                        alarmList.getLayoutManager().scrollToPosition(0);
                    }

                    // The loop does not break, so when ids repeat, the last match wins.
                    for (int i = 0; i < SleepStore.getInstance().alarms.size(); i++) {
                        if (SleepStore.getInstance().alarms.get(i).id == alarmId) {
                            alarmIndex = i;
                        }
                    }
                } else {
                    // Starting from an alarmId of 0, this picks the alarm with the largest id
                    // above 0. For example, ids 3, 7 and 5 give alarmId 7 at index 1. If no id is
                    // above 0, alarmIndex stays -1 and the timer step is skipped.
                    for (int i = 0; i < SleepStore.getInstance().alarms.size(); i++) {
                        if (SleepStore.getInstance().alarms.get(i).id > alarmId) {
                            alarmId = SleepStore.getInstance().alarms.get(i).id;
                            alarmIndex = i;
                        }
                    }
                    alarmList.getLayoutManager().scrollToPosition(0);

                }

                // Guards the index, since -1 means that no alarm matched.
                if ((SleepStore.getInstance().alarms.size() > alarmIndex) &&
                        (alarmIndex != -1)) {
                    // An active timer alarm (timer above 0) whose waking time has already passed
                    // gets a new waking time of now plus its timer. This does not happen during
                    // a recording.
                    if ((SleepStore.getInstance().alarms.get(alarmIndex).powerOn == 1) &&
                            (SleepStore.getInstance().alarms.get(alarmIndex).timer > 0) &&
                            (!SleepStore.getInstance().recording) &&
                            (SleepStore.getInstance().alarms.get(alarmIndex).wakingTime < System.currentTimeMillis())
                            )
                    {
                        // The timer is in milliseconds: for example, a timer of 1800000 sets the
                        // waking time 30 minutes from now. The change is written to the database,
                        // not to the in-memory alarm.
                        SleepDatabase.getInstance(getContext()).setAlarmWakingTime(alarmId,
                                System.currentTimeMillis() + SleepStore.getInstance().alarms.get(alarmIndex).timer);
                    }
                }

                // The configuration screen can ask for the offer through the "purchase" extra,
                // which is passed on to the host.
                if (data.hasExtra("purchase")) {
                    if (listener != null) listener.onOfferRequested(null);
                }

                // Rescheduling runs last, after any change to the waking time above.
                SleepStore.getInstance().rescheduleAlarms(getContext());
            }
        }
    }

    /**
     * Sorts again, finds the alarm's new position by id, then tells the adapter the row moved from
     * oldPosition and refreshes both positions and the first row. If the id is not found,
     * newPosition ends up equal to the list size.
     */
    public static void moveAlarmRow(int oldPosition, long alarmId) {
        SleepStore.getInstance().sortAlarms();

        int newPosition = 0;
        for (int i = 0; i < SleepStore.getInstance().alarms.size(); i++) {
            if (SleepStore.getInstance().alarms.get(i).id == alarmId) {
                break;
            }
            newPosition++;
        }
        ((RecyclerView) alarmListView).getAdapter().notifyItemRangeChanged(oldPosition, 1);
        ((RecyclerView) alarmListView).getAdapter().notifyItemChanged(newPosition);
        ((RecyclerView) alarmListView).getAdapter().notifyItemMoved(oldPosition, newPosition);
        ((RecyclerView) alarmListView).getAdapter().notifyItemChanged(0);
    }

    /**
     * Buzzes once (no delay, 40 ms on, -1 meaning no repeat), records the alarm id and row, then
     * opens the list's context menu, which onCreateContextMenu fills.
     */
    public static void showAlarmContextMenu(long alarmId, int position) {
        long pattern[] = {0, 40};
        vibrator.vibrate(pattern, -1);
        selectedAlarmId = alarmId;
        selectedPosition = position;
        alarmListView.showContextMenu();
    }

    /**
     * Both actions work on the row stored by showAlarmContextMenu. The method returns false in
     * every case, including items it has handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menu_test_alarm) {
            // A test alarm fires 250 ms from now. It is forced active, with alwaysOn 1, and then
            // re-sorted and rescheduled so the scheduler picks it up.
            SleepStore.getInstance().alarms.get(selectedPosition).wakingTime = System.currentTimeMillis() + 250;
            SleepStore.getInstance().alarms.get(selectedPosition).alwaysOn = 1;
            SleepStore.getInstance().alarms.get(selectedPosition).powerOn = 1;
            SleepStore.getInstance().hasSleepNotes = true;
            SleepStore.getInstance().sortAlarms();
            SleepStore.getInstance().scheduleAlarms(getContext());
            // CODE FOR TEST ALARM
        } else if (i == R.id.menu_delete_one_alarm) {
            AlertDialog ad = new AlertDialog.Builder(getContext())
                    .setTitle(getResources().getString(R.string.str_confirmation_required))
                    .setMessage(getResources().getString(R.string.str_are_you_sure))
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // CODE FOR DELETE ALARM(S)
                            // switched off first, so the scheduler cancels its pending alarm
                            SleepDatabase.getInstance(getContext()).setAlarmWakingState(selectedAlarmId, 0);
                            SleepStore.getInstance().rescheduleAlarms(getContext());
                            // After the deletion, the alarms are reloaded and rescheduled again so
                            // that memory and the schedule match the database. Only the removed
                            // row is then animated out.
                            SleepDatabase.getInstance(getContext()).deleteAlarm(selectedAlarmId);
                            SleepStore.getInstance().loadAlarms(getContext());
                            SleepStore.getInstance().rescheduleAlarms(getContext());

                            alarmList.getAdapter().notifyItemRemoved(selectedPosition);
                        }
                    }).create();
            ad.show();
        }
        return false;
    }


    /**
     * Contract for the host. onOfferRequested is called with null from the offer dialog, and also
     * after a result that carries the "purchase" extra.
     */
    public interface OnAlarmClocksInteractionListener {
        void onOfferRequested(Uri uri);
    }

    /**
     * Fails at once with a ClassCastException naming the context when the host does not implement
     * the listener interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnAlarmClocksInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnAlarmClocksFragmentInteractionListener");
        }
    }
}
