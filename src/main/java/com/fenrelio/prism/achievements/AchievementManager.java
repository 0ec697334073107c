package com.fenrelio.prism.achievements;

import android.content.SharedPreferences;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Achievement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Tells and recalls progress and state on an arbitrary set of
 * {@link BaseAchievement} instances.
 */
public final class AchievementManager {

    // simple container for all known achievement defs.
    private ArrayList achievements = new ArrayList();

    // map of achievements indexed by their logical id's.
    private HashMap achievementsById;

    // set of logical id's of unlocked achievements.
    private HashSet unlockedIds = new HashSet();

    // list of id's that are unlocked, but not yet synced with OF.
    HashSet unsyncedIds = new HashSet();

    // the shared prefs that stores achieved progress state, plus additional
    // data on unlocked etc.
    private SharedPreferences prefs;

    // the listener to notify when achievements are unlocked.
    AchievementListener listener;

    // sync support
    private int pendingCount;
    /**
     * This is set by syncUnlocks and told once, when the last SyncUnlockCallback finishes.
     */
    private Achievement.UnlockCB syncCallback;

    /**
     * Creates a new instance with the shared prefs to base it's state storage
     * on, and a listener to notify when achievements are unlocked.
     * 
     * @param prefs
     *            The shared prefs to base it's state storage on.
     * @param listener
     *            The listener to notify when achievements are unlocked.
     */
    public AchievementManager(SharedPreferences prefs,
            AchievementListener listener) {
        this.prefs = prefs;
        this.listener = listener;
    }

    /**
     * If no "__achieved_all" key is stored yet, it is initialised from the
     * "__achieved" key.
     */
    public final void migrateSyncedKeys() {
        // The copy happens only once, because after the first run "__achieved_all" exists, even if
        // empty.
        String syncedKey = prefs.getString("__achieved_all", null);
        if (syncedKey == null) {
            String existingKey = prefs.getString("__achieved", "");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("__achieved_all", existingKey);
            editor.commit();
        }
    }

    /**
     * Registers an achievement instance as being active.
     * 
     * @param achievement
     *            The achievement to register.
     */
    public final void register(BaseAchievement achievement) {
        // The map is created lazily. Until one achievement is registered, loadProgress,
        // saveProgress, getAchievement and isAllButOneUnlocked throw NullPointerException.
        if (achievementsById == null) {
            achievementsById = new HashMap();
        }
        // For a duplicate id, the map keeps the latest instance while the list keeps both.
        achievementsById.put(achievement.getId(), achievement);
        achievements.add(achievement);
    }

    /**
     * Performs post-login sync of all known unlocked achievements. Unlocks any
     * achievements that were unlocked offline. The callback is notified once
     * every unlock request has completed.
     * 
     * @return true if unlock requests were started, otherwise false.
     */
    public final boolean syncUnlocks(Achievement.UnlockCB callback) {

        // extract ids stores for syncing from shared prefs.
        String toSyncKey = prefs.getString("__achieved_not_synced", null);
        // Ids stored under "__achieved" are also sent again as unlocks, alongside the ones marked
        // not synced.
        String syncedKey = prefs.getString("__achieved", null);

        unsyncedIds.clear();
        System.out.println("TO SYNC LIST: " + toSyncKey + " " + syncedKey);
        if (toSyncKey != null || syncedKey != null) {
            if (toSyncKey != null) {
                StringTokenizer st = new StringTokenizer(toSyncKey);
                while (st.hasMoreTokens()) {
                    String id = st.nextToken();
                    unsyncedIds.add(id);
                }
            }
            if (syncedKey != null) {
                StringTokenizer st = new StringTokenizer(syncedKey);
                while (st.hasMoreTokens()) {
                    String id = st.nextToken();
                    unsyncedIds.add(id);
                }
            }

            // Both keys are cleared before any request goes out. Ids that fail then survive only
            // in unsyncedIds until saveProgress writes them back.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("__achieved_not_synced");
            editor.remove("__achieved");
            editor.commit();

            if (!unsyncedIds.isEmpty()) {

                // setup for sync callback on return from here.
                pendingCount = unsyncedIds.size();
                syncCallback = callback;

                // do the sync.
                Iterator it = unsyncedIds.iterator();
                while (it.hasNext()) {
                    String id = (String) it.next();
                    // Every stored id must be registered, otherwise achievement is null here.
                    BaseAchievement achievement = (BaseAchievement) achievementsById
                            .get(id);
                    Achievement ofAchievement = new Achievement(achievement.getOpenFeintId());
                    System.out.println("UNLOCKING: " + id);
                    ofAchievement.unlock(new SyncUnlockCallback(this, id));
                }

                return true;
            }
        }

        // This also returns false when the keys exist but hold only whitespace. In that case the
        // callback is never notified.
        return false;
    }

