package com.renletec.s_client

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetAddress

/**
 * Host stand-in for Robolectric: its JVM lacks Android's InetAddress.parseNumericAddress, which
 * the framework's String overloads of VpnService.Builder use, and it has no TUN device. The
 * String overloads go to the InetAddress ones and establish hands back one end of a pipe. The app
 * filters ask the host's package manager, as the framework's ask the system's, and throw
 * NameNotFoundException for a package that is not installed.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = real.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = real.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = known(packageName)

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = known(packageName)

    private fun known(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { ends.add(it[1]); it[0] }

    companion object {
        /** The far ends of the tunnels handed out, held open as the device would hold its TUN. */
        val ends = ArrayList<ParcelFileDescriptor>()
    }
}

/**
 * Host stand-in for Robolectric: VpnService.protect(int) reaches a system call that the host has
 * not. Here every open descriptor counts as protected, as on a device with no other VPN rules.
 */
@Implements(VpnService::class)
class ShadowVpnProtect : ShadowVpnService() {
    @Implementation
    fun protect(fd: Int): Boolean = java.io.File("/proc/self/fd/$fd").exists()
}

/**
 * Host stand-in for Robolectric: ParcelFileDescriptor.detachFd uses Android's own FileDescriptor
 * members, which the host JVM has not. It hands out the descriptor number and leaves it open.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowDetachableParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @Implementation
    fun detachFd(): Int = getFd()
}
