// Stand-in for the ad network's settings, which are not part of this project: the ad types the screens ask for.
package net.ixlerel.dev423122.app651274;

public final class AdConfig {
    private AdConfig() {
    }

    public enum Type {
        BANNER
    }
}
