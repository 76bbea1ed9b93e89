package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads an XML description of a keyboard and stores the attributes of the keys.
 * A keyboard consists of rows of keys.
 * </p>
 * The layout file for a keyboard contains XML that looks like the following
 * snippet:
 * </p>
 * 
 * <pre>
 * &lt;Keyboard
 *         android:keyWidth="%10p"
 *         android:keyHeight="50px"
 *         android:horizontalGap="2px"
 *         android:verticalGap="2px" &gt;
 *     &lt;Row android:keyWidth="32px" &gt;
 *         &lt;Key android:keyLabel="A" /&gt;
 *         ...
 *     &lt;/Row&gt;
 *     ...
 * &lt;/Keyboard&gt;
 * </pre>
 */
public class Keyboard {

	private static float touchSlopScale = 1.8f;

	private Context context;

	/** Horizontal gap default for all rows */
	private int horizontalGap;

	/** Default width of a key, in pixels */
	private int keyWidth;

	/** Default height of a key, in pixels */
	private int rowHeight;

	/** Default gap between rows */
	private int verticalGap;

	/** Indicates whether this keyboard has been shifted */
	private boolean shifted;

	/** Indicates whether this keyboard has a CapsLock key */
	private boolean capsLocked;

	/** Keys to work with when user needs to subsequently add/modify the keyboard */
	private List<Key> keys;

	/** Total height of the keyboard, including the padding and keys */
	private int keyboardHeight;

	/** Total width of the keyboard, including left side gaps and keys, but not any gaps on the right side. */
	private int maxRowWidth;

	private List<Key> spareKeys;

	/**
	 * Width of the screen available to fit the keyboard
	 */
	private int displayWidth;

	/**
	 * Height of the screen.
	 */
	private int displayHeight;

	/** Keyboard mode, or zero if it is the default mode. */
	private int modeFlags;

	// SparseArray: faster than HashMap for Integer key
	private final SparseArray<Key> keysByCode = new SparseArray<Key>();

	private int shiftKeyIndex;

	private Key shiftKey;

	private int spaceKeyIndex;

	private Key spaceKey;

	private List<KeyRow> rows = new ArrayList<KeyRow>();

	// Grid for quickly locating the nearby keys for a touching position
	private int cellWidth;

	private int cellHeight;

	private int[][] keyGrid;

	private int touchSlopSquared;

	private static final int GRID_WIDTH = 10;
	private static final int GRID_HEIGHT = 5;
	private static final int GRID_SIZE = GRID_WIDTH * GRID_HEIGHT;

	/**
	 * Represents a single key in the keyboard. All of the possible states are defined in all attributes.
	 * 
	 */
	public static class Key {
		/** All the key codes (unicode or custom code) that this key could generate, zero'th being the most important. */
		public int[] codes;

		/** Label to display */
		public CharSequence label;

		/** Hint label for full keyboard label */
		public CharSequence hint;

		/** Icon to display instead of a label. Icon takes precedence over a label */
		public Drawable icon;

		/** Preview version of the icon, for the preview popup */
		public Drawable previewIcon;

		/** Width of the key, not including the gap */
		public int width;

		/** Height of the key, not including the gap */
		public int height;

		/** The horizontal gap before this key */
		public int gap;

		/** Whether this key is sticky, i.e., a toggle key */
		public boolean stickyFlag;

		/** X coordinate of the key in the keyboard layout */
		public int keyX;

		/** Y coordinate of the key in the keyboard layout */
		public int keyY;

		/** Text to output when pressed. This can be multiple characters, like ".com" */
		public CharSequence outputText;

		/** Popup characters */
		public CharSequence popupCharacters;

		/** Flags that specify the anchoring to edges of the keyboard for detecting touch events that are just out of the boundary of the key. This is a bit
		 * mask of {@link Keyboard#EDGE_LEFT}, {@link Keyboard#EDGE_RIGHT}, {@link Keyboard#EDGE_TOP} and
		 * {@link Keyboard#EDGE_BOTTOM}. */
		public int edgeFlags;

		/** Whether this is a modifier key, such as Shift or Alt */
		public boolean modifier;

		/** The keyboard that this key belongs to */
		private Keyboard keyboard;

		/** If this key pops up a mini keyboard, this is the resource id for the XML layout for that keyboard. */
		public int popupResId;

		/** Whether this key repeats itself when held down */
		public boolean repeatable;

		/** Pressed state */
		public boolean pressed;

		/** Toggle state */
		public boolean toggled;

		/** Whether this key can be toggled */
		public boolean toggleable;

		public boolean userExtension;

		public boolean longSpacebar;

		public boolean splitKey;

		private final int[] SINGLE_STATE = { android.R.attr.state_single };
		private final int[] PRESSED_BASIC_STATE = { android.R.attr.state_pressed };
		private final int[] EXTENSION_STATE = { R.attr.state_userextensionkey };
		private final int[] PRESSED_EXTENSION_STATE = { android.R.attr.state_pressed };
		private final int[] SPACEBAR_STATE = { R.attr.state_spacebar_key_normal };
		private final int[] PRESSED_SPACEBAR_STATE = { android.R.attr.state_pressed };

		private static final int[] CHECKED_CHECKABLE_STATE = { android.R.attr.state_checkable, android.R.attr.state_checked };

		private static final int[] PRESSED_CHECKED_CHECKABLE_STATE = { android.R.attr.state_pressed, android.R.attr.state_checkable,
				android.R.attr.state_checked };

		private static final int[] CHECKABLE_STATE = { android.R.attr.state_checkable };

		private static final int[] PRESSED_CHECKABLE_STATE = { android.R.attr.state_pressed, android.R.attr.state_checkable };

		static private final int[] EMPTY_STATE = {};

		static private final int[] PRESSED_STATE = { android.R.attr.state_pressed };

		public Key(KeyRow parent) {
			keyboard = parent.keyboard;
			height = parent.rowHeight;
			width = parent.defaultKeyWidth;
			gap = parent.horizontalGap;
			edgeFlags = parent.rowEdgeFlags;
		}

