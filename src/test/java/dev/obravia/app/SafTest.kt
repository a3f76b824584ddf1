/*
 * FolderProvider presents a temporary folder as documents whose ids are paths under it. Storage is
 * registered in the resolver in its place, so the module's queries, calls and file opens reach it.
 * Picking a folder is a round trip: the module starts the system picker for a result, and the test
 * returns a tree URI through the OnActivityResult event. The file tests then create, list, read,
 * rename and remove documents under that tree.
 */
package dev.obravia.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsProvider
import dev.obravia.app.sternwaysaf.ObraviaSafModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.util.Base64

/** Stands in for the phone's storage provider, over a folder: a document's id is its path there. */
class FolderProvider : DocumentsProvider() {
  /**
   * An id is a path relative to base, for example Terminal/logs/a.txt.
   */
  private fun file(id: String) = File(base, id)

  override fun onCreate() = true

  override fun queryRoots(projection: Array<String>?) = MatrixCursor(arrayOf(DocumentsContract.Root.COLUMN_ROOT_ID))

  /**
   * Returns a single row for the id, with the columns the caller asked for.
   */
  override fun queryDocument(id: String, projection: Array<String>?) = MatrixCursor(projection).apply { row(this, id) }

  override fun queryChildDocuments(parentId: String, projection: Array<String>?, sortOrder: String?) =
    MatrixCursor(projection).apply { file(parentId).list()!!.sorted().forEach { row(this, "$parentId/$it") } }

  private fun row(cursor: MatrixCursor, id: String) {
    val f = file(id)
    // The size and last-modified time come straight from the File. A directory gets the directory
    // MIME type, anything else a generic binary type.
    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.name)
      .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
      .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
  }

  /**
   * The trailing slash in the prefix keeps a sibling such as Terminal2 from counting as a child of
   * Terminal.
   */
  override fun isChildDocument(parentId: String, id: String) = id.startsWith("$parentId/")

  override fun openDocument(id: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))

  /**
   * Returns the new id. The directory MIME type makes a folder, and any other type makes an empty
   * file.
   */
  override fun createDocument(parentId: String, mimeType: String, name: String) = "$parentId/$name".also {
    if (mimeType == Document.MIME_TYPE_DIR) file(it).mkdir() else file(it).createNewFile()
  }

  /**
   * Keeps the parent path and swaps the last segment, so Terminal/logs/a.txt renamed to b.txt
   * becomes Terminal/logs/b.txt.
   */
  override fun renameDocument(id: String, name: String) = "${id.substringBeforeLast('/')}/$name".also { file(id).renameTo(file(it)) }

  override fun deleteDocument(id: String) {
    // A failed delete throws. The test expects the module to answer false when it removes a
    // document that is already gone.
    if (!file(id).delete()) throw FileNotFoundException(id)
  }

  companion object {
    /**
     * This is the authority used by the system's external storage documents, so tree URIs built
     * for it have the same shape as a real pick.
     */
    const val AUTHORITY = "com.android.externalstorage.documents"
    /**
     * The folder is created once, when the class loads. Its Terminal subfolder is the document
     * that the tree URI in SafTest points at.
     */
    val base: File = Files.createTempDirectory("storage").toFile().apply { File(this, "Terminal").mkdir() }
  }
}

/** Hands the resolver's calls on to [documents]: Robolectric's resolver queries in the old form, which a documents provider refuses. */
class Storage(private val documents: DocumentsProvider) : ContentProvider() {
  override fun onCreate() = true
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
    documents.query(uri, projection, null as Bundle?, null)
  /**
   * DocumentsContract's create, rename and delete helpers go through ContentResolver.call, so they
   * arrive here.
   */
  override fun call(method: String, arg: String?, extras: Bundle?) = documents.call(method, arg, extras)
  override fun openFile(uri: Uri, mode: String) = documents.openFile(uri, mode)
  override fun getType(uri: Uri) = documents.getType(uri)
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class SafTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = Host(ObraviaSafModule(), activity)
  /**
   * Builds the tree URI whose root document is the Terminal folder.
   */
  private val tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "Terminal")

  init {
    val info = ProviderInfo().apply {
      authority = FolderProvider.AUTHORITY
      exported = true
      grantUriPermissions = true
      // Reads and writes need MANAGE_DOCUMENTS, like a system storage provider, and
      // grantUriPermissions lets the picked tree be granted to the app.
      readPermission = Manifest.permission.MANAGE_DOCUMENTS
      writePermission = Manifest.permission.MANAGE_DOCUMENTS
    }
    val documents = Robolectric.buildContentProvider(FolderProvider::class.java).create(info).get()
    // The Storage wrapper is attached with the same info and registered under the same authority,
    // so the resolver reaches it rather than FolderProvider directly.
    ShadowContentResolver.registerProviderInternal(info.authority, Storage(documents).apply { attachInfo(activity, info) })
  }

  /**
   * File contents are passed to and from the module as Base64 text.
   */
  private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

  @Test
  fun pickedFolderIsGrantedUntilReleased() {
    // callAsync returns a pending result. It settles only when an activity result is delivered.
    val pick = host.module.callAsync("pickFolder")
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    // A second pick while one is open is rejected with ERR_SAF_BUSY.
    assertEquals("ERR_SAF_BUSY", host.module.callAsync("pickFolder").code)
    // The result arrives as the OnActivityResult lifecycle event, with the picker's own request
    // code.
    host.module.fire("OnActivityResult", activity, picker.requestCode, Activity.RESULT_OK, Intent().setData(tree))
    // The name is the picked document's display name.
    assertEquals(mapOf("uri" to tree.toString(), "name" to "Terminal"), pick.result())
    assertEquals(true, host.call("hasAccess", tree.toString()))
    host.call("release", tree.toString())
    // After release the module no longer reports access to the tree.
    assertEquals(false, host.call("hasAccess", tree.toString()))

    val backedOut = host.module.callAsync("pickFolder")
    host.module.fire("OnActivityResult", activity, picker.requestCode, Activity.RESULT_CANCELED, null)
    // A cancelled pick settles with null rather than an error.
    assertNull(backedOut.result())
  }

  @Test
  fun filesInTheFolder() {
    // Passing true creates the logs folder. Its URI is then returned as a string.
    val dir = host.call("childDirectory", tree.toString(), "logs", true) as String
    assertEquals(dir, host.call("childDirectory", tree.toString(), "logs", false))
    // With false, a missing folder is not created, and the result is null.
    assertNull(host.call("childDirectory", tree.toString(), "other", false))

    val made = host.call("create", dir, "a.txt", base64("hello")) as Map<*, *>
    assertEquals("a.txt", made["name"])
    assertEquals(base64("hello"), host.call("read", made["uri"]))
    val listed = (host.call("list", dir) as List<*>).single() as Map<*, *>
    // The size comes back as a Double, 5.0 for the five bytes of hello, the way numbers reach JS.
    assertEquals(listOf("a.txt", 5.0), listOf(listed["name"], listed["size"]))
    // find looks a child up by display name and gives the same URI that create returned.
    assertEquals(made["uri"], host.call("find", dir, "a.txt"))

    val renamed = host.call("rename", made["uri"], "b.txt") as Map<*, *>
    assertEquals("b.txt", renamed["name"])
    assertEquals(true, host.call("remove", renamed["uri"]))
    // The document is gone after the first remove, so FolderProvider throws and remove answers
    // false.
    assertEquals(false, host.call("remove", renamed["uri"]))
  }
}
