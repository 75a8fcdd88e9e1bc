/*
 * Snapshots every table of the Room database into one pretty-printed JSON archive, encrypts it
 * with a passphrase and writes it as a .zmenc file under the app's files directory. The file can
 * then be handed to the system share sheet. Backup runs from createBackupPayload into
 * createEncryptedBackupFile. Both restore methods read the bytes, decrypt them, parse the archive,
 * check its version and insert the rows table by table. Nothing is deleted before those inserts.
 * The shared Gson instance is the only state the methods hold.
 */
package com.belnelor.moneymanager.backup

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.security.EncryptionManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * BackupManager handles serializing all database content to an encrypted
 * file (.zmenc) and loading/deserializing them.
 */
object BackupManager {

    /**
     * Writing and reading share this instance. Pretty printing only adds whitespace, which parsing
     * ignores, so restores read the files it writes.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Generate the plain-text JSON payload representing the entire current Room database snapshot.
     */
    suspend fun createBackupPayload(database: AppDatabase): String {
        // Snapshot time is taken before any table is read
        val timestamp = System.currentTimeMillis()
        // Version 1 is the only value the restore methods accept. Each list comes from its own DAO
        // call, in the order shown.
        val archive = BackupArchive(
            version = 1,
            timestampMillis = timestamp,
            accounts = database.accountDao().getAllAccounts(),
            categories = database.categoryDao().getAllCategories(),
            incomeSources = database.incomeSourceDao().getAllIncomeSources(),
            transactions = database.transactionDao().getAllTransactions(),
            budgets = database.budgetDao().getAllBudgets(),
            recurring = database.recurringTransactionDao().getAllRecurringTransactions()
        )
        return gson.toJson(archive)
    }

    /**
     * Encrypt the JSON archive and write it into app's filesDir/backups/.
     * Returns the resulting backup file.
     */
    suspend fun createEncryptedBackupFile(context: Context, database: AppDatabase, passphrase: String): File {
        val payload = createBackupPayload(database)
        // The payload is encoded as UTF-8 because both restore paths decode the decrypted bytes
        // with that same charset.
        val encryptedBytes = EncryptionManager.encrypt(payload.toByteArray(StandardCharsets.UTF_8), passphrase)
        
        // Ensure backups directory exists
        val backupDir = File(context.filesDir, "backups")
        // The result is ignored. A directory that already exists makes mkdirs return false, and
        // that is not an error here.
        backupDir.mkdirs()
        
        // Naming template: BelneLor_Backup_YYYY-MM-DD_HH-MM-SS.zmenc
        val timeStamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(Date())
        // The name carries local time to the second, for example a file made at 09:05:03 ends in
        // _09-05-03.zmenc. Two backups in the same second therefore get the same name.
        val fileName = "BelneLor_Backup_${timeStamp}.zmenc"
        val backupFile = File(backupDir, fileName)
        
        // writeBytes replaces any existing content, so a same-second name collision keeps only the
        // newer backup.
        backupFile.writeBytes(encryptedBytes)
        return backupFile
    }

    /**
     * Shares the backup file through the system chooser.
     */
    fun shareBackupFile(context: Context, file: File) {
        try {
            // The authority must match a FileProvider declared for packageName plus
            // ".fileprovider". A file outside its configured paths makes this call throw, and the
            // catch below handles it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                putExtra(Intent.EXTRA_TEXT, "Encrypted Backup File - Money Manager by BelneLor")
                // Without this grant, the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Save Backup to Google Drive / Storage:").apply {
                // NEW_TASK lets this start from a context that is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Failures are only logged, so the caller gets no signal that sharing did not start.
            Log.e("BackupManager", "Error sharing backup file", e)
        }
    }

    /**
     * Restore database from an encrypted stream.
     */
    @Throws(IOException::class)
    suspend fun restoreFromInputStream(
        inputStream: InputStream,
        passphrase: String,
        database: AppDatabase
    ): Boolean {
        // The whole stream is read into memory and closed here, so the caller must not reuse it
        // afterwards.
        val encryptedBytes = inputStream.readBytes()
        inputStream.close()

        // This must reverse the encrypt call in createEncryptedBackupFile, using the same
        // passphrase.
        val decryptedBytes = EncryptionManager.decrypt(encryptedBytes, passphrase)
        val payload = String(decryptedBytes, StandardCharsets.UTF_8)
        
        val archive = gson.fromJson(payload, BackupArchive::class.java)
        // The check runs before any insert, so an archive with an unsupported version leaves the
        // database unchanged.
        if (archive.version != 1) {
            throw IllegalArgumentException("Unsupported backup archive version: ${archive.version}")
        }

        // Insert back into database
        val accountDao = database.accountDao()
        val categoryDao = database.categoryDao()
        val incomeSourceDao = database.incomeSourceDao()
        val transactionDao = database.transactionDao()
        val budgetDao = database.budgetDao()
        val recurringDao = database.recurringTransactionDao()

        // Accounts, categories and income sources go in before transactions. Bulk inserts are
        // skipped for empty lists.
        if (archive.accounts.isNotEmpty()) accountDao.insertAll(archive.accounts)
        if (archive.categories.isNotEmpty()) categoryDao.insertAll(archive.categories)
        if (archive.incomeSources.isNotEmpty()) incomeSourceDao.insertAll(archive.incomeSources)
        if (archive.transactions.isNotEmpty()) transactionDao.insertAll(archive.transactions)
        
        // Budgets and recurring entries are inserted one at a time, and an empty list simply loops
        // zero times.
        archive.budgets.forEach { budgetDao.insertBudget(it) }
        archive.recurring.forEach { recurringDao.insertRecurring(it) }

        // This only ever returns true. Every failure surfaces as an exception instead.
        return true
    }

    /**
     * Restore database from encrypted local file on storage.
     */
    @Throws(FileNotFoundException::class)
    suspend fun restoreFromEncryptedFile(
        file: File,
        passphrase: String,
        database: AppDatabase
    ): Boolean {
        // A missing file is reported with IllegalArgumentException before any bytes are read.
        if (!file.exists()) {
            throw IllegalArgumentException("Backup file does not exist")
        }
        val encryptedBytes = file.readBytes()
        // From here on, the steps match restoreFromInputStream: decrypt with the passphrase,
        // decode UTF-8, parse, check the version, then insert.
        val decryptedBytes = EncryptionManager.decrypt(encryptedBytes, passphrase)
        val payload = String(decryptedBytes, StandardCharsets.UTF_8)
        
        val archive = gson.fromJson(payload, BackupArchive::class.java)
        if (archive.version != 1) {
            throw IllegalArgumentException("Unsupported backup archive version: ${archive.version}")
        }

        // Insert into database
        val accountDao = database.accountDao()
        val categoryDao = database.categoryDao()
        val incomeSourceDao = database.incomeSourceDao()
        val transactionDao = database.transactionDao()
        val budgetDao = database.budgetDao()
        val recurringDao = database.recurringTransactionDao()

        // The insert order matches the stream path, and empty lists skip the bulk insert.
        if (archive.accounts.isNotEmpty()) accountDao.insertAll(archive.accounts)
        if (archive.categories.isNotEmpty()) categoryDao.insertAll(archive.categories)
        if (archive.incomeSources.isNotEmpty()) incomeSourceDao.insertAll(archive.incomeSources)
        if (archive.transactions.isNotEmpty()) transactionDao.insertAll(archive.transactions)
        
        archive.budgets.forEach { budgetDao.insertBudget(it) }
        archive.recurring.forEach { recurringDao.insertRecurring(it) }

        return true
    }

}
