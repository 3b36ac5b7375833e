/*
 * Checks the product lookup tool: a scanned barcode fills the product card with name, brand, MPN,
 * price, quantity and bin, Scan Another hides the card and restores the prompt, and an unknown
 * code reports Not found. A barcode passed in the intent's extras is looked up on open, without a
 * scan.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnezo.scanner.R;

import org.junit.Test;

public class ProductLookupTest extends ToolTestBase {

    @Test
    public void scanShowsTheProductAndScanAnotherResets() {
        ProductLookupActivity a = open(ProductLookupActivity.class);
        scan("012345678905");
        await(() -> shown(a, R.id.lookupProductCard));
        assertEquals("Texas Instruments LM358DR", text(a, R.id.lookupProductName));
        assertEquals("Texas Instruments", text(a, R.id.lookupBrand));
        assertEquals("LM358DR", text(a, R.id.lookupMpn));
        assertEquals("$0.42", text(a, R.id.lookupPrice));
        assertEquals("250 units", text(a, R.id.lookupAvailableQty));
        assertEquals("A-01-01", text(a, R.id.lookupBinLocation));

        // Resetting hides the card and restores the prompt text.
        click(a, R.id.lookupScanAnotherButton);
        assertFalse(shown(a, R.id.lookupProductCard));
        assertEquals("Scan a barcode to look up a product", text(a, R.id.lookupPrompt));

        scan("999999999999");
        // An unknown code leaves the card hidden and puts the code in the prompt.
        awaitText(a, R.id.lookupPrompt, "Not found: 999999999999");
        assertFalse(shown(a, R.id.lookupProductCard));
    }

    @Test
    public void barcodeHandedOverByTheLauncherIsLookedUp() {
        // The lookup runs from these extras on open, with no scan needed.
        ProductLookupActivity a = open(ProductLookupActivity.class, "barcode", "NE555P", "barcodeType", "X");
        await(() -> shown(a, R.id.lookupProductCard));
        assertEquals("B-02-03", text(a, R.id.lookupBinLocation));
        assertTrue(text(a, R.id.lookupProductName).endsWith("NE555P"));
    }
}
