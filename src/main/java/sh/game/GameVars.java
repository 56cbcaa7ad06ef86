package sh.game;

public class GameVars {
    /** The platform's name; the pay callback URL ends with it. */
    public static String platform = "android";
    /** The update server, serving "version" and "<version>.zip". */
    public static String updateUrl = "http://update.game.example/";
}
