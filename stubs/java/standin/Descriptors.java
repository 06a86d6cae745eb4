/*
 * Part of the native stand-ins (CyvavoCore, Ovpn3Core): the descriptor number behind a Java
 * socket channel, which the engines hand to the app's socket protection as the native cores do.
 */
package standin;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.spi.AbstractSelectableChannel;

final class Descriptors {
    private Descriptors() {}

    static int of(AbstractSelectableChannel channel) throws Exception {
        Method getFD = channel.getClass().getMethod("getFD");
        getFD.setAccessible(true);
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(getFD.invoke(channel));
    }
}
