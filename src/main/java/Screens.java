import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu framework. A menu is a Vector: its state int[] {kind (0 screen, 1 list, 2 dialog), selected,
// first row y, row spacing, cursor y, wrap}, then its items. An item is a Vector: its data int[]
// {index, kind, enabled, checked, value, steps, width, state frame}, then its parts (kinds 0 plain,
// 1 cursor, 2 option) or labels and states (3 menu item, 4 toggle, 5 slider).
// A part is an int[] {type (0 image, 1 rectangle, 2 custom), id or colour, x, y, w, h, anchor}.
public abstract class Screens {
	public static Vector current;
	public static int pending = -1;
	public static int screenState;
	// previous: the menu left, drawn beneath while the opening transition runs;
	// under: the menu a dialog opened with mode 0 is drawn over
	private static Vector previous, under, shown;
	private static int openMode;

	private static Vector item(int index, int kind) {
		Vector v = new Vector();
		v.addElement(new int[] {index, kind, 1, 0, 0, 0, 0, 0});
		return v;
	}

	private static Vector menu(int kind, int top, int step, int wrap) {
		Vector m = new Vector();
		m.addElement(new int[] {kind, 0, top, step, -1, wrap});
		return m;
	}

	private static int[] data(Object item) {
		return (int[]) ((Vector) item).elementAt(0);
	}

	private static void part(Vector item, int type, int id, int x, int y, int w, int h, int anchor) {
		item.addElement(new int[] {type, id, x, y, w, h, anchor});
	}

	public static Vector newItem() {
		return item(-1, 0);
	}

	// rows start at y top, one every step pixels
	public static Vector newMenu(int top, int step) {
		return menu(1, top, step, 1);
	}

	public static Vector newScreen() {
		return menu(0, 0, 0, 0);
	}

	// options in a row, chosen with left and right; wrap: moving past an end wraps around
	public static Vector newDialog(boolean wrap) {
		return menu(2, 0, 0, wrap ? 1 : 0);
	}

	public static void add(Vector menu, Vector item) {
		menu.addElement(item);
	}

	public static void setImage(int id, Vector item, int x, int y, int anchor) {
		part(item, 0, id, x, y, 0, 0, anchor);
	}

	public static void setRect(Vector item, int x, int y, int w, int h, int colour) {
		part(item, 1, colour, x, y, w, h, 0);
	}

	public static void setCustom(Vector item, int id, int x, int y, int w, int h, int anchor) {
		part(item, 2, id, x, y, w, h, anchor);
	}

	// the item's parts drawn at the selected row, following it by 1 / n of the way each frame
	public static Vector derive(Vector item, int n) {
		Vector v = item(-1, 1);
		data(v)[5] = n;
		for (int i = 0; ++i < item.size();)
			v.addElement(item.elementAt(i));
		return v;
	}

	public static Vector copyAt(Vector item, int x, int y) {
		Vector v = newItem();
		for (int i = 0; ++i < item.size();) {
			int[] q = new int[7];
			System.arraycopy(item.elementAt(i), 0, q, 0, 7);
			q[2] += x;
			q[3] += y;
			v.addElement(q);
		}
		return v;
	}

	// states[0] is drawn while not selected; selecting steps through the others to the last
	public static Vector menuItem(int i, Vector label, Vector[] states) {
		Vector v = item(i, 3);
		v.addElement(label);
		v.addElement(states);
		return v;
	}

	// checked shows on and onState, unchecked off and offState
	public static Vector toggleItem(int i, Vector on, Vector off, Vector onState, Vector offState) {
		Vector v = item(i, 4);
		v.addElement(on);
		v.addElement(off);
		v.addElement(onState);
		v.addElement(offState);
		return v;
	}

	// value 0..steps-1; the knob moves value * width / (steps - 1) pixels right
	public static Vector sliderItem(int i, int steps, Vector label, Vector knob, int width) {
		Vector v = item(i, 5);
		data(v)[5] = steps;
		data(v)[6] = width;
		v.addElement(label);
		v.addElement(knob);
		return v;
	}

	public static Vector optionItem(Vector item, int i) {
		data(item)[0] = i;
		data(item)[1] = 2;
		return item;
	}

	private static Vector rows(Vector menu) {
		Vector v = new Vector();
		for (int i = 0; ++i < menu.size();)
			if (data(menu.elementAt(i))[1] >= 2)
				v.addElement(menu.elementAt(i));
		return v;
	}

	private static int position(Vector menu, int i) {
		Vector r = rows(menu);
		int p = r.size();
		while (--p >= 0 && data(r.elementAt(p))[0] != i);
		return p;
	}

	public static Vector getItem(Vector menu, int i) {
		return (Vector) rows(menu).elementAt(position(menu, i));
	}

	public static int[] getItemData(Vector menu, int i) {
		return data(getItem(menu, i));
	}

	public static int itemY(Vector menu, int i) {
		int[] s = (int[]) menu.elementAt(0);
		return s[2] + position(menu, i) * s[3];
	}

	public static void select(Vector menu, int i) {
		((int[]) menu.elementAt(0))[1] = i;
	}

	public static void setEnabled(Vector menu, int i, boolean b) {
		getItemData(menu, i)[2] = b ? 1 : 0;
	}

	public static void setChecked(Vector menu, int i, boolean b) {
		getItemData(menu, i)[3] = b ? 1 : 0;
	}

	public static boolean isChecked(Vector menu, int i) {
		return getItemData(menu, i)[3] != 0;
	}

	public static void setValue(Vector menu, int i, int value) {
		getItemData(menu, i)[4] = value;
	}

	public static int getValue(Vector menu, int i) {
		return getItemData(menu, i)[4];
	}

	// the state of the menu being drawn ([1] the selected item index)
	public static int[] currentState() {
		return (int[]) shown.elementAt(0);
	}

	// makes menu current, sliding it in; mode 0 (dialogs) keeps the menu left drawn beneath it
	public static void open(Vector menu, int mode) {
		// nothing drawn since reset: no menu to slide over
		if (shown == null)
			current = null;
		if (mode == 0)
			under = current;
		previous = current;
		pending = current == null ? 0 : 7;
		current = menu;
		openMode = mode;
		screenState = 0;
		((int[]) menu.elementAt(0))[4] = -1;
		GameCanvas.nextState = -2;
	}

	// makes menu current without a transition
	public static void show(Vector menu) {
		open(menu, 2);
		pending = 0;
	}

	// drops what the menus drew; current stays until a menu opens again, without a transition
	public static void reset() {
		previous = under = shown = null;
		pending = -1;
	}

	public static void draw(Graphics g) throws Exception {
		Vector m = current;
		int p = pending;
		if (under != null)
			paint(g, under, 0);
		if (p >= 0 && previous != null && previous != under)
			paint(g, previous, 0);
		if (m != null)
			paint(g, m, p > 0 ? p * p * 2 : 0);
		if (p >= 0 && --pending < 0) {
			previous = null;
			if (openMode != 0)
				under = null;
			screenState = 2;
			RippleScreen.onMenuEvent(5, m, -1);
		}
	}

	private static void paint(Graphics g, Vector m, int dx) {
		int[] s = (int[]) m.elementAt(0);
		shown = m;
		for (int i = 0, row = 0, y; ++i < m.size();) {
			Vector it = (Vector) m.elementAt(i);
			int[] d = data(it);
			switch (d[1]) {
				case 2:
					row++;
					// fall through
				case 0:
					parts(g, it, dx, 0);
					break;
				case 1:
					y = s[2] + position(m, s[1]) * s[3];
					if (s[4] < 0)
						s[4] = y;
					s[4] += (y -= s[4]) / d[5] == 0 ? y : y / d[5];
					parts(g, it, dx, s[4]);
					break;
				case 3:
					y = s[2] + row++ * s[3];
					Vector[] states = (Vector[]) it.elementAt(2);
					int f = d[7];
					if (d[0] == s[1]) {
						if (f < states.length - 1)
							f++;
					} else if (f > 0)
						f--;
					d[7] = f;
					// a disabled item shows no label
					if (d[2] != 0)
						parts(g, (Vector) it.elementAt(1), dx, y);
					parts(g, states[f], dx, y);
					break;
				case 4:
					y = s[2] + row++ * s[3];
					parts(g, (Vector) it.elementAt(d[3] != 0 ? 1 : 2), dx, y);
					parts(g, (Vector) it.elementAt(d[3] != 0 ? 3 : 4), dx, y);
					break;
				default:
					y = s[2] + row++ * s[3];
					parts(g, (Vector) it.elementAt(1), dx, y);
					parts(g, (Vector) it.elementAt(2), dx + d[4] * d[6] / (d[5] - 1), y);
			}
		}
	}

	private static void parts(Graphics g, Vector item, int dx, int dy) {
		for (int i = 0; ++i < item.size();) {
			int[] q = (int[]) item.elementAt(i), a = null;
			int x = dx + q[2], y = dy + q[3], w = q[4], h = q[5];
			Object o = null;
			if (q[0] == 0) {
				o = Resources.get(q[1]);
				if (o instanceof int[]) {
					a = (int[]) o;
					h = (a.length - 1) / (w = a[a.length - 1]);
				} else {
					if (!(o instanceof Image))
						o = Resources.loadImage(q[1]);
					w = ((Image) o).getWidth();
					h = ((Image) o).getHeight();
				}
			}
			if ((q[6] & Graphics.HCENTER) != 0)
				x -= w / 2;
			if ((q[6] & Graphics.RIGHT) != 0)
				x -= w;
			if ((q[6] & Graphics.VCENTER) != 0)
				y -= h / 2;
			if ((q[6] & Graphics.BOTTOM) != 0)
				y -= h;
			g.setClip(0, 0, 128, 128);
			if (q[0] == 1) {
				g.setColor(q[1]);
				g.fillRect(x, y, w, h);
			} else if (q[0] == 2) {
				// custom parts may draw pixel arrays, which the host does not clip: they wait for the slide
				if (dx == 0)
					RippleScreen.drawItem(g, q[1], x, y, q[6]);
			} else if (a != null)
				GameCanvas.drawRgb(g, a, 0, w, x, y, Math.min(w, 128 - x), h, true);
			else
				g.drawImage((Image) o, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void handleKey(int k) throws Exception {
		if (pending < 0)
			fireEvent(k);
	}

	// acts on key k (1 up, 6 down, 2 left, 5 right, 8 fire, 13 back); RippleScreen.onMenuEvent gets
	// 0 item chosen, 2 a key on a screen, 3 back, 4 a toggle changed
	public static void fireEvent(int k) throws Exception {
		Vector m = current;
		int[] s = (int[]) m.elementAt(0);
		if (s[0] == 0) {
			RippleScreen.onMenuEvent(2, m, k);
			return;
		}
		if (k == 13) {
			RippleScreen.onMenuEvent(3, m, s[1]);
			return;
		}
		int[] d = getItemData(m, s[1]);
		int dir = s[0] == 1 ? k == 1 ? -1 : k == 6 ? 1 : 0 : k == 2 ? -1 : k == 5 ? 1 : 0;
		if (dir != 0) {
			// next enabled row, skipping disabled ones; past an end wrap or stay
			Vector r = rows(m);
			int n = r.size(), p = position(m, s[1]);
			for (int c = n; --c > 0;) {
				if ((p += dir) < 0 || p >= n) {
					if (s[5] == 0)
						return;
					p = (p + n) % n;
				}
				if ((d = data(r.elementAt(p)))[2] != 0) {
					s[1] = d[0];
					return;
				}
			}
		} else if (d[1] == 4 && (k == 2 || k == 5 || k == 8)) {
			d[3] ^= 1;
			RippleScreen.onMenuEvent(4, m, d[0]);
		} else if (d[1] == 5 && (k == 2 || k == 5)) {
			if ((k = d[4] + (k == 2 ? -1 : 1)) >= 0 && k < d[5])
				d[4] = k;
		} else if (k == 8)
			RippleScreen.onMenuEvent(0, m, d[0]);
	}
}