    /**
     * This method is the main workhorse - it should be called by any code that
     * is making progress towards an achievement. If the achievement becomes
     * unlocked as a result of this call, the method returns true, otherwise it
     * returns false.
     * 
     * @return true if the achievement was unlocked by this call, otherwise
     *         false.
     */
    public final boolean advance(String id) {

        // An already unlocked id returns false without advancing the achievement.
        if (!unlockedIds.contains(id)) {
            BaseAchievement achievement = (BaseAchievement) achievementsById
                    .get(id);
            if (achievement != null) {
                boolean unlocked = achievement.advance();
                if (unlocked) {
                    unlockedIds.add(id);
                    // The id is marked unsynced even when online. Only a successful OpenFeint
                    // unlock removes it.
                    unsyncedIds.add(id);
                    if (OpenFeint.isUserLoggedIn()) {
                        new Achievement(achievement.getOpenFeintId())
                                .unlock(new OnlineUnlockCallback(this, id,
                                        achievement));
                    } else {
                        // Offline, the listener is told at once. Online, it waits for
                        // OnlineUnlockCallback.
                        listener.onUnlocked(achievement);
                    }
                }
                return unlocked;
            } else {
                // This throws only for ids not yet unlocked. An unknown id that is loaded as
                // unlocked just returns false.
                throw new IllegalArgumentException("Unknow id -> " + id + " (1)");
            }
        }

        return false;
    }

    /**
     * Called by {@link SyncUnlockCallback} when the syncing of an achievement
     * state to OF has completed.
     */
    final void onSyncComplete() {

        boolean last = false;

        // Only the decrement is locked, so exactly one caller sees zero. The caller's callback
        // then runs outside the lock.
        synchronized (this) {
            pendingCount--;
            if (pendingCount == 0) {
                last = true;
            }
        }

        if (last) {
            // This always reports success, even if every single unlock failed.
            syncCallback.onSuccess(true);
        }
    }

    /**
     * Resets an achievement's progress counter.
     * 
     * @param id
     *            The id to reset.
     */
    public final void resetProgress(String id) {
        // The id must be registered, or this throws NullPointerException.
        BaseAchievement achievement = (BaseAchievement) achievementsById.get(id);
        achievement.reset();
    }

    /**
     * Gets an achievement by id.
     * 
     * @param id
     *            The logical id of the achievement to fetch.
     * @return The achievement, or null.
     */
    public final BaseAchievement getAchievement(String id) {
        return (BaseAchievement) achievementsById.get(id);
    }

    /**
     * Whether or not the shared prefs has data in the "__achieved" key.
     */
    public final boolean hasSyncedData() {
        return prefs.getString("__achieved", null) != null;
    }

    /**
     * Loads the set of achievement progress values from shared prefs. This must
     * be called before achievements are used.
     */
    public final void loadProgress() {

        // restore achievement progress.
        Iterator<?> it = achievementsById.keySet().iterator();
        while (it.hasNext()) {
            String id = (String) it.next();
            BaseAchievement a = (BaseAchievement) achievementsById.get(id);
            // Progress is stored under the logical id itself. A missing key gives 0.
            int progress = prefs.getInt(id, 0);
            a.setProgress(progress);
        }

        // restore list of unlocked achievements.
        String unlockedKey = prefs.getString("__achieved_all", "");
        StringTokenizer st = new StringTokenizer(unlockedKey);
        while (st.hasMoreTokens()) {
            String id = st.nextToken();
            unlockedIds.add(id);
        }
    }

    /**
     * Saves the unlocked and unsynced id sets and the achievement progress
     * values to shared prefs, and reports progression of locked progress
     * achievements to OpenFeint.
     */
    public final void saveProgress() {

        // save progress for all known achievements.
        SharedPreferences.Editor editor = prefs.edit();

        // store the unlocked ids as a space separated list.
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = unlockedIds.iterator();
        while (it.hasNext()) {

            String id = it.next();
            // This leaves a trailing space, which StringTokenizer skips when the list is read
            // back.
            sb.append(id).append(' ');
        }
        editor.putString("__achieved_all", sb.toString());

        // store the unsynced ids as a space separated list.
        sb = new StringBuilder();
        it = unsyncedIds.iterator();
        while (it.hasNext()) {

            String id = it.next();
            sb.append(id).append(' ');
        }
        // An empty set is stored as "", which keeps the key present, so syncUnlocks still clears
        // it on its next run.
        editor.putString("__achieved_not_synced", sb.toString());

        it = achievementsById.keySet().iterator();
        while (it.hasNext()) {
            String id = it.next();
            BaseAchievement a = (BaseAchievement) achievementsById.get(id);
            int progress = a.getProgress();
            if (progress > 0) {
                editor.putInt(id, progress);
                if (!unlockedIds.contains(a.getId())) {
                    // logical achievement is not yet unlocked.
                    if (a instanceof ProgressAchievement) {
                        ProgressAchievement pa = (ProgressAchievement) a;
                        // Each save sends the percentage of every locked ProgressAchievement that
                        // has advanced since it was loaded.
                        if (pa.isDirty()) {
                            // A null callback means the result of this request is ignored.
                            new Achievement(a.getOpenFeintId())
                                    .updateProgression(pa.getPercent(), null);
                        }
                    }
                }
            } else {
                // The key is removed only when a positive value was stored, so a progress of 0
                // clears earlier progress.
                if (prefs.getInt(id, 0) > 0) {
                    editor.remove(id);
                }
            }
        }

        editor.commit();
    }

    /**
     * Whether all achievements bar at most one have been unlocked.
     */
    public final boolean isAllButOneUnlocked() {
        // For example, with 10 registered, 9 unlocked ids gives true. Unregistered ids loaded from
        // prefs also count towards the total.
        return unlockedIds.size() >= (achievementsById.size() - 1);
    }
}
