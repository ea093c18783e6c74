/*
 * Reads one command a line and maps it to a TvBox call. After each command it prints the screen
 * description and saves a screenshot. Blank lines and lines starting with # are skipped without
 * output, and an unknown word prints the usage but no screen.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * TV STAND-IN session: starts the stub backend, powers on the TV and reads remote keys from
 * standard input, one a line: up, down, left, right, ok, back, menu, `wait N`, and
 * `start ACTIVITY [key=value ...]` (what `am start` does). After each line it prints the screen
 * and writes a PNG under target/screens/. Run through TvMain (stubs/tv), not by Surefire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvSession {

    @Test
    public void run() throws Exception {
        StubBackend backend = StubBackend.fromProject();
        String base = backend.start(Integer.getInteger("stub.port", 0));
        String androidId = System.getProperty("tv.androidId", "5f3c2a9e8b7d6c41");
        System.out.println("stub server: " + base + "   (phone: GET " + base
                + "/stub/bind?equipmentCode=" + androidId + "; admin: POST " + base
                + "/stub/admin?equipmentCode=" + androidId + "; state: GET " + base + "/stub/state)");
        System.out.println("android id: " + androidId);
        TvBox tv = new TvBox(androidId);
        // The TV's "install unknown apps" setting for this app: off, as on a new TV.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(Boolean.getBoolean("tv.installUnknownApps"));
        File screens = new File("target/screens");
        tv.launch();
        show(tv, screens);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "up": tv.key(KeyEvent.KEYCODE_DPAD_UP); break;
                case "down": tv.key(KeyEvent.KEYCODE_DPAD_DOWN); break;
                case "left": tv.key(KeyEvent.KEYCODE_DPAD_LEFT); break;
                case "right": tv.key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
                case "ok": tv.key(KeyEvent.KEYCODE_DPAD_CENTER); break;
                case "back": tv.key(KeyEvent.KEYCODE_BACK); break;
                case "menu": tv.key(KeyEvent.KEYCODE_MENU); break;
                case "wait": tv.waitSeconds(words.length > 1 ? Double.parseDouble(words[1]) : 1); break;
                case "start": tv.start(startIntent(words)); break;
                default:
                    System.out.println("unknown: " + words[0]
                            + " (up down left right ok back menu | wait N | start ACTIVITY [key=value ...])");
                    continue;
            }
            show(tv, screens);
        }
        backend.shutdown();
    }

    /** Extras: digits are longs, true/false booleans, anything else a string. */
    private static Intent startIntent(String[] words) throws ClassNotFoundException {
        // Unlike am start, which takes a component with -n and typed extras such as --es or --ei,
        // this takes a bare class name. A name without a dot is taken from the app's package, and
        // each extra's type is guessed from its value.
        String name = words[1].contains(".") ? words[1] : "com.peldero.gxmtv." + words[1];
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            if (value.matches("-?\\d+")) {
                intent.putExtra(pair[0], Long.parseLong(value));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(pair[0], Boolean.parseBoolean(value));
            } else {
                intent.putExtra(pair[0], value);
            }
        }
        return intent;
    }

    private static void show(TvBox tv, File screens) throws Exception {
        System.out.println(tv.describe());
        File png = tv.screenshot(screens);
        if (png != null) {
            System.out.println("  png: " + png.getPath());
        }
        System.out.flush();
    }
}
