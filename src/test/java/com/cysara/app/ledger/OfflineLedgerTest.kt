/*
 * Tests that OfflineLedger refuses a voucher id it has already recorded and keeps a running total
 * of spent amounts. canSpend compares that total plus a new amount against a limit, and the limit
 * itself is allowed. Recent vouchers come newest first, settling removes those up to a timestamp
 * and lowers the total, and a reset empties everything.
 */
package com.cysara.app.ledger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineLedgerTest {

    /**
     * The ledger is created lazily with the Robolectric application, once for each test instance.
     */
    private val ledger by lazy { OfflineLedger(RuntimeEnvironment.getApplication()) }

    @Test
    fun aRepeatedVoucherIsRefusedAndTheLimitIsInclusive() {
        assertTrue(ledger.recordVoucher("V1", "F1", 700, "0xcomercio", "firma-1"))
        // A repeated id is refused even with a different invoice, amount and signature, and it
        // changes neither the total nor the list.
        assertFalse(ledger.recordVoucher("V1", "F2", 50, "0xcomercio", "firma-2"))

        assertEquals(700, ledger.getCumulativeSpent())
        assertEquals("F1", ledger.getRecentVouchers().single().invoiceId)
        // 700 + 300 = 1000 equals the limit and is allowed, while 700 + 301 goes over it.
        assertTrue(ledger.canSpend(300, 1000))
        assertFalse(ledger.canSpend(301, 1000))
    }

    @Test
    fun recentVouchersComeNewestFirstUntilSettledOrReset() {
        for (id in listOf("V1", "V2", "V3")) {
            ledger.recordVoucher(id, "F-$id", 100, "0xcomercio", "firma")
            // The pause gives each voucher a distinct timestamp, so the newest-first order is
            // certain.
            Thread.sleep(5)
        }

        val recent = ledger.getRecentVouchers(2)
        assertEquals(listOf("V3", "V2"), recent.map { it.id })
        // The cutoff is V2's own timestamp, and both V1 and V2 are removed, so vouchers at the
        // cutoff count as settled. The total falls from 300 to 100.
        assertEquals(2, ledger.clearSettledVouchers(recent[1].timestamp))
        assertEquals(listOf("V3"), ledger.getRecentVouchers().map { it.id })
        assertEquals(100, ledger.getCumulativeSpent())

        ledger.resetLedger()
        assertEquals(0, ledger.getCumulativeSpent())
        assertTrue(ledger.getRecentVouchers().isEmpty())
    }
}
