package jp.co.cyberagent.nativestudio.unity.line;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.brasaza.unityamebame.UnityHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityHost.BrowserWebView.class)
public class LINETest {

    @Rule
    public final UnityHost host = new UnityHost();

    @Test
    public void sharesTextAndImagesThroughLine() throws Exception {
        host.run("LINE.isLineInstalled []");
        assertEquals("RETURN false", host.last("RETURN"));
        // Installing the package through the host flips isLineInstalled to true.
        host.run("!install jp.naver.line.android");
        host.run("LINE.isLineInstalled []");
        assertEquals("RETURN true", host.last("RETURN"));
        host.run("LINE.shareText [\"hello world\"]");
        // The space is encoded as %20, not as "+".
        assertTrue(host.last("START").startsWith("START line://msg/text/hello%20world#"));
        host.run("LINE.shareTextWithInstall [\"hi\"]");
        // The with-install variant uses the web URL form, with the text after "?".
        assertTrue(host.last("START").startsWith("START http://line.me/R/msg/text/?hi#"));
        host.run("LINE.shareImage [\"/sdcard/a.png\"]");
        // The image path is appended as given, so an absolute path produces a double slash.
        assertTrue(host.last("START").startsWith("START line://msg/image//sdcard/a.png#"));

        File png = File.createTempFile("share", ".png");
        // The bytes begin like a PNG signature and are compared byte for byte after the copy.
        byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', 1, 2 };
        Files.write(png.toPath(), bytes);
        host.run("LINE.shareImageData [\"" + png + "\",\"png\"]");
        // The copied file's name is the base image name plus the extension argument.
        File shared = RuntimeEnvironment.getApplication().getFileStreamPath(LINE.getBaseImageFileName() + ".png");
        assertEquals("RETURN true", host.last("RETURN"));
        assertTrue(host.last("START").startsWith("START line://msg/image/" + shared.getCanonicalPath() + "#"));
        assertArrayEquals(bytes, Files.readAllBytes(shared.toPath()));
        // The copy must be readable by other apps so that LINE can open the shared path.
        assertTrue(Files.getPosixFilePermissions(shared.toPath()).contains(PosixFilePermission.OTHERS_READ));
        png.delete();
    }

    @Test
    public void encodesSpacesAsPercent20AndRefusesEmptyText() throws Exception {
        host.run("LINE.shareText [\"a b+c&d\"]");
        // "+" and "&" are percent-encoded as well, so they are not taken as URL syntax.
        assertTrue(host.last("START").startsWith("START line://msg/text/a%20b%2Bc%26d#"));
        String started = host.last("START");
        // Empty text returns false and starts nothing, so the last START line is unchanged.
        host.run("LINE.shareTextWithInstall [\"\"]");
        assertEquals("RETURN false", host.last("RETURN"));
        assertEquals(started, host.last("START"));
    }
}
