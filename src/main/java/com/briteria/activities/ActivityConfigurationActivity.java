/*
 * Lets the user create or edit one logged activity (a daytime activity, a dreamsign or a lucid
 * goal) with a title, description, keywords, icon and priority. The intent extra "new" picks the
 * mode. With 1, the type and icon come from the remembered "sleep" preferences; otherwise the
 * fields are filled from the SleepStore log at "activityIndex". The type spinner decides which of
 * the keyword and priority rows are shown, and the icon grid reports each pick back through
 * onIconSelected. Saving clears the fields the chosen type does not use, inserts or updates the
 * row through SleepDatabase, and finishes with RESULT_OK.
 */
package com.briteria.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.alarm.list.IconAdapter;
import app.util.text.TextBuilder;
import app.database.SleepDatabase;
import app.sleep.alarm.SleepStore;
import app.util.LocaleHelper;
import app.util.SpacingDecoration;

import com.briteria.pro.R;

/**
 * Receives icon picks from IconAdapter as its IconSelectListener; every view field is bound in
 * onCreate and is null before that.
 */
public class ActivityConfigurationActivity extends Activity implements IconAdapter.IconSelectListener{

	public EditText titleInput = null;
	public Spinner activityTypeSpinner = null;
	public EditText descriptionInput = null;
	public EditText keywordsInput = null;
	/**
	 * Holds a resource name without the "drawable/" prefix, and it must name a drawable in this
	 * package, because onCreate resolves it with getIdentifier.
	 */
	public String iconName = ""; //Icon taken from iconList selection
	public RecyclerView iconList = null;
	public SeekBar prioritySeekBar = null;
	public TextView priorityValue = null;
	public Button saveButton = null;
	public Button resetButton = null;
	public Button cancelButton = null;
	public IconAdapter iconAdapter = null;
	public ImageView iconImage = null;
	public SharedPreferences preferences = null;
	public LinearLayout priorityLayout = null;
	public LinearLayout keywordsLayout = null;
	/**
	 * Holds a position in the SleepStore logs list, not a database id; it is read from the intent
	 * only in edit mode, so it stays 0 for a new activity and is not used then.
	 */
	public int activityIndex = 0;



	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Runs after super, so the base context is already attached when the locale is applied.
		LocaleHelper.applyLocaleToWrapper(this); //Sets app language
	}



	@Override
	public void onIconSelected(Drawable d, String iconNameFromAdapter) {
		iconImage.setImageDrawable(d);
		iconName = iconNameFromAdapter;
		preferences.edit().putString("icon",iconNameFromAdapter).apply();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_configuration);

		// The same "sleep" file holds the remembered activityType and icon that seed a new
		// activity.
		preferences = getBaseContext().getSharedPreferences("sleep",Context.MODE_PRIVATE);

		titleInput = (EditText)findViewById(R.id.etTitle);
		activityTypeSpinner = (Spinner)findViewById(R.id.spType);
		descriptionInput = (EditText)findViewById(R.id.etDescription);
		keywordsInput = (EditText)findViewById(R.id.etKeywords);
		prioritySeekBar = (SeekBar)findViewById(R.id.sbPriority);
		priorityValue = (TextView)findViewById(R.id.tvPriority);
		TextView priorityTitle = (TextView)findViewById(R.id.tvPriorityTitle);
		priorityLayout = (LinearLayout)findViewById(R.id.LinearLayoutPriority);
		keywordsLayout = (LinearLayout)findViewById(R.id.LinearLayoutKeywords);
		iconList = (RecyclerView)findViewById(R.id.rvActivityIcons);
		iconImage = (ImageView)findViewById(R.id.ivIcon);
		saveButton = (Button)findViewById(R.id.btSave);
		resetButton = (Button)findViewById(R.id.btReset);
		cancelButton = (Button)findViewById(R.id.btCancel);

		//Spinner activity types
		String[] activityTypeNameList = {getResources().getString(R.string.str_daytime_activity), getResources().getString(R.string.str_dreamsign), getResources().getString(R.string.str_lucid_goal)}; //List of activity types
		// Spinner positions double as the stored category codes (0 daytime activity, 1 dreamsign,
		// 2 lucid goal), so the array order must match them.
		ArrayAdapter<String> activityTypeAdapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, activityTypeNameList);
		activityTypeSpinner.setAdapter(activityTypeAdapter);

		// Any value other than 1, including a missing extra, selects edit mode.
		if(getIntent().getIntExtra("new",0)==1){ //New activity
			activityTypeSpinner.setSelection(preferences.getInt("activityType",0));
			// Falls back to a named default drawable when no icon has been picked before.
			iconName = preferences.getString("icon","ic_directions_run_white_36dp");
		}
		else { //Edit existing activity
			activityIndex = getIntent().getIntExtra("activityIndex", 0); //Initialized here
			activityTypeSpinner.setSelection(SleepStore.getInstance().logs.get(activityIndex).category);
			titleInput.setText(SleepStore.getInstance().logs.get(activityIndex).title);
			descriptionInput.setText(SleepStore.getInstance().logs.get(activityIndex).detail);
			keywordsInput.setText(SleepStore.getInstance().logs.get(activityIndex).keywords);
			// Rank is loaded only for a lucid goal; for the other types the seek bar keeps its
			// layout default, and save then sets it to 0.
			if(SleepStore.getInstance().logs.get(activityIndex).category==2) {
				prioritySeekBar.setProgress(SleepStore.getInstance().logs.get(activityIndex).rank);
				priorityValue.setText(String.valueOf(prioritySeekBar.getProgress()));
			}
			iconName = SleepStore.getInstance().logs.get(activityIndex).icon;
			saveButton.setText(getResources().getString(R.string.str_edit));
		}

		// Builds the name "drawable/" plus iconName and looks up its id in this package; for
		// example, "ic_directions_run_white_36dp" becomes "drawable/ic_directions_run_white_36dp".
		iconImage.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), getBaseContext().getResources().getIdentifier(TextBuilder.of("drawable/").append(iconName).toString(), null, getPackageName())));

		// Sets the first row visibility from the selection made above; the spinner listener below
		// repeats the same mapping when the type changes.
		if(activityTypeSpinner.getSelectedItemPosition()==0){ //Normal activity
			keywordsLayout.setVisibility(View.GONE);
			priorityLayout.setVisibility(View.GONE);
		}
		else if(activityTypeSpinner.getSelectedItemPosition()==1){ //Dreamsign
			keywordsLayout.setVisibility(View.VISIBLE);
			priorityLayout.setVisibility(View.GONE);
		}
		else if(activityTypeSpinner.getSelectedItemPosition()==2){ //Lucid goal
			keywordsLayout.setVisibility(View.VISIBLE);
			priorityLayout.setVisibility(View.VISIBLE);
		}



		// Mirrors every progress change into the text view, including changes made through
		// setProgress during save and reset.
		prioritySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				priorityValue.setText(String.valueOf(progress));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});


		activityTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				preferences.edit().putInt("activityType",i).apply(); //Saves the current activity type
				if(i==0){ //Normal activity
					keywordsLayout.setVisibility(View.GONE);
					priorityLayout.setVisibility(View.GONE);
				}
				else if(i==1){ //Dreamsign
					keywordsLayout.setVisibility(View.VISIBLE);
					priorityLayout.setVisibility(View.GONE);
				}
				else if(i==2){ //Lucid goal
					keywordsLayout.setVisibility(View.VISIBLE);
					priorityLayout.setVisibility(View.VISIBLE);
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}

		});

		iconAdapter = new IconAdapter(getBaseContext(), this);
		iconList.setAdapter(iconAdapter);
		// In a horizontal grid the span count counts rows, so the icons sit in three rows and
		// scroll sideways.
		iconList.setLayoutManager(new GridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false));
		SpacingDecoration itemDecoration = new SpacingDecoration(this, R.dimen.item_offset);
		iconList.addItemDecoration(itemDecoration);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(isInputEmpty()){ //If no data was entered
					Toast.makeText(getBaseContext(),getResources().getString(R.string.str_not_set),Toast.LENGTH_SHORT).show();
				}
				else {

					// Clears values the chosen type does not use so that they are not stored: a
					// daytime activity keeps neither keywords nor priority, and a dreamsign keeps
					// its keywords but gets priority 0.
					if (activityTypeSpinner.getSelectedItemPosition() == 0) { //Normal activity
						keywordsInput.setText("");
						prioritySeekBar.setProgress(0);
					} else if (activityTypeSpinner.getSelectedItemPosition() == 1) { //Dreamsign
						prioritySeekBar.setProgress(0); //Activity is NOT a lucid goal
					}

					if(getIntent().getIntExtra("new",0)==1){ //Saving new activity
						SleepDatabase sleepDatabase = SleepDatabase.getInstance(getBaseContext());
						sleepDatabase.insertActivity(activityTypeSpinner.getSelectedItemPosition(), titleInput.getText().toString(),
								descriptionInput.getText().toString(), keywordsInput.getText().toString(), iconName, prioritySeekBar.getProgress());
						Toast.makeText(getBaseContext(),getResources().getString(R.string.str_activity_saved),Toast.LENGTH_SHORT).show();
					}
					else { //Update existing activity
						SleepDatabase sleepDatabase = SleepDatabase.getInstance(getBaseContext());
						// The update is keyed by the database id of the log at activityIndex, not
						// by the list position.
						sleepDatabase.updateActivity(SleepStore.getInstance().logs.get(activityIndex).activityId, activityTypeSpinner.getSelectedItemPosition(), titleInput.getText().toString(),
								descriptionInput.getText().toString(), keywordsInput.getText().toString(), iconName, prioritySeekBar.getProgress());
						Toast.makeText(getBaseContext(),getResources().getString(R.string.str_activity_edited),Toast.LENGTH_SHORT).show();
					}
					// RESULT_OK with an empty intent tells the caller that a save happened; cancel
					// finishes without setting any result.
					setResult(RESULT_OK,new Intent());
					finish();
				}
			}
		});



		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish(); //Close activity
			}
		});



		// Asks for confirmation first. On yes, it clears the texts and the priority and sets the
		// type back to daytime activity in both the spinner and the remembered preference; the
		// chosen icon and the stored "icon" stay as they are.
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(ActivityConfigurationActivity.this)
						.setTitle(getResources().getString(R.string.str_confirmation_required))
						.setMessage(getResources().getString(R.string.str_are_you_sure))
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								prioritySeekBar.setProgress(0);
								titleInput.setText("");
								descriptionInput.setText("");
								keywordsInput.setText("");
								preferences.edit().putInt("activityType",0).apply();
								activityTypeSpinner.setSelection(0);
							}
						}).create().show();

			}
		});

	}

	/**
	 * Returns true only when both the title and the description are empty, because matches("")
	 * accepts just the empty string. A title of "Run" with no description counts as filled, and so
	 * does whitespace-only text.
	 */
	public boolean isInputEmpty(){
		boolean flag = false;
		if(titleInput.getText().toString().matches("")&&(descriptionInput.getText().toString().matches("")))
			flag=true;
		return flag;
	}

}
