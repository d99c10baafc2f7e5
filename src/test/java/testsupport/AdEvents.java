package testsupport;

import com.beldedor.ads.adapter.AdEventListener;
import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.config.AdConfigItem;

import java.util.List;

/** Drives an ad adapter as a host does, writing down each event it hears. */
public final class AdEvents {

    private AdEvents() {
    }

    /** Sets the config and a listener that writes down every event, then loads. */
    public static <T extends BaseAdAdapter> T load(T ad, AdConfigItem config, final List<String> events) {
        ad.setConfig(config);
        ad.setAdListener(new AdEventListener() {
            public void onDisplayed() {
                events.add("displayed");
            }

            public void onClicked() {
                events.add("clicked");
            }

            public void onClosed() {
                events.add("closed");
            }
        });
        ad.load(new LoadCallback() {
            public void onLoaded() {
                events.add("loaded");
            }

            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }
        });
        return ad;
    }
}
