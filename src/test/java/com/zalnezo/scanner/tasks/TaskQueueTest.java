/*
 * Drives the task queue screen, the tool screens and the launcher's Up Next section in Robolectric
 * against the test server from ServerTestBase, checking both what the screens show and what the
 * server then holds. openQueue signs in and opens the queue, tapTask clicks a row and captures the
 * tool intent it starts, and serverTasks reads task statuses back through the app's own client.
 * Replies arrive asynchronously, so checks poll with await. The live-event tests call
 * watchSubscribed before building any screen, wait for the socket's subscription, and then change
 * tasks with server.addTask and server.updateTask, without a refresh.
 */
package com.zalnezo.scanner.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.scanner.ToolLauncherActivity;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.ptt.PttAudioManager;
import com.zalnezo.scanner.tools.CycleCountActivity;
import com.zalnezo.scanner.tools.PickingActivity;
import com.zalnezo.scanner.tools.PutAwayActivity;
import com.zalnezo.scanner.tools.ReceivingActivity;
import com.zalnezo.scanner.tools.TransferOrderActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The task queue, starting and completing tasks, live task events and the launcher's Up Next. */
public class TaskQueueTest extends ServerTestBase {

    /** Signs in with the microphone granted, so no tool asks for it in between, and opens the queue. */
    private TaskQueueActivity openQueue() {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TaskQueueActivity queue = Robolectric.buildActivity(TaskQueueActivity.class).setup().get();
        Activity a = queue;
        // The queue loads asynchronously, so the test waits on this label before returning; the
        // same wait follows each manual refresh below.
        await(() -> text(a, R.id.taskRefreshButton).equals("Refresh"));
        return queue;
    }

