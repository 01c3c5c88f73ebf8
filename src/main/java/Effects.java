/**
 * The animated pictures: effect 0 loops on the menu; effect 1 plays once on the exit screen and
 * then ends the app (screen 16).
 */
public final class Effects {

    private static Effects instance;
    private Sprite[] pictures;
    private int effect;
    private int index;

    public static Effects getInstance() {
        if (instance == null) {
            instance = new Effects();
        }
        return instance;
    }

    public void load(Sprite[] pictures, int volume) {
        this.pictures = pictures;
    }

    public void start(int effect, int volume) {
        this.effect = effect;
        index = 0;
    }

    public void update() {
        if (index < pictures.length - 1) {
            ++index;
        } else if (effect == 1) {
            MainCanvas.getInstance().setState(16);
        } else {
            index = 0;
        }
    }

    /**
     * Centred between the menu's logo and its play button, where it covers no button.
     */
    public void draw(Painter painter) {
        painter.draw(pictures[index], 240 - pictures[index].width() >> 1, 112, 0);
    }
}
