package app.core.api;

import app.core.data.forum.ForumModule;

/**
 * The codes the app sends with its requests, from the module's settings.
 */
public class ForumAuth {
    public String getTempCode(ForumModule forum) {
        return forum.settings.get("TempCode");
    }

    public String getCode(ForumModule forum) {
        return forum.settings.get("Code");
    }
}
