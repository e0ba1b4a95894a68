package app.core.api;

import app.core.data.forum.ForumModule;

/**
 * The forum's addresses, from the module's settings.
 */
public class ForumHelper {
    public String getBaseUrl(ForumModule forum) {
        return forum.settings.get("BaseUrl");
    }

    public String getAuthUrl(ForumModule forum) {
        return forum.settings.get("AuthUrl");
    }
}
