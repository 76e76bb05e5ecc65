// Stand-in for ParcelFileDescriptor.dup(FileDescriptor): Robolectric's copies the file's bytes into a new file
// whose descriptor number cannot be read (getFd() fails), so the VPN interface from establish() could not be
// handed to the core. Here the dup opens the same file again (found through /proc/self/fd), a real descriptor.
// Java, not Kotlin: Kotlin cannot declare a static that hides the superclass's static dup.
package stubs.android;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/** Keeps Robolectric's ParcelFileDescriptor shadow and replaces the static dup. */
@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorDup extends ShadowParcelFileDescriptor {
    /** A new read-write descriptor of the file that {@code fd} is open on. */
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        int number = ReflectionHelpers.<Integer>getField(fd, "fd");
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number).getCanonicalFile(), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
