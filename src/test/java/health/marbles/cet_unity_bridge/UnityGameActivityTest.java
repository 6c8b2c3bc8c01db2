/*
 * Drives UnityGameActivity alone, with no service created: launch and new-intent extras must set
 * orientation, title and engine commands, and destroying an older activity must not detach a newer
 * one's engine.
 */
package health.marbles.cet_unity_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import engine.EngineHandle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityGameActivityTest {

    @Test
    public void hostsEngineWithLaunchExtras() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), UnityGameActivity.class)
                .putExtra("cet.orientation", "landscape")
                .putExtra("cet.displayName", "Marbles")
                .putExtra("payload", "{\"name\":\"load_game\"}");
        // setup runs onCreate, which applies the landscape and title extras and sends load_game.
        ActivityController<UnityGameActivity> game = Robolectric.buildActivity(UnityGameActivity.class, launch).setup();
        UnityGameActivity activity = game.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("Marbles", activity.getTitle().toString());

        game.newIntent(new Intent().putExtra("cet.orientation", "portrait").putExtra("payload", "{\"name\":\"pause\"}"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // An intent with no payload sends nothing, and the unknown "sideways" leaves portrait in
        // place.
        game.newIntent(new Intent().putExtra("cet.orientation", "sideways"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(List.of("load_game", "pause"), CetUnityBridgeServiceTest.engineCommandNames());

        // A newer game activity's engine stays attached when the older one is destroyed.
        ActivityController<UnityGameActivity> newer = Robolectric.buildActivity(UnityGameActivity.class).setup();
        EngineHandle newerEngine = CetUnityBridgeService.Companion.getEngineHandle();
        // The older activity's onDestroy sees a handle that is not its own and leaves it.
        game.destroy();
        assertSame(newerEngine, CetUnityBridgeService.Companion.getEngineHandle());
        newer.destroy();
        // Only the activity whose engine is registered clears it, ending at null.
        assertNull(CetUnityBridgeService.Companion.getEngineHandle());
    }
}
