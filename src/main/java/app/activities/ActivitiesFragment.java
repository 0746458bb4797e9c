/*
 * Shows the stored activity logs in a RecyclerView and lets the user create, edit, delete or pick
 * them. onViewCreated wires up three things: the add button, a raw touch listener, and a scroll
 * observer that hides and shows the button. The touch listener turns a press into a row highlight,
 * and then into a delayed long-press context menu or a tap that toggles the row. All list data
 * comes from the SleepStore singleton. Its logs list feeds the adapter, and its typeFilter string
 * switches between normal mode and the dream or day selection modes, which applyFilter enters and
 * resetFilter leaves. Several views and indexes are static fields shared by every instance of this
 * fragment.
 */
package app.activities;

import androidx.appcompat.app.AlertDialog;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.ActivityListAdapter;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import app.util.text.TextBuilder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.briteria.activities.ActivityConfigurationActivity;
import com.briteria.pro.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The host activity must implement ActivitiesListener; onAttach enforces this when the fragment is
 * attached.
 */
public class ActivitiesFragment extends Fragment {
    /**
     * Static and set in onViewCreated, then read by every callback below; it stays null until the
     * first view is created, which setUserVisibleHint checks before using it.
     */
    public static RecyclerView activityList;
    /**
     * Both onResume and onViewCreated point this at activityList.
     */
    public static View visibleList;
    /**
     * Host activity cast in onAttach and cleared in onDetach, which is why the add button
     * null-checks it.
     */
    public ActivitiesListener listener;

    public Vibrator vibrator = null;
    public LinearLayoutManager layoutManager = null;
    public View pressedView;
    /**
     * Adapter position of the row under the current press, or -1 when no press is active or the
     * touch hit no row; reset on every release.
     */
    public int pressedPosition = -1;
    /**
     * True once a long press has fired or the finger moved too far; a release with it set skips
     * the selection toggle.
     */
    public boolean longPressHandled = false;
    /**
     * Point of ACTION_DOWN in list-relative pixels, the origin for the move distance check.
     */
    public Point downPoint;
    public Point movePoint;
    /**
     * Cached in onCreate; its density converts the move distance from pixels into dp.
     */
    public DisplayMetrics displayMetrics = null;
    /**
     * Index into the SleepStore logs list used by the edit and delete context actions.
     */
    public static int selectedIndex;

    /**
     * Static add/confirm button whose icon and description follow the filter mode.
     */
    public static FloatingActionButton addButton;


    @Override
    public void onResume() {
        // Runs the framework's onResume first; the list is reloaded from the store each time the
        // fragment resumes.
        super.onResume();
        // The adapter then gets the full logs list, so a filtered list from applyFilter is
        // replaced while typeFilter keeps its value.
        SleepStore.getInstance().loadLogs(getContext());
        ((ActivityListAdapter)activityList.getAdapter()).setActivities(getContext(), SleepStore.getInstance().logs);
        activityList.getAdapter().notifyDataSetChanged();
        visibleList = activityList;
    }

