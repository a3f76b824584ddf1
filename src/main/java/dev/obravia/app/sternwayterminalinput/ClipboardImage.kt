package dev.obravia.app.sternwayterminalinput

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads an image off the clipboard and turns it into a file the app can send.
 *
 * The extension is taken from the bytes rather than the file's name.
 */
object ClipboardImage {
    // The largest image we will copy; checked as the bytes arrive.
    private const val MAX_BYTES: Long = 64L * 1024 * 1024
    // Bytes read to work out what a file is.
    private const val HEAD = 12

    private val IMG_SRC = Regex(
        """<img\b[^>]*\bsrc\s*=\s*["'](content://[^"']+)["']""",
        RegexOption.IGNORE_CASE,
    )
    private val ADDRESS = Regex("""^content://\S+$""")
    private val NAMED = Regex("""\.(png|jpe?g|gif|webp|heic|heif|avif|bmp)$""", RegexOption.IGNORE_CASE)

    // The extension the file takes, keyed by what its bytes are.
    private val EXTENSIONS = mapOf(
        "png" to ".png",
        "jpeg" to ".jpg",
        "gif" to ".gif",
        "webp" to ".webp",
        "heic" to ".heic",
        "avif" to ".avif",
        "bmp" to ".bmp",
    )
    private val KEPT = setOf(".png", ".jpg", ".gif", ".webp")

    // The brands a HEIC file can carry.
    private val HEIF_BRANDS =
        setOf("heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1", "heif")

    /**
     * Whatever image is on the clipboard, waiting briefly for window focus when
     * the clipboard reads empty.
     */
    fun find(context: Context, activity: Activity?): Found? {
        val clip = clip(context, activity) ?: return null
        return find(context, clip)
    }

    // Without window focus the clipboard can read as empty, so wait briefly for
    // focus and read it again.
    private fun clip(context: Context, activity: Activity?): ClipData? {
        val read = clip(context)
        // The wait happens only when the clip read empty, an activity was given and it lacks
        // focus; otherwise the first reading stands.
        if (read != null || activity == null || activity.hasWindowFocus()) return read
        // Fifteen waits of 60 ms come to about 900 ms, ending early once focus arrives; the
        // clipboard is read again after the wait either way.
        for (attempt in 1..15) { // about a second.
            // This blocks the calling thread, so it should not be called on the main thread.
            Thread.sleep(60)
            if (activity.hasWindowFocus()) break
        }
        return clip(context)
    }

    /** The clip as the system will let it be read, swallowing the errors it raises. */
    private fun clip(context: Context): ClipData? {
        val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return null
        // A clipboard that throws on reading is treated as one we cannot see.
        return try {
            manager.primaryClip
        } catch (e: RuntimeException) {
            null
        }
    }

    /** Where in a clip item an image address was found, and the address itself. */
    private class Address(val from: String, val uri: Uri)

    private fun addresses(item: ClipData.Item): List<Address> {
        val found = ArrayList<Address>()
        item.uri?.let { found += Address("uri", it) }
        try {
            // Reading an extra can throw on a parcel that will not unpack, so the intent's
            // addresses are skipped as a whole.
            item.intent?.let { intent ->
                intent.data?.let { found += Address("intent data", it) }
                (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
                    ?.let { found += Address("intent stream", it) }
            }
        } catch (e: RuntimeException) {
            // An intent that cannot be read offers no address.
        }
        item.htmlText?.let { html ->
            IMG_SRC.find(html)?.groupValues?.get(1)?.let { found += Address("html img", Uri.parse(it)) }
        }
        addressText(item)?.let { found += Address("text", Uri.parse(it)) }
        return found
    }

    // The item's text when it is a content address on its own and nothing else.
    private fun addressText(item: ClipData.Item): String? {
        val text = item.text?.toString()?.trim() ?: return null
        return text.takeIf { ADDRESS.matches(it) }
    }

    /**
     * The first content address in the clip that resolves to an image, with the
     * first non-blank text in the clip that is not itself an address.
     */
    private fun find(context: Context, clip: ClipData): Found? {
        val resolver = context.contentResolver
        var image: Pair<Uri, String>? = null
        var text: String? = null
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            // A text that is only a content address is the image's own address, not text to paste,
            // so it is not taken.
            if (text == null && !item.text.isNullOrBlank() && addressText(item) == null) {
                text = item.text.toString()
            }
            // Text is still gathered from later items after an image is chosen; only the image
            // search stops at the first match.
            if (image != null) continue
            for (address in addresses(item)) {
                // Only content addresses are looked up; file and other schemes are passed over
                // here.
                if (address.uri.scheme != "content") continue
                val mime = try {
                    imageType(resolver, address.uri, clip.description)
                } catch (e: RuntimeException) {
                    null
                } ?: continue
                image = address.uri to mime
                break
            }
        }
        return image?.let { (uri, mime) -> Found(uri, mime, text) }
    }

