package com.cysara.app.ledger

/**
 * Data class para representar un historial de compra / voucher offline.
 */
data class VoucherRecord(
    val id: String,
    val invoiceId: String,
    val amount: Long,
    val merchantWallet: String,
    val signature: String,
    val timestamp: Long
)