		/** Returns whether the given point lies inside the key's touch area. The area may be enlarged by the service's touch settings,
		 * and keys on the left, right or bottom edge may reach to that edge. */
		public boolean isInside(int x, int y) {
			boolean leftEdge = (edgeFlags & EDGE_LEFT) > 0;
			boolean rightEdge = (edgeFlags & EDGE_RIGHT) > 0;
			boolean topEdge = (edgeFlags & EDGE_TOP) > 0;
			boolean bottomEdge = (edgeFlags & EDGE_BOTTOM) > 0;
			int xPos = this.keyX;
			int endXPos = this.keyX + this.width;
			int yPos = this.keyY;
			int endYPos = this.keyY + this.height;
			if (KerKeyboardService.widenKeyBorder) {
				xPos -= KerKeyboardService.halfKeyGap;
				endXPos += KerKeyboardService.halfKeyGap;
				yPos -= KerKeyboardService.halfVerticalGap;
				endYPos += KerKeyboardService.halfVerticalGap;
			}

			if (KerKeyboardService.widenKeyboardEdge) {
				// Edge keys reach out to the keyboard's side edges: 0 on the left, displayWidth on
				// the right.
				if (leftEdge && xPos > 0)
					xPos = 0;

				if (rightEdge && endXPos < keyboard.displayWidth)
					endXPos = keyboard.displayWidth;

				if (bottomEdge) {
					int keyBottom = this.keyY + this.height;
					// A bottom-edge key reaches half its height below itself. Example: a 100 px
					// key gets 50 px more.
					int bottomEdgeExtension = Math.round(this.height * 0.5f);
					int bottomExtended = keyBottom + bottomEdgeExtension;
					if (endYPos < bottomExtended)
						endYPos = bottomExtended;
				}
			}

			// Left and top bounds are inclusive, right and bottom exclusive.
			return x >= xPos && x < endXPos && y >= yPos && y < endYPos;
		}

		/**
		 * Splits a comma list such as "97,98" into {97, 98}. Integer.decode also reads "0x61" or
		 * "#61" as hex, and a leading zero as octal, so "010" gives 8. An empty string gives an
		 * empty array. A token that fails to parse leaves zero in its slot, because the index is
		 * advanced before the value is decoded.
		 */
		int[] parseCodes(String multiCodeString) {
			int elementCount = multiCodeString.length();

			if (elementCount > 0) {
				int sp = 0;
				elementCount = 1;
				// Counting starts after index 0, so a leading comma adds no slot. "1,,2" counts
				// three slots, but the tokenizer returns only two tokens, so the last slot stays
				// zero.
				while ((sp = multiCodeString.indexOf(",", sp + 1)) > 0) {
					elementCount++;
				}
			}
			int indexOfCodes = 0;
			int[] codeArray = new int[elementCount];
			StringTokenizer tokenizer = new StringTokenizer(multiCodeString, ",");

			while (tokenizer.hasMoreTokens()) {
				try {
					codeArray[indexOfCodes++] = Integer.decode(tokenizer.nextToken()).intValue();
				} catch (NumberFormatException ne) {
					Log.e("Keyboard", "Error parsing keycodes " + multiCodeString);
				}
			}
			return codeArray;
		}

		/** Informs the key that it has been pressed, in case it needs to change its appearance or state. */
		public void press() {
			pressed = true;
		}

		/** 터치 좌표에서 키 중심까지의 제곱한 거리 구한다. */
		public int distanceSquared(int x, int y) {
			// The center uses integer halves. Example: a key at 0 with width 100, touched at x 0:
			// (50)² = 2500.
			int halfWidth = width / 2;
			int xDistance = this.keyX + halfWidth - x;
			int halfHeight = height / 2;
			int yDistance = this.keyY + halfHeight - y;
			return xDistance * xDistance + yDistance * yDistance;
		}

		/** Changes the pressed state of the key. If it is a toggleable key, it will also change the toggled state of the key. */
		public void release() {
			pressed = false;
			if (toggleable) {
				toggled = !toggled;
			}
		}

		/** Returns the drawable state for the key, based on the current state and type of the key.
		 * 
		 * @return the drawable state of the key. */
		public int[] getCurrentDrawableState() {
			int[] states = EMPTY_STATE;

			if (toggled) {
				if (pressed) {
					states = PRESSED_CHECKED_CHECKABLE_STATE;
				} else {
					states = CHECKED_CHECKABLE_STATE;
				}
			} else if (toggleable) {
				if (pressed) {
					states = PRESSED_CHECKABLE_STATE;
				} else {
					states = CHECKABLE_STATE;
				}
			} else if (pressed) {
				states = PRESSED_STATE;
			}

			// Modifier, user extension and long spacebar states, in that order, take precedence
			// over the toggle states computed above.
			if (modifier) {
				if (pressed) {
					return PRESSED_BASIC_STATE;
				} else {
					return SINGLE_STATE;
				}
			}

			if (userExtension) {
				if (pressed) {
					return PRESSED_EXTENSION_STATE;
				} else {
					return EXTENSION_STATE;
				}
			}

			if (longSpacebar) {
				if (pressed) {
					return PRESSED_SPACEBAR_STATE;
				} else {
					return SPACEBAR_STATE;
				}
			}

			return states;
		}