    public void resetFilter(){
        // An empty typeFilter string means no filter mode, so there is nothing to reset.
        if(!SleepStore.getInstance().typeFilter.matches("")) {
            // Clearing the mode first makes the touch handler and the add button fall back to
            // normal behaviour.
            SleepStore.getInstance().typeFilter = "";
            // API 21 and later load the note icon with the fragment's theme; older releases
            // resolve it by name through getIdentifier and ContextCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                addButton.setImageDrawable(getResources().getDrawable(R.drawable.note, getContext().getTheme()));
            } else {
                addButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getContext().getResources().getIdentifier("drawable/note", null, getContext().getPackageName())));
            }
            // Restores the add label, then gives the adapter the full, unfiltered logs list.
            addButton.setContentDescription(getString(R.string.activities_add_activity));
            ((ActivityListAdapter) activityList.getAdapter()).setActivities(getContext(), SleepStore.getInstance().logs);
            activityList.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Enters selection mode for the current typeFilter: the add button becomes a confirm button
     * and the list shows only matching logs. typeFilter must be set before the call; with an empty
     * or unknown mode the list ends up empty and the toast below appears.
     */
    public void applyFilter() {
        // Same API split as in resetFilter, here for the check icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addButton.setImageDrawable(getResources().getDrawable(R.drawable.check, getContext().getTheme()));
        } else {
            addButton.setImageDrawable(ContextCompat.getDrawable(getContext(), getContext().getResources().getIdentifier("drawable/check", null, getContext().getPackageName())));
        }
        addButton.setContentDescription(getString(R.string.str_ok));
        // Built fresh on each call, so repeated calls never stack filters.
        ArrayList filters = new ArrayList<>();
        // typeFilter holds the filter mode: dream keeps log types 1 and 2, day
        // keeps type 0, and any other value leaves the list empty.
        switch (SleepStore.getInstance().typeFilter) {
            case "dream":
                for (int i = 0; i < SleepStore.getInstance().logs.size(); i++) {
                    if (SleepStore.getInstance().logs.get(i).category == 1 || SleepStore.getInstance().logs.get(i).category == 2) {
                        filters.add(SleepStore.getInstance().logs.get(i));
                    }
                }
                break;
            case "day":
                for (int i = 0; i < SleepStore.getInstance().logs.size(); i++) {
                    if (SleepStore.getInstance().logs.get(i).category == 0) {
                        filters.add(SleepStore.getInstance().logs.get(i));
                    }
                }
                break;
        }
        // An empty result still replaces the list, so the user sees an empty list plus the toast;
        // for example, day mode with no category-0 logs.
        if (filters.size() == 0) {
            Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.str_no_activities), Toast.LENGTH_LONG);
            toast.show();
        }
        ((ActivityListAdapter) activityList.getAdapter()).setActivities(getContext(), filters);
        activityList.getAdapter().notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_activities, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display metrics and the vibrator are fetched once here, before the touch handlers
        // created in onViewCreated need them.
        displayMetrics = getResources().getDisplayMetrics();
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void setUserVisibleHint(boolean visibile) {
        super.setUserVisibleHint(visibile);
        // Returns early while unattached, since this hint can be delivered before onAttach.
        if(getContext() == null){
            return;
        }
        // Each time the page becomes visible, a new adapter holding the full logs replaces the old
        // one and drops any filtered list.
        if(visibile && activityList != null) {
            activityList.setAdapter(new ActivityListAdapter());
            ((ActivityListAdapter)activityList.getAdapter()).setActivities(getActivity().getApplicationContext(), SleepStore.getInstance().logs);
            activityList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Lets the activity add its own items first, then appends the items from
        // context_menu_activities to the same menu.
        getActivity().onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.context_menu_activities, menu);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the host dropped, the add button's null checks skip the callback after detach.
        listener = null;
    }

    /**
     * Read by the add button: when both are set and the popup is showing, a tap dismisses the
     * popup and cancels the animation before doing anything else.
     */
    public static PopupWindow activePopup;
    public static AnimatorSet activeAnimator;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Logs are loaded here, but the adapter created below starts with no data; onResume, which
        // follows view creation, hands the logs to it.
        SleepStore.getInstance().loadLogs(getActivity());

        addButton = (FloatingActionButton)view.findViewById(R.id.btAddActivity);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if(activePopup != null && activeAnimator != null) {
                    if(activePopup.isShowing()) {
                        activePopup.dismiss();
                        activeAnimator.cancel();
                    }
                }
                // In day or dream mode the button confirms the selection by passing an option key
                // to the host; in any other mode it opens the configuration screen for a new
                // activity.
                switch (SleepStore.getInstance().typeFilter) {
                    case "day":
                        if (listener != null)
                            listener.onOptionSelected("meinSchlaf");
                        break;
                    case "dream":
                        if (listener != null)
                            listener.onOptionSelected("dreamConfiguration");
                        break;
                    default:
                        Intent intent = new Intent(getActivity(), ActivityConfigurationActivity.class);
                        // new=1 marks a create request; the edit action sends new=0 together with
                        // an activityIndex.
                        intent.putExtra("new", 1);
                        // Started on the host activity with request code 0, the same code
                        // onActivityResult below reloads on.
                        getActivity().startActivityForResult(intent, 0);
                        break;
                }
            }
        });

        ActivityListAdapter listAdapter = new ActivityListAdapter();
        activityList = (RecyclerView)view.findViewById(R.id.rvActivities);
        activityList.setAdapter(listAdapter);
        activityList.setOnCreateContextMenuListener(this);
        // Kept in a field because getViewAtPosition asks it for the first visible position.
        layoutManager = new LinearLayoutManager(view.getContext());
        activityList.setLayoutManager(layoutManager);

        activityList.setOnCreateContextMenuListener(this);
        visibleList = activityList;


        // Created on the UI thread while the view is built, so the long-press runnable runs on
        // that thread too.
        final Handler handler = new Handler();

        // Long press: vibrate and open the pressed item's context menu
        class LongPressRunnable implements Runnable {
            @Override
            public void run() {
                // The pressed row must still be known and bound to a view holder when the timeout
                // expires.
                if(pressedPosition != -1 && activityList.getChildViewHolder(getViewAtPosition(pressedPosition, activityList)) != null){
                    // Pattern of no delay followed by 40 ms of vibration; -1 means it does not
                    // repeat.
                    vibrator.vibrate(new long[]{0, 40}, -1);
                    // the release that ends a long press does not toggle the row
                    longPressHandled = true;
                    ((ActivityListAdapter.ActivityViewHolder) activityList.getChildViewHolder(getViewAtPosition(pressedPosition, activityList))).openContextMenu();
                }
            }
        }
        // A single instance, so removeCallbacks cancels exactly the post made on ACTION_DOWN.
        final Runnable longPressRunnable = new LongPressRunnable();

        activityList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Coordinates relative to the list; the move check measures distance from
                        // this point.
                        downPoint = new Point((int)event.getX(), (int)event.getY());
                        // This is -1 when the touch missed every row, which disables both the long
                        // press and the release handling.
                        pressedPosition = findPositionAt(event);
                        pressedView = activityList.getChildAt(pressedPosition);
                        // Arms the long press; it fires only if no release, cancel or long move
                        // removes it within the system long-press timeout.
                        handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                        // Highlights the pressed row at once as press feedback.
                        if(activityList != null && getViewAtPosition(pressedPosition, activityList) != null)
                            getViewAtPosition(pressedPosition, activityList).setBackgroundColor(Color.parseColor("#66383838"));
                        // Consuming the down event makes the rest of this gesture come to this
                        // listener.
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                        // Any end of the gesture cancels a long press that has not fired yet.
                        handler.removeCallbacks(longPressRunnable);
                        if(pressedPosition != -1 && activityList != null && getViewAtPosition(pressedPosition, activityList) != null && activityList.getChildViewHolder(getViewAtPosition(pressedPosition, activityList)) != null  ){
                            // In dream/day selection mode a tap toggles the item's selection
                            if(SleepStore.getInstance().typeFilter.equals("dream") || SleepStore.getInstance().typeFilter.equals("day")) {
                                if (!longPressHandled) {
                                    ActivityListAdapter.ActivityViewHolder holder = (ActivityListAdapter.ActivityViewHolder) activityList.getChildViewHolder(getViewAtPosition(pressedPosition, activityList));
                                    // The toggle happens only while the adapter's
                                    // suppressCheckListener flag is set.
                                    if (holder.adapter.suppressCheckListener) {
                                        if (holder.selectedCheckBox.isChecked())
                                            holder.selectedCheckBox.setChecked(false);
                                        else
                                            holder.selectedCheckBox.setChecked(true);
                                        // Any toggle shows the add button again, since in
                                        // selection mode it confirms the choice.
                                        addButton.show();
                                        if (holder.selectedCheckBox.isChecked()) {
                                            switch (SleepStore.getInstance().typeFilter) {
                                                case "dream":
                                                    // Appends the id to the comma-separated keyword
                                                    // list. An empty keyword plus id 7 gives ",7", and
                                                    // stripping the leading comma leaves "7"; "3" plus
                                                    // id 7 gives "3,7".
                                                    SleepStore.getInstance().keyword = String.format(Locale.getDefault(), "%s,%d", SleepStore.getInstance().keyword, holder.item.activityId).replaceAll("^,", "");
                                                    break;
                                                case "day":
                                                    // Same append, but this list lives in the adapter's
                                                    // preferences under daytimeActivities.
                                                    holder.adapter.prefs.edit().putString("daytimeActivities", String.format(Locale.getDefault(), "%s,%d", holder.adapter.prefs.getString("daytimeActivities", ""), holder.item.activityId).replaceAll("^,","")).apply();
                                                    break;
                                            }
                                        } else {
                                            switch (SleepStore.getInstance().typeFilter) {
                                                case "dream":
                                                    // Removes the id only as a whole entry. For id 7,
                                                    // "3,7,9" becomes "3,9", "7,9" becomes "9" once the
                                                    // leading comma is stripped, and "3,17" is left
                                                    // unchanged because 17 is not preceded by a comma or
                                                    // the start.
                                                    SleepStore.getInstance().keyword = SleepStore.getInstance().keyword.replaceAll(TextBuilder.of("(^|,)(").append(String.valueOf(holder.item.activityId)).append(")(,|$)").toString(), ",").replaceAll("^,", "").replaceAll(",$", "");
                                                    break;
                                                case "day":
                                                    // Same whole-entry removal applied to the
                                                    // daytimeActivities preference, which is then
                                                    // written back.
                                                    String tag = holder.adapter.prefs.getString("daytimeActivities", "").replaceAll(TextBuilder.of("(^|,)(").append(String.valueOf(holder.item.activityId)).append(")(,|$)").toString(), ",").replaceAll("^,", "").replaceAll(",$", "");
                                                    holder.adapter.prefs.edit().putString("daytimeActivities", tag).apply();
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }

                            // Checked rows keep their highlight; only unchecked rows are cleared
                            // after release.
                            if(pressedPosition != -1&& activityList != null && getViewAtPosition(pressedPosition, activityList) != null && !((ActivityListAdapter.ActivityViewHolder)activityList.getChildViewHolder(getViewAtPosition(pressedPosition, activityList))).selectedCheckBox.isChecked())
                                getViewAtPosition(pressedPosition, activityList).setBackgroundColor(Color.parseColor("#00000000"));
                        }
                        // Resets the press state so the next gesture starts with no pressed row;
                        // returning false leaves the event to the RecyclerView.
                        pressedPosition = -1;
                        longPressHandled = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        movePoint = (new Point((int)event.getX(), (int)event.getY()));
                        // Straight-line distance in pixels from the down point.
                        double distance = Math.sqrt(Math.pow(downPoint.x-movePoint.x, 2) + Math.pow(downPoint.y-movePoint.y, 2));
                        // Dividing by density converts to dp. At density 2.0 a 24 px move is 12
                        // dp, which is above 10, so the long press is cancelled and the release
                        // will not toggle the row.
                        if (distance / displayMetrics.density > 10.0 ) {
                            handler.removeCallbacks(longPressRunnable);
                            longPressHandled = true;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        });


        // Hides the add button while scrolling down and shows it again while scrolling up
        ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener(){
            // Scroll offset seen at the previous callback, starting at 0.
            public int lastOffset;
            public int upCount = 0;
            public int downCount = 0;
            @Override
            public void onScrollChanged() {
                // Counts as upward when the offset shrank or the list is within 5 px of the top.
                if(activityList.computeVerticalScrollOffset() < lastOffset || activityList.computeVerticalScrollOffset() <= 5) {
                    upCount++;
                    // More than 10 consecutive upward callbacks show the button, while more than 5
                    // consecutive downward ones hide it; each branch resets the other counter.
                    if(upCount > 10)
                        if(!addButton.isShown())
                            addButton.show();
                    downCount = 0;
                }
                else  {
                    downCount++;
                    if(downCount > 5)
                        if(addButton.isShown())
                            addButton.hide();
                    upCount = 0;
                }
                // Stored after either branch, so the next callback compares against this offset.
                lastOffset = activityList.computeVerticalScrollOffset();
            }
        };

        activityList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

            }
        });

        activityList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            public ViewTreeObserver observer;
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Registers the scroll listener on the first intercepted touch. If the stored
                // observer is no longer alive, the list's current observer gets the listener
                // instead, removed first so it is not added twice.
                if(observer == null) {
                    observer = activityList.getViewTreeObserver();
                    observer.addOnScrollChangedListener(scrollListener);
                }else if(!observer.isAlive()){
                    observer = activityList.getViewTreeObserver();
                    observer.removeOnScrollChangedListener(scrollListener);
                    observer.addOnScrollChangedListener(scrollListener);
                }
                // Never intercepts, so touches still reach the rows and the OnTouchListener.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Only a successful result with request code 0, the code used by the add button and the
        // edit action, reloads the list from the store.
        if (resultCode == Activity.RESULT_OK)
            switch(requestCode) {
                case 0:
                    SleepStore.getInstance().loadLogs(getContext());
                    ((ActivityListAdapter)activityList.getAdapter()).setActivities(getContext(), SleepStore.getInstance().logs);
                    activityList.getAdapter().notifyDataSetChanged();
                    break;
                default:
                    break;
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit_activity:
                Intent intent = new Intent(getActivity(), ActivityConfigurationActivity.class);
                // new=0 with activityIndex requests an edit of the existing entry at
                // selectedIndex.
                intent.putExtra("new", 0);
                intent.putExtra("activityIndex", selectedIndex);
                getActivity().startActivityForResult(intent, 0);
                break;
            case R.id.menu_delete_one_activity:
                AlertDialog.Builder dialog =  new AlertDialog.Builder(getContext());
                // Title, message and the no/yes buttons of the confirmation dialog
                dialog.setTitle(getResources().getString(R.string.str_confirmation_required));
                dialog.setMessage(getResources().getString(R.string.str_are_you_sure));
                // The negative button has no listener, so choosing no only dismisses the dialog.
                dialog.setNegativeButton(android.R.string.no, null);
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // selectedIndex indexes the full logs list; the entry is deleted by its
                        // activityId, then the list is reloaded from the store.
                        SleepDatabase.getInstance(getContext()).deleteActivity(SleepStore.getInstance().logs.get(selectedIndex).activityId);
                        SleepStore.getInstance().loadLogs(getContext());
                        ((ActivityListAdapter)activityList.getAdapter()).setActivities(getContext(), SleepStore.getInstance().logs);
                        activityList.getAdapter().notifyDataSetChanged();
                    }});
                dialog.create().show();
                break;
        }
        // Returns false in every case, including for handled items.
        return false;
    }

    /**
     * Callback to the host; the add button sends meinSchlaf in day mode and dreamConfiguration in
     * dream mode.
     */
    public interface ActivitiesListener {
        public void onOptionSelected(String str);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ActivitiesListener fails here with a
            // ClassCastException that names the context.
            listener = (ActivitiesListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnActivitiesFragmentInteractionListener");
        }
    }

    /**
     * Maps a touch to an adapter position. Raw screen coordinates minus the list's screen location
     * give list coordinates: a list at (0, 200) and a raw touch at (50, 350) give (50, 150). That
     * point is tested against each child's hit rect, and -1 is returned when no child contains it.
     */
    public int findPositionAt(MotionEvent event) {
        int position = -1;
        Rect viewRect;
        View touchedView = null;

        viewRect = new Rect();
        final int childCount = activityList.getChildCount();
        int[] location = new int[2];
        activityList.getLocationOnScreen(location);
        int x = (int) event.getRawX() - location[0];
        int y = (int) event.getRawY() - location[1];
        for (int i=0; i < childCount; i++) {
            touchedView = activityList.getChildAt(i);
            touchedView.getHitRect(viewRect);
            if (viewRect.contains(x, y))
                break;
            touchedView = null;
        }

        if(touchedView != null) {
            event.getRawX();
            position = activityList.getChildAdapterPosition(touchedView);
        }
        return position;
    }

    /**
     * Inside the visible range, the child index is the position minus the first visible position:
     * with first visible 4 and 6 children, position 6 is child 2. Outside that range the layout
     * manager looks the view up, which can return null.
     */
    public View getViewAtPosition(final int position, final RecyclerView lv) {
        final int firstListItemPosition = layoutManager.findFirstVisibleItemPosition();
        final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;

        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return layoutManager.findViewByPosition(position);
        } else {
            final int childIndex = position - firstListItemPosition;
            return lv.getChildAt(childIndex);
        }
    }
}
