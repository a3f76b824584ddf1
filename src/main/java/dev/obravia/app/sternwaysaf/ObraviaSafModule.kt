package dev.obravia.app.sternwaysaf

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.SyncFailedException

// One folder the user chose, reached through the Storage Access Framework:
// pick it, write into it, list it, read from it, never more than that.
class ObraviaSafModule : Module() {

  companion object {
    private val COLUMNS = arrayOf(
      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
      DocumentsContract.Document.COLUMN_SIZE,
      DocumentsContract.Document.COLUMN_LAST_MODIFIED,
      DocumentsContract.Document.COLUMN_MIME_TYPE
    )

    private const val BINARY = "application/octet-stream"

    // Request code of the folder picker.
    private const val PICK_REQUEST = 1455

    // The root document of the tree the picker hands back.
    private fun rootOf(tree: Uri): Uri =
      DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))

    private fun displayName(r: ContentResolver, doc: Uri): String? =
      r.query(doc, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
  }

  // Held while the picker is up; a second pick meanwhile is refused.
  private var pickRequest: Promise? = null

  /**
   * Throws while the React context is absent, so every call made before the app is ready fails.
   */
  private val resolver: ContentResolver
    get() = appContext.reactContext?.contentResolver ?: throw Exception("The app is not ready")

  override fun definition() = ModuleDefinition {
    Name("ObraviaSaf")

    // Choose the folder. The grant is made persistable when the picker answers.
    AsyncFunction("pickFolder") { promise: Promise ->
      if (pickRequest != null) {
        promise.reject("ERR_SAF_BUSY", "A folder is already being chosen", null)
        return@AsyncFunction
      }

      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
          Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
          // The prefix grant stretches the permission to every document beneath the chosen folder,
          // not only the folder itself.
          Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
      }

      pickRequest = promise
      try {
        appContext.throwingActivity.startActivityForResult(intent, PICK_REQUEST)
      } catch (e: Exception) {
        // Without this reset, one failed launch would leave every later pick refused as busy.
        pickRequest = null
        promise.reject("ERR_SAF_PICK", e.message ?: "The folder picker could not be opened", e)
      }
    }

    OnActivityResult { sender, payload ->
      if (payload.requestCode != PICK_REQUEST) return@OnActivityResult
      // A result with no pending pick, such as one arriving after the module was rebuilt, has no
      // one to answer and is dropped.
      val promise = pickRequest ?: return@OnActivityResult
      // Cleared before the promise settles, so a failure below cannot leave later picks refused as
      // busy.
      pickRequest = null

      val tree = payload.data?.data
      // Backed out of the picker: that is an answer, not an error.
      if (payload.resultCode != Activity.RESULT_OK || tree == null) {
        promise.resolve(null)
        return@OnActivityResult
      }

      try {
        val r = sender.contentResolver
        // This is what keeps the grant past the end of the process; without
        // it the folder has to be chosen again after every restart.
        r.takePersistableUriPermission(
          tree,
          Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        // A folder whose name the provider will not give comes back with an empty name, never
        // null.
        promise.resolve(mapOf("uri" to tree.toString(), "name" to (displayName(r, rootOf(tree)) ?: "")))
      } catch (e: Exception) {
        promise.reject("ERR_SAF_PICK", e.message ?: "The folder could not be opened", e)
      }
    }

    // Whether the persisted read and write grant on the folder is still held.
    Function("hasAccess") { uri: String ->
      val target = Uri.parse(uri)
      resolver.persistedUriPermissions.any {
        // A grant holding only read counts as no access, since writing is part of what this module
        // does.
        it.uri == target && it.isReadPermission && it.isWritePermission
      }
    }

    AsyncFunction("release") { uri: String ->
      try {
        resolver.releasePersistableUriPermission(
          Uri.parse(uri),
          Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
      } catch (_: SecurityException) {
        // Already gone, which is the position wanted.
      }
      // Always true, whether or not a grant was held.
      true
    }

    // A folder by name under the root of the tree, made if asked for and
    // missing.
    AsyncFunction("childDirectory") { tree: String, name: String, create: Boolean ->
      val r = resolver
      val root = rootOf(Uri.parse(tree))

      val existing = children(r, root).firstOrNull { it.name == name && it.directory }
      // If several folders share the name, the first one the provider lists is used.
      if (existing != null) return@AsyncFunction existing.uri.toString()
      if (!create) return@AsyncFunction null

      val made = DocumentsContract.createDocument(
        r, root, DocumentsContract.Document.MIME_TYPE_DIR, name
      ) ?: throw Exception("The folder $name could not be made")

      // Some providers make whatever name they see fit on a clash, and the
      // only judge here is the name that comes back.
      if (displayName(r, made) != name) {
        // The document just made is removed so that no stray copy is left under an unexpected
        // name.
        DocumentsContract.deleteDocument(r, made)
        throw Exception("The folder $name could not be made: something else has its name")
      }
      made.toString()
    }

    // The documents beneath one parent, read in a single query rather than a
    // trip to the provider for each.
    AsyncFunction("list") { tree: String ->
      children(resolver, Uri.parse(tree))
        .filterNot { it.directory }
        .map { mapOf("uri" to it.uri.toString(), "name" to it.name, "size" to it.size.toDouble(), "modifiedAt" to it.modifiedAt?.toDouble()) }
    }

    // One document by name.
    AsyncFunction("find") { tree: String, name: String ->
      children(resolver, Uri.parse(tree))
        .firstOrNull { it.name == name && !it.directory }
        ?.uri
        ?.toString()
    }

    // Base64 because contents cross back as strings.
    AsyncFunction("read") { doc: String ->
      val bytes = resolver.openInputStream(Uri.parse(doc))?.use { it.readBytes() }
        ?: throw Exception("The file could not be opened")
      // NO_WRAP keeps the string free of line breaks.
      Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // The provider may give the new file another name than the one asked for,
    // so the name that comes back is the one returned.
    AsyncFunction("create") { tree: String, name: String, base64: String ->
      val r = resolver
      // Bad Base64 throws here, before any document exists, so nothing has to be cleaned up.
      val bytes = Base64.decode(base64, Base64.DEFAULT)

      val made = DocumentsContract.createDocument(r, Uri.parse(tree), BINARY, name)
        ?: throw Exception("The file $name could not be made")

      try {
        // The document exists before its contents do; a failed write would otherwise leave it
        // empty.
        writeAll(r, made, bytes)
      } catch (e: Exception) {
        // Do not leave an empty stub behind to trip over later.
        try { DocumentsContract.deleteDocument(r, made) } catch (_: Exception) {}
        // The write error is the one rethrown; a failure to delete is swallowed so that it cannot
        // hide it.
        throw e
      }

      mapOf("uri" to made.toString(), "name" to (displayName(r, made) ?: name))
    }

    AsyncFunction("rename") { doc: String, name: String ->
      val r = resolver
      val uri = Uri.parse(doc)
      // A provider is allowed to hand back a new handle, and saying otherwise
      // leaves the caller holding one that no longer points anywhere.
      val renamed = DocumentsContract.renameDocument(r, uri, name) ?: uri
      // If the provider will not report the name, the one asked for is returned.
      mapOf("uri" to renamed.toString(), "name" to (displayName(r, renamed) ?: name))
    }

    AsyncFunction("remove") { doc: String ->
      try {
        DocumentsContract.deleteDocument(resolver, Uri.parse(doc))
      } catch (_: FileNotFoundException) {
        // A document already gone reports false instead of failing.
        false
      }
    }
  }

  private data class Child(val uri: Uri, val name: String, val size: Long, val modifiedAt: Long?, val directory: Boolean)

  private fun children(r: ContentResolver, dir: Uri): List<Child> {
    /**
     * The parent must be a document URI built under a tree, such as one childDirectory returns,
     * because its document id and tree are reused for every child URI.
     */
    val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
      dir, DocumentsContract.getDocumentId(dir)
    )
    val out = mutableListOf<Child>()
    r.query(childrenUri, COLUMNS, null, null, null)?.use { c ->
      while (c.moveToNext()) {
        // A row with no document id cannot be turned into a URI, so it is dropped instead of
        // listed.
        val id = c.getString(0) ?: continue
        out.add(
          Child(
            uri = DocumentsContract.buildDocumentUriUsingTree(dir, id),
            name = c.getString(1) ?: "",
            // Some providers give a null where the number should be.
            size = if (c.isNull(2)) 0L else c.getLong(2),
            modifiedAt = if (c.isNull(3) || c.getLong(3) <= 0L) null else c.getLong(3),
            directory = c.getString(4) == DocumentsContract.Document.MIME_TYPE_DIR
          )
        )
      }
    }
    ?: throw Exception("The folder cannot be read")
    return out
  }

  private fun writeAll(r: ContentResolver, doc: Uri, bytes: ByteArray) {
    val descriptor = r.openFileDescriptor(doc, "w")
      ?: throw Exception("The file could not be opened for writing")
    descriptor.use { pfd ->
      FileOutputStream(pfd.fileDescriptor).use { out ->
        out.write(bytes)
        out.flush()
        // flush clears the app's buffer, not the storage's.
        try { out.fd.sync() } catch (_: SyncFailedException) { /* no storage to wait for */ }
      }
    }
  }
}
