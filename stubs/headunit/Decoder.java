// Stand-in for the video decoder behind MediaPlayer (a device, not rebuilt): a clip is playable
// when it starts with the header Recorder writes, and lasts as long as that header says.
package headunit;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public final class Decoder {
    private Decoder() {}

    public static void install() {
        // The player's data source is named after what the file holds, read without moving it.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                FileChannel file = new FileInputStream(fd).getChannel();
                ByteBuffer header = ByteBuffer.allocate(Recorder.HEADER.length + 8);
                file.read(header, offset);
                // Only these header bytes decide whether a clip plays and how long it lasts,
                // whereas a real decoder parses the media itself.
                return Arrays.equals(Arrays.copyOf(header.array(), Recorder.HEADER.length), Recorder.HEADER)
                        ? "clip:" + header.getLong(Recorder.HEADER.length) : "unknown";
            } catch (Exception error) {
                return "unreadable";
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String name = ReflectionHelpers.getField(source, "dataSource");
            return name.startsWith("clip:") ? new ShadowMediaPlayer.MediaInfo((int) Long.parseLong(name.substring(5)), 0) : null;
        });
    }
}
