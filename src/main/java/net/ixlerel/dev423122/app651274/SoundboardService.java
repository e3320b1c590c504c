package net.ixlerel.dev423122.app651274;

/**
 * The audio service the soundboard screens bind to and start. It plays like AudioService, under
 * its own actions; binding with its START action only makes sure it runs.
 */
public class SoundboardService extends AudioService {
    private static final String ACTION_PREFIX = "net.ixlerel.dev423122.app651274.soundboard.action.";

    @Override
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    @Override
    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    @Override
    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