    /**
     * Parses a JSON object literal for the server stub; anything that is not an object throws.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static List<String> titles(ViewGroup list) {
        // RecyclerView creates no rows until it is measured and laid out; measure(0, 0) passes
        // UNSPECIFIED specs, and 4000 px of height lets every row of these short lists exist at
        // once, in display order.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with id taskTitle; the list comes back in screen
            // order, top first.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.taskTitle)).getText().toString());
        }
        return out;
    }

    /** Taps the queue's row with this title and returns the tool intent it starts. */
    private Intent tapTask(TaskQueueActivity queue, String title) {
        RecyclerView list = queue.findViewById(R.id.taskList);
        // If the title is absent, indexOf gives -1, getChildAt(-1) returns null and the click
        // throws.
        list.getChildAt(titles(list).indexOf(title)).performClick();
        // A one-element array lets the polling lambda store the intent; the tool starts only after
        // the server call completes, so it is not there at once.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(queue).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The user's open tasks on the server, id to status, read through the app's own client. */
    private Map<String, String> serverTasks() {
        Map<String, String> out = new HashMap<>();
        boolean[] done = new boolean[1];
        // getMyTasks answers on a callback, so done is set last and polled below.
        ArrowApiClient.getInstance(context).getMyTasks(new ArrowApiClient.ApiCallback<List<ApiModels.WarehouseTask>>() {
            @Override public void onSuccess(List<ApiModels.WarehouseTask> tasks) {
                // Keyed by id, so a repeated id keeps the later status.
                for (ApiModels.WarehouseTask t : tasks) out.put(t.id, t.status);
                done[0] = true;
            }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        await(() -> done[0]);
        return out;
    }

    @Test
    public void queueListsOpenTasksByPriorityThenOrderAndRefreshes() {
        TaskQueueActivity queue = openQueue();
        // The seed holds five open tasks, sorted first by priority, then by sort order.
        assertEquals("5 tasks", text(queue, R.id.taskSummaryText));
        assertEquals(List.of("Clear the dock", "Receive PO-7781", "Pick SO-12044", "Transfer TO-0701", "Count aisle A"),
                titles(queue.findViewById(R.id.taskList)));

        // Cancelled and completed tasks both leave the queue; after four changes and a refresh,
        // one remains, and the summary uses the singular.
        server.updateTask("wt-1", json("{\"status\":\"CANCELLED\"}"));
        server.updateTask("wt-2", json("{\"status\":\"CANCELLED\"}"));
        server.updateTask("wt-3", json("{\"status\":\"COMPLETED\"}"));
        server.updateTask("wt-4", json("{\"status\":\"CANCELLED\"}"));
        queue.findViewById(R.id.taskRefreshButton).performClick();
        await(() -> text(queue, R.id.taskRefreshButton).equals("Refresh"));
        assertEquals("1 task", text(queue, R.id.taskSummaryText));

        server.updateTask("wt-5", json("{\"status\":\"CANCELLED\"}"));
        queue.findViewById(R.id.taskRefreshButton).performClick();
        // The summary text changing is the wait here; once the list is empty, the empty state
        // replaces the list.
        await(() -> text(queue, R.id.taskSummaryText).equals("0 tasks"));
        assertEquals(View.VISIBLE, queue.findViewById(R.id.taskEmptyState).getVisibility());
        assertEquals(View.GONE, queue.findViewById(R.id.taskList).getVisibility());
    }

    @Test
    public void tappingTaskStartsItAndToolOpensItsReference() {
        TaskQueueActivity queue = openQueue();
        // Columns: row title, task id, expected tool, reference_type extra, reference_id extra.
        Object[][] cases = {
                {"Receive PO-7781", "wt-1", ReceivingActivity.class, "RECEIPT", "r-501"},
                {"Pick SO-12044", "wt-2", PickingActivity.class, "SHIPMENT", "s-301"},
                {"Transfer TO-0701", "wt-3", TransferOrderActivity.class, "TRANSFER_ORDER", "t-701"},
                {"Count aisle A", "wt-4", CycleCountActivity.class, "CYCLE_COUNT", "c-901"}};
        for (Object[] c : cases) {
            Intent intent = tapTask(queue, (String) c[0]);
            assertEquals(((Class<?>) c[2]).getName(), intent.getComponent().getClassName());
            assertEquals(c[1], intent.getStringExtra("task_id"));
            assertEquals(c[3], intent.getStringExtra("reference_type"));
            assertEquals(c[4], intent.getStringExtra("reference_id"));
            // Tapping a row also moves the task to IN_PROGRESS on the server before the tool
            // opens.
            assertEquals("IN_PROGRESS", serverTasks().get(c[1]));

            Activity tool = Robolectric.buildActivity(((Class<?>) c[2]).asSubclass(Activity.class), intent).setup().get();
            // The progress strip shows once the tool has loaded the referenced document.
            await(() -> tool.findViewById(R.id.progressAggregator).getVisibility() == View.VISIBLE);
            // Because the intent names its reference, the tool skips the picker dialog it would
            // otherwise show.
            assertNull("no picker is offered", ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void toolFinishingItsTaskRemovesItFromQueueAndCompletesItOnServer() {
        TaskQueueActivity queue = openQueue();
        // Clear the dock is wt-5, whose tool is put-away, with no reference.
        Intent intent = tapTask(queue, "Clear the dock");
        assertEquals(PutAwayActivity.class.getName(), intent.getComponent().getClassName());

        Activity putAway = Robolectric.buildActivity(PutAwayActivity.class, intent).setup().get();
        // Item scan, wait for the bin prompt, bin scan, then confirm: the put-away order of steps.
        scan("012345678905");
        await(() -> text(putAway, R.id.paInstructionText).equals(putAway.getString(R.string.pa_scan_bin)));
        scan("A-02-01");
        putAway.findViewById(R.id.paConfirmButton).performClick();
        // getMyTasks lists only open tasks, so the id vanishing means the server completed it.
        await(() -> !serverTasks().containsKey("wt-5"));

        // The queue was already open and updates without a refresh.
        assertEquals("4 tasks", text(queue, R.id.taskSummaryText));
        assertFalse(titles(queue.findViewById(R.id.taskList)).contains("Clear the dock"));
    }

    /** Notes when the PTT socket has subscribed, from which on task events reach the app. */
    private boolean[] watchSubscribed() {
        // A device has an ANDROID_ID, which the socket's subscribe needs; Robolectric's has none.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "scanner-1");
        // A dynamic proxy saves implementing every listener method; |= keeps the flag true once
        // onChannelsUpdated has been called, and the returned boolean is ignored for void methods.
        boolean[] subscribed = new boolean[1];
        PttAudioManager.getInstance(context).setServiceStateListener((PttAudioManager.PttStateListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PttAudioManager.PttStateListener.class},
                (proxy, method, args) -> subscribed[0] |= method.getName().equals("onChannelsUpdated")));
        return subscribed;
    }

    /**
     * The three sounds a task event can play: new, urgent and reprioritized.
     */
    private static final int[] SOUNDS = {R.raw.task_new, R.raw.task_urgent, R.raw.task_reprioritized};

    /** The task sounds played since the last call. */
    private static List<Integer> played(ShadowSoundPool sounds) {
        List<Integer> out = new ArrayList<>();
        for (int sound : SOUNDS) if (sounds.wasResourcePlayed(sound)) out.add(sound);
        // Clearing after each read makes every call report only the sounds since the previous one.
        sounds.clearPlayed();
        return out;
    }

    @Test
    public void liveEventsUpdateQueueBadgeUpNextAndPlayTheirSound() {
        boolean[] subscribed = watchSubscribed();
        TaskQueueActivity queue = openQueue();
        ToolLauncherActivity launcher = Robolectric.buildActivity(ToolLauncherActivity.class).setup().get();
        await(() -> subscribed[0]);
        // The pool is private to TaskManager, so reflection fetches it to reach its shadow.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(TaskManager.getInstance(context), "soundPool"));
        // Reports each sound as loaded, as a real pool would, so playback during events is
        // recorded.
        for (int sound : SOUNDS) sounds.notifyResourceLoaded(sound, true);
        RecyclerView list = queue.findViewById(R.id.taskList);
        ViewGroup upNext = launcher.findViewById(R.id.upNextCards);

        // A new HIGH task with sortOrder 0, assigned to u-100, reaches the open screens as a live
        // event.
        server.addTask(json("{\"id\":\"wt-8\",\"type\":\"PICKING\",\"title\":\"Pick SO-9\",\"priority\":\"HIGH\","
                + "\"sortOrder\":0,\"assignedToId\":\"u-100\"}"));
        await(() -> text(queue, R.id.taskSummaryText).equals("6 tasks"));
        // It sorts into second place, behind Clear the dock, in both the queue and Up Next.
        assertEquals("Pick SO-9", titles(list).get(1));
        assertEquals("6", text(launcher, R.id.headerTaskBadge));
        assertEquals("6", text(queue, R.id.headerTaskBadge));
        assertEquals("Pick SO-9", titles(upNext).get(1));
        // Only the new-task sound plays for an added task.
        assertEquals(List.of(R.raw.task_new), played(sounds));
        launcher.findViewById(R.id.headerTaskBadge).performClick();
        assertEquals(TaskQueueActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Raising Count aisle A (wt-4) to URGENT moves it to second place and plays the urgent
        // sound; the count stays 6.
        server.updateTask("wt-4", json("{\"priority\":\"URGENT\"}"));
        await(() -> titles(list).get(1).equals("Count aisle A"));
        assertEquals(List.of("Clear the dock", "Count aisle A", "Pick SO-9"), titles(upNext));
        assertEquals("6 tasks", text(queue, R.id.taskSummaryText));
        assertEquals(List.of(R.raw.task_urgent), played(sounds));

        // Setting Transfer TO-0701 (wt-3) to sortOrder 0 places it fifth and plays the
        // reprioritized sound; with 6 tasks and 3 cards, the link reads 6 - 3 = 3 more.
        server.updateTask("wt-3", json("{\"sortOrder\":0}"));
        await(() -> titles(list).get(4).equals("Transfer TO-0701"));
        assertEquals("+ 3 more tasks", text(launcher, R.id.upNextMoreLink));
        assertEquals(List.of(R.raw.task_reprioritized), played(sounds));

        // A cancelled task leaves both screens silently, and Count aisle A moves up to the first
        // card.
        server.updateTask("wt-5", json("{\"status\":\"CANCELLED\"}"));
        await(() -> text(queue, R.id.taskSummaryText).equals("5 tasks"));
        assertEquals("5", text(launcher, R.id.headerTaskBadge));
        assertEquals("Count aisle A", titles(upNext).get(0));
        assertEquals(List.of(), played(sounds));
    }

    @Test
    public void afterSignInUpNextShowsFirstThreeTasksAndCardsOpenTheirTool() {
        boolean[] subscribed = watchSubscribed();
        signIn();
        ToolLauncherActivity launcher = Robolectric.buildActivity(ToolLauncherActivity.class).setup().get();
        await(() -> subscribed[0]);
        // Up Next shows the first three of the five seeded tasks, and the link counts the other 5
        // - 3 = 2.
        assertEquals(List.of("Clear the dock", "Receive PO-7781", "Pick SO-12044"), titles(launcher.findViewById(R.id.upNextCards)));
        assertEquals("+ 2 more tasks", text(launcher, R.id.upNextMoreLink));
        assertEquals("5", text(launcher, R.id.headerTaskBadge));

        ((ViewGroup) launcher.findViewById(R.id.upNextCards)).getChildAt(1).performClick();
        // Unlike a queue row, a card records its intent during the click, so nothing is awaited.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ReceivingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("wt-1", intent.getStringExtra("task_id"));
        assertEquals("RECEIPT", intent.getStringExtra("reference_type"));
        assertEquals("r-501", intent.getStringExtra("reference_id"));

        // Both the more link and the header badge open the full queue.
        launcher.findViewById(R.id.upNextMoreLink).performClick();
        assertEquals(TaskQueueActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.headerTaskBadge).performClick();
        assertEquals(TaskQueueActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void toolOpensEvenWhenStartFailsAndUpNextCountsWhatIsLeft() {
        TaskQueueActivity queue = openQueue();
        // The server completes wt-2 behind the queue's back, so starting it fails, yet the tool
        // still opens with its reference.
        server.updateTask("wt-2", json("{\"status\":\"COMPLETED\"}"));
        Intent intent = tapTask(queue, "Pick SO-12044");
        assertEquals(PickingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("s-301", intent.getStringExtra("reference_id"));

        queue.findViewById(R.id.taskRefreshButton).performClick();
        // After a refresh, wt-2 is gone: four tasks remain.
        await(() -> text(queue, R.id.taskSummaryText).equals("4 tasks"));
        ToolLauncherActivity launcher = Robolectric.buildActivity(ToolLauncherActivity.class).setup().get();
        // Four tasks fill three cards and leave one more, in the singular.
        assertEquals("+ 1 more task", text(launcher, R.id.upNextMoreLink));
        TaskManager.getInstance(context).removeTask("wt-5");
        // TaskManager's changes reach the launcher through posted work, so the main looper is
        // idled before reading views.
        shadowOf(Looper.getMainLooper()).idle();
        // With three tasks left, every one has a card, so the more link hides.
        assertEquals(View.GONE, launcher.findViewById(R.id.upNextMoreLink).getVisibility());
        for (String id : new String[] {"wt-1", "wt-3", "wt-4"}) TaskManager.getInstance(context).removeTask(id);
        shadowOf(Looper.getMainLooper()).idle();
        // With no tasks, the whole Up Next section and the badge hide.
        assertEquals(View.GONE, launcher.findViewById(R.id.upNextSection).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.headerTaskBadge).getVisibility());
    }
}
