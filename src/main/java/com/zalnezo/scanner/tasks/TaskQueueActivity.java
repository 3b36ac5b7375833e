/*
 * Shows the tasks held by TaskManager in a RecyclerView and opens a task in its scanning tool when
 * tapped. The local list is refilled from TaskManager.getTasks() on create, on resume, on each
 * ACTION_TASKS_UPDATED broadcast while resumed, and after an API refresh. The API path converts
 * WarehouseTask results into TaskItems and hands them to setTasks, which re-sorts and broadcasts.
 * Tapping a card asks the API to start the task, then opens the tool activity that ToolRegistry
 * maps for the task type, whether or not the start call succeeded, passing the task id and
 * reference.
 */
package com.zalnezo.scanner.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.ui.BaseScannerActivity;
import com.zalnezo.scanner.ui.ToolRegistry;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Task Queue Activity — shows pending warehouse tasks assigned to the
 * scanner user. Tasks come from TaskManager updates or are loaded
 * from the API.
 *
 * Color-coded by priority:
 *   - URGENT: urgent color
 *   - HIGH: high color
 *   - NORMAL: normal color
 *   - LOW: low color
 *
 * Tapping a task starts it and launches the relevant tool activity.
 */
public class TaskQueueActivity extends BaseScannerActivity {

    /**
     * The shared singleton, which PTT task events also update while this screen is open.
     */
    private TaskManager taskManager;
    private ArrowApiClient apiClient;
    /**
     * The adapter's backing list, a snapshot of TaskManager's list; it is rewritten only by
     * refreshFromManager.
     */
    private List<TaskManager.TaskItem> tasks = new ArrayList<>();

    // UI
    private TextView taskSummaryText;
    private View taskEmptyState;
    private RecyclerView taskList;
    private TaskAdapter taskAdapter;
    /**
     * Disabled while an API request is in flight.
     */
    private MaterialButton refreshButton;

    // ======================================================================
    // BaseScannerActivity implementation
    // ======================================================================

    @Override
    protected String getToolTitle() { return "Task Queue"; }

    @Override
    protected int getToolIndex() { return -1; } // Task queue is not in the main tool list

    @Override
    protected void onBarcodeScanned(String barcode, String barcodeType) {
        // Task queue doesn't use barcodes directly
        Toast.makeText(this, "Select a task to begin scanning", Toast.LENGTH_SHORT).show();
    }

    // ======================================================================
    // Broadcast receiver
    // ======================================================================

