package me.spin.trainerquests.webhook;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends one embed to a webhook URL through the same POST as the quest-posted events. */
public final class DiscordWebhookClient {

    private DiscordWebhookClient() {}

    /** "#00b894" or "00b894" gives the embed's integer colour; a null, blank or non-hex value gives fallback. */
    public static int colorFromHex(String hex, int fallback) {
        if (hex == null || hex.isBlank()) return fallback;
        try { return Integer.parseInt(hex.replace("#", ""), 16); }
        catch (Exception e) { return fallback; }
    }

    /**
     * Blank username, avatar and content are left out of the payload. A null or blank URL sends
     * nothing (sendWebhook returns at once).
     */
    public static void send(String url, String username, String avatarUrl, String content, Map<String, Object> embed) {
        Map<String, Object> payload = new LinkedHashMap<>();
        if (username != null && !username.isBlank()) payload.put("username", username);
        if (avatarUrl != null && !avatarUrl.isBlank()) payload.put("avatar_url", avatarUrl);
        if (content != null && !content.isBlank()) payload.put("content", content);
        payload.put("embeds", List.of(embed));
        WebhookEvents.sendWebhook(url, payload);
    }
}
