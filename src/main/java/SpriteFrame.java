import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame extends Widget {

    /**
     * источник атласа рамок
     */
    public Image image;

    /**
     * смещение отрисовки по x
     */
    public short srcX;

    /**
     * смещение отрисовки по y
     */
    public short srcY;

    /**
     * ширина
     */
    public short width;

    /**
     * высота
     */
    public short height;

    public short anchorX;

    public short anchorY;

    public short offsetX;

    public short offsetY;

    /**
     * x подкадра в атласе
     */
    public short regionX;

    /**
     * y подкадра в атласе
     */
    public short regionY;

    /**
     * конструктор
     * 
     * @param image
     * Image
     */
    public SpriteFrame(Image image) {
	this.image = image;
    }

    /**
     * Устанавливает рамку
     * 
     * @param data массив данных
     */
    public final void setData(short[] data) {

	/**
	 * смещение отрисовки по x 0
	 */
	srcX = data[0];

	/**
	 * смещение отрисовки по y 1
	 */
	srcY = data[1];

	/**
	 * x подкадра в атласе 2
	 */
	regionX = data[2];

	/**
	 * y подкадра в атласе 3
	 */
	regionY = data[3];

	/**
	 * ширина фрейма 4
	 */
	width = data[4];

	/**
	 * высота фрейма 5
	 */
	height = data[5];

	anchorX = data[6];

	anchorY = data[7];

	offsetX = data[8];

	offsetY = data[9];
    }

    /**
     * Отоброжает рамку
     * 
     * @param g
     * Graphics
     * @param x
     * int
     * @param y
     * int
     * @param transformFlags
     * int
     */
    public final void paint(Graphics g, int x, int y, int transformFlags) {

	int destX = x + (((transformFlags & 2) == 0) ? srcX
		: (-(srcX + width)));
	int destY = y + (((transformFlags & 1) == 0) ? srcY
		: (-(srcY + height)));
	int w = width;
	int h = height;
	int sx = regionX;
	int sy = regionY;

	if ((w > 0) && (h > 0)) {
	    g.drawRegion(image, sx, sy, w, h, transformFlags, destX, destY,
		    Graphics.TOP | Graphics.LEFT);
	}
    }

    /**
     * Определяет отступ
     * @param transformFlags
     * int
     * @return int
     */
    public final int offsetFor(int transformFlags) {
	return (((transformFlags & 1) == 0) ? srcY
		: (-(srcY + height)));
    }
}
