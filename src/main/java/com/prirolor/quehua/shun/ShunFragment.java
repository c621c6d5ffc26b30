package com.prirolor.quehua.shun;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the unread notice count of each post, by post id, for the post list badges.
 */
public class ShunFragment {

    private static final Map<String, Integer> noticeCounts = new HashMap<>();

    public static int getNoticeCountOfPost(String postId) {
        Integer count = noticeCounts.get(postId);
        return count == null ? 0 : count;
    }

    public static void clearUnreadNoticeOfPost(String postId) {
        noticeCounts.remove(postId);
    }
}
