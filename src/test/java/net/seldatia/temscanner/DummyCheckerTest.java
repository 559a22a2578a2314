/*
 * Checks DummyChecker's rule that a code whose sixth character is 5 counts as a duplicate:
 * "00001500" fails with DUPLICATE_SCAN and its message, while "00001400" passes with a single
 * scan.
 */
package net.seldatia.temscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DummyCheckerTest {
    @Test
    public void sixthCharacterFiveIsADuplicate() {
        TicketChecker.Result duplicate = new DummyChecker().Check("00001500");
        assertFalse(duplicate.ok);
        assertEquals(TicketChecker.Result.DUPLICATE_SCAN, duplicate.error);
        assertEquals("This ticket has been scanned before", duplicate.message);

        TicketChecker.Result fresh = new DummyChecker().Check("00001400");
        assertTrue(fresh.ok);
        assertEquals(1, fresh.scans.length);
    }
}
