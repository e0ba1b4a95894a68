package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * A forum module: its settings from the module's JSON, the server's config and info once
 * loaded, the forum tree and the signed-in session.
 */
public class ForumModule {
    public long moduleId;
    /** From the module's JSON: BaseUrl, AuthUrl, TempCode, Code, UserName, Password. */
    public Map<String, String> settings;
    public Map<String, Object> config;
    public Map<String, Object> forumInfo;
    public List<ForumEntry> forums;
    /** The signed-in user's fields as the server returned them; null while signed out. */
    public Map<String, Object> session;

    public boolean isSignedIn() {
        return session != null;
    }

    public boolean canGuestSearch() {
        return config != null && "1".equals(String.valueOf(config.get("guest_search")));
    }

    public boolean isAccessRestricted() {
        return config != null && "1".equals(String.valueOf(config.get("restricted")));
    }

    public boolean isUnreadSupported() {
        return config != null && "1".equals(String.valueOf(config.get("unread")));
    }
}
