package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's wrapper of the platform player (ijkplayer is not served by any
 * registry); a plain player, see AbstractMediaPlayer.
 */
public class AndroidMediaPlayer extends AbstractMediaPlayer {
}
