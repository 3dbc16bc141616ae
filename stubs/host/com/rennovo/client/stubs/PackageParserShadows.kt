// The host's part of reading and installing an APK under Robolectric, as a device's own package
// manager would: these shadows let the real framework parser (getPackageArchiveInfo) read the update
// APK's signature, and installAppSigner gives the installed app its signing certificate. They are
// named in src/test/resources/robolectric.properties. They are not part of the app.
package com.rennovo.client.stubs

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * android.util.apk.MemoryMappedFileDataSource maps the file with Os.mmap and wraps it in a
 * java.nio.DirectByteBuffer, which the JVM refuses; this reads the same range with positional reads.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    private lateinit var fd: FileDescriptor
    private var filePosition = 0L
    private var size = 0L

    companion object {
        /** The original asks Os.sysconf for the page size, which only its mmap needed. */
        @JvmStatic @Implementation
        fun __staticInitializer__() {}
    }

    @Implementation
    fun __constructor__(fd: FileDescriptor, position: Long, size: Long) {
        this.fd = fd
        this.filePosition = position
        this.size = size
    }

    @Implementation
    fun size(): Long = size

    /** Feeds [size] bytes from [offset] (relative to this source) to the digester, as the original does. */
    @Implementation
    @Throws(IOException::class)
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        // Not closed: closing the stream would close the caller's descriptor. Positional reads leave
        // the descriptor's own position alone.
        val channel = FileInputStream(fd).channel
        var at = filePosition + offset
        while (buffer.hasRemaining()) {
            val read = channel.read(buffer, at)
            if (read < 0) throw IOException("Unexpected end of file at $at")
            at += read
        }
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, digester.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer)
    }
}

/** Empty, so the real SigningInfo answers (Robolectric's own shadow loses the parser's signers). */
@Implements(SigningInfo::class, minSdk = 28)
class ShadowRealSigningInfo

/** Gives the installed app [certificateDer] as its signing certificate, as a device holds it. */
fun installAppSigner(context: Context, certificateDer: ByteArray) {
    val pm = context.packageManager
    // The installed package keeps its components: the FileProvider must stay resolvable.
    val flags = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_ACTIVITIES or
        PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    val info = pm.getPackageInfo(context.packageName, flags)
    info.signingInfo = SigningInfo(3, listOf(Signature(certificateDer)), null, null)
    shadowOf(pm).installPackage(info)
}
