import static org.junit.Assert.assertTrue;

import com.beldedor.playablead.business.recommend.PlayableAdRecommender;
import com.beldedor.playablead.business.recommend.models.AdResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StubServer;
import testsupport.PlayableFiles;
import testsupport.Waits;

/**
 * The host app's part for the playable recommender: a stub server with a config naming two ads,
 * their own configs and zips; then a request for an ad of type 3, answered once an ad is ready.
 * Run: mvn -q test -Dtest=PlayableExample
 */
@RunWith(RobolectricTestRunner.class)
public class PlayableExample {

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("playable-example").toFile();
        new PlayableFiles(root).ad("p1", 1, 1, 3, 5).ad("p2", 3, 1, 1, 5).config(3600);
        StubServer server = StubServer.start(root);
        try {
            PlayableAdRecommender recommender = new PlayableAdRecommender(RuntimeEnvironment.getApplication(), "affkey1");
            AtomicReference<String> answer = new AtomicReference<>();
            recommender.requestAd("user1", 3, new PlayableAdRecommender.Listener() {
                public void onLoaded(AdResult result) {
                    answer.set("loaded: playable " + result.playableId + " for " + result.userId + " at "
                            + result.adModel.resourcePath + " " + Arrays.toString(new File(result.adModel.resourcePath).list()));
                }

                public void onFailed(AdResult result) {
                    answer.set("failed for " + result.userId);
                }
            });
            assertTrue(Waits.until(() -> answer.get() != null));
            System.out.println(answer.get());
            System.out.println("type 3 available now: " + recommender.hasAvailableAd(3));
            server.getRequests().forEach(r -> System.out.println("server got: " + r));
            recommender.release();
        } finally {
            server.stop();
        }
    }
}
