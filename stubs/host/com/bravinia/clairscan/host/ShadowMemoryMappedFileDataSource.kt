package com.bravinia.clairscan.host

import java.io.EOFException
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * Host stand-in for the platform's memory-mapped file reader behind APK signature checks
 * (android.util.apk.MemoryMappedFileDataSource, used by PackageManager.getPackageArchiveInfo): it
 * wraps mmap'ed memory in a java.nio.DirectByteBuffer, a class the host JVM does not let it reach.
 * A Robolectric shadow, registered in robolectric.properties: the same bytes of the file are read
 * with a positional read and handed to the digester.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    @RealObject private lateinit var source: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(source, "mFd")
        val start = ReflectionHelpers.getField<Long>(source, "mFilePosition") + offset
        // The whole range is copied into one heap buffer of size bytes, whereas the platform hands
        // the digester a buffer over memory mapped from the file.
        val buffer = ByteBuffer.allocate(size)
        // A stream made from a descriptor does not close it; the verifier closes the file itself.
        val channel = FileInputStream(fd).channel
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        }
        buffer.flip()
        Class.forName("android.util.apk.DataDigester", false, source.javaClass.classLoader)
            .getMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }
            .invoke(digester, buffer)
    }
}
