import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * First screen: asks whether the voices are on (GameMidlet.startLevel 1), then builds the sound
 * clips, the game screen, seat 1's table and the game thread, and shows the main menu.
 */
public final class MenuScreen extends List implements CommandListener {
    public MenuScreen() {
        super("开启语音？", List.IMPLICIT, new String[] {"开启", "关闭"}, null);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        GameMidlet.startLevel = getSelectedIndex() == 0 ? 1 : 0;
        GameMidlet.loader = new SoundPlayer();
        GameMidlet.config = new Config();
        GameMidlet.board = new GameTable();
        GameMidlet.game = new GameLoop(GameMidlet.instance, GameMidlet.config);
        GameMidlet.game.start();
        GameMidlet.display.setCurrent(GameMidlet.config);
    }
}
