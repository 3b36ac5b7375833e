/*
 * Keeps an in-memory task list, sorted by priority, that is fed by task events from
 * PttAudioManager and by setTasks, and announces every change through a local broadcast. Each
 * mutation runs inside synchronized(tasks) and re-sorts wherever tasks are added.
 * ACTION_TASKS_UPDATED is then sent after the lock is released. Urgent events also send
 * ACTION_TASK_URGENT carrying the task id and title. The single instance loads three sounds into a
 * SoundPool when it is constructed, plays them for assigned, reprioritized and urgent events once
 * loading reports success, and frees them in release().
 */
package com.zalnezo.scanner.tasks;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ptt.PttAudioManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that stores the current task queue and handles task notification
 * events. Tasks are stored in-memory and sorted by priority.
 *
 * Plays a sound when task notifications arrive:
 *   - Task assigned: new task sound
 *   - Tasks reprioritized: reprioritized sound
 *   - URGENT task: urgent sound
 */
public class TaskManager implements PttAudioManager.TaskEventListener {

    /**
     * Log tag shared by every event handler.
     */
    private static final String TAG = "TaskManager";

    /**
     * Sent after every list change, including removals and full replacements; it carries no
     * extras, so receivers re-read the list with getTasks().
     */
    public static final String ACTION_TASKS_UPDATED = "com.zalnezo.scanner.TASKS_UPDATED";
    /**
     * Sent only from onTaskUrgent, with the extras "task_id" and "task_title".
     */
    public static final String ACTION_TASK_URGENT = "com.zalnezo.scanner.TASK_URGENT";

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static TaskManager instance;

    /**
     * Always the application context, because getInstance passes getApplicationContext(), so the
     * long-lived singleton does not hold on to an activity.
     */
    private final Context context;
    /**
     * Kept ordered by sortTasks (priority rank descending, then sortOrder ascending) and also used
     * as the lock for every read and write.
     */
    private final List<TaskItem> tasks = new ArrayList<>();

    // Audio
    private SoundPool soundPool;
    /**
     * Sample IDs returned by SoundPool.load and later passed to playSound.
     */
    private int soundNewTask;
    private int soundReprioritized;
    private int soundUrgent;
    /**
     * Set to true by the load-complete listener when a sample reports status 0; playSound checks
     * it before playing.
     */
    private boolean soundsLoaded = false;

    // ======================================================================
    // Task Item
    // ======================================================================

    public static class TaskItem {
        /**
         * Matched with equals when replacing or removing, so a second event with the same id
         * replaces the earlier entry.
         */
        public String id;
        public String type;
        public String status;
        /**
         * Ranked by priorityOrdinal; any unrecognised value ranks the same as NORMAL.
         */
        public String priority;
        /**
         * Breaks ties within one priority; the lower value sorts first.
         */
        public int sortOrder;
        public String title;
        public String description;
        public String assignedToId;
        public String referenceType;
        public String referenceId;
        public String buildingId;
        public String dueBy;
        public String createdAt;

        /**
         * Returns null only for null input. Missing status and priority become "PENDING" and
         * "NORMAL", and a missing sortOrder becomes 0. A missing id, type or title becomes
         * optString's empty string.
         */
        public static TaskItem fromJson(JSONObject json) {
            if (json == null) return null;
            TaskItem t = new TaskItem();
            t.id = json.optString("id");
            t.type = json.optString("type");
            t.status = json.optString("status", "PENDING");
            t.priority = json.optString("priority", "NORMAL");
            t.sortOrder = json.optInt("sortOrder", 0);
            t.title = json.optString("title");
            // The explicit null fallback keeps absent optional fields null rather than "", which
            // the adapter's null and empty checks rely on.
            t.description = json.optString("description", null);
            t.assignedToId = json.optString("assignedToId", null);
            t.referenceType = json.optString("referenceType", null);
            t.referenceId = json.optString("referenceId", null);
            t.buildingId = json.optString("buildingId", null);
            t.dueBy = json.optString("dueBy", null);
            t.createdAt = json.optString("createdAt", null);
            return t;
        }

        /**
         * Returns the tool index that should handle this task type.
         * Returns -1 if no mapping exists.
         */
        public int getToolIndex() {
            // The returned index selects an entry in ToolRegistry.ACTIVITIES; launchToolForTask
            // rejects -1 and anything at or above TOOL_COUNT.
            switch (type) {
                case "RECEIVING": return 1;
                case "PUT_AWAY":  return 4;
                case "PICKING":   return 3;
                case "LOADING":   return 0; // Same tool as TRANSFER
                case "TRANSFER":  return 0;
                case "CYCLE_COUNT": return 2;
                default: return -1;
            }
        }
    }

    // ======================================================================
    // Singleton
    // ======================================================================

    private TaskManager(Context context) {
        this.context = context;
        initSounds();
    }

