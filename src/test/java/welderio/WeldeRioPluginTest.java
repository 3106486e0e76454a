/*
 * Loads the plug-ins through ServiceLoader into a host context and checks that they add exactly
 * one import action, named Import from database.... It then runs that action twice and checks that
 * only one XMP Injector window is open.
 */
package welderio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ServiceLoader;

import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.datadosen.milenix.MileNixContext;
import se.datadosen.milenix.MileNixPlugin;
import se.datadosen.milenix.PluginContext;

class WeldeRioPluginTest {

    @Test
    void importActionOpensOneInjectorWindow(@TempDir File album) throws Exception {
        // The host starts JavaFX before it loads the plug-ins.
        View.onFx(() -> null);
        PluginContext context = new PluginContext(new MileNixContext(album));
        for (MileNixPlugin plugin : ServiceLoader.load(MileNixPlugin.class)) {
            plugin.init(context);
        }
        assertEquals(1, context.getImportActions().size());
        Action importAction = context.getImportActions().get(0);
        assertEquals("Import from database...", importAction.getValue(Action.NAME));

        // Each run happens on the Swing thread. The empty onFx call that follows waits until the
        // JavaFX work queued before it has run, so the window count sees both runs.
        for (int i = 0; i < 2; i++) {
            SwingUtilities.invokeAndWait(() -> importAction.actionPerformed(null));
            View.onFx(() -> null);
        }
        // Counts only stages titled XMP Injector, so other windows left open by earlier tests
        // don't affect the result.
        long windows = View.onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && "XMP Injector".equals(((Stage) w).getTitle()))
                .count());
        assertEquals(1, windows);
    }
}
