/*
 * The app's start: Robolectric is its host here. It starts the stand-in site (stubs/) on
 * stubs/site, starts MainActivity as a launcher would, lets it run until the catalog has
 * arrived and prints the texts on the screen. Run it with `mvn test -Dtest=Launch`; it is no test.
 */
package bg.getfood.app;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        try (RecipeSite site = new RecipeSite(Path.of("stubs/site"))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Screen.waitFor(() -> !Screen.texts(activity.getWindow().getDecorView()).contains("Зареждане на рецепти…"));
            System.out.println();
            Screen.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
            System.out.println();
        }
    }
}