    /**
     * Synchronized so that concurrent first calls share a single instance; once the instance
     * exists, later calls ignore their context.
     */
    public static synchronized TaskManager getInstance(Context context) {
        if (instance == null) {
            instance = new TaskManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Builds the pool and starts loading inside the constructor, so the samples are requested
     * before any event can arrive.
     */
    private void initSounds() {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        // Allows up to three sounds to play at once.
        soundPool = new SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(attrs)
            .build();

        // SoundPool.load is asynchronous, so playback is possible only after this callback has
        // fired with status 0.
        soundPool.setOnLoadCompleteListener((sp, sampleId, status) -> {
            if (status == 0) {
                soundsLoaded = true;
            }
        });

        // Load sound files from res/raw/
        soundNewTask = soundPool.load(context, R.raw.task_new, 1);
        soundReprioritized = soundPool.load(context, R.raw.task_reprioritized, 1);
        soundUrgent = soundPool.load(context, R.raw.task_urgent, 1);
    }

    // ======================================================================
    // TaskEventListener (from PttAudioManager)
    // ======================================================================

    @Override
    public void onTaskAssigned(JSONObject taskJson) {
        if (taskJson == null) return;
        Log.i(TAG, "Task assigned: " + taskJson.optString("title"));

        TaskItem task = TaskItem.fromJson(taskJson);
        if (task != null) {
            synchronized (tasks) {
                // Remove any existing task with same ID
                tasks.removeIf(t -> t.id.equals(task.id));
                tasks.add(task);
                sortTasks();
            }
            // The sound and the broadcast happen outside the lock, so receivers calling getTasks
            // do not contend with this thread's lock.
            playSound(soundNewTask);
            broadcastUpdate();
        }
    }

    @Override
    public void onTasksReprioritized(JSONArray tasksJson) {
        if (tasksJson == null) return;
        Log.i(TAG, "Tasks reprioritized: " + tasksJson.length() + " tasks");

        synchronized (tasks) {
            // Full replacement: any task missing from the array is dropped.
            tasks.clear();
            for (int i = 0; i < tasksJson.length(); i++) {
                // optJSONObject yields null for non-object elements, fromJson then returns null,
                // and that element is skipped.
                TaskItem task = TaskItem.fromJson(tasksJson.optJSONObject(i));
                if (task != null) {
                    tasks.add(task);
                }
            }
            sortTasks();
        }

        playSound(soundReprioritized);
        broadcastUpdate();
    }

    @Override
    public void onTaskCancelled(String taskId) {
        if (taskId == null) return;
        Log.i(TAG, "Task cancelled: " + taskId);

        synchronized (tasks) {
            // Cancellation plays no sound, and the broadcast is sent even when no task had this
            // id.
            tasks.removeIf(t -> t.id.equals(taskId));
        }
        broadcastUpdate();
    }

    @Override
    public void onTaskUrgent(JSONObject taskJson) {
        if (taskJson == null) return;
        Log.i(TAG, "URGENT task: " + taskJson.optString("title"));

        TaskItem task = TaskItem.fromJson(taskJson);
        if (task != null) {
            synchronized (tasks) {
                tasks.removeIf(t -> t.id.equals(task.id));
                // Add at the front, then re-sort
                tasks.add(0, task);
                sortTasks();
            }
            playSound(soundUrgent);

            // Broadcast both the regular update and the urgent event
            broadcastUrgent(task);
            broadcastUpdate();
        }
    }

    // ======================================================================
    // Public API
    // ======================================================================

    /** Returns the number of tasks currently in the queue. */
    public int getTaskCount() {
        synchronized (tasks) {
            return tasks.size();
        }
    }

    /** Returns the top task by priority, or null if empty. */
    public TaskItem getTopTask() {
        synchronized (tasks) {
            // Index 0 is the highest-ranked task after sorting; for example, an URGENT task
            // precedes any HIGH task.
            return tasks.isEmpty() ? null : tasks.get(0);
        }
    }

    /** Returns a copy of all tasks, sorted by priority. */
    public List<TaskItem> getTasks() {
        synchronized (tasks) {
            // Returns a copy, so callers can iterate it without holding the lock while events keep
            // changing the list.
            return new ArrayList<>(tasks);
        }
    }

    /** Replaces the entire task list (e.g., after API refresh). */
    public void setTasks(List<TaskItem> newTasks) {
        synchronized (tasks) {
            tasks.clear();
            // The given items are stored as they are and then ordered by sortTasks.
            tasks.addAll(newTasks);
            sortTasks();
        }
        broadcastUpdate();
    }

    /** Removes a task by ID. */
    public void removeTask(String taskId) {
        synchronized (tasks) {
            tasks.removeIf(t -> t.id.equals(taskId));
        }
        broadcastUpdate();
    }

    // ======================================================================
    // Internal
    // ======================================================================

    private void sortTasks() {
        // For example, HIGH (2) against NORMAL (1) returns 1 - 2 = -1, so HIGH comes first. Two
        // NORMAL tasks with sortOrder 5 and 2 return 3, so the one with 2 comes first.
        Collections.sort(tasks, (a, b) -> {
            // Priority order: URGENT > HIGH > NORMAL > LOW
            int priorityA = priorityOrdinal(a.priority);
            int priorityB = priorityOrdinal(b.priority);
            if (priorityA != priorityB) {
                return priorityB - priorityA; // Higher priority first
            }
            // Then by sortOrder (lower = higher priority)
            return a.sortOrder - b.sortOrder;
        });
    }

    /**
     * The default of 1 places unknown priority strings alongside NORMAL.
     */
    private int priorityOrdinal(String priority) {
        switch (priority) {
            case "URGENT": return 3;
            case "HIGH":   return 2;
            case "NORMAL": return 1;
            case "LOW":    return 0;
            default:       return 1;
        }
    }

    private void playSound(int soundId) {
        // Does nothing before a load succeeds and after release() has nulled the pool.
        if (soundsLoaded && soundPool != null) {
            // Full volume on both channels, stream priority 1, no looping, normal playback rate.
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    private void broadcastUpdate() {
        Intent intent = new Intent(ACTION_TASKS_UPDATED);
        // A local broadcast reaches only receivers registered in this app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUrgent(TaskItem task) {
        Intent intent = new Intent(ACTION_TASK_URGENT);
        intent.putExtra("task_id", task.id);
        intent.putExtra("task_title", task.title);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** Release sound pool resources. */
    public void release() {
        // Nulling the pool after release makes playSound a no-op and makes a repeated release()
        // harmless.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
