// Stand-in for the video encoder behind MediaRecorder (a device, not rebuilt): once started it
// writes to its file at the configured bit rate (sparsely, so large files cost no disk), keeps the
// recorded length in the header that Decoder reads, and reports when the file approaches and
// reaches its size cap.
package headunit;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Recorder extends ShadowMediaRecorder {
    static final byte[] HEADER = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'a', 'v', 'c', '1'};
    @RealObject private MediaRecorder recorder;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private long size, startedAt;
    private boolean approaching;
    private final Runnable write = new Runnable() {
        @Override
        public void run() {
            long cap = getMaxFileSize();
            size = Math.min(cap > 0 ? cap : Long.MAX_VALUE, size + getVideoEncodingBitRate() / 16);
            try {
                FileChannel file = channel();
                file.write(ByteBuffer.wrap(new byte[]{0}), size - 1);
                file.write(ByteBuffer.allocate(8).putLong(0, android.os.SystemClock.uptimeMillis() - startedAt), HEADER.length);
            } catch (Exception error) {
                if (getErrorListener() != null) getErrorListener().onError(recorder, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
                return;
            }
            MediaRecorder.OnInfoListener listener = getInfoListener();
            if (cap > 0 && size >= cap) {
                if (listener != null) listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, 0);
                return;
            }
            if (cap > 0 && !approaching && size >= cap * 9 / 10) {
                approaching = true;
                if (listener != null) listener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_APPROACHING, 0);
            }
            clock.postDelayed(this, 500);
        }
    };

    /** The descriptor belongs to the app, so the channel over it is never closed here. */
    private FileChannel channel() { return new FileOutputStream(getOutputFileDescriptor()).getChannel(); }

    @Implementation
    @Override
    protected void start() {
        super.start();
        try {
            channel().write(ByteBuffer.wrap(HEADER), 0);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        size = HEADER.length + 8;
        startedAt = android.os.SystemClock.uptimeMillis();
        clock.postDelayed(write, 500);
    }

    @Implementation
    @Override
    protected void stop() {
        clock.removeCallbacks(write);
        super.stop();
    }

    @Implementation
    @Override
    protected void release() {
        clock.removeCallbacks(write);
        super.release();
    }
}
