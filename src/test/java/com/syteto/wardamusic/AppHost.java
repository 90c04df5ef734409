package com.syteto.wardamusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and no more: it creates the app's services,
 * registers the binders of the bound ones and hands every started intent to its service. The
 * app's own classes do the work. ShadowMediaPlayer stands in for the audio device: every track
 * lasts three seconds.
 */
final class AppHost {
    /**
     * Matches the duration ShadowMediaPlayer is given below.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<Audio546383> screenController;
    MediaStoreProvider mediaStore;
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Grows by one per delivered intent and starts at 1, as Android's start ids do.
     */
    private int startId;
    /**
     * Robolectric lists the intents of bindService among the started ones; these are not handed
     * on.
     */
    private final Intent[] bindIntents;

    AppHost() {
        // Each test is a fresh process: receivers of an earlier test's screens are dropped with the
        // support library's broadcast manager, which Robolectric does not reset.
        try {
            // Clearing the singleton makes the next getInstance build a fresh manager.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Static playlist and cache registrations would otherwise carry over from an earlier test
        // in the same JVM.
        Audio546383_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioCacheMap.SHARED_CACHE_FILE, null);
        AudioCacheService.registerCache("Audio546383_cache.dat", null);
        // Mounted, so code checking the storage state finds external storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media store's authority, so the app's inserts and type lookups land
        // in the rows kept here.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Every data source reports TRACK_MILLIS, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Binds to any other intent reach AudioService, as the screen's on-demand bind does.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Compared with filterEquals, so action, data, component and categories must match
        // exactly. Extras are ignored.
        bindIntents = new Intent[]{cacheIntent,
                new Intent("com.syteto.wardamusic.audio.action.START", null, app, AudioService.class)};
        // Only this exact intent gets the cache service's binder; every other bind gets
        // AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Launches the screen as the launcher does and waits until its playlist shows.
     */
    Audio546383 launch() {
        screenController = Robolectric.buildActivity(Audio546383.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Audio546383 screen = screenController.get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Four rows and SAVED together mean the playlist has loaded and been written. Tests that
        // start sooner race the load.
        runUntil(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() == 4) &&
                (Audio546383_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        return screen;
    }

    /**
     * Recreates the screen as a rotation does: its state is saved and restored, and the managed
     * dialogs that were showing are made again, which Android does and Robolectric's dialog
     * shadow does not.
     */
    Audio546383 rotate() {
        Bundle state = new Bundle();
        List<Integer> showing = new ArrayList<>();
        // Only dialog ids 0 to 99 are scanned; a managed dialog with a higher id is not recreated.
        for (int id = 0; id < 100; id++) {
            Dialog dialog = shadowOf(screenController.get()).getDialogById(id);
            if ((dialog != null) && dialog.isShowing()) {
                showing.add(id);
            }
        }
        // The old screen is torn down in lifecycle order, and its saved state builds the new one.
        screenController.pause().stop().saveInstanceState(state).destroy();
        screenController = Robolectric.buildActivity(Audio546383.class).setup(state);
        for (int id : showing) {
            screenController.get().showDialog(id);
        }
        return screenController.get();
    }

    /**
     * Answers the screen's last permission request as the user does in Android's dialog.
     */
    void answerPermissionRequest(Audio546383 screen, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // While this flag is set, Activity answers any further request with empty arrays. Android
        // clears it on a real answer, which this bypasses.
        ReflectionHelpers.setField(screen, "mHasCurrentPermissionsRequest", false);
        if (granted) {
            // Granted before the callback, so the screen's permission check agrees with the result
            // it receives.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Services the screen starts in response are run now.
        deliverStartedServices();
    }

    static View row(Audio546383 screen, int position) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Scrolled into view and laid out first, since findViewHolderForAdapterPosition finds only
        // attached rows.
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Opens a row's context menu as a long press does; null when it has no item of that title.
     */
    static MenuItem contextItem(Audio546383 screen, int position, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matched by displayed title, so titles must be unique within the menu.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleResId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Chooses a row's context menu item, as the window hands the choice to the screen.
     */
    void chooseFromContextMenu(Audio546383 screen, int position, int titleResId) {
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(screen, position, titleResId));
        deliverStartedServices();
    }

    /**
     * Android's media store, as far as the app uses it: it keeps the rows inserted and answers
     * their MIME type.
     */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: a row's list position plus one. getType maps them back.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            int row = (int) ContentUris.parseId(uri);
            // An id outside the stored rows gives null.
            return ((row >= 1) && (row <= rows.size())) ? rows.get(row - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Queries are not supported; every query returns null.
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

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // One instance per class, created on first use, so every start and bind reaches the same
        // service.
        return (T) services.computeIfAbsent(serviceClass, c -> Robolectric.buildService(serviceClass).create().get());
    }

    /**
     * Delivers started intents and runs the main looper until the condition holds; background
     * threads run on their own meanwhile.
     */
    void runUntil(BooleanSupplier condition) {
        // Wall-clock time, since background threads run outside the idled looper.
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Intents started during the previous pass are handed on before the looper runs again.
            deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The app did not get there in time");
            }
            try {
                // The short sleep gives background threads time without busy-waiting.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void deliverStartedServices() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            boolean bound = false;
            for (Intent bindIntent : bindIntents) {
                // filterEquals ignores extras, so the started copy of any bind intent is skipped.
                bound |= bindIntent.filterEquals(intent);
            }
            if (bound) {
                continue;
            }
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}
