/*
 * Captures the application context in onCreate and registers itself for activity lifecycle events,
 * so both are known before any activity runs. Its static fields are shared by the whole process
 * and read from any thread through getAppContext and getActivity. For that reason they are
 * volatile and swapped whole rather than changed in place. The activity is held weakly, so
 * tracking it never keeps a finished page alive, and getActivity may return null even before
 * onActivityDestroyed clears it.
 */
package com.unity3d.ads.plugins.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Declared in the manifest, so Android creates it at process start, before any activity. It keeps
 * the application context and the activity in front: the latest one created, started or resumed,
 * until that one is destroyed. It serves no data.
 */
public class AutoInitializer extends ContentProvider implements Application.ActivityLifecycleCallbacks {
    private static volatile Context sAppContext;
    /**
     * Starts empty, so getActivity returns null until the first activity is created.
     */
    private static volatile WeakReference<Activity> sActivity = new WeakReference<>(null);

    public static Context getAppContext() {
        return sAppContext;
    }

    public static Activity getActivity() {
        return sActivity.get();
    }

    @Override
    public boolean onCreate() {
        // The application context is cast to Application, because only Application offers
        // registerActivityLifecycleCallbacks.
        Application application = (Application) getContext().getApplicationContext();
        sAppContext = application;
        application.registerActivityLifecycleCallbacks(this);
        // Returning true tells Android that the provider loaded.
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Created, started and resumed all set the front, so returning to an older activity makes
        // it current again. Pausing and stopping leave the reference alone, so a backgrounded app
        // keeps its last activity.
        sActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An identity check: destroying an activity that is no longer in front leaves the current
        // one alone. For example, A is created, then B, then A is destroyed: B stays.
        if (sActivity.get() == activity) {
            sActivity = new WeakReference<>(null);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // All the data methods answer null or 0, so queries and writes against this provider get
        // nothing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