    // A provider can throw on these lookups; a failure counts as no answer.
    private fun ownType(resolver: ContentResolver, uri: Uri): String? =
        try {
            resolver.getType(uri)
        } catch (e: RuntimeException) {
            null
        }

    private fun streamTypes(resolver: ContentResolver, uri: Uri): Array<String>? =
        try {
            resolver.getStreamTypes(uri, "image/*")
        } catch (e: RuntimeException) {
            null
        }

    private fun describedImage(description: ClipDescription?): String? {
        if (description == null || !description.hasMimeType("image/*")) return null
        return (0 until description.mimeTypeCount)
            .map { description.getMimeType(it) }
            .firstOrNull { it.startsWith("image/") }
            ?.lowercase()
    }

    private fun name(resolver: ContentResolver, uri: Uri): String? {
        val queried = try {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst() && c.columnCount > 0) c.getString(0) else null
            }
        } catch (e: RuntimeException) {
            null
        }
        // With no display name from the provider, the last path segment stands in, which may carry
        // no extension.
        return queried ?: uri.lastPathSegment
    }

    private fun namedImage(resolver: ContentResolver, uri: Uri): String? {
        val type = NAMED.find(name(resolver, uri) ?: return null)
            ?.groupValues?.get(1)?.lowercase() ?: return null
        // Extensions map to MIME subtypes, so "jpg" becomes "image/jpeg"; "jpeg", "png" and the
        // rest are used as found.
        return "image/${if (type == "jpg") "jpeg" else type}"
    }

    // What type of image the address holds, or null; each source is tried in turn.
    private fun imageType(
        resolver: ContentResolver,
        uri: Uri,
        description: ClipDescription?,
    ): String? {
        ownType(resolver, uri)?.let { if (it.startsWith("image/")) return it.lowercase() }
        streamTypes(resolver, uri)?.firstOrNull()?.let { return it.lowercase() }
        // The clip's description covers the whole clip rather than this address, so it comes after
        // the provider's own answers.
        describedImage(description)?.let { return it }
        namedImage(resolver, uri)?.let { return it }
        // Last, look at the bytes themselves.
        val kind = try {
            // The bytes are read only when every lookup has failed, since opening a stream is the
            // costliest step.
            open(resolver, uri).use { streamIn -> kind(head(streamIn)) }
        } catch (e: IOException) {
            null
        } ?: return null
        return "image/$kind"
    }

    /**
     * A single read may return fewer bytes than asked, so reading continues until HEAD bytes
     * arrive or the stream ends. A short file gives a shorter array, never padding.
     */
    private fun head(streamIn: InputStream): ByteArray {
        val buffer = ByteArray(HEAD)
        var read = 0
        while (read < buffer.size) {
            val n = streamIn.read(buffer, read, buffer.size - read)
            if (n < 0) break
            read += n
        }
        return buffer.copyOf(read)
    }

    private fun kindHas(bytes: ByteArray, offset: Int, vararg values: Int): Boolean {
        // Too few bytes to hold the signature means no match rather than an index error.
        if (bytes.size < offset + values.size) return false
        return values.indices.all { bytes[offset + it] == values[it].toByte() }
    }

    private fun kindWord(bytes: ByteArray, offset: Int): String {
        // An empty string never equals a four-letter tag, so a short head fails every word check.
        if (bytes.size < offset + 4) return ""
        // ISO-8859-1 maps each byte to one character, so the four bytes compare as they stand
        // whatever their values.
        return String(bytes, offset, 4, Charsets.ISO_8859_1)
    }

    /** What these bytes are, by their signature, when they are an image format we name. */
    internal fun kind(head: ByteArray): String? {
        if (kindHas(head, 0, 0x89, 0x50, 0x4E, 0x47)) return "png"
        if (kindHas(head, 0, 0xFF, 0xD8, 0xFF)) return "jpeg"
        if (kindWord(head, 0) == "GIF8") return "gif"
        if (kindWord(head, 0) == "RIFF" && kindWord(head, 8) == "WEBP") return "webp"
        // Both checks look for "ftyp" at offset 4 with the brand at offset 8; a brand in
        // HEIF_BRANDS wins before the AVIF brands are checked.
        if (kindWord(head, 4) == "ftyp" && kindWord(head, 8) in HEIF_BRANDS) return "heic"
        if (kindWord(head, 4) == "ftyp" && (kindWord(head, 8) == "avif" || kindWord(head, 8) == "avis")) {
            return "avif"
        }
        // The two-byte BMP mark is tested last because it is the weakest signature and could match
        // the start of other data.
        if (kindHas(head, 0, 0x42, 0x4D)) return "bmp"
        return null
    }

    /** Reads and stores what is on the clipboard, or null when there is no image on it. */
    fun read(context: Context, activity: Activity?): Map<String, Any?>? {
        val found = find(context, activity) ?: return null
        return store(context, found.uri, found.mime)
    }

    /**
     * Copies the image at [uri] into the app's cache and returns its path,
     * extension and size.
     */
    fun store(context: Context, uri: Uri, mime: String?): Map<String, Any?> {
        val dir = File(context.cacheDir, "clipboard-image")
        // Each call clears the folder first, so only the latest stored image exists and an earlier
        // path stops being valid.
        dir.deleteRecursively()
        dir.mkdirs()
        val raw = File(dir, "image.bin")

        val resolver = context.contentResolver
        open(resolver, uri).use { streamIn -> copy(streamIn, raw) }

        // Name the file for what its bytes are. PNG, JPEG, GIF and WebP are kept
        // as they are; anything else that decodes is redrawn as a JPEG, or as a
        // PNG when it has alpha.
        val extension = FileInputStream(raw).use { streamIn -> kind(head(streamIn)) }
            ?.let { EXTENSIONS[it] }
        // Only these four formats are moved into place untouched; HEIC, AVIF and BMP fall through
        // to a decode so the file that goes out is one a receiver can open.
        if (extension != null && extension in KEPT) {
            val kept = File(dir, "image$extension")
            raw.renameTo(kept)
            return stored(kept, extension)
        }

        // An image too large to hold in memory surfaces as OutOfMemoryError, which is treated like
        // any other failed decode.
        val bitmap = try {
            BitmapFactory.decodeFile(raw.absolutePath)
        } catch (e: OutOfMemoryError) {
            null
        }
        if (bitmap != null) {
            val alpha = bitmap.hasAlpha()
            val drawn = File(dir, if (alpha) "image.png" else "image.jpg")
            FileOutputStream(drawn).use { streamOut ->
                bitmap.compress(
                    if (alpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    if (alpha) 100 else 92,
                    streamOut,
                )
            }
            // The pixels are freed as soon as they are compressed, since nothing else holds this
            // bitmap.
            bitmap.recycle()
            raw.delete()
            return stored(drawn, if (alpha) ".png" else ".jpg")
        }

        // Reached only when the decode failed. A known but undecodable kind (HEIC, AVIF or BMP) is
        // still kept under its own extension; bytes of no known kind are refused.
        if (extension == null) {
            raw.delete()
            throw IOException("That is not an image this app can read (${mime ?: "no type given"}).")
        }
        val kept = File(dir, "image$extension")
        raw.renameTo(kept)
        return stored(kept, extension)
    }

    /**
     * The size goes out as a Double, so readers of the map should expect a floating number.
     */
    private fun stored(file: File, extension: String): Map<String, Any?> =
        mapOf("path" to file.absolutePath, "extension" to extension, "size" to file.length().toDouble())

    /**
     * Opens the image, as a typed image stream when the provider offers one and
     * as a plain stream otherwise.
     */
    private fun open(resolver: ContentResolver, uri: Uri): InputStream {
        try {
            // A typed open can convert the content to an image for providers that hold it in
            // another form; the plain stream is the fallback.
            val afd = resolver.openTypedAssetFileDescriptor(uri, "image/*", null)
            val opened = afd?.createInputStream()
            if (opened != null) return opened
        } catch (_: FileNotFoundException) {
            // Fall back to the plain stream below.
        } catch (_: RuntimeException) {
            // A provider that answers no typed asset.
        }
        return resolver.openInputStream(uri)
            ?: throw IOException("The image could not be opened.")
    }

    private fun copy(streamIn: InputStream, to: File) {
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        FileOutputStream(to).use { streamOut ->
            while (true) {
                val count = streamIn.read(buffer)
                if (count < 0) break
                total += count
                // The limit is checked before the write, so no more than MAX_BYTES ever reaches
                // the disk, and the partial file is removed before the error leaves.
                if (total > MAX_BYTES) {
                    // The stream is closed before the delete so the file is no longer held open
                    // when it is removed.
                    streamOut.close()
                    to.delete()
                    throw IOException("The image is too large to send.")
                }
                streamOut.write(buffer, 0, count)
            }
        }
    }

    // The scheme and authority of a URI without its path, so reports leave out
    // the names inside it.
    private fun place(uri: Uri): String =
        "${uri.scheme ?: "?"}://${uri.authority ?: ""}"

    /**
     * A URI found in an error message is cut to scheme and authority, keeping only the first
     * segment, so no path reaches the report.
     */
    private val IN_MESSAGE = Regex("""\b(content|file)://([^/\s]*)\S*""")

    private fun said(e: Throwable): String =
        "${e.javaClass.simpleName}: ${IN_MESSAGE.replace(e.message.orEmpty(), "$1://$2/…")}"

    /**
     * What the clipboard currently holds, in human-readable form, and how the
     * reader classifies it, for pasting into a bug report.
     */
    fun report(context: Context, activity: Activity?): String {
        val out = ArrayList<String>()
        out += "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT}), " +
            "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}"
        out += "window focus: ${activity?.hasWindowFocus() ?: "no activity"}"
        val clip = clip(context, activity)
        if (clip == null) {
            out += "clip: none (nothing was copied, or the clipboard could not be read)"
            return out.joinToString("\n")
        }
        val description = clip.description
        val mimes = (0 until (description?.mimeTypeCount ?: 0))
            .map { description?.getMimeType(it) ?: "" }
        out += "clip: ${clip.itemCount} item(s)"
        out += "described as: ${if (mimes.isEmpty()) "nothing" else mimes.joinToString(", ")}"
        // The label is cut to 40 characters so a long label cannot crowd the report.
        out += "label: ${description?.label?.toString()?.take(40)?.let { "\"$it\"" } ?: "none"}"
        val resolver = context.contentResolver
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            val parts = ArrayList<String>()
            parts += item.text?.let {
                "text of ${it.length} characters" +
                    if (addressText(item) != null) " (an address)" else ""
            } ?: "no text"
            item.htmlText?.let { parts += "HTML of ${it.length} characters" }
            parts += if (item.uri != null) "a URI" else "no URI"
            parts += if (item.intent != null) "an intent" else "no intent"
            out += "item ${index + 1}: ${parts.joinToString(", ")}"
            for (address in addresses(item)) {
                val uri = address.uri
                out += "  address (${address.from}): ${place(uri)}"
                if (uri.scheme != "content") continue
                // Each of these can raise as well as refuse; a raise is quoted
                // in the report rather than ending it.
                val gotType = try {
                    resolver.getType(uri) ?: "null"
                } catch (e: RuntimeException) {
                    said(e)
                }
                out += "    getType: $gotType"
                val gotStreams = try {
                    resolver.getStreamTypes(uri, "image/*")?.joinToString(", ") ?: "null"
                } catch (e: RuntimeException) {
                    said(e)
                }
                out += "    getStreamTypes(image/*): $gotStreams"
                out += "    name ends like an image's: ${name(resolver, uri)?.let { NAMED.find(it)?.value ?: "no" } ?: "no name"}"
                val typed = try {
                    resolver.openTypedAssetFileDescriptor(uri, "image/*", null)?.use {
                        "opened, ${it.length} bytes"
                    } ?: "null"
                } catch (e: Exception) {
                    said(e)
                }
                out += "    typed stream (image/*): $typed"
                val head = try {
                    val bytes = resolver.openInputStream(uri)?.use { head(it) }
                        ?: throw IOException("null stream")
                    val hex = bytes.joinToString(" ") { "%02x".format(it) }
                    "opened; first bytes $hex; looks like ${kind(bytes) ?: "no image"}"
                } catch (e: Exception) {
                    said(e)
                }
                out += "    stream: $head"
            }
        }
        // The reading a paste would make.
        val found = try {
            find(context, clip)
        } catch (e: RuntimeException) {
            out += "reading it failed: ${said(e)}"
            null
        }
        out += "the app's reading: " + (
            found?.let {
                "an image (${it.mime}) from ${place(it.uri)}" +
                    (it.text?.let { text -> ", beside text of ${text.length} characters: Paste pastes the text" }
                        ?: ": Paste sends it")
            } ?: "no image"
            )
        return out.joinToString("\n")
    }

    /** An image address on the clipboard, its type, and the clip's text, if any. */
    class Found(val uri: Uri, val mime: String, val text: String?)
}
