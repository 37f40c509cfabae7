package com.cysara.app.ledger

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * Gestor del Ledger Local Offline.
 * Registra los recibos de compra firmados y controla el límite de gasto offline.
 */
class OfflineLedger(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "OfflineLedger"
        private const val DATABASE_NAME = "wireles_offline_ledger.db"
        private const val DATABASE_VERSION = 1

        // Esquema de la tabla de Boletas (Vouchers)
        private const val TABLE_VOUCHERS = "vouchers"
        private const val COL_ID = "id"
        private const val COL_INVOICE_ID = "invoice_id"
        private const val COL_AMOUNT = "amount"
        private const val COL_MERCHANT_WALLET = "merchant_wallet"
        private const val COL_SIGNATURE = "signature"
        private const val COL_TIMESTAMP = "timestamp"
    }

    override fun onCreate(db: SQLiteDatabase) {
        val createTableSql = """
            CREATE TABLE $TABLE_VOUCHERS (
                $COL_ID TEXT PRIMARY KEY,
                $COL_INVOICE_ID TEXT NOT NULL,
                $COL_AMOUNT INTEGER NOT NULL,
                $COL_MERCHANT_WALLET TEXT NOT NULL,
                $COL_SIGNATURE TEXT NOT NULL,
                $COL_TIMESTAMP INTEGER NOT NULL
            )
        """.trimIndent()
        db.execSQL(createTableSql)
        Log.i(TAG, "Tabla de vouchers creada exitosamente.")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every stored voucher, which resets the spent total to 0.
        db.execSQL("DROP TABLE IF EXISTS $TABLE_VOUCHERS")
        onCreate(db)
    }

    /**
     * Calcula el total cumulativo gastado en todos los vouchers registrados en la base de datos local.
     */
    fun getCumulativeSpent(): Long {
        val db = this.readableDatabase
        var total = 0L
        val cursor = db.rawQuery("SELECT SUM($COL_AMOUNT) FROM $TABLE_VOUCHERS", null)
        if (cursor.moveToFirst()) {
            // SUM over an empty table yields one row holding NULL, which getLong reads as 0, so an
            // empty ledger reports 0 spent.
            total = cursor.getLong(0)
        }
        cursor.close()
        return total
    }

    /**
     * Valida si el nuevo pago propuesto excede el límite autorizado.
     * @param newAmount El monto a cobrar en la factura actual.
     * @param authorizedLimit El límite máximo autorizado.
     * @return true si la compra está permitida, false si rompe el límite offline.
     */
    fun canSpend(newAmount: Long, authorizedLimit: Long): Boolean {
        val currentSpent = getCumulativeSpent()
        // Only vouchers already recorded are counted, and newAmount is not stored here. Example:
        // 700 spent plus 300 new against a limit of 1000 is allowed, because the limit is
        // inclusive.
        return (currentSpent + newAmount) <= authorizedLimit
    }

    /**
     * Guarda el recibo firmado (Voucher) en la base de datos local.
     */
    fun recordVoucher(
        voucherId: String,
        invoiceId: String,
        amount: Long,
        merchantWallet: String,
        signature: String
    ): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_ID, voucherId)
            put(COL_INVOICE_ID, invoiceId)
            put(COL_AMOUNT, amount)
            put(COL_MERCHANT_WALLET, merchantWallet)
            put(COL_SIGNATURE, signature)
            // The device clock at recording time drives both the newest-first order and
            // clearSettledVouchers.
            put(COL_TIMESTAMP, System.currentTimeMillis())
        }

        // Ignorar la inserción si la boleta ya existe (evitar duplicidad)
        val id = db.insertWithOnConflict(TABLE_VOUCHERS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
        // With CONFLICT_IGNORE, insertWithOnConflict returns -1 when the row is rejected. A repeated
        // voucherId breaks the primary key and is refused. Only the voucher id is unique, so the same invoiceId
        // under a new voucherId is stored again and counted again.
        val success = id != -1L
        
        if (success) {
            Log.d(TAG, "Voucher registrado: $voucherId por monto: $amount")
        } else {
            Log.e(TAG, "Error o voucher duplicado: $voucherId")
        }
        return success
    }

    /**
     * Obtiene el historial de vouchers recientes.
     */
    fun getRecentVouchers(limit: Int = 10): List<VoucherRecord> {
        val vouchers = mutableListOf<VoucherRecord>()
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_ID, $COL_INVOICE_ID, $COL_AMOUNT, $COL_MERCHANT_WALLET, $COL_SIGNATURE, $COL_TIMESTAMP " +
            "FROM $TABLE_VOUCHERS ORDER BY $COL_TIMESTAMP DESC LIMIT ?",
            arrayOf(limit.toString())
        )

        while (cursor.moveToNext()) {
            vouchers.add(
                VoucherRecord(
                    id = cursor.getString(0),
                    invoiceId = cursor.getString(1),
                    amount = cursor.getLong(2),
                    merchantWallet = cursor.getString(3),
                    signature = cursor.getString(4),
                    timestamp = cursor.getLong(5)
                )
            )
        }
        cursor.close()
        return vouchers
    }

    /**
     * Elimina todos los vouchers del ledger local.
     */
    fun resetLedger() {
        val db = this.writableDatabase
        // With no where clause every row is removed, and getCumulativeSpent returns 0.
        db.delete(TABLE_VOUCHERS, null, null)
    }

    /**
     * Elimina los vouchers registrados hasta el timestamp indicado.
     */
    fun clearSettledVouchers(upToTimestamp: Long): Int {
        val db = this.writableDatabase
        return db.delete(
            TABLE_VOUCHERS,
            "$COL_TIMESTAMP <= ?",
            arrayOf(upToTimestamp.toString())
        )
    }
}
