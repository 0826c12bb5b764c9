// Stands in for the emoji library com.rockerhieu.emojicon, which is not available here:
// only what the app calls.
package com.rockerhieu.emojicon.emoji;

public class Emojicon {

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
