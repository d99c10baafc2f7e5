package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes what the recommender's server serves, under a StubServer root: the ads config, each
 * ad's own config (both Base64, as on the wire) and each ad's zip.
 */
public final class PlayableFiles {

    private final File root;
    private final StringBuilder ads = new StringBuilder();

    public PlayableFiles(File root) {
        this.root = root;
    }

    public static String zipUrl(String playableId) {
        return "http://api-global.example/res/" + playableId + ".zip";
    }

    /** The md5 of the ad's zip url: the name of the folder it is unzipped into. */
    public static String hashName(String playableId) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(zipUrl(playableId).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    private void write(String path, byte[] bytes) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] base64(String text) {
        return Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /** An ad of the config, with its own config (one playable of playableType) and a zip of index.html. */
    public PlayableFiles ad(String playableId, int adType, int playableType, int weight, int maxPlayTimes) throws Exception {
        String url = zipUrl(playableId);
        String hash = hashName(playableId);
        if (ads.length() > 0) ads.append(',');
        ads.append("{\"playableId\":\"").append(playableId).append("\",\"name\":\"").append(playableId)
                .append(".zip\",\"url\":\"").append(url).append("\",\"ext\":\"zip\",\"adType\":").append(adType)
                .append(",\"weight\":").append(weight).append(",\"maxPlayTimes\":").append(maxPlayTimes).append('}');
        write("api-global.example/video_ads/" + playableId, base64("{\"ads\":[{\"playableId\":\"" + playableId
                + "\",\"name\":\"" + playableId + "\",\"hashName\":\"" + hash + "\",\"adType\":" + playableType + "}]}"));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write(("<html><body>" + playableId + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
        write("api-global.example/res/" + playableId + ".zip", zip.toByteArray());
        return this;
    }

    /** The ads config naming the ads added so far. */
    public void config(int expireSeconds) throws Exception {
        write("api-global.example/hutui_ads", base64("{\"productId\":\"pp1\",\"channelId\":\"cc1\",\"expireSeconds\":"
                + expireSeconds + ",\"ads\":[" + ads + "]}"));
    }
}
