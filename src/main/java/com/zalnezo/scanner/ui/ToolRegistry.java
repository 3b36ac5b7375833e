/*
 * Holds four parallel constant arrays that describe the eight tools. Position i in each array
 * describes the same tool: its icon drawable, its name string, the activity class to launch and
 * its accent color. Callers such as the tool switcher loop from 0 to TOOL_COUNT and read every
 * array at the same index. Adding or reordering a tool therefore means editing each array at the
 * same position and keeping TOOL_COUNT equal to their length.
 */
package com.zalnezo.scanner.ui;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.tools.CycleCountActivity;
import com.zalnezo.scanner.tools.PickingActivity;
import com.zalnezo.scanner.tools.ProductLookupActivity;
import com.zalnezo.scanner.tools.ProductProfilerActivity;
import com.zalnezo.scanner.tools.PttSettingsActivity;
import com.zalnezo.scanner.tools.PutAwayActivity;
import com.zalnezo.scanner.tools.ReceivingActivity;
import com.zalnezo.scanner.tools.TransferOrderActivity;

/**
 * Single source of truth for the tool list.
 * Icon, name, activity and color arrays share the same index per tool.
 */
public final class ToolRegistry {

    private ToolRegistry() {} // non-instantiable

    /**
     * Callers use this as the loop bound instead of an array length, so it must match the length
     * of every array below or indexing runs past the end and throws.
     */
    public static final int TOOL_COUNT = 8;

    public static final int[] ICONS = {
            R.drawable.ic_transfer,
            R.drawable.ic_receiving,
            R.drawable.ic_count,
            R.drawable.ic_picking,
            R.drawable.ic_putaway,
            R.drawable.ic_radio,
            R.drawable.ic_search,
            R.drawable.ic_profiler
    };

    public static final int[] NAMES = {
            R.string.tool_transfer_orders,
            R.string.tool_receiving,
            R.string.tool_cycle_count,
            R.string.tool_picking,
            R.string.tool_put_away,
            R.string.tool_ptt,
            R.string.tool_product_lookup,
            R.string.tool_product_profiler
    };

    public static final Class<?>[] ACTIVITIES = {
            TransferOrderActivity.class,
            ReceivingActivity.class,
            CycleCountActivity.class,
            PickingActivity.class,
            PutAwayActivity.class,
            PttSettingsActivity.class,
            ProductLookupActivity.class,
            ProductProfilerActivity.class
    };

    public static final int[] COLORS = {
            R.color.tool_transfer,
            R.color.tool_receiving,
            R.color.tool_cycle_count,
            R.color.tool_picking,
            R.color.tool_putaway,
            R.color.tool_ptt,
            R.color.tool_lookup,
            R.color.tool_profiler
    };
}
