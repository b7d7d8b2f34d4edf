/*
 * Tests MrpJsBridge under Robolectric in four areas: saving and listing files under the fs folder
 * of vmrpLocalDir, the mrc_ socket calls run against real loopback peers, the limit on socket
 * descriptors, and the release of MediaPlayer instances held in the bridge's sounds map. The
 * socket tests poll mrc_recv_len or mrc_getSocketState with a five-second deadline because the
 * peers run on their own threads. JUnit builds a new instance for each test, so each test gets its
 * own bridge.
 */
package app.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dallevan.vmrp.XlVmrpActivity;

@RunWith(RobolectricTestRunner.class)
public class MrpJsBridgeTest {
    private final MrpJsBridge bridge = new MrpJsBridge(RuntimeEnvironment.getApplication());

    @Test
    public void savedFilesAreListedUnderTheEmulatorFileSystem() throws Exception {
        // This file is written straight to disk, not through the bridge, so the listing has to
        // report files it did not save itself, including ones in subfolders, as paths relative to
        // mythroad.
        File game = new File(XlVmrpActivity.vmrpLocalDir, "fs/mythroad/game/data.bin");
        game.getParentFile().mkdirs();
        Files.write(game.toPath(), new byte[]{1});
        assertTrue(bridge.saveFileToMythroad("save.dat", Base64.encodeToString("hi".getBytes(), Base64.NO_WRAP)));

        // getFileList answers with one relative path per line, which split("\n") turns back into
        // entries.
        List<String> listed = Arrays.asList(bridge.getFileList("mythroad").split("\n"));
        assertTrue(listed.toString(), listed.contains("game/data.bin") && listed.contains("save.dat"));
        assertEquals("hi", new String(Files.readAllBytes(new File(XlVmrpActivity.vmrpLocalDir, "fs/mythroad/save.dat").toPath())));
        // nothing outside the emulator's fs
        assertEquals("", bridge.getFileList("../.."));
    }

    @Test
    public void socketTalksToAnEchoServerAndIsFreedOnClose() throws Exception {
        // Port 0 lets the system pick a free port, and the backlog of one is enough for the single
        // client.
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    byte[] buf = new byte[5];
                    int n = in.readNBytes(buf, 0, 5);
                    out.write(buf, 0, n);
                    out.flush();
                    // This blocking read holds the server side open until the client closes, so
                    // the test sees buffered data and not an end of stream.
                    in.read();
                } catch (Exception ignored) {
                }
            });
            echoThread.start();
            int fd = bridge.mrc_socket(0, 0);
            assertEquals(2, bridge.mrc_connect(fd, 0x7f000001, echo.getLocalPort(), 0));
            assertEquals(5, bridge.mrc_send(fd, Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP), 5));
            // The echo arrives on another thread, so the test polls every 10 ms for up to 5 s
            // until all five bytes are buffered.
            for (long end = System.currentTimeMillis() + 5000; bridge.mrc_recv_len(fd) < 5 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            assertEquals("hello", new String(Base64.decode(bridge.mrc_recv(fd, 5), Base64.NO_WRAP)));
            // Once all 5 of the 5 buffered bytes are read, the length is 0, not -1, because the
            // peer is still connected.
            assertEquals(0, bridge.mrc_recv_len(fd));

            bridge.mrc_closeSocket(fd);
            // Closing frees the descriptor: its state reads -1, and the next mrc_socket hands back
            // the same number.
            assertEquals(-1, bridge.mrc_getSocketState(fd));
            assertEquals(fd, bridge.mrc_socket(0, 0));
            echoThread.join(5000);
        }
    }

    @Test
    public void aPeerThatClosesEndsTheSocketOnceItsDataIsRead() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The peer writes three bytes and then closes at once when the try block ends.
                    s.getOutputStream().write("bye".getBytes());
                } catch (Exception ignored) {
                }
            });
            peer.start();
            int fd = bridge.mrc_socket(0, 0);
            bridge.mrc_connect(fd, 0x7f000001, server.getLocalPort(), 0);
            for (long end = System.currentTimeMillis() + 5000; bridge.mrc_getSocketState(fd) != -1 && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
            }
            assertEquals(-1, bridge.mrc_getSocketState(fd));
            // The socket already reads -1, yet its three buffered bytes can still be read.
            assertEquals(3, bridge.mrc_recv_len(fd));
            assertEquals("bye", new String(Base64.decode(bridge.mrc_recv(fd, 3), Base64.NO_WRAP)));
            // After the data is drained, a closed socket reports -1. An open, empty one reports 0
            // instead.
            assertEquals(-1, bridge.mrc_recv_len(fd));
            peer.join(5000);
        }
    }

    @Test
    public void socketDescriptorsAreNotHandedOutTwice() {
        Set<Integer> fds = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            // All 100 calls must return distinct descriptors. The 101st call gets -1.
            assertTrue(fds.add(bridge.mrc_socket(0, 0)));
        }
        assertEquals(-1, bridge.mrc_socket(0, 0));
    }

    @Test
    public void soundsAreReleasedWhenReplacedOrStopped() {
        // Every data source gets an empty MediaInfo so the shadow players accept the raw bytes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        String data = Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        bridge.playSound(3, data, 0, 1);
        MediaPlayer first = bridge.sounds.get(3);
        // Playing again on key 3 must release the earlier player, which ShadowMediaPlayer shows as
        // state END.
        bridge.playSound(3, data, 0, 1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        MediaPlayer single = bridge.sounds.get(3);
        bridge.stopSound(3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(single).getState());

        bridge.playSound(3, data, 0, 1);
        bridge.playSound(7, data, 0, 0);
        // The players are copied out first so the assertions still reach them whatever
        // stopAllSound does to the map.
        List<MediaPlayer> playing = new ArrayList<>(bridge.sounds.values());
        bridge.stopAllSound();
        assertEquals(2, playing.size());
        for (MediaPlayer mp : playing) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        }
    }
}