		/** Returns the first code attached to this key. */
		public int getCode() {
			// codes must be set and non-empty.
			return codes[0];
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public int getX() {
			return keyX;
		}

		public int getY() {
			return keyY;
		}

		public Key(Resources res, KeyRow parent, int x, int y, Node currentNode) {
			this(parent);

			this.keyX = x;
			this.keyY = y;

			// The first key in a row gets no default gap.
			int defaultGap = (x == 0) ? 0 : parent.horizontalGap;

			NamedNodeMap nodeMap = currentNode.getAttributes();

            String codeValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:codes"));
            String labelValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:keyLabel"));
            String outputValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:keyOutputText"));
            String popupValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:popupCharacters"));
            String widthStringValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:keyWidth"));
            String gapStringValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:gap"));
            String iconValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:keyIcon"));
            String popupKeyboardValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:popupKeyboard"));
            String repeatableValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:isRepeatable"));
            String stickyValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:isModifier"));
            String edgeFlagsValue = Keyboard.getNodeText(nodeMap.getNamedItem("android:keyEdgeFlags"));

            String longSpacebarValue = Keyboard.getNodeText(nodeMap.getNamedItem("app:isLongSpacebarKey"));
            String userExtensionValue = Keyboard.getNodeText(nodeMap.getNamedItem("app:isUserExtensionKey"));

            String splitValue = Keyboard.getNodeText(nodeMap.getNamedItem("app:splitThis"));

            // Only percent widths are honored here; any other form keeps the row default. Height
            // always comes from the row.
            width = parseDimensionOrPercent(widthStringValue, keyboard.displayWidth, parent.defaultKeyWidth);

            height = parent.rowHeight;
            gap = parseDimensionOrPercent(gapStringValue, keyboard.displayWidth, defaultGap);

            // keyX moves past the gap, so it marks the key's left edge.
            keyX += gap;

            if (codeValue != null) {
                codes = new int[] { Integer.decode(codeValue).intValue() };
            }

            if (iconValue == null) {
                icon = null;
                previewIcon = null;
            } else {
                String iconRes = iconValue.substring(iconValue.indexOf("/") + 1);
                int icon_id = res.getIdentifier(iconRes, "drawable", "com.vellalix.woongyee.ker");
                icon = ResourcesCompat.getDrawable(res, icon_id, null);
                if (icon != null) {
                    icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                }

                previewIcon = ResourcesCompat.getDrawable(res, icon_id, null);

                if (previewIcon != null) {
                    previewIcon.setBounds(0, 0, previewIcon.getIntrinsicWidth(), previewIcon.getIntrinsicHeight());
                }
            }

            popupCharacters = popupValue;

            if (popupKeyboardValue != null) {
                int popup_id = res.getIdentifier(popupKeyboardValue.substring(popupKeyboardValue.indexOf("/") + 1), "xml", "com.vellalix.woongyee.ker");
                this.popupResId = popup_id;
            }

            // parseBoolean gives false for a missing attribute.
            repeatable = Boolean.parseBoolean(repeatableValue);
            stickyFlag = false;
            modifier = Boolean.parseBoolean(stickyValue);

            edgeFlags = 0;
            // Only the exact words "left" or "right" set a flag. The row's flags are then added.
            if (TextUtils.equals(edgeFlagsValue, "left")) {
                edgeFlags |= Keyboard.EDGE_LEFT;
            }
            if (TextUtils.equals(edgeFlagsValue, "right")) {
                edgeFlags |= Keyboard.EDGE_RIGHT;
            }

            edgeFlags |= parent.rowEdgeFlags;

            userExtension = Boolean.parseBoolean(userExtensionValue);
            longSpacebar = Boolean.parseBoolean(longSpacebarValue);
            splitKey = Boolean.parseBoolean(splitValue);

            label = labelValue;
            outputText = outputValue;

            // Without codes, the key sends the first character of its label.
            if (codes == null && !TextUtils.isEmpty(label)) {
                codes = new int[] { label.charAt(0) };
            }

        }

        public Key(Resources res, KeyRow parent, int x, int y, XmlResourceParser parser) {
            this(parent);

            this.keyX = x;
            this.keyY = y;

            int defaultGap = (x == 0) ? 0 : parent.horizontalGap;

            TypedArray a_KeyboardDimen = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);

            width = Keyboard.readDimension(a_KeyboardDimen, R.styleable.Keyboard_keyWidth, keyboard.displayWidth, parent.defaultKeyWidth);
            height = Keyboard.readDimension(a_KeyboardDimen, R.styleable.Keyboard_keyHeight, keyboard.displayHeight, parent.rowHeight);
            gap = Keyboard.readDimension(a_KeyboardDimen, R.styleable.Keyboard_horizontalGap, keyboard.displayWidth, defaultGap);
            a_KeyboardDimen.recycle();

            TypedArray a_KeyAttribute = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Key);

            keyX += gap;

            TypedValue codesValue = new TypedValue();
            a_KeyAttribute.getValue(R.styleable.Keyboard_Key_codes, codesValue);

            // Only integer or comma-string codes are read. Otherwise codes stay null, and the
            // label fallback below applies.
            if (codesValue.type == TypedValue.TYPE_INT_HEX || codesValue.type == TypedValue.TYPE_INT_DEC) {
                codes = new int[] { codesValue.data };
            } else if (codesValue.type == TypedValue.TYPE_STRING) {
                codes = parseCodes(codesValue.string.toString());
            }

            icon = a_KeyAttribute.getDrawable(R.styleable.Keyboard_Key_keyIcon);

            if (icon != null) {
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            }

            popupCharacters = a_KeyAttribute.getText(R.styleable.Keyboard_Key_popupCharacters);

            popupResId = a_KeyAttribute.getResourceId(R.styleable.Keyboard_Key_popupKeyboard, 0);

