package makerpush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the phone makers' push services (SDKs and servers), which can't be had here: one for all five.
 */
public class MakerPushService {
    private static final Map<String, String> regIds = new HashMap<>();
    private static final Map<String, List<String>> topics = new HashMap<>();
    private static final Set<String> unsupported = new HashSet<>();

    public static synchronized boolean isSupported(String maker) {
        return !unsupported.contains(maker);
    }

    public static synchronized void setSupported(String maker, boolean supported) {
        if (supported) {
            unsupported.remove(maker);
        } else {
            unsupported.add(maker);
        }
    }

    public static synchronized String register(String maker, String appId, String appKey) {
        return regIds.computeIfAbsent(maker + "/" + appId + "/" + appKey, key -> UUID.randomUUID().toString());
    }

    public static synchronized void subscribe(String maker, String topic) {
        getTopics(maker).add(topic);
    }

    public static synchronized List<String> getTopics(String maker) {
        return topics.computeIfAbsent(maker, key -> new ArrayList<>());
    }
}
