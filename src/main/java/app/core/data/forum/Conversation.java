package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class Conversation {
    public String id;
    public String title;
    public String lastUserId;
    public Date date;
    /** By user id, each participant's fields as the server sent them (username, icon_url). */
    public HashMap<String, Object> participants;
}