            repeatable = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_isRepeatable, false);
            stickyFlag = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_isSticky, false);
            modifier = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_isModifier, false);
            toggleable = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_isToggled, false);
            edgeFlags = a_KeyAttribute.getInt(R.styleable.Keyboard_Key_keyEdgeFlags, 0);
            edgeFlags |= parent.rowEdgeFlags;
            userExtension = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_isUserExtensionKey, false);
            longSpacebar = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_isLongSpacebarKey, false);
            splitKey = a_KeyAttribute.getBoolean(R.styleable.Keyboard_Key_splitThis, false);
            a_KeyAttribute.recycle();

            TypedArray a_KeyType = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Key);

            previewIcon = a_KeyType.getDrawable(R.styleable.Keyboard_Key_previewIcon);

            if (previewIcon != null) {
                previewIcon.setBounds(0, 0, previewIcon.getIntrinsicWidth(), previewIcon.getIntrinsicHeight());
            }

            label = a_KeyType.getText(R.styleable.Keyboard_Key_keyLabel);

            outputText = a_KeyType.getText(R.styleable.Keyboard_Key_keyOutputText);

            // Without codes, the key sends the first character of its label.
            if (codes == null && !TextUtils.isEmpty(label)) {
                codes = new int[] { label.charAt(0) };
            }

            hint = a_KeyType.getText(R.styleable.Keyboard_Key_keyHint);

            a_KeyType.recycle();

        }
    }

	/** Container for keys in the keyboard. All keys in a row are at the same Y-coordinate. Some of the key variables are overloaded to have different
	 * meanings under this context. */
	public static class KeyRow {
		/** Default width of a key in this row. */
		public int defaultKeyWidth;

		/** Edge flags for this row of keys. */
		public int rowEdgeFlags;

		/** Default height of a key in this row. */
		public int rowHeight;

		/** Default horizontal gap between keys in this row. */
		public int horizontalGap;

		public int verticalGap;

		List<Key> keys = new ArrayList<Key>();

		/** The keyboard mode for this row */
		public int rowMode;

		private Keyboard keyboard;

		public KeyRow(Resources res, Keyboard parent, XmlResourceParser parser) {
			TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard_Row);

			rowEdgeFlags = a.getInt(R.styleable.Keyboard_Row_rowEdgeFlags, 0);

			rowMode = a.getInteger(R.styleable.Keyboard_Row_keyboardMode, 0);
			a.recycle();

			keyboard = parent;

			a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);

			defaultKeyWidth = Keyboard.readDimension(a, R.styleable.Keyboard_keyWidth, keyboard.displayWidth, keyboard.keyWidth);

			rowHeight = Keyboard.readDimension(a, R.styleable.Keyboard_keyHeight, keyboard.displayHeight, keyboard.rowHeight);
			horizontalGap = Keyboard.readDimension(a, R.styleable.Keyboard_horizontalGap, keyboard.displayWidth, keyboard.horizontalGap);
			verticalGap = Keyboard.readDimension(a, R.styleable.Keyboard_verticalGap, keyboard.displayHeight, keyboard.verticalGap);

			a.recycle();
		}

		public KeyRow(Keyboard parent) {
			keyboard = parent;
		}
	}

	private static final int EDGE_LEFT = 0x01;

	private static final int EDGE_RIGHT = 0x02;
	private static final int EDGE_TOP = 0x04;

	private static final int EDGE_BOTTOM = 0x08;

    public Keyboard(Context context, int xmlLayoutResId) {
        this(context, xmlLayoutResId, 0);
    }

	/** Creates a keyboard from the given xml key layout file.
	 * 
	 * @param context the application or service context
	 * @param xmlLayoutResId the resource file that contains the keyboard layout and keys.
	 * @param mode_flags keyboard mode identifier */
	public Keyboard(Context context, int xmlLayoutResId, int mode_flags) {

		initMetrics(context, xmlLayoutResId);

		modeFlags = mode_flags;

		Resources res = context.getResources();

		XmlResourceParser parser = res.getXml(xmlLayoutResId);
		parseKeyboard(parser, res);
		parser.close();
	}

	/**
	 * A dimension is read as whole pixels. A fraction such as "10%p" uses main_size as its base:
	 * 1080 gives 108. A missing value or any other type gives defaultValue.
	 */
	static int readDimension(TypedArray a, int index, int main_size, int defaultValue) {
		TypedValue tv = a.peekValue(index);
		if (tv == null) {
			return defaultValue;
		} else if (tv.type == TypedValue.TYPE_DIMENSION) {
			return a.getDimensionPixelOffset(index, defaultValue);
		} else if (tv.type == TypedValue.TYPE_FRACTION) {
			return Math.round(a.getFraction(index, main_size, main_size, defaultValue));
		} else {
			return defaultValue;
		}
	}

	static int parseDimensionOrPercent(String value, int main_size, int defaultValue) {
		if (value == null) {
			return defaultValue;
		} else {
			if (value.endsWith("%") || value.endsWith("%p")) {
				// Both "%" and "%p" scale main_size: "10%p" at 1080 gives round(10 / 100 * 1080) =
				// 108. Other forms, such as "50px", give defaultValue. A non-numeric prefix throws
				// NumberFormatException.
				return Math.round(Float.parseFloat(value.substring(0, value.indexOf("%"))) / 100 * main_size);
			} else {
				return defaultValue;
			}
		}
	}

	public Keyboard(Context context, int xmlLayoutResId, CharSequence characters, int columns, int horizontalPadding) {
		this(context, xmlLayoutResId);
		int x = 0;
		int y = 0;
		int column = 0;
		maxRowWidth = 0;

		final KeyRow row = new KeyRow(this);
		row.rowHeight = rowHeight;
		row.defaultKeyWidth = keyWidth;
		row.horizontalGap = horizontalGap;
		row.verticalGap = verticalGap;
		row.rowEdgeFlags = EDGE_TOP | EDGE_BOTTOM;
		// -1 means no column limit.
		final int maxColumns = columns == -1 ? Integer.MAX_VALUE : columns;
		for (int i = 0; i < characters.length(); i++) {
			char c = characters.charAt(i);
			// The line wraps once the column limit is reached, or when the next key plus padding
			// would pass the display width. All keys stay in one row object.
			if (column >= maxColumns || x + keyWidth + horizontalPadding > displayWidth) {
				x = 0;
				y += verticalGap + rowHeight;
				column = 0;
			}
			final Key key = new Key(row);
			key.keyX = x;
			key.keyY = y;
			key.label = String.valueOf(c);
			key.codes = new int[] { c };
			column++;
			x += key.width + key.gap;
			keys.add(key);
			row.keys.add(key);
			if (x > maxRowWidth) {
				maxRowWidth = x;
			}
		}
		// Height ends at the last line's bottom, with no trailing gap.
		keyboardHeight = y + rowHeight;
		rows.add(row);
	}

	/** Gives every key the given percentage of the display width and lays the keys of each row out again.
	 * Rows of ten keys are left alone from 10% on, and the last row when the service keeps it fixed. */
	final void applyKeyWidthScale(float percent, String layoutId) {
		boolean externalKeyboard = layoutId.equals("kbdArrangedOAeE");
		boolean dubeolsikNoShift = layoutId.equals("kbdDubeolsikNoShift");

		// These two layouts are left unchanged above their thresholds.
		if (percent > 12.0f && externalKeyboard)
			return;
		if (percent > 9.5f && dubeolsikNoShift)
			return;

		int rowNum = rows.size();

		float ratio = percent / 100.0f;
		// Example at display 1080 and 9 percent: unit 97 (97.2), half unit 49 (48.6), one and a
		// half units 146 (145.8).
		int unitWidth = Math.round(displayWidth * ratio);
		int divUnitByTwo = Math.round(displayWidth * ratio * 0.5f);
		int unitWidthOneHalf = Math.round(displayWidth * ratio * 1.5f);

		for (int i = 0; i < rowNum; i++) {
			KeyRow curRow = rows.get(i);
			int curRowKeysNum = curRow.keys.size();
			// Every row must hold at least one key, or this throws.
			Key lastKeyInRow = curRow.keys.get(curRowKeysNum - 1);

			// a delete key about one and a half keys wide at the row end keeps an extra half unit
			boolean specialKey = false;
			// This check reads the widths from before this pass, so it must stay ahead of the loop
			// that overwrites them. Example: a previous key of 100 px and a delete key between 140
			// and 160 px mark the row. The row needs at least two keys here.
			if (lastKeyInRow.codes[0] == -67) {// delete key
				Key preLastKey = curRow.keys.get(curRowKeysNum - 2);
				double preLastKeyWidth = preLastKey.width;
				if (preLastKeyWidth * 1.4 < lastKeyInRow.width && lastKeyInRow.width < preLastKeyWidth * 1.6)
					specialKey = true;
			}

			// Rows of exactly ten keys keep their layout from 10 percent on. The last row is kept
			// while the service marks it fixed and active.
			if ((curRowKeysNum == 10) && percent >= 10.0f)
				continue;
			else if (i == rowNum - 1 && KerKeyboardService.bottomRowOn && KerKeyboardService.bottomRowAdvanced)
				continue;

			int prevKeyXValue = 0;
			int leftSingleHalfUnitValue = 0;

			for (int j = 0; j < curRowKeysNum; j++) {
				Key curKey = curRow.keys.get(j);

				curKey.width = unitWidth;
				int offset;
				if (j != 0) {
					// A split key starts the right-hand block. The offset pushes it so that it and
					// every key after it, each one unit wide, end at the display edge. Example:
					// display 1080, unit 97, three keys left, previous key ending at 500: offset =
					// 1080 - (291 + 500) = 289.
					if (curKey.splitKey) {
						if (specialKey)
							leftSingleHalfUnitValue = divUnitByTwo;
						// moves this key so that it and the keys after it end at the right edge
						offset = displayWidth - (curKey.width * (curRowKeysNum - j) + prevKeyXValue + leftSingleHalfUnitValue);
					} else {
						// The delete key gets the extra half unit only when a split key recorded
						// one.
						if (specialKey && curKey.codes[0] == -67) {
							curKey.width = unitWidth + leftSingleHalfUnitValue;
						} else if (curKey.longSpacebar) {
							// The long spacebar takes all the width left over once the keys after
							// it get one unit each.
							curKey.width = displayWidth - (curKey.width * (curRowKeysNum - j - 1) + prevKeyXValue);
						}
						offset = 0;
					}
				} else {
					if (curKey.gap > 0) {
						int firstGap = curKey.gap;
						double curWidth = curKey.width;
						// firstGap is compared with the new unit width, which was set just above,
						// not with the key's old width. A gap of about half a unit becomes exactly
						// half a unit and is remembered for the split-key offset and the wider
						// delete key. A gap of about one unit becomes one unit.
						if (0.4 * curWidth < firstGap && firstGap < 0.6 * curWidth) {
							curKey.gap = divUnitByTwo;
							leftSingleHalfUnitValue = divUnitByTwo;
						}
						if (0.8 * curWidth < firstGap && firstGap < curWidth * 1.2) {
							curKey.gap = unitWidth;
						}
					} else if (curKey.codes[0] == -59) {// shift key
						curKey.width = unitWidthOneHalf;
					}
					offset = 0;
				}
				// keyX lies after the key's own gap. The next key starts where this key ends.
				curKey.keyX = prevKeyXValue + offset + curKey.gap;

				prevKeyXValue = curKey.width + curKey.keyX;
			}
		}
	}

	/** Narrows every key by extraWidth and spreads the keys of each row apart by the same total amount. */
	final void spreadKeys(int extraWidth) {

		int rowNum = rows.size();

		for (int i = 0; i < rowNum; i++) {
			KeyRow curRow = rows.get(i);

			int curRowKeysNum = curRow.keys.size();
			// Key j moves right by round(j * extraWidth / (n - 1)), so the first key stays and the
			// last moves by extraWidth. Example: ten keys, extraWidth 9: the increment is 1 and
			// the last key moves 9. In a one-key row the increment is not a number, and Math.round
			// of 0 times it gives 0, so the key only narrows.
			float gapIncrement = (float) extraWidth / (curRowKeysNum - 1);

			for (int j = 0; j < curRowKeysNum; j++) {
				Key curKey = curRow.keys.get(j);

				curKey.width -= extraWidth;
				curKey.keyX += Math.round(j * gapIncrement);
			}
		}

	}

	/** Replaces the keys of the last row with the keys of the custom key XML at run time */
	public void appendKeysFromXml(Context appContext) {

		NodeList xmlNodesToAppend = null;

        try {
            xmlNodesToAppend = parseKeyNodes(KerKeyboardService.bottomRowXml);
			// On a parse failure the user gets a message and the row stays unchanged.
			if (xmlNodesToAppend == null) throw new XmlPullParserException("XmlPullParserException");

			int rowNumber = rows.size();
			// The custom keys replace the last row. That row must hold at least one key, since its Y
			// is read from its first key.
			KeyRow currentRow = rows.get(rowNumber - 1); // row for appending

			int currentNumberOfKeysInRow = currentRow.keys.size();

			int currentKeyY = currentRow.keys.get(0).keyY; // Start xml key appendix at Y coordinate

			int keyNodeCount = xmlNodesToAppend.getLength();

			// Removing from the end of the flat list assumes the last row's keys are its final
			// entries.
			for (int x = 0; x < currentNumberOfKeysInRow; x++) { // to clean the current row for later appending (new keys)
				currentRow.keys.remove(currentRow.keys.size() - 1);
				keys.remove(keys.size() - 1);
			}

			int currentKeyX = 0;

			for (int p = 0; p < keyNodeCount; p++) {

				Node keyNode = xmlNodesToAppend.item(p);

				Key appendedKey = createKey(appContext.getResources(), currentRow, currentKeyX, currentKeyY, keyNode);

				currentRow.keys.add(appendedKey);

				keys.add(appendedKey);

				// A custom key with code 32 becomes the space key, and its index moves to its new
				// place.
				if (appendedKey.codes[0] == 32) {

					spaceKey = appendedKey;
					spaceKeyIndex = keys.size() - 1;
				}

				currentKeyX += appendedKey.gap + appendedKey.width;
			}
		} catch (Exception e) {
            Toast.makeText(getContext(), "코드가 잘못되었습니다. 카페에 있는 설명서를 잘 읽고 다시 하세요.", Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/** Reads up to the next Key element of the parser and creates a key from it, or returns null if there is none. */
	private Key readNextKey(Resources res, XmlResourceParser parser, KeyRow row, int x, int y) {
		// Skips to the next Key start tag. It returns null at the end of the document or on any
		// parse error.
		try {
			int event;
			do {
				event = parser.next();
				if (event == XmlResourceParser.END_DOCUMENT) {
					return null;
				}
			} while (event != XmlResourceParser.START_TAG || !"Key".equals(parser.getName()));
			return createKey(res, row, x, y, parser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

    static String getNodeText(Node n) {
        if (n == null)
            return null;
        else
            return n.getNodeValue();
    }

    private NodeList parseKeyNodes(String keysXml) {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = docFactory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(keysXml)));
            // Returns every Key element at any depth, in document order.
            return doc.getElementsByTagName("Key");
        } catch (Exception e) {
            Toast.makeText(getContext(), "코드가 잘못되었습니다. 카페에 있는 설명서를 잘 읽고 다시 하세요.", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

	public void initMetrics(Context context, int xmlLayoutResId) {

		// The first context given is kept for later messages.
		if (this.context == null)
			this.context = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;

		horizontalGap = 0;
		// The defaults give ten keys per display width, with rows as tall as keys are wide.
		keyWidth = displayWidth / 10;

		verticalGap = 0;
		rowHeight = keyWidth;
		keys = new ArrayList<Key>();

		spareKeys = new ArrayList<Key>();
	}

	public void applyLayoutOption(Context context, String layoutOption) {
		int rowNumber = rows.size();
		// The options below index keys 0 to 3 of the last row. The flat-list offsets assume that
		// row has five keys and sits at the end of the list.
		KeyRow currentRow = rows.get(rowNumber - 1); // last row
		List<Key> rowKeys = currentRow.keys;
		Resources res = context.getResources();

		// This runs before the option checks, so the options below may overwrite these keys.
		if (KerKeyboardService.bottomRowSwapKorSym) {
			rowKeys.get(0).label = "1@";
			rowKeys.get(0).codes[0] = -63;
			rowKeys.get(1).label = "한영";
			rowKeys.get(1).codes[0] = -204;
			rowKeys.get(1).popupResId = R.xml.popup_sub_menu;
		}

		if (layoutOption.equals("swap_spacebar_period")) {
			int keyResId = R.xml.new_spacebar_key;

			XmlResourceParser keyParser = res.getXml(keyResId);

			Key oldPeriodKey = rowKeys.get(2); // for the calculation of the new key x coordinate
			Key oldRightKey = rowKeys.get(3); // for the calculation of the new key x coordinate

			// calculation of the new key x coordinates
			int periodKeyX = oldPeriodKey.keyX;
			int rightKeyWidth = oldRightKey.width;

			// The new space key starts where the right key will end once it moves to the period
			// key's place.
			int alteredX = periodKeyX + rightKeyWidth;
			int alteredY = oldPeriodKey.keyY;

			Key newReadKey = readNextKey(res, keyParser, currentRow, alteredX, alteredY);
			keyParser.close();

			spaceKey = newReadKey;

			// the key at index 3 moves to the place of the key at index 2
			oldRightKey.keyX = oldPeriodKey.keyX;

			rowKeys.set(2, oldRightKey);
			keys.set(keys.size() - 3, oldRightKey);

			// the new space key takes index 3
			rowKeys.set(3, newReadKey);
			keys.set(keys.size() - 2, newReadKey);

			// The space key now sits one place further right in the flat list.
			spaceKeyIndex++;
		}

		else if (layoutOption.equals("indent_for_circle_smartwatch")) {
			// The first key's gap equals its width. The keys then follow without gaps, and a long
			// spacebar narrows by two key widths to keep the row width.
			rowKeys.get(0).gap = rowKeys.get(0).width;
			int default_key_count = rowKeys.size();
			int newX = rowKeys.get(0).gap;
			for (int i = 0; i < default_key_count; i++) {
				rowKeys.get(i).keyX = newX;

				if (rowKeys.get(i).longSpacebar) {
					rowKeys.get(i).width -= rowKeys.get(0).width * 2;
				}

				newX += rowKeys.get(i).width;
			}

		} else if (layoutOption.equals("add_key_voice_input") || layoutOption.equals("add_key_emoji")) {
			int keyResId = R.xml.new_voice_input_key;

			XmlResourceParser keyParser = res.getXml(keyResId);

			Key basePeriodKey = rowKeys.get(2); // for the calculation of the new key x coordinate

			Key newReadKey = readNextKey(res, keyParser, currentRow, basePeriodKey.keyX, basePeriodKey.keyY);
			keyParser.close();

			// The new key takes the left part of the period key, which narrows and moves right by
			// the same width.
			basePeriodKey.keyX += newReadKey.width;
			basePeriodKey.width -= newReadKey.width;

			rowKeys.add(2, newReadKey);
			// This inserts before flat index size - 3, which matches row index 2 when the row has
			// five keys.
			keys.add(keys.size() - 3, newReadKey);

			spaceKeyIndex++;

			if (layoutOption.equals("add_key_emoji")) {
				newReadKey.previewIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.sym_keyboard_emoji_faces, null);
				newReadKey.codes[0] = -94;
			}
		} else if (layoutOption.equals("remove_koreng_key")) {
			rowKeys.get(0).label = "1@";
			rowKeys.get(0).codes[0] = -63;
			rowKeys.get(0).popupResId = 0;
			rowKeys.get(1).label = null;
			rowKeys.get(1).previewIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.sym_keyboard_emoji_faces, null);
			rowKeys.get(1).codes[0] = -94;
			rowKeys.get(1).popupResId = R.xml.popup_sub_menu;
		} else if (layoutOption.equals("change_period_to_questionmark")) {
			rowKeys.get(3).label = "?";
			rowKeys.get(3).codes[0] = 63;
			rowKeys.get(3).popupCharacters = ".";
		}
	}

	/** Parse the specified XML file and build the keyboard. */
	protected void parseKeyboard(XmlResourceParser parser, Resources res) {
		KeyRow currentRow = null;
		Key currentKey = null;
		int currentKeyY = 0;
		boolean inKey = false;
		boolean inRow = false;
		int currentKeyX = 0;
		try {
			for (int event = parser.next(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {

                if (event == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();

                    if ("Row".equals(tag)) {
                        currentRow = createRow(res, parser);
                        // A row whose mode is not shown is skipped whole. skipToRowEnd consumes
                        // its end tag, so currentKeyY does not advance for it.
                        boolean hidden = currentRow.rowMode != 0 && isRowHidden(currentRow.rowMode, res);

                        if (hidden) {
                            skipToRowEnd(parser);
                            inRow = false;
                            currentKeyX = 0;
                            continue;
                        }

                        if (currentRow.rowMode == res.getInteger(R.integer.mode_user_symbol_row_on)
                                || currentRow.rowMode == res.getInteger(R.integer.mode_user_number_row_on)) {
                            // Example: a 150 px user row at 80 percent becomes 120 px.
                            float scaleFactor = KerKeyboardService.userExtensionRowHeight / 100.0f;
                            currentRow.rowHeight = Math.round(currentRow.rowHeight * scaleFactor);
						}
						rows.add(currentRow);

                        inRow = true;
                        currentKeyX = 0;

                    } else if ("Key".equals(tag)) {
                        currentKey = createKey(res, currentRow, currentKeyX, currentKeyY, parser);
                        keys.add(currentKey);

						currentRow.keys.add(currentKey);

						// Only the first shift key (-59) and first space key (32) are kept, with
						// their index in the flat key list.
						if (currentKey.codes[0] == -59) {
							// keyboard가 여러개일 경우 대푯값을 저장한다.
							if (shiftKey == null) {
								shiftKey = currentKey;
								shiftKeyIndex = keys.size() - 1;
							}
						}
						if (currentKey.codes[0] == 32) {
							// keyboard가 여러개일 경우 대푯값을 저장한다.
							if (spaceKey == null) {
								spaceKey = currentKey;
								spaceKeyIndex = keys.size() - 1;
							}
						}

						inKey = true;

                    } else if ("Keyboard".equals(tag)) {
                        readKeyboardAttributes(res, parser);
                    }

                } else if (event == XmlResourceParser.END_TAG) {

					// inKey is cleared at the key's end tag, so the next end tag seen is the
					// row's, which advances Y by that row's height and gap.
					if (inKey) {
						inKey = false;
						currentKeyX += currentKey.gap + currentKey.width;
						if (currentKeyX > maxRowWidth) {
							maxRowWidth = currentKeyX;
						}
					} else if (inRow) {
						inRow = false;
						currentKeyY += currentRow.rowHeight;
						currentKeyY += currentRow.verticalGap;
					}
				}

			}
		} catch (Exception e) {
			// A parse error leaves the keys and rows read so far in place.
			Log.e("Keyboard", "Parse error:" + e);
			e.printStackTrace();
		}

		// The last row's gap is removed using the keyboard default, not the last row's own gap.
		keyboardHeight = currentKeyY - verticalGap;
	}

	private void skipToRowEnd(XmlResourceParser parser) throws IOException, XmlPullParserException {
		int e;
		do {
			e = parser.next();
		} while (e != XmlResourceParser.END_DOCUMENT
				&& (e != XmlResourceParser.END_TAG || !parser.getName().equals("Row")));
	}

	/**
	 * A mode row is shown only when its user option is on. For the two backspace rows, exactly one
	 * is shown, chosen by shortenBackspace.
	 */
	private boolean isRowHidden(int rowMode, Resources res) {
		if (KerKeyboardService.userSymbolRow && rowMode == res.getInteger(R.integer.mode_user_symbol_row_on)) {
			return false;
		}
		if (KerKeyboardService.userNumberRow && rowMode == res.getInteger(R.integer.mode_user_number_row_on)) {
			return false;
		}
		if (KerKeyboardService.shortenBackspace) {
			if (rowMode == res.getInteger(R.integer.mode_short_backspace_danmoum_on)) {
				return false;
			}
		} else {
			if (rowMode == res.getInteger(R.integer.mode_normal_backspace_danmoum_on)) {
				return false;
			}
		}
		return true;
	}

	private Context getContext() {
		return context;
	}

	public boolean containsKey(Key key) {
		// indexOfValue compares references. A hit in the list is cached under its first code, and
		// a later key with the same code replaces it.
		if (keysByCode.indexOfValue(key) >= 0) {
			return true;
		}

		for (Key k : getKeyList()) {
			if (k == key) {
				keysByCode.put(k.getCode(), k);
				return true;
			}
		}
		return false;
	}

	protected Key createKey(Resources res, KeyRow parent, int x, int y, XmlResourceParser parser) {
		return new Key(res, parent, x, y, parser);
	}

	protected Key createKey(Resources res, KeyRow parent, int x, int y, Node keyNode) {
		return new Key(res, parent, x, y, keyNode);
	}

	protected KeyRow createRow(Resources res, XmlResourceParser parser) {
		return new KeyRow(res, this, parser);
	}

	private void computeKeyGrid() {
		// Ceiling division, so ten columns and five rows cover the whole keyboard. Example: 1080
		// wide gives cells of 108; 601 high gives cells of 121.
		cellWidth = (getMaxRowWidth() + GRID_WIDTH - 1) / GRID_WIDTH;
		cellHeight = (getKeyboardHeight() + GRID_HEIGHT - 1) / GRID_HEIGHT;

		keyGrid = new int[GRID_SIZE][];
		// Sized to the key count, since no cell can list more keys than exist.
		int[] indices = new int[keys.size()];
		final int gridWidth = GRID_WIDTH * cellWidth;
		final int gridHeight = GRID_HEIGHT * cellHeight;
		for (int x = 0; x < gridWidth; x += cellWidth) {
			for (int y = 0; y < gridHeight; y += cellHeight) {
				int count = 0;
				for (int i = 0; i < keys.size(); i++) {
					final Key key = keys.get(i);
					// A key is listed for a cell when any of the cell's four corners lies within
					// the touch slop of the key's center. With a slop of zero, no cell lists any
					// key.
					if (key.distanceSquared(x, y) < touchSlopSquared
							|| key.distanceSquared(x + cellWidth - 1, y) < touchSlopSquared
							|| key.distanceSquared(x + cellWidth - 1, y + cellHeight - 1) < touchSlopSquared
							|| key.distanceSquared(x, y + cellHeight - 1) < touchSlopSquared) {
						indices[count++] = i;
					}
				}
				int[] cleanIndices = new int[count];
				System.arraycopy(indices, 0, cleanIndices, 0, count);
				// Cells are stored row by row: index = row * GRID_WIDTH + column.
				keyGrid[y / cellHeight * GRID_WIDTH + x / cellWidth] = cleanIndices;
			}
		}

	}

	/** Return a list of keyboard keys. */
	public List<Key> getKeys() {
		return keys;
	}

	protected int getVerticalGap() {
		return verticalGap;
	}

	protected void setVerticalGap(int gap) {
		verticalGap = gap;
	}

	protected void setRowHeight(int height) {
		rowHeight = height;
	}

	protected void readKeyboardAttributes(Resources res, XmlResourceParser parser) {

		TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.Keyboard);

		keyWidth = Keyboard.readDimension(a, R.styleable.Keyboard_keyWidth, displayWidth, displayWidth / 10);
		rowHeight = Keyboard.readDimension(a, R.styleable.Keyboard_keyHeight, displayHeight, displayWidth / 10);
		horizontalGap = Keyboard.readDimension(a, R.styleable.Keyboard_horizontalGap, displayWidth, 0);
		verticalGap = Keyboard.readDimension(a, R.styleable.Keyboard_verticalGap, displayHeight, 0);

		// The slop is keyWidth * 1.8, truncated, then squared, so it compares with distanceSquared
		// without a square root. Example: keyWidth 108 gives 194, and 194² = 37636.
		touchSlopSquared = (int) (keyWidth * touchSlopScale);
		touchSlopSquared *= touchSlopSquared;
		a.recycle();
	}

	protected void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	/**
	 * Returns true only when the state actually changes. The same holds for setCapsLocked.
	 */
	public boolean setShifted(boolean shiftState) {
		if (shifted != shiftState) {
			shifted = shiftState;
			return true;
		}
		return false;
	}

	public boolean isShifted() {
		return shifted;
	}

	public boolean setCapsLocked(boolean capsLockState) {
		if (capsLocked != capsLockState) {
			capsLocked = capsLockState;
			return true;
		}
		return false;
	}

	public boolean isCapsLocked() {
		return capsLocked;
	}

	public int[] getNearbyKeys(int x, int y) {
		// The grid is built on first use only. Key moves made after this call do not reach it.
		if (keyGrid == null) {
			computeKeyGrid();
		}

		// Points outside the keyboard, or past the last grid cell, give an empty array and never
		// null.
		if (x >= 0 && x < getMaxRowWidth() && y >= 0 && y < getKeyboardHeight()) {
			int index = y / cellHeight * GRID_WIDTH + x / cellWidth;

			if (index < GRID_SIZE) {
				return keyGrid[index];
			}
		}
		return new int[0];
	}


	public Key getShiftKey() {
		return shiftKey;
	}

	public Key getSpaceKey() {
		return spaceKey;
	}

	public int getSpaceKeyIndex() {
		return spaceKeyIndex;
	}


	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	public int getMaxRowWidth() {
		return maxRowWidth;
	}

	public List<Key> getKeyList() {
		return keys;
	}
}