    private final BroadcastReceiver taskUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the whole list instead of using the intent, because ACTION_TASKS_UPDATED
            // carries no data.
            refreshFromManager();
        }
    };

    // ======================================================================
    // Lifecycle
    // ======================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_queue);
        initBase();

        taskManager = TaskManager.getInstance(this);
        apiClient = ArrowApiClient.getInstance(this);

        // Bind views
        taskSummaryText = findViewById(R.id.taskSummaryText);
        taskEmptyState = findViewById(R.id.taskEmptyState);
        refreshButton = findViewById(R.id.taskRefreshButton);
        taskList = findViewById(R.id.taskList);

        // Setup RecyclerView
        taskAdapter = new TaskAdapter();
        taskList.setLayoutManager(new LinearLayoutManager(this));
        taskList.setAdapter(taskAdapter);

        refreshButton.setOnClickListener(v -> refreshFromApi());

        // Load current tasks
        refreshFromManager();
        refreshFromApi();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed. Changes made while paused are picked up by the
        // refreshFromManager call just below.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            taskUpdateReceiver,
            new IntentFilter(TaskManager.ACTION_TASKS_UPDATED)
        );

        refreshFromManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters to match the registration in onResume, so no broadcast reaches a paused
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taskUpdateReceiver);
    }

    // ======================================================================
    // Data
    // ======================================================================

    private void refreshFromManager() {
        // Cleared and refilled in place because the adapter reads this same list object. A full
        // data-set notify follows because a re-sort can move any row.
        tasks.clear();
        tasks.addAll(taskManager.getTasks());
        taskAdapter.notifyDataSetChanged();
        updateSummary();
    }

    private void refreshFromApi() {
        // Disabling the button keeps repeated taps from starting overlapping requests.
        refreshButton.setEnabled(false);
        refreshButton.setText("Loading...");

        apiClient.getMyTasks(new ArrowApiClient.ApiCallback<List<ApiModels.WarehouseTask>>() {
            @Override
            public void onSuccess(List<ApiModels.WarehouseTask> result) {
                refreshButton.setEnabled(true);
                refreshButton.setText("Refresh");

                // Feed into TaskManager
                List<TaskManager.TaskItem> items = new ArrayList<>();
                for (ApiModels.WarehouseTask t : result) {
                    TaskManager.TaskItem item = new TaskManager.TaskItem();
                    item.id = t.id;
                    item.type = t.type;
                    item.status = t.status;
                    item.priority = t.priority;
                    item.sortOrder = t.sortOrder;
                    item.title = t.title;
                    item.description = t.description;
                    item.assignedToId = t.assignedToId;
                    item.referenceType = t.referenceType;
                    item.referenceId = t.referenceId;
                    item.buildingId = t.buildingId;
                    item.dueBy = t.dueBy;
                    item.createdAt = t.createdAt;
                    items.add(item);
                }
                // setTasks sorts the list and broadcasts ACTION_TASKS_UPDATED, which the receiver
                // also handles if it is registered.
                taskManager.setTasks(items);
                // A direct refresh covers the time when the receiver is not registered, such as
                // while paused.
                refreshFromManager();
            }

            @Override
            public void onError(String msg) {
                refreshButton.setEnabled(true);
                refreshButton.setText("Refresh");
                // On error the current list stays as it is and only the button is restored.
                Toast.makeText(TaskQueueActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateSummary() {
        int count = tasks.size();
        // Gives "1 task" for one and, for example, "3 tasks" for three or "0 tasks" for none.
        taskSummaryText.setText(count + (count == 1 ? " task" : " tasks"));

        // With no tasks, the list is hidden and the empty-state view is shown in its place.
        if (count == 0) {
            taskEmptyState.setVisibility(View.VISIBLE);
            taskList.setVisibility(View.GONE);
        } else {
            taskEmptyState.setVisibility(View.GONE);
            taskList.setVisibility(View.VISIBLE);
        }
    }

    private void onTaskTapped(TaskManager.TaskItem task) {
        // Start the task via API
        apiClient.startTask(task.id, new ArrowApiClient.ApiCallback<ApiModels.WarehouseTask>() {
            @Override
            public void onSuccess(ApiModels.WarehouseTask result) {
                launchToolForTask(task);
            }

            @Override
            public void onError(String msg) {
                // Still launch the tool even if start fails
                launchToolForTask(task);
            }
        });
    }

    private void launchToolForTask(TaskManager.TaskItem task) {
        // For example, PICKING maps to 3 and opens ToolRegistry.ACTIVITIES[3]; an unknown type
        // gives -1.
        int toolIndex = task.getToolIndex();

        // The upper bound also keeps the index inside the ACTIVITIES array.
        if (toolIndex < 0 || toolIndex >= ToolRegistry.TOOL_COUNT) {
            Toast.makeText(this, "No tool mapped for task type: " + task.type,
                Toast.LENGTH_SHORT).show();
            return;
        }

        Class<?> activityClass = ToolRegistry.ACTIVITIES[toolIndex];
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("task_id", task.id);
        intent.putExtra("reference_type", task.referenceType);
        intent.putExtra("reference_id", task.referenceId);
        // If that tool is already in the back stack, the activities above it are cleared and the
        // existing instance receives this intent through onNewIntent instead of a new instance
        // being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    // ======================================================================
    // Priority colors
    // ======================================================================

    private int getPriorityColor(String priority) {
        // Null is mapped to "" because a switch on a null String throws NullPointerException.
        switch (priority != null ? priority : "") {
            case "URGENT": return R.color.priority_urgent;
            case "HIGH":   return R.color.priority_high;
            case "NORMAL": return R.color.priority_normal;
            case "LOW":    return R.color.priority_low;
            // Unknown priorities are coloured as NORMAL, matching how TaskManager ranks them.
            default:       return R.color.priority_normal;
        }
    }

    // ======================================================================
    // RecyclerView Adapter
    // ======================================================================

    private class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.VH> {

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_task_card, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            // pos indexes the activity's tasks list, whose size getItemCount reports.
            TaskManager.TaskItem task = tasks.get(pos);

            // Priority color bar
            h.priorityStrip.setBackgroundColor(
                ContextCompat.getColor(TaskQueueActivity.this, getPriorityColor(task.priority))
            );

            // Priority badge (only show for HIGH and URGENT)
            if ("URGENT".equals(task.priority) || "HIGH".equals(task.priority)) {
                h.priorityBadge.setVisibility(View.VISIBLE);
                h.priorityBadge.setText(task.priority);

                // Tint the badge background
                GradientDrawable badgeBg = new GradientDrawable();
                // Converts 4dp to pixels; at a density of 2.0 this is 8px.
                badgeBg.setCornerRadius(4 * getResources().getDisplayMetrics().density);
                badgeBg.setColor(
                    ContextCompat.getColor(TaskQueueActivity.this, getPriorityColor(task.priority))
                );
                h.priorityBadge.setBackground(badgeBg);
            } else {
                h.priorityBadge.setVisibility(View.GONE);
            }

            // Falls back to "Untitled Task" when the title is null.
            h.title.setText(task.title != null ? task.title : "Untitled Task");

            // The description row is hidden when the description is null or empty, so cards
            // without one collapse.
            if (task.description != null && !task.description.isEmpty()) {
                h.description.setVisibility(View.VISIBLE);
                h.description.setText(task.description);
            } else {
                h.description.setVisibility(View.GONE);
            }

            // Underscores become spaces, so CYCLE_COUNT displays as "CYCLE COUNT".
            h.typeLabel.setText(task.type != null ? task.type.replace("_", " ") : "");

            // The lambda captures this row's task, so the click opens the task that was bound, not
            // a position that may have shifted since.
            h.itemView.setOnClickListener(v -> onTaskTapped(task));
        }

        @Override
        public int getItemCount() { return tasks.size(); }

        class VH extends RecyclerView.ViewHolder {
            View priorityStrip;
            TextView priorityBadge, title, description, typeLabel;

            VH(View v) {
                super(v);
                priorityStrip = v.findViewById(R.id.taskPriorityStrip);
                priorityBadge = v.findViewById(R.id.taskPriorityBadge);
                title = v.findViewById(R.id.taskTitle);
                description = v.findViewById(R.id.taskDescription);
                // The type label is bound to the view with id taskTimeAgo.
                typeLabel = v.findViewById(R.id.taskTimeAgo);
            }
        }
    }
}
