package app.activities;

import android.content.SharedPreferences;

import app.badge.SleepDebtTask;

public final class SharedPrefsTaskRunnable implements Runnable {

    @Override
    public void run() {
        // Runs a SleepDebtTask on NapHistoryFragment's shared preferences; each run starts a new task.
        new SleepDebtTask().execute(new SharedPreferences[]{NapHistoryFragment.preferences});

    }
}
