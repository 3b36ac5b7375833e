/*
 * Checks the product profiler: a scan shows the product, saving an empty description is refused,
 * the generate button fills in a fixed description, and saving stores it on the server and resets
 * the screen to its scan prompt.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalnezo.scanner.R;

import org.junit.Test;

public class ProductProfilerTest extends ToolTestBase {

    @Test
    public void scanGenerateAndSaveTheDescription() {
        ProductProfilerActivity a = open(ProductProfilerActivity.class);
        scan("042100005264");
        await(() -> shown(a, R.id.profilerProductCard));
        assertEquals("STMicroelectronics STM32F103C8T6", text(a, R.id.profilerProductName));
        assertEquals("MPN: STM32F103C8T6", text(a, R.id.profilerMpn));

        click(a, R.id.profilerSaveButton);
        // An empty description is refused before any request.
        assertEquals("Enter a description first", toast());
        click(a, R.id.profilerAiDescButton);
        // The generated text is built from the brand and MPN shown on the card.
        String description = "Used STMicroelectronics STM32F103C8T6. Condition and details to be reviewed.";
        assertEquals(description, text(a, R.id.profilerDescriptionInput));

        click(a, R.id.profilerSaveButton);
        await(() -> "Profile saved!".equals(toast()));
        // A successful save hides the card and brings back the prompt.
        assertFalse(shown(a, R.id.profilerProductCard));
        assertEquals("Scan a product to profile it", text(a, R.id.profilerPrompt));
        assertEquals(description, item("STM32F103C8T6").get("description").getAsString());
    }
}
